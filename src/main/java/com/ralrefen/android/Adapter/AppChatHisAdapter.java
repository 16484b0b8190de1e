/*
 * Shows a list of past contacts, held as a JSONArray of user objects, as RecyclerView rows, with a
 * spinner row for any position whose entry can't be read as a JSON object. A scroll listener added
 * by the constructor calls the registered load-more listener near the end of the list and keeps a
 * loading flag set until the item count changes. From each contact row the user can remove the
 * contact from the local store, open a chat after a friendship request to the server, start a call
 * after a call-rate lookup, or open the user's profile. Both network paths put key-value pairs
 * into AppReqEncrypt, send what GetData returns, decrypt the reply with GlobalAppFunc and pass the
 * results to other screens as Intent extras.
 */
package com.ralrefen.android.Adapter;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrefen.android.Activity.AppChatActivity;
import com.ralrefen.android.Activity.AppPvtProCallActivity;
import com.ralrefen.android.Activity.AppUsrProfileActivity;
import com.ralrefen.android.Helper.AppDataHelp;
import com.ralrefen.android.Helper.AppReqEncrypt;
import com.ralrefen.android.Helper.AppRetClnt;
import com.ralrefen.android.Helper.AppRetInt;
import com.ralrefen.android.Helper.AppVipOnLoadMore;
import com.ralrefen.android.Helper.GlobalAppFunc;
import com.ralrefen.android.Helper.UtilSh;
import com.ralrefen.android.Helper.WebCallService;
import com.ralrefen.android.R;
import com.bumptech.glide.Glide;

