/*
 * Shows one chat partner, built in onCreate from the Intent extras and the stored conversation
 * row, and then kept current by the local store and the bound WebCallService. onResume reloads the
 * list, then starts and binds the service. Once it connects, the service is told which partner is
 * open and is asked whether that partner is online. Every send path, whether text, photo or gift,
 * and every incoming-message callback ends with loadMessages, so the list always shows the store's
 * rows. Each server call stages its fields in AppReqEncrypt directly before GetData, and its
 * answer is handled by a Reply subclass.
 */
package com.ralrefen.android.Activity;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.kbeanie.multipicker.api.ImagePicker;
import com.kbeanie.multipicker.api.Picker;
import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenImage;
import com.ralrefen.android.Adapter.AppChatAdapter;
import com.ralrefen.android.Adapter.FrndStageAdapter;
import com.ralrefen.android.Helper.AppDataHelp;
import com.ralrefen.android.Helper.AppReqEncrypt;
import com.ralrefen.android.Helper.AppRetClnt;
import com.ralrefen.android.Helper.AppRetInt;
import com.ralrefen.android.Helper.CallInter;
import com.ralrefen.android.Helper.ChatInterFace;
import com.ralrefen.android.Helper.GlobalAppFunc;
import com.ralrefen.android.Helper.KeyAction;
import com.ralrefen.android.Helper.MsgFireService;
import com.ralrefen.android.Helper.UtilSh;
import com.ralrefen.android.Helper.WebCallService;
import com.ralrefen.android.Model.ChatGiftModel;
import com.ralrefen.android.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Chat with one partner. The caller has just asked manageFriendship and stored the answer as the
 * conversation's is_friend, so the screen shows that state: friends (1) can send text, photos and
 * gifts; a request waiting for this user (0) can be accepted or declined here; the other states
 * (2 requested, 3 and 4 declined, 5 blocked) are only shown. The messages come from the local
 * store (reading them marks them read) and are reloaded whenever the service stores a new one of
 * this partner while the screen is open.
 */
