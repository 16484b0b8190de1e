/*
 * Shows another user's profile and the actions a viewer can take on it. Basic details arrive in
 * the launching Intent, and a server call then adds images, received gifts, like state, like count
 * and call rate. From here the viewer can like, report or block the user, send a friendship
 * request that opens the chat screen, or start a paid or free direct call. At the same time it
 * asks for a live token, joins an RTC channel named after the profile owner as an audience member
 * to show their live video, and ends that view after a short time or when the screen pauses. It
 * also keeps WebCallService started and bound, and reacts to the service's socket state with the
 * shared progress dialog.
 */
package com.ralrefen.android.Activity;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.ralrefen.android.Adapter.AppProfileGiftAdpter;
import com.ralrefen.android.Adapter.FrndStageAdapter;
import com.ralrefen.android.Fragment.AppImgFragment;
import com.ralrefen.android.Helper.AppDataHelp;
import com.ralrefen.android.Helper.AppReqEncrypt;
import com.ralrefen.android.Helper.AppRetClnt;
import com.ralrefen.android.Helper.AppRetInt;
import com.ralrefen.android.Helper.CallInter;
import com.ralrefen.android.Helper.EventHandler;
import com.ralrefen.android.Helper.GlobalAppFunc;
import com.ralrefen.android.Helper.ScokConnLis;
import com.ralrefen.android.Helper.UtilSh;
import com.ralrefen.android.Helper.WebCallService;
import com.ralrefen.android.InitAppClass;
import com.ralrefen.android.R;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import io.agora.rtc.Constants;
import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.models.ClientRoleOptions;
import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;

import java.util.Locale;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements four callback interfaces. Only the RTC, socket-state and adapter-click callbacks do
 * work here; the call, message and signalling callbacks further down have empty bodies.
 */
public class AppUsrProfileActivity extends AppCompatActivity implements CallInter, EventHandler, FrndStageAdapter.ItemListener, ScokConnLis {
    //region Global Variables
    ViewPager pager;
    /**
     * Local store for conversations and chat messages. Blocking clears a user's rows, and a
     * friendship request inserts a conversation and sometimes a placeholder message.
     */
    AppDataHelp db;
    /**
     * Id of the profile being viewed, taken from the Intent. It is compared with the stored
     * username to hide call and chat on one's own profile, sent in every request, and used as the
     * suffix of the live channel name.
     */
    String user_id;
    String name;
    String image;
    TextView profile_name, user_likes, user_location, user_age, user_call_cost, rv_receive_none;
    LinearLayout ll;
    boolean mBound = false;
    WebCallService mService;
    /**
     * Holds the Intent's image first so the pager has at least one page. getUserDetail replaces it
     * only when the server returns a non-empty images array, so it never becomes empty.
     */
    JSONArray user_images = new JSONArray();
    /**
     * Viewer's own username from preferences. joinChannel parses it with Integer.parseInt for the
     * RTC uid, so the live view works only when it is numeric.
     */
    String self_name;
    String location;
    int age;
    int gender;
    /**
     * 1 when the viewer has liked this profile. It starts from the server reply and is flipped
     * locally on each tap before likeUser runs; the like request itself carries only the two user
     * ids.
     */
    int has_liked = 0;
    FloatingActionButton like_user;
    /**
     * One dialog shared by every network action and by the socket callbacks. Each request shows it
     * and each response or failure path dismisses it.
     */
    ProgressDialog pd;
    RecyclerView rvReceive, chat_options_rv;
    ImageView report_user_profile;
    Button send_chat_text, direct_video_call;
    /**
     * Cached coin balance read from preferences. direct_Call overwrites it, and the stored
     * preference, with the balance in the server reply.
     */
    int coins = 0;
    int is_verified;
    //endregion

