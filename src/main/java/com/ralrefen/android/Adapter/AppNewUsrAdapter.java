/*
 * Lists newly joined users with join time, flag and country, and avatar, and lets the current user
 * send a first message to one of them. Tapping a row's button opens a dialog; sending non-blank
 * text stores the user as a conversation in AppDataHelp, then finalTransTt queues the server call
 * and stores the outgoing message locally. When the server answers with status 1, that user's row
 * is removed from items and the list is redrawn. The shared ProgressDialog pd is shown on send and
 * dismissed by the close button, the error paths and each server outcome.
 */
package com.ralrefen.android.Adapter;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrefen.android.Helper.AppDataHelp;
import com.ralrefen.android.Helper.AppReqEncrypt;
import com.ralrefen.android.Helper.AppRetClnt;
import com.ralrefen.android.Helper.AppRetInt;
import com.ralrefen.android.Helper.GlobalAppFunc;
import com.ralrefen.android.Helper.TimeCalAgo;
import com.ralrefen.android.Helper.UtilSh;
import com.ralrefen.android.Helper.rankPosInterface;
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

public class AppNewUsrAdapter extends RecyclerView.Adapter<AppNewUsrAdapter.ViewHolder> {

    /**
     * Rows as user objects. updateItems replaces the array and the success callback in
     * sendMessageToServer removes from whichever array is current at that moment.
     */
    JSONArray items;
    Context mContext;
    private rankPosInterface mCallBack;
    /**
     * db and pd are made once in the constructor and shared by every row and dialog; pd is
     * cancelable, so the user can back out of the wait.
     */
    AppDataHelp db;
    ProgressDialog pd;


    int flagOffset = 0x1F1E6;
    int asciiOffset = 0x41;

    public AppNewUsrAdapter(Context context, JSONArray userList) {
        items = userList;
        this.mContext = context;

        db=new AppDataHelp(mContext);
        pd=new ProgressDialog(mContext);
        pd.setMessage("Please Wait..");
        pd.setCancelable(true);

    }