import java.util.Locale;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AppChatHisAdapter extends RecyclerView.Adapter {
    private Context mContext;
    ProgressDialog pd;
    /**
     * Backing list for every position. The constructor stores the caller's array reference itself,
     * so changes made through either reference are seen by the other, and getItemCount reads its
     * length directly.
     */
    private JSONArray items = new JSONArray();
    /**
     * View type codes returned by getItemViewType and checked in onCreateViewHolder: 1 for a
     * contact row, 0 for the spinner row.
     */
    private final int VIEW_ITEM = 1;
    private final int VIEW_PROG = 0;
    /**
     * How many rows before the end the last visible row may be when a load is triggered.
     */
    private int visibleThreshold = 5;
    /**
     * Scroll state, rewritten on every scroll event by the listener installed in the constructor.
     */
    private int lastVisibleItem, totalItemCount;
    /**
     * True from the moment a load is requested until the item count differs from loadingItemCount
     * and the last entry is a contact, so one approach to the end asks for at most one load.
     */
    private boolean loading;
    /**
     * Item count recorded when the last load was requested; the loading flag can't clear while the
     * count still equals it.
     */
    private int loadingItemCount;
    private AppVipOnLoadMore onLoadMoreListener;
    /**
     * Local store used to delete a contact and to insert conversations and placeholder messages
     * after a friendship request.
     */
    AppDataHelp db;
    /**
     * Code point of the first regional indicator letter. Adding a letter's offset from 'A'
     * (asciiOffset) gives that letter's regional indicator, and two of them form a flag emoji.
     */
    int flagOffset = 0x1F1E6;
    int asciiOffset = 0x41;
    /**
     * Current user's username, read once at construction and sent as request_from in friendship
     * requests.
     */
    String self_name;
    /**
     * Coin balance from the last call-rate reply; direct_Call also stores the same value in
     * UtilSh.
     */
    int coins = 0;
    /**
     * Set and cleared only by mConnection below.
     */
    WebCallService mService;
    boolean mBound = false;
    /**
     * The RecyclerView must already have its layout manager set. The load-more listener is added
     * only when it is a LinearLayoutManager (GridLayoutManager extends it), so with any other
     * manager onLoadMore is never called.
     */
    public AppChatHisAdapter(Context context, JSONArray items, RecyclerView recyclerView) {
        self_name = UtilSh.getString("username","");
        mContext = context;
        this.items = items;
        db = new AppDataHelp(this.mContext);
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {

            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView
                    .getLayoutManager();

            recyclerView
                    .addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                            super.onScrolled(recyclerView, dx, dy);

                            // Both values come from the layout manager, so they count every entry,
                            // spinner rows included.
                            totalItemCount = linearLayoutManager.getItemCount();
                            lastVisibleItem = linearLayoutManager
                                    .findLastVisibleItemPosition();
                            // A load is requested once the last visible row is within
                            // visibleThreshold rows of the end. With 20 items and a threshold of
                            // 5, it fires when row 15 or later becomes visible.
                            // loading stays true until the item count changes and the last row
                            // is no longer the progress row.
                            if (loading && totalItemCount != loadingItemCount
                                    && getItemViewType(totalItemCount - 1) == VIEW_ITEM) {
                                // For example, if a load starts at 20 rows and a spinner entry
                                // makes the count 21, the last row is the spinner and the flag
                                // stays set; once the last row is a contact and the count is no
                                // longer 20, it clears.
                                loading = false;
                            }
                            if (!loading
                                    && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                                // The flag is set even with no listener, so no further request is
                                // made until the count changes.
                                if (onLoadMoreListener != null) {
                                    onLoadMoreListener.onLoadMore();
                                }
                                loading = true;
                                // Keeping the count at request time means a load that adds nothing
                                // leaves the flag set.
                                loadingItemCount = totalItemCount;
                            }
                        }
                    });
        }
    }

    @Override
    public int getItemViewType(int position) {
        // getJSONObject throws rather than returning a non-object entry, so the empty catch is
        // what leaves VIEW_PROG for spinner entries and for positions it can't read.
        int viewType = VIEW_PROG;
        try{
            if(this.items.getJSONObject(position) != null){
                viewType = VIEW_ITEM;
            }
        }catch(JSONException e){

        }
        return viewType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        // Layouts are inflated with attachToRoot false because RecyclerView attaches the row view
        // itself.
        if (viewType == VIEW_ITEM) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.call_his_items, parent, false);
            vh = new ConvViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.progress_load_more, parent, false);
            vh = new ProgressViewHolder(v);
        }
        return vh;
    }

    /**
     * Called by onScrolled each time the end-of-list threshold is reached while no load is
     * pending.
     */
    public void setOnLoadMoreListener(AppVipOnLoadMore onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        try {
            // The holder class matches the view type chosen for this position, so a ConvViewHolder
            // always has an object entry behind it.
            if (holder instanceof ConvViewHolder) {

                JSONObject convItem = this.items.getJSONObject(position);;
                // getInt and getString throw if a key is missing. The outer catch then abandons
                // binding and clears the row's text, image and click handlers.
                int id = convItem.getInt("id");
                final               String name = convItem.getString("name");
                final String user_id = convItem.getString("user_id");
                final          String gender = convItem.getString("gender");
                final  String   age = convItem.getString("age");
                final String location = convItem.getString("location");
                final    String      image = convItem.getString("image");
                // These finals are captured by the click handlers set below, so each handler acts
                // on the contact bound at this moment.
                final      int        is_verified = convItem.getInt("is_verified");

                // Build the flag emoji from the two-letter country code; a shorter code gets none.
                // "US" gives 'U' (0x55) minus 0x41 = 20, plus 0x1F1E6 = 0x1F1FA, and 'S' gives
                // 0x1F1F8; each is a surrogate pair, so toChars is wrapped in a String.
                String flag = "";
                if (location.length() >= 2) {
                    // Only the letters 'A' to 'Z' map onto the 26 regional indicators; for example
                    // 'D' (0x44) gives 3 + 0x1F1E6 = 0x1F1E9.
                    int firstFlag = Character.codePointAt(location, 0) - asciiOffset + flagOffset;
                    int secondFlag = Character.codePointAt(location, 1) - asciiOffset + flagOffset;
                    flag = new String(Character.toChars(firstFlag)) + new String(Character.toChars(secondFlag));
                }
                // The country name comes from the location code in the device's default language,
                // so "US" shows the flag, a space and that name.
                String locc  = flag   + " " + new Locale("", location).getDisplayCountry();
                ((ConvViewHolder) holder).chat_name.setText(name);
                ((ConvViewHolder) holder).usr_country_flag.setText(locc);
                ((ConvViewHolder) holder).user_del_act.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                AlertDialog.Builder adb=new AlertDialog.Builder(mContext);
                                adb.setTitle("Remove");
                                adb.setMessage("Are you sure ?");
                                adb.setCancelable(false);
                                adb.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The contact is removed from the local store first and
                                        // then from the in-memory array, and the full refresh
                                        // rebinds every row so each row's captured position
                                        // matches the array again.
                                        db.deleteList(user_id);;
                                        items.remove(position);;
                                        notifyDataSetChanged();
                                    }});
                                adb.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which) {; dialog.dismiss();}});
                                adb.show();

                            }
                        }
                );
                // The row opens the conversation (after a chat request) and the camera icon calls.
                ((ConvViewHolder) holder).conversation_opener.setOnClickListener(view -> getFriendRequest(user_id, self_name, name, gender, age, location, image, is_verified));
                ((ConvViewHolder) holder).user_call_act.setOnClickListener(view -> direct_Call(user_id, name, image, gender, location));
                ((ConvViewHolder) holder).chat_profile_image.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                // Profile screen gets the contact's fields as extras; is_verified
                                // is already an int from the JSON.
                                Intent myIntent = new Intent(mContext, AppUsrProfileActivity.class);
                                myIntent.putExtra("user_id",user_id);
                                myIntent.putExtra("name",name);
                                // age and gender arrive as strings but are passed on as ints. A
                                // non-numeric value is left out and the profile uses its defaults.
                                try {
                                    myIntent.putExtra("age",Integer.parseInt(age));
                                    myIntent.putExtra("gender",Integer.parseInt(gender));
                                } catch (NumberFormatException e) {
                                }
                                myIntent.putExtra("location",location);
                                myIntent.putExtra("image",image);
                                myIntent.putExtra("is_verified",is_verified);
                                mContext.startActivity(myIntent);
                            }
                        }
                );

                // An empty image URL shows the gender drawable directly, "1" choosing the girl
                // image and any other value the boy image. A URL uses the same drawable as a
                // placeholder while it loads, and every image is circle-cropped.
                if(image.equals("")) {
                    if(gender.equals("1")){
                        Glide.with(mContext)
                                .load(R.drawable.ic_girl)
                                .circleCrop()
                                .into(((ConvViewHolder) holder).chat_profile_image);
                    }else{
                        Glide.with(mContext)
                                .load(R.drawable.ic_boy)
                                .circleCrop()
                                .into(((ConvViewHolder) holder).chat_profile_image);
                    }
                }else{
                    if(gender.equals("1")){
                        Glide.with(mContext)
                                .load(image)
                                .placeholder(R.drawable.ic_girl)
                                .circleCrop()
                                .into(((ConvViewHolder) holder).chat_profile_image);
                    }else{
                        Glide.with(mContext)
                                .load(image)
                                .placeholder(R.drawable.ic_boy)
                                .circleCrop()
                                .into(((ConvViewHolder) holder).chat_profile_image);
                    }
                }
            } else {
                ((ProgressViewHolder) holder).progressBar.setIndeterminate(true);
            }
        }catch(Exception e) {
            // Rows are recycled, so after a failed bind the old contact's text, image and click
            // handlers are cleared rather than left showing another user's data.
            if (holder instanceof ConvViewHolder) {
                ConvViewHolder h = (ConvViewHolder) holder;
                h.chat_name.setText("");
                h.usr_country_flag.setText("");
                h.conversation_opener.setOnClickListener(null);
                h.chat_profile_image.setOnClickListener(null);
                h.user_del_act.setOnClickListener(null);
                h.user_call_act.setOnClickListener(null);
                // Clearing through Glide also cancels any image load still pending for this view.
                Glide.with(mContext).clear(h.chat_profile_image);
            }
        }
    }

    @Override
    public int getItemCount() {
        // The count includes spinner entries, which the scroll listener also counts.
        return this.items.length();
    }

    /**
     * Holds the views of one contact row, looked up once when the row is created and reused on
     * every bind.
     */
    public static class ConvViewHolder extends RecyclerView.ViewHolder {
        TextView chat_name,usr_country_flag;
        TextView usr_age_gen;
        LinearLayout conversation_opener;
        ImageView chat_profile_image;
        ImageView user_del_act, user_call_act;

        public ConvViewHolder(View itemView) {
            super(itemView);
            chat_name = itemView.findViewById(R.id.chat_name);

            usr_country_flag = itemView.findViewById(R.id.usr_country_flag);

            conversation_opener = itemView.findViewById(R.id.conversation_opener);
            chat_profile_image = itemView.findViewById(R.id.chat_profile_image);
            user_del_act = itemView.findViewById(R.id.user_del_act);
            user_call_act = itemView.findViewById(R.id.user_call_act);
        }
    }

    /**
     * Holds the spinner of a load-more row, found by its progressBar1 id.
     */
    public static class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;
        public ProgressViewHolder(View v) {
            super(v);
            progressBar = v.findViewById(R.id.progressBar1);
        }
    }


    /**
     * Sends a friendship request from request_from to conv_user_id and, depending on the action
     * the server returns, stores the conversation locally with a matching is_friend code and opens
     * the chat screen. The progress dialog is non-cancelable and is dismissed first in both
     * callbacks.
     */
    private void getFriendRequest(String conv_user_id,String request_from,String conv_name,String conv_gender,String conv_age,String conv_location,String conv_image,int is_verified) {
        // pd is a field shared with direct_Call; the callbacks dismiss whichever dialog it holds
        // when they run.
        pd = new ProgressDialog(mContext);
        pd.setMessage("Loading ..");
        pd.setCancelable(false);
        pd.show();
        AppRetInt apiService = AppRetClnt.getClient().create(AppRetInt.class);
        // The three pairs are added before GetData, which supplies the request data.
        AppReqEncrypt.AddToList("request_from",request_from);
        AppReqEncrypt.AddToList("request_to",conv_user_id);
        AppReqEncrypt.AddToList("from_act","profile");
        // The call carries a token built for "manageFriendship"; a status-1 reply brings a new
        // token, which is stored under the same key.
        Call<ResponseBody> call = apiService.AppmanageFriendship(GlobalAppFunc.createToken("manageFriendship"),AppReqEncrypt.GetData());

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // A non-successful HTTP response only dismisses the dialog, with no message or
                // navigation.
                pd.dismiss();
                if(response.isSuccessful()) {
                    try {
                        // Reading, decrypting and parsing all sit in one try, so a failure at any
                        // step, or a missing key below, shows its message in a toast and nothing
                        // is stored.
                        String resData = response.body().string();
                        JSONObject plainRes = new JSONObject(GlobalAppFunc.decryptReply(resData));
                        // Any status other than 1 ends here with no feedback.
                        int status = plainRes.getInt("status");
                        if (status == 1) {
                            GlobalAppFunc.setValTok("manageFriendship",plainRes.getString("token"));
                            String action_code = plainRes.getString("action");
                            // The reply's "lang" value is kept as request_id and passed on as the
                            // "lang" field and extra.
                            String request_id = plainRes.getString("lang");
                            // Out of coins: only a toast, no conversation is stored and no screen
                            // opens.
                            if (action_code.equals("coins_low")) {
                                Toast.makeText(mContext, "You need to have 20 coins", Toast.LENGTH_SHORT).show();
                            } else if (action_code.equals("requested")) {
                                UtilSh.putValue("coins",plainRes.getInt("coins"));
                                UtilSh.save();
                                JSONObject newConv = new JSONObject();
                                newConv.put("user_id", conv_user_id);
                                newConv.put("name", conv_name);
                                // Integer.parseInt throws on a non-numeric gender, which the outer
                                // catch turns into an error toast before anything is inserted.
                                newConv.put("gender", Integer.parseInt(conv_gender));
                                newConv.put("age", conv_age);
                                newConv.put("location", conv_location);
                                newConv.put("image", conv_image);
                                newConv.put("is_verified",is_verified);
                                newConv.put("is_friend", 2);
                                newConv.put("lang",request_id);
                                // Now insert into conversation
                                db.insertConversation(newConv);
                                // Now insert a message of friendship virtually.
                                if(db.cntMessage(conv_user_id) == 0) {
                                    JSONObject newConvMsg = new JSONObject();
                                    newConvMsg.put("user_id", conv_user_id);
                                    // Placeholder fields: send_or_receive 0, message_type 3, empty
                                    // content, not converted, read_status 1.
                                    newConvMsg.put("send_or_receive", 0);
                                    newConvMsg.put("message_type", 3);
                                    newConvMsg.put("real_message_or_path", "");
                                    newConvMsg.put("converted_message", "");
                                    newConvMsg.put("is_converted", 0);
                                    newConvMsg.put("read_status", 1);
                                    db.insertMessage(newConvMsg);
                                }
                                // Chat extras mirror the stored conversation, gender included as
                                // an int.
                                Intent myIntent = new Intent(mContext, AppChatActivity.class);
                                myIntent.putExtra("user_id",conv_user_id);
                                myIntent.putExtra("name",conv_name);
                                myIntent.putExtra("gender",Integer.parseInt(conv_gender));
                                myIntent.putExtra("age",conv_age);
                                myIntent.putExtra("location",conv_location);
                                myIntent.putExtra("image",conv_image);
                                myIntent.putExtra("is_verified",is_verified);
                                myIntent.putExtra("lang",request_id);
                                mContext.startActivity(myIntent);
                            } else if (action_code.equals("waiting")) {
                                JSONObject newConv = new JSONObject();
                                newConv.put("user_id", conv_user_id);
                                newConv.put("name", conv_name);
                                newConv.put("gender", Integer.parseInt(conv_gender));
                                newConv.put("age", conv_age);
                                newConv.put("location", conv_location);
                                newConv.put("image", conv_image);
                                newConv.put("is_verified",is_verified);
                                newConv.put("is_friend", 0);
                                newConv.put("lang",request_id);
                                // Now insert into conversation
                                db.insertConversation(newConv);
                                // Now insert a message of friendship virtually.
                                if(db.cntMessage(conv_user_id) == 0) {
                                    JSONObject newConvMsg = new JSONObject();
                                    newConvMsg.put("user_id", conv_user_id);
                                    newConvMsg.put("send_or_receive", 0);
                                    newConvMsg.put("message_type", 3);
                                    newConvMsg.put("real_message_or_path", "");
                                    newConvMsg.put("converted_message", "");
                                    newConvMsg.put("is_converted", 0);
                                    newConvMsg.put("read_status", 1);
                                    db.insertMessage(newConvMsg);
                                }
                                Intent myIntent = new Intent(mContext, AppChatActivity.class);
                                myIntent.putExtra("user_id",conv_user_id);
                                myIntent.putExtra("name",conv_name);
                                myIntent.putExtra("gender",Integer.parseInt(conv_gender));
                                myIntent.putExtra("age",conv_age);
                                myIntent.putExtra("location",conv_location);
                                myIntent.putExtra("image",conv_image);
                                myIntent.putExtra("is_verified",is_verified);
                                myIntent.putExtra("lang",request_id);
                                mContext.startActivity(myIntent);
                            } else if (action_code.equals("accepted")) {
                                JSONObject newConv = new JSONObject();
                                newConv.put("user_id", conv_user_id);
                                newConv.put("name", conv_name);
                                newConv.put("gender", Integer.parseInt(conv_gender));
                                newConv.put("age", conv_age);
                                newConv.put("location", conv_location);
                                newConv.put("image", conv_image);
                                newConv.put("is_verified",is_verified);
                                newConv.put("is_friend", 1);
                                newConv.put("lang",request_id);
                                // Now insert into conversation
                                db.insertConversation(newConv);
                                Intent myIntent = new Intent(mContext, AppChatActivity.class);
                                myIntent.putExtra("user_id",conv_user_id);
                                myIntent.putExtra("name",conv_name);
                                myIntent.putExtra("gender",Integer.parseInt(conv_gender));
                                myIntent.putExtra("age",conv_age);
                                myIntent.putExtra("location",conv_location);
                                myIntent.putExtra("image",conv_image);
                                myIntent.putExtra("is_verified",is_verified);
                                myIntent.putExtra("lang",request_id);
                                mContext.startActivity(myIntent);
                            } else if (action_code.equals("decline1")) {
                                JSONObject newConv = new JSONObject();
                                newConv.put("user_id", conv_user_id);
                                newConv.put("name", conv_name);
                                newConv.put("gender", Integer.parseInt(conv_gender));
                                newConv.put("age", conv_age);
                                newConv.put("location", conv_location);
                                newConv.put("image", conv_image);
                                newConv.put("is_verified",is_verified);
                                newConv.put("is_friend", 3);
                                newConv.put("lang",request_id);
                                // Now insert into conversation
                                db.insertConversation(newConv);
                                Intent myIntent = new Intent(mContext, AppChatActivity.class);
                                myIntent.putExtra("user_id",conv_user_id);
                                myIntent.putExtra("name",conv_name);
                                myIntent.putExtra("gender",Integer.parseInt(conv_gender));
                                myIntent.putExtra("age",conv_age);
                                myIntent.putExtra("location",conv_location);
                                myIntent.putExtra("image",conv_image);
                                myIntent.putExtra("is_verified",is_verified);
                                myIntent.putExtra("lang",request_id);
                                mContext.startActivity(myIntent);
                            } else if (action_code.equals("decline2")) {
                                JSONObject newConv = new JSONObject();
                                newConv.put("user_id", conv_user_id);
                                newConv.put("name", conv_name);
                                newConv.put("gender", Integer.parseInt(conv_gender));
                                newConv.put("age", conv_age);
                                newConv.put("location", conv_location);
                                newConv.put("image", conv_image);
                                newConv.put("is_verified",is_verified);
                                newConv.put("is_friend", 4);
                                newConv.put("lang",request_id);
                                // Now insert into conversation
                                db.insertConversation(newConv);
                                Intent myIntent = new Intent(mContext, AppChatActivity.class);
                                myIntent.putExtra("user_id",conv_user_id);
                                myIntent.putExtra("name",conv_name);
                                myIntent.putExtra("gender",Integer.parseInt(conv_gender));
                                myIntent.putExtra("age",conv_age);
                                myIntent.putExtra("location",conv_location);
                                myIntent.putExtra("image",conv_image);
                                myIntent.putExtra("is_verified",is_verified);
                                myIntent.putExtra("lang",request_id);
                                mContext.startActivity(myIntent);
                            }

                        }
                    } catch (Exception e) {
                        // Shows the exception's own message, so parse and key errors reach the
                        // user as raw text.
                        Toast.makeText(mContext, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }

            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Transport errors only dismiss the dialog and toast; nothing is stored.
                pd.dismiss();
                Toast.makeText(mContext, "Network Failure", Toast.LENGTH_LONG).show();
            }
        });

    }


    /**
     * Looks up the call rate for a contact, saves the returned coin balance and starts an outgoing
     * call. A positive rate asks for confirmation and passes the rate as a chargeable call, while
     * a rate of zero or less starts the call at once.
     */
    private void direct_Call(String answer_user_id,String uname,String img_url, String generr,String location){
        pd = new ProgressDialog(mContext);
        pd.setMessage("Loading ..");
        pd.setCancelable(false);
        pd.show();
        AppRetInt apiService = AppRetClnt.getClient().create(AppRetInt.class);
        // Unlike the friendship request, this call passes only the request data, with no token
        // argument.
        AppReqEncrypt.AddToList("profile_id",answer_user_id);
        // The username is read again from UtilSh here rather than from self_name.
        AppReqEncrypt.AddToList("user_id",UtilSh.getString("username",""));
        Call<ResponseBody> call = apiService.AppgetCallRateInfo(AppReqEncrypt.GetData());

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    try {
                        String resData = response.body().string();
                        JSONObject plainRes = new JSONObject(GlobalAppFunc.decryptReply(resData));
                        int stats = plainRes.getInt("status");

                        if (stats == 1) {
                            // The rate is copied into finals so the dialog's click handler can
                            // read it after this callback returns.
                            int min_call =  plainRes.getInt("call_rate");
                            final int cur_call = min_call;
                            final int cur_coins = plainRes.getInt("coins");
                            // The balance is saved to preferences and kept in the coins field
                            // before any branch runs.
                            UtilSh.putValue("coins",cur_coins);
                            UtilSh.save();
                            coins = cur_coins;
                            GlobalAppFunc.setValTok("getCallRateInfo",plainRes.getString("token"));
                            final String caller_lang = plainRes.getString("lang");
                            // A rate of 0 or below skips the dialog and the coin check.
                            if(min_call > 0) {


                                AlertDialog.Builder adb=new AlertDialog.Builder(mContext);
                                adb.setTitle("Friend Call");
                                adb.setMessage("This will cost " + min_call + "/Min. The system will round up time to 1 min if the call disconnected before.");
                                adb.setCancelable(false);
                                adb.setPositiveButton("CONTINUE", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Only one minute's worth is checked: with a rate of 10,
                                        // 25 coins lets the call start and 5 coins shows the
                                        // toast.
                                        if(cur_coins >= cur_call){

                                            Intent intent = new Intent(mContext, AppPvtProCallActivity.class);
                                            intent.putExtra("call_type","outgoing");
                                            intent.putExtra("call_answer_user",answer_user_id);
                                            intent.putExtra("caller_name",uname);
                                            // Gender goes as an int on both paths, as the call
                                            // screen reads it.
                                            intent.putExtra("caller_gender",Integer.parseInt(generr));
                                            intent.putExtra("caller_location",location);
                                            intent.putExtra("caller_image",img_url);
                                            intent.putExtra("is_chargeable",true);
                                            intent.putExtra("call_rate",cur_call);
                                            intent.putExtra("caller_lang",caller_lang);
                                            mContext.startActivity(intent);

                                        }else{
                                            Toast.makeText(mContext,"You do not hav enough coins to make this call",Toast.LENGTH_LONG).show();
                                        }

                                    }});
                                adb.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which) {; dialog.dismiss();}});
                                adb.show();




                            }else{
                                // The free path leaves out is_chargeable and call_rate.
                                Intent intent = new Intent(mContext, AppPvtProCallActivity.class);
                                intent.putExtra("call_type","outgoing");
                                intent.putExtra("call_answer_user",answer_user_id);
                                intent.putExtra("caller_name",uname);
                                intent.putExtra("caller_gender",Integer.parseInt(generr));
                                intent.putExtra("caller_location",location);
                                intent.putExtra("caller_image",img_url);
                                intent.putExtra("caller_lang",caller_lang);
                                mContext.startActivity(intent);
                            }

                        } else {
                            // Any status other than 1 refuses the call with a toast.
                            Toast.makeText(mContext,"You can't call this user",Toast.LENGTH_LONG).show();
                        }

                    } catch (Exception e) {
                        Toast.makeText(mContext, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }else{
                    // A non-successful HTTP response shows a generic message.
                    Toast.makeText(mContext, "Something went wrong", Toast.LENGTH_LONG).show();
                }
                // The dialog is dismissed after every branch, including after the confirm dialog
                // has been shown.
                pd.dismiss();
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

                Toast.makeText(mContext, "Network Failure", Toast.LENGTH_LONG).show();

                // Transport failures show a toast and then clear the progress dialog.
                pd.dismiss();
            }
        });



    };

    /**
     * Keeps the bound WebCallService instance in mService and records the binding state in mBound.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to WebCallService, cast the IBinder and get the service instance
            WebCallService.LocalBinder binder = (WebCallService.LocalBinder) service;
            mService = binder.getService();
            // mBound lets code check whether mService may be used.
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; mService keeps its last reference.
            mBound = false;
        }
    };



}