    //region OnCreate
    int flagOffset = 0x1F1E6;
    int asciiOffset = 0x41;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_usr_profile);
        // Non-cancelable so the user cannot dismiss it while a request is still pending.
        pd = new ProgressDialog(AppUsrProfileActivity.this);
        pd.setMessage("Loading ..");
        pd.setCancelable(false);
        self_name = UtilSh.getString("username", "");
        coins = UtilSh.getInt("coins", 0);
        db = new AppDataHelp(AppUsrProfileActivity.this);
        Intent act_intent = getIntent();
        user_id = act_intent.getStringExtra("user_id");
        name = act_intent.getStringExtra("name");
        location = act_intent.getStringExtra("location");
        // getIntExtra falls back to 18 when the Intent has no age extra.
        age = Integer.valueOf(act_intent.getIntExtra("age", 18));
        gender = act_intent.getIntExtra("gender", 0);
        image = act_intent.getStringExtra("image");
        is_verified = act_intent.getIntExtra("is_verified", 0);
        user_images.put(image);
        // Fires before the views below are looked up. Retrofit delivers enqueue callbacks on the
        // Android main thread, so the callback cannot run until onCreate has returned and
        // rvReceive, pager and the other fields are set.
        getUserDetail();
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because setSupportActionBar was just called. The up
        // arrow is handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        report_user_profile = findViewById(R.id.report_user_profile);
        profile_name = findViewById(R.id.profile_name);
        direct_video_call = findViewById(R.id.direct_video_call);
        send_chat_text = findViewById(R.id.send_chat_text);
        ll = findViewById(R.id.ll_indicator);
        pager = findViewById(R.id.image_pager);
        user_likes = findViewById(R.id.user_likes);
        user_location = findViewById(R.id.user_location);
        user_age = findViewById(R.id.user_age);
        user_call_cost = findViewById(R.id.user_call_cost);
        rv_receive_none = findViewById(R.id.rv_receive_none);
        rv_receive_none.setVisibility(View.GONE);
        like_user = findViewById(R.id.like_user);
        // The live-video frame and its spinner must be found here, before tokForCall's callback
        // and the RTC callbacks use them.
        mRemoteContainer = findViewById(R.id.vip_user_lv_frame);
        progressBar = findViewById(R.id.simpleProgressBar);
        // The male icon is the default and is replaced only when gender is 1.
        user_age.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_male_outline, 0, 0, 0);
        if (gender == 1)
            user_age.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_female_outline, 0, 0, 0);
        profile_name.setText(name);
        user_age.setText(String.valueOf(age));
        // Builds a Locale with an empty language and the location as the country, so
        // getDisplayCountry returns the country name in the device language. For example, "IN"
        // gives "India" on an English device.
        Locale loc = new Locale("", location);
        String countryname = loc.getDisplayCountry();
        // Converts a two-letter country code into a flag emoji. Each letter is shifted from the
        // ASCII capitals block (starting at 0x41) into the regional-indicator block (starting at
        // 0x1F1E6), so "IN" gives U+1F1EE U+1F1F3. A location shorter than two characters gets
        // no flag.
        String flag = "";
        if (location.length() >= 2) {
            int firstChar = Character.codePointAt(location, 0) - asciiOffset + flagOffset;
            int secondChar = Character.codePointAt(location, 1 ) - asciiOffset + flagOffset;
            flag =  new String(Character.toChars(firstChar))+new String(Character.toChars(secondChar));
        }
        // The flag and the country name are joined with a space. With no flag the text starts with
        // that space.
        String country_flag = flag + " " + countryname;
        user_location.setText(country_flag);
        // On one's own profile the call and chat buttons are hidden. Report and like stay
        // available.
        if (user_id.equals(UtilSh.getString("username", ""))) {
            direct_video_call.setVisibility(View.GONE);
            send_chat_text.setVisibility(View.GONE);
        } else {
            direct_video_call.setVisibility(View.VISIBLE);
            send_chat_text.setVisibility(View.VISIBLE);
        }
        //region Item Click

        report_user_profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                View sheetView = getLayoutInflater().inflate(R.layout.btm_cat_opt, null);
                chat_options_rv = sheetView.findViewById(R.id.chat_options);
                LinearLayoutManager iv_adm_ln = new LinearLayoutManager(AppUsrProfileActivity.this);
                iv_adm_ln.setOrientation(RecyclerView.VERTICAL);
                chat_options_rv.setLayoutManager(iv_adm_ln);
                chat_options_rv.setAdapter(new FrndStageAdapter(AppUsrProfileActivity.this, AppUsrProfileActivity.this, false));
                BottomSheetDialog btm_pic_vi = new BottomSheetDialog(AppUsrProfileActivity.this);
                btm_pic_vi.setContentView(sheetView);
                btm_pic_vi.show();
            }
        });


        // Does nothing while the service is not yet bound (mService null). When Do Not Disturb is
        // on (IsDoDis == 1), it shows a toast instead of calling.
        direct_video_call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mService != null) {
                    if (GlobalAppFunc.IsDoDis == 1) {
                        showLongToast("Please turn off Do Not Disturb in your profile");
                        pd.dismiss();
                    } else {
                        direct_Call();
                    }
                }
            }
        });

        send_chat_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the friendship request with the profile data from the Intent. Age is
                // passed as a string, and it reaches the chat screen in that form.
                getFriendRequest(user_id, self_name, name, gender, String.valueOf(age), location, image, is_verified);
            }
        });

        rvReceive = findViewById(R.id.rv_receive_gift);
        // Five gift icons per row. The adapter is attached later in getUserDetail, only when gifts
        // exist.
        GridLayoutManager gift_ln = new GridLayoutManager(AppUsrProfileActivity.this, 5);
        rvReceive.setLayoutManager(gift_ln);
        //endregion


        tokForCall();

        // This registers for the RTC callbacks below; onStop removes it.
        InitAppClass.getInstance().registerEventHandler(AppUsrProfileActivity.this);
    }
    //endregion

    //region Global Override Functions
    @Override
    public void onItemClick(int position, String item_type) {
        if (item_type.equals("report")) {
            View reportSheetView = getLayoutInflater().inflate(R.layout.btm_report_sheet, null);
            TextView porno = reportSheetView.findViewById(R.id.porno);
            TextView fakeGen = reportSheetView.findViewById(R.id.fakeGen);
            TextView spamUsr = reportSheetView.findViewById(R.id.spamUsr);
            TextView langUsr = reportSheetView.findViewById(R.id.langUsr);
            TextView other = reportSheetView.findViewById(R.id.other);
            // Each reason view sends its own code string, "4" down to "0". The sheet stays open
            // after a tap.
            porno.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    sendReportUsr("4");
                }
            });
            fakeGen.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    sendReportUsr("3");
                }
            });
            spamUsr.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    sendReportUsr("2");
                }
            });
            langUsr.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    sendReportUsr("1");
                }
            });
            other.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    sendReportUsr("0");
                }
            });
            BottomSheetDialog btm_report_sheet = new BottomSheetDialog(AppUsrProfileActivity.this);
            btm_report_sheet.setContentView(reportSheetView);
            btm_report_sheet.show();
        } else if (item_type.equals("block")) {
            sendBlockUsr("1");
        }
    }

    /**
     * Reports the profile owner with the given reason code. Keys are added to AppReqEncrypt before
     * GetData builds the body, so the three AddToList calls must come first. The header token
     * comes from createToken("userReport"), and a successful reply supplies the next token, which
     * setValTok stores under the same name.
     */
    private void sendReportUsr(String t_reason) {
        pd.show();
        AppRetInt apiInt = AppRetClnt.getClient().create(AppRetInt.class);
        AppReqEncrypt.AddToList("reporting_user", UtilSh.getString("username", ""));
        AppReqEncrypt.AddToList("reported_user", user_id);
        AppReqEncrypt.AddToList("reason", t_reason);
        apiInt.AppuserReport(GlobalAppFunc.createToken("userReport"), AppReqEncrypt.GetData()).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // A non-2xx response skips the try block and just dismisses the dialog, with no
                // message. A status other than 1 is also silent.
                if (response.isSuccessful())
                    try {
                        String resp = response.body().string();
                        // The body is decrypted with decryptReply before JSON parsing, and a parse
                        // error lands in the catch and is shown as a toast.
                        JSONObject reply = new JSONObject(GlobalAppFunc.decryptReply(resp));
                        if (reply.getInt("status") == 1) {
                            GlobalAppFunc.setValTok("userReport", reply.getString("token"));
                            Toast.makeText(getApplicationContext(), "Report sent", Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                pd.dismiss();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                pd.dismiss();
                Toast.makeText(getApplicationContext(), "Network Failure", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Blocks the profile owner. The value is "1" when coming from onItemClick. It follows the same
     * request, token and decrypt pattern as sendReportUsr, under the token name "userBlock".
     */
    private void sendBlockUsr(String banned) {
        pd.show();
        AppRetInt apiInt = AppRetClnt.getClient().create(AppRetInt.class);
        AppReqEncrypt.AddToList("blocking_user", UtilSh.getString("username", ""));
        AppReqEncrypt.AddToList("blocked_user", user_id);
        AppReqEncrypt.AddToList("blocked", banned);
        apiInt.AppuserBlock(GlobalAppFunc.createToken("userBlock"), AppReqEncrypt.GetData()).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful())
                    try {
                        String resp = response.body().string();
                        JSONObject reply = new JSONObject(GlobalAppFunc.decryptReply(resp));
                        if (reply.getInt("status") == 1) {
                            GlobalAppFunc.setValTok("userBlock", reply.getString("token"));
                            Toast.makeText(getApplicationContext(), "User has been Blacklisted", Toast.LENGTH_LONG).show();
                            // After a successful block, this user's local conversation and chat
                            // history are removed and the screen closes. pd.dismiss below still
                            // runs in the same callback.
                            db.deleteConversation(user_id);
                            db.clearChatConverstion(user_id);
                            finish();
                        }
                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                pd.dismiss();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                pd.dismiss();
                Toast.makeText(getApplicationContext(), "Network Failure", Toast.LENGTH_LONG).show();
            }
        });
    }
    //endregion

    //region Get Friend Request
    private void getFriendRequest(String f_id, String from_id, String name, int gender, String age, String ctry, String prof_pic, int is_v) {
        pd.show();
        AppRetInt apiInt = AppRetClnt.getClient().create(AppRetInt.class);
        AppReqEncrypt.AddToList("request_from", from_id);
        AppReqEncrypt.AddToList("request_to", f_id);
        AppReqEncrypt.AddToList("from_act", "profile");
        apiInt.AppmanageFriendship(GlobalAppFunc.createToken("manageFriendship"), AppReqEncrypt.GetData()).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // The dialog is dismissed before parsing here, so a parse error or a later branch
                // cannot leave it showing.
                pd.dismiss();
                if (response.isSuccessful())
                    try {
                        String resp = response.body().string();
                        JSONObject reply = new JSONObject(GlobalAppFunc.decryptReply(resp));
                        if (reply.getInt("status") == 1) {
                            GlobalAppFunc.setValTok("manageFriendship", reply.getString("token"));
                            String action = reply.getString("action");
                            String lang = reply.getString("lang");
                            // mq_on and xm_on are stored in GlobalAppFunc statics on every
                            // status-1 reply, whatever the action.
                            GlobalAppFunc.mqOn = reply.getInt("mq_on");
                            GlobalAppFunc.xmOn = reply.getInt("xm_on");
                            if (action.equals("coins_low")) {
                                // The coin threshold in this text is fixed in the client. Whether
                                // coins are too low is decided by the server's action value.
                                Toast.makeText(AppUsrProfileActivity.this, "You need to have 20 coins", Toast.LENGTH_SHORT).show();
                            } else if (action.equals("requested")) {
                                // Only the "requested" branch updates the stored coin balance,
                                // taken from the reply.
                                UtilSh.putValue("coins", reply.getInt("coins"));
                                UtilSh.save();
                                JSONObject conv_info = new JSONObject();
                                conv_info.put("user_id", f_id);
                                conv_info.put("name", name);
                                conv_info.put("gender", gender);
                                conv_info.put("age", age);
                                conv_info.put("location", ctry);
                                conv_info.put("image", prof_pic);
                                conv_info.put("is_verified", is_v);
                                conv_info.put("is_friend", 2);
                                conv_info.put("lang", lang);
                                db.insertConversation(conv_info);
                                // A placeholder message of type 3 (received, empty, marked read)
                                // is added only when this user has no stored messages yet, so
                                // repeating the request does not add duplicates. Only "requested"
                                // and "waiting" add it.
                                if (db.cntMessage(f_id) == 0) {
                                    JSONObject his_message = new JSONObject();
                                    his_message.put("user_id", f_id);
                                    his_message.put("send_or_receive", 0);
                                    his_message.put("message_type", 3);
                                    his_message.put("real_message_or_path", "");
                                    his_message.put("converted_message", "");
                                    his_message.put("is_converted", 0);
                                    his_message.put("read_status", 1);
                                    db.insertMessage(his_message);
                                }
                                Intent selOpAct = new Intent(AppUsrProfileActivity.this, AppChatActivity.class);
                                // Uses the user_id field rather than f_id. The two are equal here
                                // because the only caller passes user_id as f_id.
                                selOpAct.putExtra("user_id", user_id);
                                selOpAct.putExtra("name", name);
                                selOpAct.putExtra("gender", gender);
                                selOpAct.putExtra("age", age);
                                selOpAct.putExtra("location", ctry);
                                selOpAct.putExtra("image", prof_pic);
                                selOpAct.putExtra("is_verified", is_v);
                                selOpAct.putExtra("lang", lang);
                                startActivity(selOpAct);
                            } else if (action.equals("waiting")) {
                                JSONObject conv_info = new JSONObject();
                                conv_info.put("user_id", f_id);
                                conv_info.put("name", name);
                                conv_info.put("gender", gender);
                                conv_info.put("age", age);
                                conv_info.put("location", ctry);
                                conv_info.put("image", prof_pic);
                                conv_info.put("is_verified", is_v);
                                conv_info.put("is_friend", 0);
                                conv_info.put("lang", lang);
                                db.insertConversation(conv_info);
                                if (db.cntMessage(f_id) == 0) {
                                    JSONObject his_message = new JSONObject();
                                    his_message.put("user_id", f_id);
                                    his_message.put("send_or_receive", 0);
                                    his_message.put("message_type", 3);
                                    his_message.put("real_message_or_path", "");
                                    his_message.put("converted_message", "");
                                    his_message.put("is_converted", 0);
                                    his_message.put("read_status", 1);
                                    db.insertMessage(his_message);
                                }
                                Intent selOpAct = new Intent(AppUsrProfileActivity.this, AppChatActivity.class);
                                selOpAct.putExtra("user_id", user_id);
                                selOpAct.putExtra("name", name);
                                selOpAct.putExtra("gender", gender);
                                selOpAct.putExtra("age", age);
                                selOpAct.putExtra("location", ctry);
                                selOpAct.putExtra("image", prof_pic);
                                selOpAct.putExtra("is_verified", is_v);
                                selOpAct.putExtra("lang", lang);
                                startActivity(selOpAct);
                            } else if (action.equals("accepted")) {
                                JSONObject conv_info = new JSONObject();
                                conv_info.put("user_id", f_id);
                                conv_info.put("name", name);
                                conv_info.put("gender", gender);
                                conv_info.put("age", age);
                                conv_info.put("location", ctry);
                                conv_info.put("image", prof_pic);
                                conv_info.put("is_verified", is_v);
                                conv_info.put("is_friend", 1);
                                conv_info.put("lang", lang);
                                db.insertConversation(conv_info);
                                Intent selOpAct = new Intent(AppUsrProfileActivity.this, AppChatActivity.class);
                                selOpAct.putExtra("user_id", user_id);
                                selOpAct.putExtra("name", name);
                                selOpAct.putExtra("gender", gender);
                                selOpAct.putExtra("age", age);
                                selOpAct.putExtra("location", ctry);
                                selOpAct.putExtra("image", prof_pic);
                                selOpAct.putExtra("is_verified", is_v);
                                selOpAct.putExtra("lang", lang);
                                startActivity(selOpAct);
                            } else if (action.equals("decline1")) {
                                JSONObject conv_info = new JSONObject();
                                conv_info.put("user_id", f_id);
                                conv_info.put("name", name);
                                conv_info.put("gender", gender);
                                conv_info.put("age", age);
                                conv_info.put("location", ctry);
                                conv_info.put("image", prof_pic);
                                conv_info.put("is_verified", is_v);
                                conv_info.put("is_friend", 3);
                                conv_info.put("lang", lang);
                                db.insertConversation(conv_info);
                                Intent selOpAct = new Intent(AppUsrProfileActivity.this, AppChatActivity.class);
                                selOpAct.putExtra("user_id", user_id);
                                selOpAct.putExtra("name", name);
                                selOpAct.putExtra("gender", gender);
                                selOpAct.putExtra("age", age);
                                selOpAct.putExtra("location", ctry);
                                selOpAct.putExtra("image", prof_pic);
                                selOpAct.putExtra("is_verified", is_v);
                                selOpAct.putExtra("lang", lang);
                                startActivity(selOpAct);
                            } else if (action.equals("decline2")) {
                                JSONObject conv_info = new JSONObject();
                                conv_info.put("user_id", f_id);
                                conv_info.put("name", name);
                                conv_info.put("gender", gender);
                                conv_info.put("age", age);
                                conv_info.put("location", ctry);
                                conv_info.put("image", prof_pic);
                                conv_info.put("is_verified", is_v);
                                conv_info.put("is_friend", 4);
                                conv_info.put("lang", lang);
                                db.insertConversation(conv_info);
                                Intent selOpAct = new Intent(AppUsrProfileActivity.this, AppChatActivity.class);
                                selOpAct.putExtra("user_id", user_id);
                                selOpAct.putExtra("name", name);
                                selOpAct.putExtra("gender", gender);
                                selOpAct.putExtra("age", age);
                                selOpAct.putExtra("location", ctry);
                                selOpAct.putExtra("image", prof_pic);
                                selOpAct.putExtra("is_verified", is_v);
                                selOpAct.putExtra("lang", lang);
                                startActivity(selOpAct);
                            }
                        }
                    } catch (Exception e) {
                        Toast.makeText(AppUsrProfileActivity.this, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                pd.dismiss();
                Toast.makeText(AppUsrProfileActivity.this, "Network Failure", Toast.LENGTH_LONG).show();
            }
        });
    }
    //endregion

    //region Activity Specific Function
    private void direct_Call() {
        pd.show();
        AppRetInt apiInt = AppRetClnt.getClient().create(AppRetInt.class);
        AppReqEncrypt.AddToList("profile_id", user_id);
        AppReqEncrypt.AddToList("user_id", UtilSh.getString("username", ""));
        // This request is sent without a createToken header, yet the reply's token is still stored
        // under "getCallRateInfo".
        apiInt.AppgetCallRateInfo(AppReqEncrypt.GetData()).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    try {
                        String resp = response.body().string();
                        JSONObject reply = new JSONObject(GlobalAppFunc.decryptReply(resp));
                        if (reply.getInt("status") == 1) {
                            final int call_rate = reply.getInt("call_rate");
                            final int cur_coins = reply.getInt("coins");
                            // The balance from the reply replaces both the stored preference and
                            // the coins field before any dialog is shown.
                            UtilSh.putValue("coins", cur_coins);
                            UtilSh.save();
                            coins = cur_coins;
                            final String caller_lang = reply.getString("lang");
                            String message = reply.getString("message");
                            final int will_get = reply.getInt("will_get");
                            GlobalAppFunc.setValTok("getCallRateInfo", reply.getString("token"));
                            // For example, call_rate 30 and will_get 0 give a cost text made of
                            // F_CHARGE for the first 20 seconds, then "30/Min".
                            if (call_rate > 0 && will_get == 0) {
                                final AlertDialog.Builder call_dialog = new AlertDialog.Builder(AppUsrProfileActivity.this);
                                call_dialog.setTitle("Friend Call");
                                call_dialog.setMessage("This call will cost " + GlobalAppFunc.F_CHARGE + " coins for first 20 sec and " + call_rate + "/Min after that. The system will round up time to 1 min if the call disconnects before.");
                                call_dialog.setCancelable(false);

                                call_dialog.setPositiveButton("CONTINUE", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // The check uses the balance captured when the reply
                                        // arrived, against one minute's rate. For example, 25
                                        // coins against a rate of 30 shows the not-enough-coins
                                        // toast, and the call screen does not open.
                                        if (cur_coins >= call_rate) {
                                            Intent show = new Intent(AppUsrProfileActivity.this, AppPvtProCallActivity.class);
                                            show.putExtra("call_type", "outgoing");
                                            show.putExtra("call_answer_user", user_id);
                                            show.putExtra("caller_name", name);
                                            show.putExtra("caller_gender", gender);
                                            show.putExtra("caller_location", location);
                                            show.putExtra("caller_image", image);
                                            show.putExtra("is_chargeable", true);
                                            show.putExtra("call_rate", call_rate);
                                            show.putExtra("caller_lang", caller_lang);
                                            startActivity(show);
                                        } else {
                                            Toast.makeText(AppUsrProfileActivity.this, "You do not hav enough coins to make this call", Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });

                                call_dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                    }
                                });
                                AlertDialog dialog = call_dialog.create();
                                dialog.show();
                                // The button colours are set after show() because
                                // AlertDialog.getButton returns null until the dialog has been
                                // shown.
                                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.btn_col));
                                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.btn_col));
                            } else if (will_get == 1) {
                                final AlertDialog.Builder call_dialog = new AlertDialog.Builder(AppUsrProfileActivity.this, R.style.AlertDialogStyleCus);
                                call_dialog.setTitle("Friend Call");
                                call_dialog.setMessage(message);
                                call_dialog.setCancelable(false);

                                call_dialog.setPositiveButton("CALL", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        Intent show = new Intent(AppUsrProfileActivity.this, AppPvtCallRec.class);
                                        show.putExtra("call_type", "outgoing");
                                        show.putExtra("call_answer_user", user_id);
                                        show.putExtra("caller_name", name);
                                        show.putExtra("caller_gender", gender);
                                        show.putExtra("caller_location", location);
                                        show.putExtra("caller_image", image);
                                        show.putExtra("caller_lang", caller_lang);
                                        startActivity(show);
                                    }
                                });

                                call_dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                    }
                                });
                                AlertDialog dialog = call_dialog.create();
                                dialog.show();
                                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.btn_col));
                                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.btn_col));
                            }
                        } else {
                            // Any status other than 1 shows the server's message as a toast.
                            String message = reply.getString("message");
                            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "Something went wrong", Toast.LENGTH_LONG).show();
                }
                pd.dismiss();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Toast.makeText(getApplicationContext(), "Network Failure", Toast.LENGTH_LONG).show();
                pd.dismiss();
            }
        });
    }

    /**
     * Loads the profile details with no progress dialog. The reply fills the image pager and its
     * dot indicators, the gift grid or the "none" label, the like state and like button, the like
     * count and the call-rate text. A non-2xx response is ignored silently.
     */
    private void getUserDetail() {
        AppRetInt apiInt = AppRetClnt.getClient().create(AppRetInt.class);
        AppReqEncrypt.AddToList("user_id", self_name);
        AppReqEncrypt.AddToList("profile_id", user_id);
        apiInt.AppotherUserInfo(AppReqEncrypt.GetData()).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    try {
                        String resp = response.body().string();
                        resp = GlobalAppFunc.decryptReply(resp);
                        JSONObject reply = new JSONObject(resp);
                        if (reply.getInt("status") == 1) {
                            GlobalAppFunc.setValTok("otherUserInfo", reply.getString("token"));
                            // Server images replace the Intent image only when at least one
                            // exists.
                            if (reply.getJSONArray("images").length() > 0)
                                user_images = reply.getJSONArray("images");
                            // With no gifts, the grid is hidden and the empty label, hidden in
                            // onCreate, is shown instead.
                            if (reply.getJSONArray("gifts").length() > 0)
                                rvReceive.setAdapter(new AppProfileGiftAdpter(AppUsrProfileActivity.this, reply.getJSONArray("gifts")));
                            else {
                                rvReceive.setVisibility(View.GONE);
                                rv_receive_none.setVisibility(View.VISIBLE);
                            }
                            pager.setAdapter(new PagerAdapter(getSupportFragmentManager(), user_images, gender));
                            ll = findViewById(R.id.ll_indicator);
                            // Inflates one dot per page, attached to ll. user_images always has at
                            // least one entry, so child 0 exists when it is selected below.
                            for (int i = 0; i < pager.getAdapter().getCount(); i++)
                                getLayoutInflater().inflate(R.layout.img_pos_indicator, ll, true);
                            ll.getChildAt(0).setSelected(true);

                            pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                                @Override
                                public void onPageSelected(int position) {
                                    super.onPageSelected(position);

                                    // Keeps exactly one dot selected, the one whose index matches
                                    // the current page.
                                    for (int i = 0; i < ll.getChildCount(); i++)
                                        ll.getChildAt(i).setSelected(i == position);
                                }
                            });
                            // has_liked is initialised from the server, and the filled heart is
                            // shown only for 1. Otherwise the layout's default image stays.
                            has_liked = reply.getInt("has_liked");
                            if (has_liked == 1)
                                like_user.setImageResource(R.drawable.ic_baseline_favorite_24);
                            // The like listener is attached only after details load, so taps
                            // before then do nothing. Each tap flips the icon and has_liked first,
                            // then sends likeUser.
                            like_user.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (has_liked == 1) {
                                        has_liked = 0;
                                        like_user.setImageResource(R.drawable.ic_baseline_favorite_border_24);
                                    } else {
                                        has_liked = 1;
                                        like_user.setImageResource(R.drawable.ic_baseline_favorite_24);
                                    }
                                    likeUser();
                                }
                            });
                            // The like count is shown as the server sent it and is not changed by
                            // local like taps.
                            String total_likes = reply.getString("total_likes");
                            user_likes.setText(total_likes);
                            String cl_rt = reply.getString("cl_rt");
                            // The rate text is shown with "/Min" appended, e.g. "30/Min".
                            user_call_cost.setText(cl_rt + "/Min");
                        }
                    } catch (Exception e) {
                        Toast.makeText(AppUsrProfileActivity.this, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Toast.makeText(AppUsrProfileActivity.this, "Network Failure", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Supplies one AppImgFragment per entry in the images array, passing gender to each fragment.
     * getCount is the array length, and FragmentStatePagerAdapter lets fragments for pages out of
     * view be destroyed and rebuilt.
     */
    private class PagerAdapter extends FragmentStatePagerAdapter {
        JSONArray images;
        int gender;

        public PagerAdapter(FragmentManager fm, JSONArray images, int gender) {
            super(fm);
            this.images = images;
            this.gender = gender;
        }

        @Override
        public Fragment getItem(int position) {
            String img = "";
            try {
                // If the entry cannot be read as a string, img keeps its initial value and the
                // fragment is still created.
                img = images.getString(position);
            } catch (Exception e) {
            }
            return new AppImgFragment(AppUsrProfileActivity.this, img, gender);
        }

        @Override
        public int getCount() {
            return images.length();
        }
    }

    /**
     * Sends a like request for this profile with no progress dialog. A status-1 reply stores the
     * next "updateUserLike" token. Any other status shows the server message. Parse errors and
     * network failures are ignored with no feedback.
     */
    private void likeUser() {
        AppRetInt apiInt = AppRetClnt.getClient().create(AppRetInt.class);
        AppReqEncrypt.AddToList("like_from", self_name);
        AppReqEncrypt.AddToList("like_to", user_id);
        apiInt.AppupdateUserLike(GlobalAppFunc.createToken("updateUserLike"), AppReqEncrypt.GetData()).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // The HTTP status is not checked here. A missing body throws inside the try
                    // and is swallowed.
                    String resp = response.body().string();
                    JSONObject reply = new JSONObject(GlobalAppFunc.decryptReply(resp));
                    if (reply.getInt("status") == 1) {
                        GlobalAppFunc.setValTok("updateUserLike", reply.getString("token"));
                    }
                    else
                    {
                        String message = reply.getString("message");
                        Toast.makeText(AppUsrProfileActivity.this, message, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });
    }

    /**
     * Reports whether a service with the given class name appears in ActivityManager's list of
     * running services. The list is requested with no practical size limit.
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

    //endregion

    //region Options Item And Destroy
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes the activity. There is no break, so the call still falls through
        // to super.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // The dialog is dismissed before super.onDestroy so it is not left attached to a window
        // that is going away.
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
        super.onDestroy();
        Log.e("act_stop_u", "Destroy");
        // Unbinds only if onServiceConnected has marked the service bound, and clears the flag so
        // unbinding is not repeated.
        if (mBound) {
            unbindService(mConnection);
            mBound = false;
        }
    }

    /**
     * Set once the live view has been ended, so that endCall runs at most once per token.
     * tokForCall resets it to false when a token arrives.
     */
    boolean mCallEnd;
    private RtcEngine mRtcEngine;
    /**
     * True only after a live token was received and the engine set-up was started. It gates every
     * endCall path, because mRtcEngine is assigned only in initializeEngine.
     */
    boolean mCallConf = false;
    private FrameLayout mLocalContainer;
    private RelativeLayout mRemoteContainer;
    private VideoCanvas mLocalVideo;
    private VideoCanvas mRemoteVideo;
    SurfaceView mRemoteView;

    ProgressBar progressBar;

    /**
     * Configures the shared RTC engine from InitAppClass to watch a live stream. It sets the
     * audience role with low latency, enables video, sets 640x360 at 15 fps with fixed portrait
     * orientation, sets the live-broadcasting channel profile and the audience role again, then
     * joins. Any exception is wrapped in a RuntimeException. When called from tokForCall, that
     * exception is caught by tokForCall's catch block and printed.
     */
    private void initializeEngine(String call_token) {
        try {
            mRtcEngine = InitAppClass.getInstance().rtcEngine();

            ClientRoleOptions clientRoleOptions = new ClientRoleOptions();
            clientRoleOptions.audienceLatencyLevel =
                    Constants.AUDIENCE_LATENCY_LEVEL_LOW_LATENCY;
            mRtcEngine.setClientRole(IRtcEngineEventHandler.ClientRole.CLIENT_ROLE_AUDIENCE, clientRoleOptions);
            mRtcEngine.enableVideo();
            VideoEncoderConfiguration configuration = new VideoEncoderConfiguration(
                    VideoEncoderConfiguration.VD_640x360,
                    VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_15,
                    0,
                    VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT);
            mRtcEngine.setVideoEncoderConfiguration(configuration);
            mRtcEngine.setChannelProfile(Constants.CHANNEL_PROFILE_LIVE_BROADCASTING);
            // The client role is applied again after the channel profile is set, with the same
            // low-latency options.
            mRtcEngine.setClientRole(IRtcEngineEventHandler.ClientRole.CLIENT_ROLE_AUDIENCE, clientRoleOptions);
            joinChannel(call_token);
        } catch (Exception e) {
            throw new RuntimeException("NEED TO check rtc sdk init fatal error\n" + Log.getStackTraceString(e));
        }
    }

    /**
     * RTC callbacks arrive off the main thread, so all view work is posted with runOnUiThread.
     */
    @Override
    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Masking with 0xFFFFFFFFL prints the uid as unsigned; for example, a uid of -1 is
                // logged as 4294967295.
                Log.i("agora","First remote video decoded, uid: " + (uid & 0xFFFFFFFFL));
                // The spinner is hidden and the renderer attached only when the reported width is
                // 1. Any other width leaves the spinner showing.
                if (width == 1) {
                    progressBar.setVisibility(View.GONE);
                    setupRemoteVideo(uid);
                }
            }
        });
    }
    @Override
    public void onLeaveChannel(IRtcEngineEventHandler.RtcStats stats) {
        Log.e("act_stop_u", "leave");
    }

    @Override
    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i("agora", "Join channel success, uid: " + (uid & 0xFFFFFFFFL));
            }
        });
    }

    @Override
    public void onUserOffline(int uid, int reason) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i("agora", "User offline, uid: " + (uid & 0xFFFFFFFFL));
                mRemoteContainer.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                onRemoteUserLeft(uid);
            }
        });
    }

    /**
     * Receives the engine's periodic statistics and passes the total call duration in seconds to
     * setDurationCounter on the main thread.
     */
    @Override
    public void onRtcStats(IRtcEngineEventHandler.RtcStats stats) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setDurationCounter(stats.totalDuration);
            }
        });
    }

    @Override
    public void onWarning(int warn) {
        Log.e("act_stop_u", warn + "");
    }

    @Override
    public void onError(int err) {
        Log.e("act_stop_u", err + "");
    }

    /**
     * Ends the live view once the seconds within the current minute exceed 15, provided it was
     * started and not yet ended. For example, a duration of 16 gives 16 % 60 = 16 > 15, so the
     * view ends, while 75 gives 15, which does not. Because stats arrive from the start of the
     * session, the first trigger comes at about 16 seconds. Setting mCallEnd before endCall stops
     * further stats from repeating it.
     */
    private void setDurationCounter(int duration) {
        if (((duration % 60) > 15) && (!mCallEnd) && (mCallConf)){
            mCallEnd = true;
            endCall();
        }
    }

    /**
     * Posts the toast to the main thread so it can be called from any thread. It uses the
     * application context, so the toast does not depend on this activity's window.
     */
    private void showLongToast(final String msg) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Attaches a renderer for the given uid unless a child of the frame is already tagged with
     * that uid, so a repeated decode callback does not add a second view. The new SurfaceView is
     * added, bound with hidden render mode (fill the frame and crop), and tagged with the uid for
     * that check.
     */
    private void setupRemoteVideo(int uid) {
        int count = mRemoteContainer.getChildCount();
        View view = null;
        for (int i = 0; i < count; i++) {
            View v = mRemoteContainer.getChildAt(i);
            if (v.getTag() instanceof Integer && ((int) v.getTag()) == uid) {
                view = v;
            }
        }
        if (view != null) {
            return;
        }

        mRemoteView = RtcEngine.CreateRendererView(getBaseContext());
        mRemoteContainer.addView(mRemoteView);
        mRtcEngine.setupRemoteVideo(new VideoCanvas(mRemoteView, VideoCanvas.RENDER_MODE_HIDDEN, uid));
        mRemoteView.setTag(uid);
    }

    private void onRemoteUserLeft(int uid) {
        if (mRemoteVideo != null && mRemoteVideo.uid == uid) {
            mRemoteContainer.removeView(mRemoteView);
            mRemoteVideo = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e("act_stop_u", "pause");
        runOnUiThread(new Runnable() {
            public void run() {
                if (!mCallEnd && mCallConf) {
                    mCallEnd = true;
                    endCall();
                }
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        InitAppClass.getInstance().removeEventHandler(this);
    }

    @Override
    protected void onResume() {
        // Makes sure the socket service is running and bound before the activity resumes.
        connCheckingMethod();
        super.onResume();
    }

    /**
     * Starts WebCallService if it is not running, so it lives independently of this binding, then
     * binds if no binding is recorded. mBound becomes true only in onServiceConnected.
     */
    private void connCheckingMethod(){
        if(!isMyServiceRunning(WebCallService.class)){
            Intent intent  =new Intent(AppUsrProfileActivity.this, WebCallService.class);
            startService(intent);
        }
        if (!mBound) {
            Intent intent  =new Intent(AppUsrProfileActivity.this, WebCallService.class);
            bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public void getConnSoc(boolean connSc) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!connSc) {
                    if (mService != null) {
                        mService.socket.connect();//Reconnect manually
                        if (!isFinishing())
                            pd.show();
                    }

                }
            }
        });

    }

    @Override
    public void getConnClose(boolean c) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (c) {
                    if (mService != null) {
                        mService.socket.connect();//Reconnect manually
                        if (!isFinishing())
                            pd.show();
                    }
                }
            }
        });
    }

    @Override
    public void getConnEst(boolean c) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (c) {
                    if (mService != null) {
                        if (!isFinishing())
                            pd.dismiss();
                    } else {
                        if (!isFinishing()) {
                            pd.dismiss();
                            Toast.makeText(AppUsrProfileActivity.this, "Please restart your app", Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    if (!isFinishing()) {
                        pd.dismiss();
                        Toast.makeText(AppUsrProfileActivity.this, "Please restart your app", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    @Override
    public void onCallReceive(String user_id) {

    }

    @Override
    public void onIceCandidateReceived(JSONObject data) {

    }

    @Override
    public void onReceivedLike(String user_id) {

    }

    @Override
    public void onReceivedFriendRequest(String user_id) {

    }

    @Override
    public void onReceivedTextMessage(JSONObject text_message_data) {

    }

    @Override
    public void onCallDisconnect(String data) {

    }

    @Override
    public void onRemoteHangUp(String data) {

    }

    @Override
    public void onNewCall(JSONObject call_info_img) {

    }

    @Override
    public void onTryToStart() {

    }

    @Override
    public void onCreatedRoom() {

    }

    @Override
    public void onJoinedRoom(JSONObject partner_info) {

    }

    @Override
    public void onNewPeerJoined(JSONObject partner_info) {

    }

    @Override
    public void onOfferReceived(JSONObject data) {

    }

    @Override
    public void onAnswerReceived(JSONObject data) {

    }

    @Override
    public void onReceivedGift(JSONObject gift_info) {

    }

    @Override
    public void onUserJoined(int uid, int elapsed) {

    }

    @Override
    public void onLastmileProbeResult(IRtcEngineEventHandler.LastmileProbeResult result) {

    }

    @Override
    public void onNetworkQuality(int uid, int txQuality, int rxQuality) {

    }

    @Override
    public void onLastmileQuality(int quality) {

    }

    @Override
    public void onRemoteVideoStats(IRtcEngineEventHandler.RemoteVideoStats stats) {

    }

    @Override
    public void onRemoteAudioStats(IRtcEngineEventHandler.RemoteAudioStats stats) {

    }

    @Override
    public void onFacePositionChanged(int imageWidth, int imageHeight, IRtcEngineEventHandler.AgoraFacePositionInfo[] agoraFacePositions) {

    }

    @Override
    public void onLocalVideoStats(IRtcEngineEventHandler.LocalVideoStats stats) {

    }

    @Override
    public void onConnectionStateChanged(int state, int reason) {

    }

    /**
     * Stops the live view: it leaves the RTC channel, removes the renderer if one was added, and
     * hides the frame. It needs mRtcEngine, which is set only once mCallConf is true, the
     * condition every caller here checks.
     */
    private void endCall() {
        removeRemoteVideo();
        mRtcEngine.leaveChannel();

        if (mRemoteView != null) {
            mRemoteContainer.removeView(mRemoteView);
        }
        mRemoteContainer.setVisibility(View.GONE);
    }

    private void onClickClose() {
        mCallEnd = true;
        endCall();
    }

    private void removeRemoteVideo() {
        mRemoteVideo = null;
    }

    /**
     * Joins the channel "ch-lv-" plus the profile id, using the viewer's numeric username as the
     * RTC uid. For example, profile 1042 and username "77" join "ch-lv-1042" as uid 77. A
     * non-numeric username throws NumberFormatException, which initializeEngine wraps.
     */
    private void joinChannel(String call_token) {
        String channelName = "ch-lv-" + user_id;
        int new_uid = Integer.parseInt(self_name);
        mRtcEngine.joinChannel(call_token, channelName, "Extra Optional Data", new_uid);
    }


    /**
     * Requests a live-view token for this profile. The local user_id here is the viewer's username
     * and shadows the field, which is why this.user_id names the profile. A status-1 reply stores
     * the next "getLvTkn" token, resets the end flag, marks the view as started, shows the frame
     * and starts the engine. Any other status hides the frame and shows the spinner.
     */
    private void tokForCall() {
        String user_id = UtilSh.getString("username", "");
        AppRetInt apiInt = AppRetClnt.getClient().create(AppRetInt.class);
        AppReqEncrypt.AddToList("user_id", user_id);
        AppReqEncrypt.AddToList("profile_id", this.user_id);
        apiInt.getLvTok(GlobalAppFunc.createToken("getLvTkn"), AppReqEncrypt.GetData()).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    try {
                        String resp = response.body().string();
                        JSONObject reply = new JSONObject(GlobalAppFunc.decryptReply(resp));
                        if (reply.getInt("status") == 1) {
                            GlobalAppFunc.setValTok("getLvTkn", reply.getString("token"));
                            String call_token = reply.getString("call_token");
                            mCallEnd = false;
                            mCallConf = true;
                            mRemoteContainer.setVisibility(View.VISIBLE);
                            initializeEngine(call_token);
                        }
                        else
                        {
                            mCallConf = false;
                            mRemoteContainer.setVisibility(View.GONE);
                            progressBar.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        // Exceptions here, including the RuntimeException from initializeEngine,
                        // are only printed and leave the frame as it was set just before.
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(AppUsrProfileActivity.this, "Something went to wrong", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Toast.makeText(AppUsrProfileActivity.this, "Something went to wrong", Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onScoConnStatus(String s) {

    }

    /**
     * When the service binds, this stores the service, records the binding, and registers this
     * activity for both its call and socket-state callbacks. On an unexpected disconnect only
     * mBound is cleared, and mService keeps its old reference.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            WebCallService.LocalBinder binder = (WebCallService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
            mService.setCallbacks(AppUsrProfileActivity.this);
            mService.setSocConnCall(AppUsrProfileActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
        }
    };

    //endregion
}