public class AppChatActivity extends AppCompatActivity implements ChatInterFace, CallInter,
        ChatGiftModel.GiftListener, FrndStageAdapter.ItemListener, ImagePickerCallback {

    /** manageFriendship actions, indexed by the is_friend value each one is stored as. */
    private static final List<String> FRIEND_ACTIONS = Arrays.asList("waiting", "accepted", "requested", "decline1", "decline2");

    /**
     * Local store of messages and conversations; the list is only ever filled from here, so every
     * change ends with loadMessages.
     */
    AppDataHelp db;
    /**
     * Stays null until onServiceConnected, and taps can come earlier, so every use checks for null
     * first.
     */
    WebCallService mService;
    /**
     * Takes bindService's result in onResume and is set true again on connect; onStop unbinds only
     * while it is true and then resets it, which keeps bind and unbind paired.
     */
    boolean mBound = false;
    /**
     * One dialog shared by every call: each Reply shows it when it is constructed and dismisses it
     * on any outcome.
     */
    ProgressDialog pd;
    String user_id, name, age, location, image, lang, username, country;
    /**
     * Holds 0 to 5 as the class comment lists; sendText and onImagesChosen go ahead only at 1.
     */
    int gender, is_verified, is_friend;
    /**
     * Replaced as a whole by each loadMessages and handed to the adapter; the empty array shows
     * only until the first load.
     */
    JSONArray messages = new JSONArray();
    AppChatAdapter adapter;
    RecyclerView chat_msg_list;
    EditText chat_msg_edt;
    TextView chat_user_status, friend_state_txt;
    View friend_state_panel, friend_btns, chat_input_row;
    KeyAction keyAction;
    ImagePicker imagePicker;
    /**
     * Kept so onItemClick can dismiss it; it exists only after showMenu has run.
     */
    BottomSheetDialog menuSheet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_chat);
        db = new AppDataHelp(this);
        pd = new ProgressDialog(this);
        pd.setMessage("Loading ..");
        pd.setCancelable(false);
        // Own id, sent as the sender or acting user in every request below.
        username = UtilSh.getString("username", "");

        Intent intent = getIntent();
        user_id = intent.getStringExtra("user_id");
        name = intent.getStringExtra("name");
        gender = intent.getIntExtra("gender", 0);
        age = intent.getStringExtra("age");
        location = intent.getStringExtra("location");
        image = intent.getStringExtra("image");
        // The image is also passed to the adapter and to Glide, so a missing extra becomes empty
        // text instead of null.
        if (image == null) {
            image = "";
        }
        is_verified = intent.getIntExtra("is_verified", 0);
        lang = intent.getStringExtra("lang");
        // Default when no conversation row exists or the row can't be read, which shows the
        // request-sent text.
        is_friend = 2;
        try {
            JSONArray conv = db.selectConversation(new JSONObject().put("user_id", user_id));
            if (conv.length() > 0) {
                is_friend = conv.getJSONObject(0).getInt("is_friend");
            }
        } catch (JSONException e) {
        }

        TextView chat_user_name = findViewById(R.id.chat_user_name);
        // An age extra is appended after a comma, so age 25 shows as the name followed by ", 25";
        // without it only the name shows.
        chat_user_name.setText(age == null ? name : name + ", " + age);
        // Gender 1 draws the female outline above the name and any other value draws the male one;
        // is_verified 1 adds the check on the right.
        chat_user_name.setCompoundDrawablesWithIntrinsicBounds(0, gender == 1 ? R.drawable.ic_female_outline : R.drawable.ic_male_outline,
                is_verified == 1 ? R.drawable.ic_dcheck : 0, 0);
        // Treats location as a country code, so "DE" becomes the country's name in the device
        // language, for example Germany. It is kept in country so onRemoteHangUp can put it before
        // the online state.
        country = location == null ? "" : new Locale("", location).getDisplayCountry();
        chat_user_status = findViewById(R.id.chat_user_status);
        chat_user_status.setText(country);
        Glide.with(this).load(image).placeholder(R.drawable.lg_round_img).circleCrop().into((ImageView) findViewById(R.id.chat_user_img));
        findViewById(R.id.chat_back).setOnClickListener(v -> finish());
        findViewById(R.id.chat_menu).setOnClickListener(v -> showMenu());

        chat_msg_list = findViewById(R.id.chat_msg_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // Stacking from the end keeps a short conversation at the bottom, next to the input row.
        layoutManager.setStackFromEnd(true);
        chat_msg_list.setLayoutManager(layoutManager);
        // The adapter starts on the empty array; loadMessages later hands it new rows through
        // updateItems.
        adapter = new AppChatAdapter(this, messages, image);
        chat_msg_list.setAdapter(adapter);

        friend_state_panel = findViewById(R.id.friend_state_panel);
        friend_state_txt = findViewById(R.id.friend_state_txt);
        friend_btns = findViewById(R.id.friend_btns);
        findViewById(R.id.friend_accept).setOnClickListener(v -> answerRequest("accept"));
        findViewById(R.id.friend_decline).setOnClickListener(v -> answerRequest("decline"));

        chat_input_row = findViewById(R.id.chat_input_row);
        chat_msg_edt = findViewById(R.id.chat_msg_edt);
        findViewById(R.id.chat_send).setOnClickListener(v -> sendText());
        imagePicker = new ImagePicker(this);
        imagePicker.setFolderName("Chat");
        imagePicker.setQuality(70);
        imagePicker.setImagePickerCallback(this);
        // The pick result comes back through onActivityResult, which must pass it to submit before
        // onImagesChosen or onError runs.
        findViewById(R.id.chat_img_pick).setOnClickListener(v -> imagePicker.pickImage());
        keyAction = new KeyAction(this, findViewById(R.id.chat_root), findViewById(R.id.chat_key_text),
                findViewById(R.id.chat_key_gift), chat_msg_edt, giftModels());
        // Runs last because it calls hidePopup on keyAction, which has to exist by then.
        showFriendState();
    }

    /** The gift keyboard's gifts: GIFT_LIST ids and prices ("c"), each drawn with drawable gft_<id>. */
    private List<ChatGiftModel> giftModels() {
        List<ChatGiftModel> gifts = new ArrayList<>();
        // Keeps GIFT_LIST order; getIdentifier returns 0 for an id that has no gft_ drawable.
        for (int i = 0; i < GlobalAppFunc.GIFT_LIST.length(); i++) {
            JSONObject gift = GlobalAppFunc.GIFT_LIST.optJSONObject(i);
            String id = gift.optString("id");
            gifts.add(new ChatGiftModel(id, getResources().getIdentifier("gft_" + id, "drawable", getPackageName()), gift.optInt("c")));
        }
        return gifts;
    }

    /**
     * Maps is_friend onto the panels: 1 shows the input row and hides the state panel, 0 also
     * shows the accept and decline buttons, and the other values show text only. It runs on create
     * and after each accepted answer.
     */
    private void showFriendState() {
        String[] texts = {name + " sent you a chat request", "",
                "Chat request sent. You can chat once " + name + " accepts it.",
                name + " declined your chat request.", "You declined " + name + "'s chat request.",
                "This user is blocked."};
        boolean friends = is_friend == 1;
        chat_input_row.setVisibility(friends ? View.VISIBLE : View.GONE);
        friend_state_panel.setVisibility(friends ? View.GONE : View.VISIBLE);
        friend_btns.setVisibility(is_friend == 0 ? View.VISIBLE : View.GONE);
        // Entry 1 is empty because friends never see the panel; values outside 0 to 5 show no
        // text.
        friend_state_txt.setText(is_friend >= 0 && is_friend < texts.length ? texts[is_friend] : "");
        if (!friends) {
            // Closes a gift panel that is still open, so it can't be used once the pair are no
            // longer friends.
            keyAction.hidePopup();
        }
    }

    /**
     * Reads the whole conversation from the local store, which also marks it read, and shows it
     * from the end. A partner of another language gets "Tap to translate" under received text.
     */
    private void loadMessages() {
        messages = db.getAllMessagesByUser(UtilSh.getString("name", ""), "", user_id, 0);
        // A null lang marks nothing. The mark goes only onto the loaded rows and is never written
        // back, so it is set again on every load.
        if (lang != null && !lang.equals(GlobalAppFunc.usrLang)) {
            for (int i = 0; i < messages.length(); i++) {
                JSONObject row = messages.optJSONObject(i);
                if (row.optInt("type") == 1 && row.optInt("message_type") == 0) {
                    try {
                        row.put("is_converted", 1);
                    } catch (JSONException e) {
                    }
                }
            }
        }
        adapter.updateItems(messages);
        // Scrolls only when there are rows, to the last index; for example, 12 rows scroll to
        // position 11.
        if (messages.length() > 0) {
            chat_msg_list.scrollToPosition(messages.length() - 1);
        }
    }

    /** Stores a message this user sent (read) and returns its row id. */
    private long storeSent(int message_type, String message, int is_converted) {
        try {
            JSONObject row = new JSONObject();
            row.put("user_id", user_id);
            row.put("send_or_receive", 0);
            row.put("message_type", message_type);
            row.put("real_message_or_path", message);
            row.put("converted_message", "");
            row.put("is_converted", is_converted);
            row.put("read_status", 1);
            // Returns insertMessage's row id, which onImagesChosen uses later to update or delete
            // that row.
            return db.insertMessage(row);
        } catch (JSONException e) {
            // Stores nothing and returns -1 when the row can't be built.
            return -1;
        }
    }

    /**
     * Sends the typed text over the link the settings choose: XMPP straight to the partner when on
     * and logged in (the service stores the sent row), else the socket, else, with MQTT on (the app
     * has no MQTT publisher) or no live link, the server (sendConvData), which stores and delivers
     * it. is_converted 1 tells a partner of another language that the text can be translated.
     */
    private void sendText() {
        String msg = chat_msg_edt.getText().toString().trim();
        // Blank or whitespace-only input and any state other than friends send nothing and leave
        // the input as it is.
        if (msg.equals("") || is_friend != 1) {
            return;
        }
        chat_msg_edt.setText("");
        // For example, lang "fr" against usrLang "en" gives 1, while a matching or missing lang
        // gives 0.
        int isConvert = lang != null && !lang.equals(GlobalAppFunc.usrLang) ? 1 : 0;
        // XMPP needs all three conditions: a bound service, the xmOn switch, and connection state
        // 1.
        if (mService != null && GlobalAppFunc.xmOn == 1 && mService.XmppStatConn == 1) {
            try {
                JSONObject body = new JSONObject();
                // Every message carries the sender's own profile fields, taken from the service.
                body.put("sender_id", username);
                body.put("sending_user_name", mService.name);
                body.put("sending_user_gender", String.valueOf(mService.gender));
                body.put("sending_user_age", String.valueOf(mService.age));
                body.put("sending_user_location", String.valueOf(mService.location));
                body.put("sending_user_img", String.valueOf(mService.image));
                body.put("message", msg);
                body.put("message_type", 0);
                body.put("converted_message", "");
                body.put("is_converted", isConvert);
                mService.sendXmppChat(user_id, body);
            } catch (JSONException e) {
            }
        } else {
            // On the socket and server paths the row is stored here first, so it shows at once.
            storeSent(0, msg, isConvert);
            // The socket is used only while the MQTT switch is off and the socket reports that it
            // is connected.
            if (mService != null && GlobalAppFunc.mqOn != 1 && mService.socket != null && mService.socket.connected()) {
                mService.emitChatTextMessage(msg, 0, user_id);
            } else {
                GlobalAppFunc.sendMessageToServer(msg, isConvert, "", 0, user_id);
            }
        }
        // Runs after every path; onMessageOut reloads again when the service reports an outgoing
        // message.
        loadMessages();
    }

    /** The chosen photo shows at once from its file; the server (sendConvImg) stores and delivers it. */
    @Override
    public void onImagesChosen(List<ChosenImage> images) {
        if (images.isEmpty() || is_friend != 1) {
            return;
        }
        // Only the first chosen image is sent.
        String path = images.get(0).getOriginalPath();
        // Stored with the local file path first, so the photo shows before the upload finishes.
        final long rowId = storeSent(1, path, 0);
        loadMessages();
        // Staged directly before GetData in this same method, because the staged fields are one
        // static map shared by every request.
        AppReqEncrypt.AddToList("sender_user_id", username);
        AppReqEncrypt.AddToList("receiver_user_id", user_id);
        AppReqEncrypt.AddToList("message_type", "1");
        Map<String, RequestBody> parts = new HashMap<>();
        parts.put("send_data", GlobalAppFunc.createPartFromString(AppReqEncrypt.GetData()));
        api().sendConvImg(parts, GlobalAppFunc.prepareFilePart("file", path, this, username)).enqueue(new Reply("sendConvImg") {
            @Override
            void ok(JSONObject res) throws JSONException {
                // The row keeps the served address, which is what the viewer and later loads use.
                db.updateMessage(rowId, res.getString("img"));
                loadMessages();
            }

            @Override
            void failed() {
                // A failed upload removes the row that was stored in advance, so no unsent photo
                // stays in the list.
                db.deleteMessage((int) rowId);
                loadMessages();
            }
        });
    }

    @Override
    public void onError(String message) {
        // Shows a fixed text and never the picker's own message.
        showToast("Unable to use this image");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only device picks that finish with RESULT_OK reach the picker; a cancelled pick does
        // nothing.
        if (requestCode == Picker.PICK_IMAGE_DEVICE && resultCode == RESULT_OK) {
            imagePicker.submit(data);
        }
    }

    /** A gift from the gift keyboard: the server checks and charges the coins and delivers it. */
    @Override
    public void onGiftClickListener(final ChatGiftModel gift) {
        // Local balance check before any request; for example, 20 coins against a gift costing 50
        // gives the toast and no call.
        if (UtilSh.getInt("coins", 0) < gift.getCoins()) {
            showToast("Not enough coins");
            return;
        }
        keyAction.hidePopup();
        AppReqEncrypt.AddToList("gift_from", username);
        AppReqEncrypt.AddToList("gift_to", user_id);
        AppReqEncrypt.AddToList("gift_id", gift.getId());
        api().AppsendingGiftMsg(GlobalAppFunc.createToken("sendingGiftMsg"), AppReqEncrypt.GetData()).enqueue(new Reply("sendingGiftMsg") {
            @Override
            void ok(JSONObject res) throws JSONException {
                // Takes the server's points value as the new balance instead of subtracting the
                // price locally.
                UtilSh.putValue("coins", res.getInt("points"));
                UtilSh.save();
                // The gift becomes a sent row of message_type 6 with the gift id as its content,
                // and only after the server accepts it.
                storeSent(6, gift.getId(), 0);
                loadMessages();
            }
        });
    }

    /** Accepts or declines the partner's request; the answer's action becomes the new state. */
    private void answerRequest(String answer) {
        AppReqEncrypt.AddToList("request_from", username);
        AppReqEncrypt.AddToList("request_to", user_id);
        AppReqEncrypt.AddToList("from_act", "chat");
        AppReqEncrypt.AddToList("req_act", answer);
        api().AppmanageFriendship(GlobalAppFunc.createToken("manageFriendship"), AppReqEncrypt.GetData()).enqueue(new Reply("manageFriendship") {
            @Override
            void ok(JSONObject res) throws JSONException {
                // The reply may switch the MQTT and XMPP paths; a missing key keeps the current
                // value.
                GlobalAppFunc.mqOn = res.optInt("mq_on", GlobalAppFunc.mqOn);
                GlobalAppFunc.xmOn = res.optInt("xm_on", GlobalAppFunc.xmOn);
                // For example, "accepted" maps to index 1 and shows the input row, while
                // "decline2" maps to 4. An unknown action gives -1 and changes nothing.
                int state = FRIEND_ACTIONS.indexOf(res.getString("action"));
                if (state >= 0) {
                    is_friend = state;
                    // Stored so that onCreate reads the same state the next time this chat opens.
                    db.updateFriendShip(user_id, state);
                    showFriendState();
                }
            }
        });
    }

    private void showMenu() {
        View sheetView = getLayoutInflater().inflate(R.layout.btm_cat_opt, null);
        RecyclerView options = sheetView.findViewById(R.id.chat_options);
        options.setLayoutManager(new LinearLayoutManager(this));
        // Taps on these options come back through onItemClick.
        options.setAdapter(new FrndStageAdapter(this, this, true));
        menuSheet = new BottomSheetDialog(this);
        menuSheet.setContentView(sheetView);
        menuSheet.show();
    }

    @Override
    public void onItemClick(int pos, String action) {
        menuSheet.dismiss();
        if (action.equals("block")) {
            AppReqEncrypt.AddToList("blocking_user", username);
            AppReqEncrypt.AddToList("blocked_user", user_id);
            AppReqEncrypt.AddToList("blocked", "1");
            api().AppuserBlock(GlobalAppFunc.createToken("userBlock"), AppReqEncrypt.GetData()).enqueue(new Reply("userBlock") {
                @Override
                void ok(JSONObject res) {
                    showToast("User has been Blacklisted");
                    // After a successful block, the local conversation is removed and the screen
                    // closes.
                    deleteConversation();
                }
            });
        } else if (action.equals("report")) {
            View sheetView = getLayoutInflater().inflate(R.layout.btm_report_sheet, null);
            final BottomSheetDialog reportSheet = new BottomSheetDialog(this);
            // Reason codes as the profile's report sheet sends them: other 0 ... porno 4.
            int[] reasons = {R.id.other, R.id.langUsr, R.id.spamUsr, R.id.fakeGen, R.id.porno};
            for (int i = 0; i < reasons.length; i++) {
                // The index becomes the reason text; for example, spamUsr, at index 2, sends "2".
                final String reason = String.valueOf(i);
                sheetView.findViewById(reasons[i]).setOnClickListener(v -> {
                    reportSheet.dismiss();
                    sendReport(reason);
                });
            }
            reportSheet.setContentView(sheetView);
            reportSheet.show();
        } else if (action.equals("delete")) {
            // Deletes only after confirmation, and only locally; no request is sent.
            new AlertDialog.Builder(this).setMessage("Delete this conversation?")
                    .setPositiveButton("Delete", (dialog, which) -> deleteConversation())
                    .setNegativeButton("Cancel", null).show();
        }
    }

    private void sendReport(String reason) {
        AppReqEncrypt.AddToList("reporting_user", username);
        AppReqEncrypt.AddToList("reported_user", user_id);
        AppReqEncrypt.AddToList("reason", reason);
        api().AppuserReport(GlobalAppFunc.createToken("userReport"), AppReqEncrypt.GetData()).enqueue(new Reply("userReport") {
            @Override
            void ok(JSONObject res) {
                showToast("Report sent");
            }
        });
    }

    private void deleteConversation() {
        // Removes the messages first, then the conversation row, and then closes the screen.
        db.deleteMessageForUser(user_id);
        db.deleteConversation(user_id);
        finish();
    }

    private AppRetInt api() {
        // Creates a new interface proxy from the shared client on every call.
        return AppRetClnt.getClient().create(AppRetInt.class);
    }

    private void showToast(String text) {
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
    }

    /**
     * Callback of one call: ok() gets a status-1 reply, whose token is kept for the action; any
     * other outcome shows the server's message (or a network failure) and runs failed().
     */
    private abstract class Reply implements Callback<ResponseBody> {
        private final String action;

        Reply(String action) {
            this.action = action;
            // Showing the dialog here means each Reply must be created only when its call is
            // enqueued.
            pd.show();
        }

        abstract void ok(JSONObject res) throws JSONException;

        void failed() {
        }

        @Override
        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            pd.dismiss();
            JSONObject res = null;
            try {
                // On error responses body() is null, so string() throws; the exception is caught
                // and handling falls through to the error branch.
                res = new JSONObject(GlobalAppFunc.decryptReply(response.body().string()));
                if (res.getInt("status") == 1) {
                    GlobalAppFunc.setValTok(action, res.optString("token", null));
                    // An exception inside ok also lands in the catch and falls through to the
                    // toast and failed(); for example, a sendConvImg reply without "img" deletes
                    // the stored row.
                    ok(res);
                    return;
                }
            } catch (Exception e) {
            }
            // Non-2xx codes go to retrofitErrorHandel. A 2xx reply whose status isn't 1, or whose
            // body can't be read, shows the server's message or the default.
            if (!response.isSuccessful()) {
                GlobalAppFunc.retrofitErrorHandel(AppChatActivity.this, response.code());
            } else {
                showToast(res == null ? "Something went wrong" : res.optString("message", "Something went wrong"));
            }
            // Runs for every outcome except a status-1 reply whose ok completes.
            failed();
        }

        @Override
        public void onFailure(Call<ResponseBody> call, Throwable t) {
            pd.dismiss();
            showToast("Network Failure");
            failed();
        }
    }

    //region Service: live messages of this partner, online state
    private final BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only this partner's messages reload the list; other senders are ignored here.
            if (user_id.equals(intent.getStringExtra("sender_id"))) {
                loadMessages();
            }
        }
    };

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mService = ((WebCallService.LocalBinder) service).getService();
            mBound = true;
            // Both callbacks are registered, so the message events below and the online check
            // reach this screen.
            mService.setCallbacks(AppChatActivity.this);
            mService.setChatIntCall(AppChatActivity.this);
            // From now on this partner's messages are stored read and come here, not as notifications.
            mService.selectedChatUser(user_id);
            // The answer arrives later through onRemoteHangUp.
            mService.emitCheckStatus(new JSONArray().put(user_id));
            // Reloads because rows may have been stored between onResume and the connection.
            loadMessages();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBound = false;
        }
    };

    /**
     * Compares class names with the services that ActivityManager reports as running.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Push-delivered messages (MsgFireService "pm") are stored there and announced here.
        registerReceiver(pushReceiver, new IntentFilter(MsgFireService.INTENT_FILTER));
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadMessages();
        if (!isMyServiceRunning(WebCallService.class)) {
            // Starting the service as well as binding it keeps it running after onStop unbinds.
            startService(new Intent(this, WebCallService.class));
        }
        if (!mBound) {
            // Holding the bind result stops a second onResume from binding again.
            mBound = bindService(new Intent(this, WebCallService.class), mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Hidden so the gift panel doesn't outlive the screen.
        keyAction.hidePopup();
        // Paired with the registration in onStart; unregistering a receiver that isn't registered
        // throws.
        unregisterReceiver(pushReceiver);
        if (mBound) {
            if (mService != null) {
                // Clearing the open partner and the chat callback stops this stopped screen from
                // receiving messages.
                mService.selectedChatUser("");
                mService.setChatIntCall(null);
            }
            unbindService(mConnection);
            mBound = false;
        }
    }

    /** XMPP: the stored row of a message from the open partner. */
    @Override
    public void onMessageRec(String message) {
        try {
            // Parses the stored row and passes it to onReceivedTextMessage, which checks the
            // sender; unparsable text is ignored.
            onReceivedTextMessage(new JSONObject(message));
        } catch (JSONException e) {
        }
    }

    @Override
    public void onMessageOut(JSONObject jsonObject) {
        // runOnUiThread runs the reload on the main thread, either at once or posted, so the
        // adapter is only touched there.
        runOnUiThread(this::loadMessages);
    }

    /** MQTT hands the stored row (user_id), the socket its event (sending_user) of any sender. */
    @Override
    public void onReceivedTextMessage(JSONObject data) {
        // Prefers user_id and falls back to sending_user; for example, {"sending_user":"42"}
        // reloads when the open partner is "42".
        if (user_id.equals(data.optString("user_id", data.optString("sending_user")))) {
            runOnUiThread(this::loadMessages);
        }
    }

    /** chk_on results: the online ids among those asked. */
    @Override
    public void onRemoteHangUp(String message) {
        try {
            // For example, ["7","42"] with user_id "42" gives isOn true.
            JSONArray online = new JSONArray(message);
            boolean isOn = false;
            for (int i = 0; i < online.length(); i++) {
                isOn = isOn || user_id.equals(online.optString(i));
            }
            // With country "Germany" this shows "Germany · Online"; without a country it shows
            // just "Online" or "Offline".
            final String state = (country.equals("") ? "" : country + " · ") + (isOn ? "Online" : "Offline");
            runOnUiThread(() -> chat_user_status.setText(state));
        } catch (JSONException e) {
        }
    }

    // Call signalling is handled by the call screens, not here.
    @Override public void onNewCall(JSONObject data) { }
    @Override public void onCreatedRoom() { }
    @Override public void onNewPeerJoined(JSONObject data) { }
    @Override public void onJoinedRoom(JSONObject data) { }
    /**
     * is_friend changes only through answerRequest, so a request that arrives while this screen is
     * open doesn't update it.
     */
    @Override public void onReceivedFriendRequest(String fromUserId) { }
    @Override public void onReceivedLike(String fromUserId) { }
    @Override public void onOfferReceived(JSONObject data) { }
    @Override public void onAnswerReceived(JSONObject data) { }
    @Override public void onIceCandidateReceived(JSONObject data) { }
    @Override public void onCallReceive(String message) { }
    @Override public void onCallDisconnect(String message) { }
    @Override public void onTryToStart() { }
    @Override public void onScoConnStatus(String message) { }
    /**
     * A gift event doesn't reload the list; the list reloads only through the message callbacks,
     * the push receiver, onResume and this screen's own sends.
     */
    @Override public void onReceivedGift(JSONObject data) { }
    //endregion
}
