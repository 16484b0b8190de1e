/*
 * Drives a paged list of chat conversations built from UserRank entries, with an optional loading
 * row at the end, and opens a chat through a friendship request to the server when a row is
 * tapped. Rows use ViewHolder except at the last position while the loader flag is set, where
 * ProgressHolder is used. addLoading and removeLoading append and drop a placeholder UserRank and
 * toggle that flag together, so the two calls must be paired. getFriendRequest shows a
 * non-cancellable dialog, sends both usernames, decodes the reply and, for each recognised action,
 * stores the conversation through AppDataHelp with a matching is_friend code and starts
 * AppChatActivity. Tapping the avatar opens AppUsrProfileActivity instead.
 */
package com.ralrefen.android.Adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ralrefen.android.Activity.AppChatActivity;
import com.ralrefen.android.Activity.AppUsrProfileActivity;
import com.ralrefen.android.Helper.AppDataHelp;
import com.ralrefen.android.Helper.AppReqEncrypt;
import com.ralrefen.android.Helper.AppRetClnt;
import com.ralrefen.android.Helper.AppRetInt;
import com.ralrefen.android.Helper.BaseViewHolder;
import com.ralrefen.android.Helper.GlobalAppFunc;
import com.ralrefen.android.Helper.UtilSh;
import com.ralrefen.android.Model.UserRank;
import com.ralrefen.android.R;
import com.bumptech.glide.Glide;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UserAdapterChat extends RecyclerView.Adapter<BaseViewHolder> {

    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder.
     */
    private static final int VIEW_TYPE_LOADING = 0;
    private static final int VIEW_TYPE_NORMAL = 1;

    AppDataHelp db;
    Activity activity;
    ProgressDialog pd;
    /**
     * True while the last element of userData is the placeholder added by addLoading. Both
     * getItemViewType and removeLoading rely on it.
     */
    private boolean isLoaderVisible = false;
    /**
     * The list passed in by the caller, kept by reference and edited in place by addItems, clear,
     * addLoading and removeLoading, so the caller's list changes along with it.
     */
    ArrayList<UserRank> userData;

    public UserAdapterChat(Activity activity, ArrayList<UserRank> data) {
        this.activity = activity;
        userData = data;
        // One dialog is created per adapter and reused by every getFriendRequest call. It cannot
        // be cancelled by the user, so only the response or failure callback closes it.
        pd = new ProgressDialog(activity);
        pd.setMessage("Loading ..");
        pd.setCancelable(false);

        // Local store that receives the conversation row written after each recognised friendship
        // reply.
        db = new AppDataHelp(activity);
    }


    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case VIEW_TYPE_NORMAL:
                return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_chat, parent, false));
            case VIEW_TYPE_LOADING:
                return new ProgressHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.progress_load_more, parent, false));
            default:
                return null;
        }

    }

    @Override
    public int getItemViewType(int position) {
        // Example: with five entries and the loader shown, position 4 gets VIEW_TYPE_LOADING and
        // positions 0 to 3 get VIEW_TYPE_NORMAL. Without the loader, all five are normal.
        return isLoaderVisible && position == userData.size() - 1? VIEW_TYPE_LOADING : VIEW_TYPE_NORMAL;
    }


    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        holder.onBind(position);
    }

    public void addItems(ArrayList<UserRank> postItems) {
        userData.addAll(postItems);
        // Appended items are reported as a full data-set change, so every visible row rebinds.
        notifyDataSetChanged();
    }

    public void clear() {
        userData.clear();
        notifyDataSetChanged();
    }

    public void addLoading() {
        isLoaderVisible = true;
        // An empty UserRank is appended as the placeholder, growing the count by one;
        // getItemViewType maps that last position to the progress row.
        userData.add(new UserRank());
        // Runs after the add, so size() - 1 is the index of the new placeholder.
        notifyItemInserted(userData.size() - 1);
    }

    UserRank getItem(int position){
        // Throws IndexOutOfBoundsException for a position outside the list.
        return (UserRank) userData.get(position);
    }

    /**
     * Drops the last element, the placeholder added by addLoading; without a pending loader it
     * does nothing.
     */
    public void removeLoading() {
        if (!isLoaderVisible) return;
        isLoaderVisible = false;
        // Relies on the placeholder still being last. If addItems runs between addLoading and
        // removeLoading, a real entry is removed here instead of the placeholder.
        int position = userData.size() - 1;
        UserRank item = getItem(position);
        // A null last element skips the removal, while the flag stays cleared.
        if (item != null) {
            userData.remove(position);
            notifyItemRemoved(position);
        }
    }


    @Override
    public int getItemCount() {
        // A null list yields zero rows instead of throwing.
        return userData == null ? 0 : userData.size();
    }

    /**
     * Sends a friendship request from username to partner_username. The remaining arguments are
     * the partner's profile data, which are copied into the stored conversation and the chat
     * intent once the reply arrives.
     */
    private void getFriendRequest(final String partner_username,final String username,final String name,final String gender,final String age,final String location,final String image,final int is_verified){
        // Shown before the request is queued and dismissed in both the response and failure
        // callbacks.
        pd.show();

        // A Retrofit proxy for AppRetInt is created anew on each call.
        AppRetInt apiService = AppRetClnt.getClient().create(AppRetInt.class);
        // Both fields are added through AddToList before GetData is read for the request argument
        // below.
        AppReqEncrypt.AddToList("request_from",username);
        AppReqEncrypt.AddToList("request_to",partner_username);

        // createToken receives the key manageFriendship, the same key under which setValTok saves
        // the reply's new token. enqueue runs the call asynchronously, and Retrofit later delivers
        // either onResponse or onFailure.
        apiService.AppmanageFriendship(GlobalAppFunc.createToken("manageFriendship"),AppReqEncrypt.GetData()).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // The dialog is dismissed before any parsing, so it closes even when the reply
                // cannot be read.
                pd.dismiss();
                // isSuccessful covers HTTP 2xx codes only.
                if (response.isSuccessful()) {

                    try {
                        String encData = response.body().string();
                        // The response body is decoded with decryptReply before being parsed as
                        // JSON.
                        JSONObject jsonObject = new JSONObject(GlobalAppFunc.decryptReply(encData));
                        int status = jsonObject.getInt("status");
                        // Any status other than 1 leaves the token, flags and local data
                        // untouched, opens nothing and shows no message.
                        if (status == 1) {
                            GlobalAppFunc.setValTok("manageFriendship", jsonObject.getString("token"));
                            String action = jsonObject.getString("action");
                            String lang = jsonObject.getString("lang");
                            // mq_on and xm_on are written into static fields of GlobalAppFunc.
                            GlobalAppFunc.mqOn = jsonObject.getInt("mq_on");
                            GlobalAppFunc.xmOn = jsonObject.getInt("xm_on");

                            // Every recognised action stores the same conversation fields and
                            // starts the same chat intent. They differ only in the is_friend code:
                            // requested 2, waiting 0, accepted 1, decline1 3 and decline2 4. Only
                            // requested also replaces the saved coin count, and an unrecognised
                            // action does nothing further.
                            if (action.equals("requested")) {
                                //request send
                                UtilSh.putValue("coins", jsonObject.getInt("coins"));
                                UtilSh.save();
                                JSONObject newConv = new JSONObject();
                                newConv.put("user_id",partner_username);
                                newConv.put("name",name);
                                // gender must be a numeric string; a non-numeric value throws
                                // here, and the catch below shows a message, so nothing is saved
                                // and no chat opens.
                                newConv.put("gender",Integer.parseInt(gender));
                                newConv.put("age",age);
                                newConv.put("location",location);
                                newConv.put("image",image);
                                newConv.put("is_verified",is_verified);
                                // is_friend 2 marks the requested state in the stored row.
                                newConv.put("is_friend",2);
                                newConv.put("lang",lang);

                                //store conversation in database
                                db.insertConversation(newConv);

                                // The intent carries the same fields as the stored row except
                                // is_friend.
                                Intent chatIntent = new Intent(activity, AppChatActivity.class);
                                chatIntent.putExtra("user_id",partner_username);
                                chatIntent.putExtra("name",name);
                                // gender is parsed again; the same string already parsed for the
                                // stored row above, so this parse cannot fail at this point.
                                chatIntent.putExtra("gender",Integer.parseInt(gender));
                                chatIntent.putExtra("age",age);
                                chatIntent.putExtra("location",location);
                                chatIntent.putExtra("image",image);
                                chatIntent.putExtra("is_verified",is_verified);
                                chatIntent.putExtra("lang",lang);
                                // The chat opens from inside the response callback, so it appears
                                // only after the server answers.
                                activity.startActivity(chatIntent);

                            } else if (action.equals("waiting")) {
                                JSONObject newConv = new JSONObject();
                                newConv.put("user_id",partner_username);
                                newConv.put("name",name);
                                newConv.put("gender",Integer.parseInt(gender));
                                newConv.put("age",age);
                                newConv.put("location",location);
                                newConv.put("image",image);
                                newConv.put("is_verified",is_verified);
                                // is_friend 0 marks the waiting state.
                                newConv.put("is_friend",0);
                                newConv.put("lang",lang);

                                //store conversation in database
                                db.insertConversation(newConv);

                                Intent chatIntent = new Intent(activity, AppChatActivity.class);
                                chatIntent.putExtra("user_id",partner_username);
                                chatIntent.putExtra("name",name);
                                chatIntent.putExtra("gender",Integer.parseInt(gender));
                                chatIntent.putExtra("age",age);
                                chatIntent.putExtra("location",location);
                                chatIntent.putExtra("image",image);
                                chatIntent.putExtra("is_verified",is_verified);
                                chatIntent.putExtra("lang",lang);
                                activity.startActivity(chatIntent);

                            } else if (action.equals("accepted")) {

                                JSONObject newConv = new JSONObject();
                                newConv.put("user_id",partner_username);
                                newConv.put("name",name);
                                newConv.put("gender",Integer.parseInt(gender));
                                newConv.put("age",age);
                                newConv.put("location",location);
                                newConv.put("image",image);
                                newConv.put("is_verified",is_verified);
                                // is_friend 1 marks the accepted state.
                                newConv.put("is_friend",1);
                                newConv.put("lang",lang);

                                //store conversation in database
                                db.insertConversation(newConv);

                                Intent chatIntent = new Intent(activity, AppChatActivity.class);
                                chatIntent.putExtra("user_id",partner_username);
                                chatIntent.putExtra("name",name);
                                chatIntent.putExtra("gender",Integer.parseInt(gender));
                                chatIntent.putExtra("age",age);
                                chatIntent.putExtra("location",location);
                                chatIntent.putExtra("image",image);
                                chatIntent.putExtra("is_verified",is_verified);
                                chatIntent.putExtra("lang",lang);
                                activity.startActivity(chatIntent);

                            } else if (action.equals("decline1")) {
                                JSONObject newConv = new JSONObject();
                                newConv.put("user_id",partner_username);
                                newConv.put("name",name);
                                newConv.put("gender",Integer.parseInt(gender));
                                newConv.put("age",age);
                                newConv.put("location",location);
                                newConv.put("image",image);
                                newConv.put("is_verified",is_verified);
                                // decline1 is stored as is_friend 3, and decline2 below as 4.
                                newConv.put("is_friend",3);
                                newConv.put("lang",lang);

                                //store conversation in database
                                db.insertConversation(newConv);

                                Intent chatIntent = new Intent(activity, AppChatActivity.class);
                                chatIntent.putExtra("user_id",partner_username);
                                chatIntent.putExtra("name",name);
                                chatIntent.putExtra("gender",Integer.parseInt(gender));
                                chatIntent.putExtra("age",age);
                                chatIntent.putExtra("location",location);
                                chatIntent.putExtra("image",image);
                                chatIntent.putExtra("is_verified",is_verified);
                                chatIntent.putExtra("lang",lang);
                                activity.startActivity(chatIntent);

                            }else if (action.equals("decline2")) {
                                JSONObject newConv = new JSONObject();
                                newConv.put("user_id",partner_username);
                                newConv.put("name",name);
                                newConv.put("gender",Integer.parseInt(gender));
                                newConv.put("age",age);
                                newConv.put("location",location);
                                newConv.put("image",image);
                                newConv.put("is_verified",is_verified);
                                newConv.put("is_friend",4);
                                newConv.put("lang",lang);

                                //store conversation in database
                                db.insertConversation(newConv);

                                Intent chatIntent = new Intent(activity, AppChatActivity.class);
                                chatIntent.putExtra("user_id",partner_username);
                                chatIntent.putExtra("name",name);
                                chatIntent.putExtra("gender",Integer.parseInt(gender));
                                chatIntent.putExtra("age",age);
                                chatIntent.putExtra("location",location);
                                chatIntent.putExtra("image",image);
                                chatIntent.putExtra("is_verified",is_verified);
                                chatIntent.putExtra("lang",lang);
                                activity.startActivity(chatIntent);

                            }

                        }

                    }catch (Exception er){
                        // Any exception while reading, parsing, storing or opening lands here,
                        // including a null body, a missing JSON key or a non-numeric gender. Only
                        // this message is shown.
                        Toast.makeText(activity, "Unable to open chat", Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Non-2xx replies go to the shared handler with only the HTTP status code, and
                    // the body is not read.
                    GlobalAppFunc.retrofitErrorHandel(activity,response.code());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Transport failures, such as no connection, also close the dialog before showing
                // the message.
                pd.dismiss();
                Toast.makeText(activity, "Network Failure", Toast.LENGTH_LONG).show();

            }
        });
    }

    /**
     * Marks the matching user online and redraws that row. When the id is not found pos is -1, and
     * no row is redrawn.
     */
    public void updateJob(String s_id){
        int pos = getPdJobPosition(s_id);
        if (pos != -1)
            notifyItemChanged(pos);
    }

    /**
     * Linear scan by id that returns the first match and sets that entry's is_on flag to 1, so
     * looking up a position also changes the data.
     */
    private int getPdJobPosition(String j_id){
        for (int i = 0; i < userData.size();i++) {
            try{
                // Comparing from j_id tolerates a null getId. A null j_id instead throws on every
                // entry; each exception is caught and printed, so the result is -1.
                if(j_id.equals(userData.get(i).getId())){
                    userData.get(i).setIs_on(1);
                    return i;
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return -1;
    }

    public class ViewHolder extends BaseViewHolder {

        @BindView(R.id.chat_profile_image)
        ImageView chat_profile_image;

        @BindView(R.id.conv_user_status)
        ImageView conv_user_status;

        @BindView(R.id.conversation_opener)
        RelativeLayout conversation_opener;

        @BindView(R.id.chat_name)
        TextView chat_name;

        @BindView(R.id.last_message)
        TextView last_message;

        @BindView(R.id.last_message_time)
        TextView last_message_time;

        @BindView(R.id.unread_message_count)
        TextView unread_message_count;


        public ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        @Override
        public void onBind(final int pos) {
            super.onBind(pos);
            // An empty image string selects a bundled avatar by gender: gender "1" gets ic_girl
            // and any other value gets ic_boy. Both are cropped to a circle.
            String image = userData.get(pos).getImage();

            if(image.equals("")){
                if(userData.get(pos).getGender().equals("1")){
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Glide.with(activity)
                                    .load(R.drawable.ic_girl).circleCrop()
                                    .into(chat_profile_image);
                        }});
                }else{
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Glide.with(activity)
                                    .load(R.drawable.ic_boy).circleCrop()
                                    .into(chat_profile_image);
                        }});
                }
            }else{
                // Non-empty image values are passed to LoadImageInBackground together with the
                // target view and the activity.
                GlobalAppFunc.LoadImageInBackground(image, chat_profile_image, activity);
            }

            // The badge is hidden when the unread count is zero or below; otherwise it shows the
            // number, so a count of 3 shows "3".
            if(userData.get(pos).getUnread_cnt() > 0){
                unread_message_count.setVisibility(View.VISIBLE);
                unread_message_count.setText(userData.get(pos).getUnread_cnt()+"");
            }else{
                unread_message_count.setVisibility(View.GONE);
            }

            // is_on 1 shows the green indicator, and any other value shows the red one.
            if(userData.get(pos).getIs_on() == 1)
                conv_user_status.setImageResource(R.drawable.green_online);
            else
                conv_user_status.setImageResource(R.drawable.red_offline);

            int msg_type = userData.get(pos).getMsg_type();
            String msg = userData.get(pos).getRealMsg();
            // 1000L forces long multiplication, so a seconds value such as 1700000000 becomes
            // 1700000000000 ms without int overflow.
            long ts = userData.get(pos).getIs_created()*1000L;
            final Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(ts);
            // c holds the current time and is compared with the message time below to choose the
            // display format.
            Calendar c = Calendar.getInstance();
            // Same-day messages show the hour unpadded and the minute as two digits, so 9:05 appears as "9:05".
            String time = calendar.get(Calendar.HOUR_OF_DAY) + ":" + String.format("%02d", calendar.get(Calendar.MINUTE));

            // Older messages replace the same-day time. A different year shows the day, month
            // name, two-digit year and 24-hour time, while a different day in the same year leaves
            // out the year. MMM uses the default locale.
            if(c.get(Calendar.YEAR) != calendar.get(Calendar.YEAR)){
                SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yy HH:mm");
                time = formatter.format(calendar.getTime());
            }else if(c.get(Calendar.DAY_OF_YEAR) != calendar.get(Calendar.DAY_OF_YEAR)){
                SimpleDateFormat formatter = new SimpleDateFormat("dd MMM HH:mm");
                time = formatter.format(calendar.getTime());
            }

            chat_name.setText(userData.get(pos).getName());

            // msg_type chooses the preview: 1 shows "[ Image ]", 3 a greeting with the user's
            // name, and 6 "[ Gift ]". Any other type shows the text from getRealMsg.
            if(msg_type == 1)
                msg = "[ Image ]";
            else if(msg_type == 3)
                msg = "Say hi to "+userData.get(pos).getName();
            else if(msg_type == 6){
                msg = "[ Gift ]";
            }

            last_message.setText(msg);
            last_message_time.setText(time);
            // Each bind installs a fresh listener that captures this bind's pos, replacing the
            // listener from any earlier bind of the recycled view.
            conversation_opener.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Values are read from userData at click time, using the captured pos.
                    String any_id = userData.get(pos).getId();
                    // The current user's name comes from UtilSh with an empty default, so without
                    // a stored username the request_from field is empty.
                    String username = UtilSh.getString("username","");
                    String name = userData.get(pos).getName();
                    String gender = userData.get(pos).getGender();
                    String age = userData.get(pos).getAge();
                    String location = userData.get(pos).getLocation();
                    String image = userData.get(pos).getImage();
                    int is_verified = userData.get(pos).getIs_veri();

                    getFriendRequest(any_id,username,name,gender,age,location,image,is_verified);
                }
            });

            chat_profile_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent profileIntent = new Intent(activity, AppUsrProfileActivity.class);

                    profileIntent.putExtra("user_id",userData.get(pos).getId());
                    profileIntent.putExtra("name",userData.get(pos).getName());
                    // Unlike the chat path, age as well as gender is sent as an int here, so both
                    // must be numeric strings.
                    profileIntent.putExtra("age",Integer.parseInt(userData.get(pos).getAge()));
                    profileIntent.putExtra("gender",Integer.parseInt(userData.get(pos).getGender()));
                    profileIntent.putExtra("location",userData.get(pos).getLocation());
                    profileIntent.putExtra("image",userData.get(pos).getImage());
                    profileIntent.putExtra("is_verified",userData.get(pos).getIs_veri());
                    activity.startActivity(profileIntent);

                }
            });
        }

        /**
         * Left empty; onBind rewrites every view and listener it uses on each bind.
         */
        @Override
        protected void clear() {
        }
    }

    /**
     * Row for the loading placeholder; it adds no binding of its own for the progress_load_more
     * layout.
     */
    public class ProgressHolder extends BaseViewHolder {

        ProgressHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        @Override
        protected void clear() {

        }
    }


}