    /**
     * As in the friend list, a full replacement followed by a redraw of every row.
     */
    public void updateItems(JSONArray newList) {
        items = newList;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public AppNewUsrAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new AppNewUsrAdapter.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.new_call_item, parent, false));

    }

    @Override
    public void onBindViewHolder(@NonNull AppNewUsrAdapter.ViewHolder holder, final int position) {
        try {

            // Every field is read as a string, so gender is compared with "1" rather than 1 and
            // age is passed on as text.
            JSONObject userObject = items.getJSONObject(position);
            final String user_id = userObject.getString("user_id");
            final String joiningTime = userObject.getString("joining");
            final String name = userObject.getString("name");
            final String image = userObject.getString("profile_image");
            final String age = userObject.getString("age");
            final String country = userObject.getString("location");
            final String gender = userObject.getString("gender");

            holder.call_user_name.setText(name);
            // joining must hold a whole number as text; a NumberFormatException from parseLong is
            // not caught by the JSONException handler below.
            holder.user_join_time.setText(TimeCalAgo.getTimeAgo(Long.parseLong(joiningTime)));

            if (image.equals("")) {
                if (gender.equals("1")) {
                    Glide.with(mContext).load(R.drawable.ic_girl).circleCrop()
                            .into(holder.call_user_image);
                } else {
                    Glide.with(mContext).load(R.drawable.ic_boy).circleCrop()
                            .into(holder.call_user_image);
                }

            } else {
                if (gender.equals("1")) {
                    Glide.with(mContext).load(image).placeholder(R.drawable.ic_girl).circleCrop()
                            .into(holder.call_user_image);
                } else {
                    Glide.with(mContext).load(image).placeholder(R.drawable.ic_boy).circleCrop()
                            .into(holder.call_user_image);
                }
            }
            // Same flag mapping as the friend list: 'A'..'Z' shift to regional indicators from
            // 0x1F1E6; the flag is shown only when the location has at least two chars.
            String flag = "";
            if (country.length() >= 2) {
                int firstChar = Character.codePointAt(country, 0) - asciiOffset + flagOffset;
                int secondChar = Character.codePointAt(country, 1) - asciiOffset + flagOffset;

                flag = (new String(Character.toChars(firstChar)) + new String(Character.toChars(secondChar)));
            }
            // Computed once per bind and reused by the dialog, so the row and the dialog show the
            // same text.
            String country_txt = flag +" "+ (new Locale("", country).getDisplayCountry());

            holder.call_usr_country_flag.setText(country_txt);

            // Each tap builds a new Dialog from vip_info_diag. Its views are looked up in that
            // layout, not in the row, and its handlers close over this row's values.
            holder.call_new_usr.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    final Dialog myDialog = new Dialog(mContext);
                    myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    myDialog.setContentView(R.layout.vip_info_diag);
                    // Back presses and outside taps do not close it, so it closes only through the
                    // X text or a send.
                    myDialog.setCancelable(false);
                    TextView txtclose = myDialog.findViewById(R.id.txtclose);
                    txtclose.setText("X");
                    Button btn_send_msg=myDialog.findViewById(R.id.btn_send_msg);
                    ImageView profile_picture_new=myDialog.findViewById(R.id.profile_picture_new);
                    TextView profile_name_new=myDialog.findViewById(R.id.profile_name_new);
                    TextView profile_loc_new=myDialog.findViewById(R.id.profile_loc_new);
                    EditText send_msg_user=myDialog.findViewById(R.id.send_msg_user);
                    txtclose.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // pd is dismissed here too in case a send left it showing.
                            pd.dismiss();
                            myDialog.dismiss();
                        }
                    });




                    // Same avatar rule as the row: the URL with a gender placeholder, or the
                    // drawable alone when image is empty.
                    if (!image.equals("")) {
                        if (gender.equals("1")) {
                            Glide.with(mContext).load(image).placeholder(R.drawable.ic_girl).circleCrop()
                                    .into(profile_picture_new);
                        } else {
                            Glide.with(mContext).load(image).placeholder(R.drawable.ic_boy).circleCrop()
                                    .into(profile_picture_new);
                        }
                    } else {
                        if (gender.equals("1")) {
                            Glide.with(mContext).load(R.drawable.ic_girl).circleCrop().into(profile_picture_new);
                        } else {
                            Glide.with(mContext).load(R.drawable.ic_boy).circleCrop().into(profile_picture_new);
                        }
                    }

                    profile_name_new.setText(name);
                    profile_loc_new.setText(country_txt);

                    btn_send_msg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Blank or whitespace-only text does nothing; non-blank text is sent
                            // as typed, without trimming.
                            if(!send_msg_user.getText().toString().trim().equals("")){
                                pd.show();
                                String message = send_msg_user.getText().toString();
                                try {
                                    // The conversation record is marked is_verified "0" and
                                    // is_friend 2 and is stored before the server has answered.
                                    JSONObject conObject = new JSONObject();
                                    conObject.put("user_id", user_id);
                                    conObject.put("name", name);
                                    conObject.put("gender", gender);
                                    conObject.put("age", age);
                                    conObject.put("location", country);
                                    conObject.put("image", image);
                                    conObject.put("is_verified", "0");
                                    conObject.put("is_friend", 2);

                                    // Insert data into table
                                    db.insertConversation(conObject);
                                    // The adapter position captured at bind time is passed on; the
                                    // row removed after the server confirms is found by user id.
                                    finalTransTt(message,0,"",0,user_id,position);
                                    // Reached even if finalTransTt failed, since it catches its
                                    // own exceptions. The dialog closes right after the request is
                                    // queued, and the callback reports the result with a toast and
                                    // dismisses pd.
                                    myDialog.dismiss();

                                } catch (Exception e) {
                                    pd.dismiss();
                                    Toast.makeText(mContext, "Something Went to worng", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    });

                    // A transparent window background and full width let the layout's own shape
                    // fill the screen width.
                    myDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    myDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                    myDialog.show();
                }
            });

        } catch (JSONException e) {
            holder.call_user_name.setText("");
            holder.user_join_time.setText("");
            holder.call_usr_country_flag.setText("");
            Glide.with(mContext).clear(holder.call_user_image);
            holder.call_new_usr.setOnClickListener(null);
        }
    }

    @Override
    public int getItemCount() {
        return items.length();
    }

    /**
     * Queues the server request first, then writes the outgoing message to the local table at
     * once, without waiting for the reply. Any exception from either step is caught and dropped.
     * The caller here passes 0 for isTrans and message_type and an empty converted text, which are
     * stored and sent as given.
     */
    public void finalTransTt(final String real_message, final int isTrans, final String tt_message, final int message_type,String mchat_id,int pos) {


        try {

            sendMessageToServer(real_message,isTrans,tt_message,message_type,mchat_id,pos);

            // The outgoing message is stored with send_or_receive 0 and read_status 1.
            insertMessage(0, message_type, real_message, tt_message, isTrans, 1,mchat_id);


        } catch (Exception e) {
        }



    }


    /**
     * Builds one message row keyed by the other user's id and hands it to AppDataHelp; a failure
     * here dismisses pd and shows the generic error toast.
     */
    private void insertMessage(int istyp, int message_type, String realMessageOrPath, String transMessage, int isTrans, int readStatus,String mchat_id) {
        try {
            JSONObject msgObject = new JSONObject();
            msgObject.put("user_id", mchat_id);
            msgObject.put("send_or_receive", istyp);
            msgObject.put("message_type", message_type);
            msgObject.put("real_message_or_path", realMessageOrPath);
            msgObject.put("converted_message", transMessage);
            msgObject.put("is_converted", isTrans);
            msgObject.put("read_status", readStatus);

            db.insertMessage(msgObject);

        } catch (Exception e) {
            pd.dismiss();
            Toast.makeText(mContext, "Something Went to worng", Toast.LENGTH_SHORT).show();
        }
    }

    private void sendMessageToServer(final String real_message,final int isTrans,final String tt_message,final int message_type,String mchat_id, int pos) {

        // A new service instance is created for each send from AppRetClnt's client.
        AppRetInt apiInterface = AppRetClnt.getClient().create(AppRetInt.class);

        // The fields are added to AppReqEncrypt one by one and then gathered by GetData for the
        // call. The sender id comes from the stored "username" value, which is empty if none is
        // stored.
        AppReqEncrypt.AddToList("sender_user_id", UtilSh.getString("username", ""));
        AppReqEncrypt.AddToList("receiver_user_id", mchat_id);
        AppReqEncrypt.AddToList("is_convert", String.valueOf(isTrans));
        AppReqEncrypt.AddToList("real_msg", real_message);
        AppReqEncrypt.AddToList("converted_msg", tt_message);

        AppReqEncrypt.AddToList("message_type", String.valueOf(message_type));

        // The token comes from GlobalAppFunc.createToken for the "spclMsgLog" key, and a
        // successful reply hands back a new token that is saved under the same key.
        Call<ResponseBody> call = apiInterface.spclMsgLog(GlobalAppFunc.createToken("spclMsgLog"),AppReqEncrypt.GetData());
        // enqueue runs the request in the background and later calls onResponse or onFailure, so
        // pd stays up until one of them dismisses it.
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                // A non-2xx reply dismisses the progress dialog and shows an error.
                if (response.isSuccessful()) {

                    try {
                        // The body is decrypted by GlobalAppFunc.decryptReply before parsing. A
                        // missing body, bad JSON or a missing status key lands in the catch below.
                        String responseString = response.body().string();
                        JSONObject respJsonObject = new JSONObject(GlobalAppFunc.decryptReply(responseString));

                        int status = respJsonObject.getInt("status");
                        // Only status 1 counts as sent. Any other value gives the error toast, and
                        // the conversation and message rows stored earlier stay in the local
                        // database.
                        if (status == 1) {

                            GlobalAppFunc.setValTok("spclMsgLog", respJsonObject.getString("token"));
                            pd.dismiss();
                            Toast.makeText(mContext, "Message Sent", Toast.LENGTH_SHORT).show();
                            // Removes the row of the user the message was sent to, found by
                            // user id, so earlier removals do not shift it.
                            for (int i = 0; i < items.length(); i++) {
                                JSONObject rowObject = items.optJSONObject(i);
                                if (rowObject != null && mchat_id.equals(rowObject.optString("user_id"))) {
                                    items.remove(i);
                                    break;
                                }
                            }
                            // Redraws even when no row matched, for example when updateItems
                            // replaced the list while the request was running.
                            notifyDataSetChanged();

                        } else {

                            pd.dismiss();
                            Toast.makeText(mContext, "Something Went to worng", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        pd.dismiss();
                        Toast.makeText(mContext, "Something Went to worng", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    pd.dismiss();
                    Toast.makeText(mContext, "Something Went to worng", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A network failure is handled like a bad reply, and the locally stored message
                // stays.
                pd.dismiss();
                Toast.makeText(mContext, "Something Went to worng", Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * Fields are set from itemView in their declarations. These initialisers run right after
     * super(itemView), so itemView is already assigned when they run.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView call_user_name = itemView.findViewById(R.id.call_user_name);
        TextView user_join_time = itemView.findViewById(R.id.user_join_time);
        LinearLayout user_call_ll = itemView.findViewById(R.id.user_call_ll);
        ImageView call_user_image = itemView.findViewById(R.id.call_user_image);
        TextView call_usr_country_flag = itemView.findViewById(R.id.call_usr_country_flag);
        Button call_new_usr = itemView.findViewById(R.id.call_new_usr);
        EditText send_msg_user = itemView.findViewById(R.id.send_msg_user);

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }
}
