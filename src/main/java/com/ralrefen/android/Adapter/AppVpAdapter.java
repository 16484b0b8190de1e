/*
 * Shows a list of user cards from a JSONArray, where null entries become a spinner row, and runs
 * three per-card actions: a paid call, a profile view and a "hi" friend request. A call checks
 * GlobalAppFunc.IsDoDis and the stored coin balance at tap time before starting
 * AppPvtProCallActivity. The hi path shows the shared ProgressDialog and posts manageFriendship;
 * on the reply it writes a conversation row to AppDataHelp and calls finalTransTt, which posts
 * sendVbMessage and records the "Hi" locally. Both network callbacks dismiss the same dialog, and
 * each request fills AppReqEncrypt before reading GetData.
 */
package com.ralrefen.android.Adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrefen.android.Activity.AppPvtProCallActivity;
import com.ralrefen.android.Activity.AppUsrProfileActivity;
import com.ralrefen.android.Helper.AppDataHelp;
import com.ralrefen.android.Helper.AppGridImageViewRounded;
import com.ralrefen.android.Helper.AppReqEncrypt;
import com.ralrefen.android.Helper.AppRetClnt;
import com.ralrefen.android.Helper.AppRetInt;
import com.ralrefen.android.Helper.GlobalAppFunc;
import com.ralrefen.android.Helper.UtilSh;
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

public class AppVpAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private boolean isLoading;
    Context mContext;
    JSONArray items;
    /**
     * Local store for the conversation and message rows written by the friend-request and message
     * paths below.
     */
    AppDataHelp db;
    /**
     * One dialog shared by all rows; the hi click and getFriendRequest show it, and the callbacks
     * and error paths dismiss it.
     */
    ProgressDialog pd;
    private String load_type;
    int flagOffset = 127462;
    int asciiOffset = 65;

    private final int VIEW_TYPE_ITEM = 0;
    /**
     * A null entry in items selects this spinner row; every other entry is a user card.
     */
    private final int VIEW_TYPE_LOADING = 1;


    /**
     * The dialog is built once here and reused for every request the adapter makes.
     */
    public AppVpAdapter(Context context, JSONArray items) {
        this.items = items;
        this.mContext = context;
        db = new AppDataHelp(mContext);

        pd = new ProgressDialog(mContext);
        pd.setMessage("Please Wait..");
        pd.setCancelable(true);

    }

    /**
     * Replaces the whole array and rebinds every visible row; load_type is stored alongside it.
     */
    public void updateItems(JSONArray items, String load_type) {
        this.items = items;
        this.load_type = load_type;
        notifyDataSetChanged();
    }

    /**
     * Only clears the isLoading flag; it triggers no redraw.
     */
    public void setLoaded() {
        isLoading = false;
    }

    @Override
    public int getItemViewType(int position) {
        try {
            // For items [user, user, JSONObject.NULL], position 2 returns VIEW_TYPE_LOADING
            // directly. If the slot holds a Java null, get throws and the catch checks isNull,
            // which is true for both kinds of null, so the row is still a spinner. An index past
            // the end fails the length check and falls back to VIEW_TYPE_ITEM.
            return JSONObject.NULL.equals(items.get(position)) ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
        } catch (JSONException e) {
            return position < items.length() && items.isNull(position) ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
        }
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_ITEM) {
            View v1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.vp_item, parent, false);
            return new UserViewHolder(v1);
        } else if (viewType == VIEW_TYPE_LOADING) {
            View v1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.vp_loading, parent, false);
            return new LoadingViewHolder(v1);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // One catch covers the whole bind, so a malformed entry stops binding partway and the row
        // is cleared of recycled data and listeners.
        try {

            if (holder instanceof UserViewHolder) {

                UserViewHolder userViewHolder = (UserViewHolder) holder;
                // All ten fields are read before any view is set, so a missing key reaches the
                // catch before this row is partly written. age and gender stay strings here and
                // are parsed only in the click handlers.
                JSONObject data = items.getJSONObject(position);
                final String user_id = data.getString("user_id");
                final String gender = data.getString("gender");
                final String country = data.getString("location");
                final String name = data.getString("name");
                // call_rate is both the label and the coin threshold checked when the call button
                // is tapped.
                final int call_rate = data.getInt("call_rate");
                final String image = data.getString("profile_image");
                final String age = data.getString("age");
                final int online = data.getInt("online");
                final String vd_url = data.getString("vd_url");
                final String caller_lang = data.getString("lang");


                // A rate of 30 shows as "30/Min".
                userViewHolder.tv_friend_call_rate.setText(call_rate + "/Min");
                userViewHolder.friend_age.setText(age);


                // Flag emoji from the two-letter country code (regional indicator symbols)
                // A location shorter than two chars gets no flag; each regional indicator needs a
                // surrogate pair, so the flag is four chars long.
                String emoji = "";
                if (country.length() >= 2) {
                    int firstChar = (Character.codePointAt(country, 0)) - asciiOffset + flagOffset;
                    int secondChar = (Character.codePointAt(country, 1)) - asciiOffset + flagOffset;
                    emoji = new String(Character.toChars(firstChar)) + new String(Character.toChars(secondChar));
                }
                String emoji_country_text = emoji + " " + new Locale("", country).getDisplayCountry();
                userViewHolder.user_flag_name.setText(emoji_country_text);


                // online 1 shows Online with a green icon, 2 shows Live with a yellow icon, and 0
                // or any other value shows Offline in red.
                if (online == 1) {
                    userViewHolder.user_status.setCompoundDrawablesWithIntrinsicBounds(R.drawable.green_online, 0, 0, 0);
                    userViewHolder.user_status.setText("Online");
                } else if (online == 2) {
                    userViewHolder.user_status.setCompoundDrawablesWithIntrinsicBounds(R.drawable.yellow_live, 0, 0, 0);
                    userViewHolder.user_status.setText("Live");
                } else {
                    userViewHolder.user_status.setCompoundDrawablesWithIntrinsicBounds(R.drawable.red_offline, 0, 0, 0);
                    userViewHolder.user_status.setText("Offline");
                }


                userViewHolder.user_vip_name.setText(name);
                // A non-empty URL loads with vip_back as its placeholder whatever the gender.
                // Without one, the string gender is compared with "1" to pick the girl or boy
                // drawable.
                if (!image.equals("")) {
                    Glide.with(mContext).load(image).placeholder(R.drawable.vip_back).centerCrop().into(userViewHolder.img_vip_user);
                } else {
                    if (gender.equals("1")) {
                        Glide.with(mContext).load(R.drawable.ic_girl).centerCrop().into(userViewHolder.img_vip_user);
                    } else {
                        Glide.with(mContext).load(R.drawable.ic_boy).centerCrop().into(userViewHolder.img_vip_user);
                    }
                }

                userViewHolder.user_call.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The Do Not Disturb flag and the coin balance are read when the button is
                        // tapped, not when the row is bound, so changes after binding still count.
                        int IsDoDis = GlobalAppFunc.IsDoDis;

                        if (IsDoDis == 1) {
                            Toast.makeText(mContext, "Please turn off Do Not Disturb in your profile", Toast.LENGTH_LONG).show();
                        } else {
                            // The check is inclusive: with 30 coins and a rate of 30 the call
                            // starts, while with 29 the toast shows. No coins are deducted here.
                            if (UtilSh.getInt("coins", 0) >= call_rate) {
                                Intent in_call_intent = new Intent(mContext, AppPvtProCallActivity.class);
                                in_call_intent.putExtra("call_type", "outgoing");
                                in_call_intent.putExtra("call_answer_user", user_id);
                                in_call_intent.putExtra("caller_name", name);
                                // The gender string read at bind time is parsed to an int here, so
                                // the extra carries an int.
                                in_call_intent.putExtra("caller_gender", Integer.parseInt(gender));
                                in_call_intent.putExtra("caller_location", country);
                                in_call_intent.putExtra("caller_image", image);
                                in_call_intent.putExtra("is_chargeable", true);
                                in_call_intent.putExtra("call_rate", call_rate);
                                in_call_intent.putExtra("caller_lang", caller_lang);
                                mContext.startActivity(in_call_intent);
                            }
                            else {
                                Toast.makeText(mContext, "You don't have enough coins", Toast.LENGTH_SHORT).show();
                            }
                        }

                    }
                });


                // The hi button is shown only when the stored own gender is "1", though its
                // listener is set either way.
                if (UtilSh.getString("gender", "").equals("1")) {
                    userViewHolder.user_hi.setVisibility(View.VISIBLE);
                } else {
                    userViewHolder.user_hi.setVisibility(View.GONE);
                }

                userViewHolder.user_hi.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // pd is shown here and again in getFriendRequest. Only exceptions thrown
                        // while the request is being built reach this catch, since the reply
                        // arrives later in the callbacks.
                        pd.show();
                        try {
                            // The final 0 becomes is_verified in the conversation row that
                            // getFriendRequest may store.
                            getFriendRequest(user_id, UtilSh.getString("username", ""), name, String.valueOf(gender), String.valueOf(age), country, image, 0);
                        } catch (Exception e) {
                            pd.dismiss();
                            Toast.makeText(mContext, "Something Went to worng", Toast.LENGTH_SHORT).show();
                        }
                    }
                });


                userViewHolder.img_vip_user.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mContext, AppUsrProfileActivity.class);
                        intent.putExtra("user_id", user_id);
                        intent.putExtra("name", name);
                        // age and gender are parsed to int at tap time, and is_verified is always
                        // sent as 1 from this card.
                        intent.putExtra("age", Integer.parseInt(age));
                        intent.putExtra("gender", Integer.parseInt(gender));
                        intent.putExtra("location", country);
                        intent.putExtra("image", image);
                        intent.putExtra("is_verified", 1);

                        mContext.startActivity(intent);
                    }
                });


            } else if (holder instanceof LoadingViewHolder) {
                LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
                loadingViewHolder.progressBar.setIndeterminate(true);
            }
        } catch (Exception e) {
            // Only user cards have bound data and listeners to clear; a spinner row has nothing to
            // reset.
            if (holder instanceof UserViewHolder) {
                UserViewHolder userViewHolder = (UserViewHolder) holder;
                userViewHolder.user_call.setOnClickListener(null);
                userViewHolder.user_hi.setOnClickListener(null);
                userViewHolder.img_vip_user.setOnClickListener(null);
                userViewHolder.user_vip_name.setText("");
                userViewHolder.user_flag_name.setText("");
                userViewHolder.user_status.setText("");
                userViewHolder.user_status.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                userViewHolder.tv_friend_call_rate.setText("");
                userViewHolder.friend_age.setText("");
                Glide.with(mContext).clear(userViewHolder.img_vip_user);
            }
        }

    }

    @Override
    public int getItemCount() {
        // The count includes null spinner entries, so it is the number of rows, not of users.
        return items.length();
    }

    /**
     * Holds the card's views, found once per inflated row.
     */
    private class UserViewHolder extends RecyclerView.ViewHolder {
        TextView user_status;
        ImageView user_call;
        ImageView user_hi;

        TextView user_vip_name;
        TextView user_flag_name;
        AppGridImageViewRounded img_vip_user;
        FrameLayout vip_user_item;
        TextView tv_friend_call_rate;
        TextView friend_age;
        LinearLayout user_status_ll;

        public UserViewHolder(View v) {
            super(v);

            user_status = itemView.findViewById(R.id.user_status);
            user_call = itemView.findViewById(R.id.user_call);
            user_hi = itemView.findViewById(R.id.user_hi);
            user_vip_name = itemView.findViewById(R.id.user_vip_name);
            user_flag_name = itemView.findViewById(R.id.user_flag_name);
            img_vip_user = itemView.findViewById(R.id.img_vip_user);
            vip_user_item = itemView.findViewById(R.id.vip_user_item);
            tv_friend_call_rate = itemView.findViewById(R.id.tv_friend_call_rate);
            friend_age = itemView.findViewById(R.id.friend_age);
            user_status_ll = itemView.findViewById(R.id.user_status_ll);

        }
    }


    private class LoadingViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public LoadingViewHolder(View v) {
            super(v);
            progressBar = v.findViewById(R.id.progressBar1);

        }
    }

    /**
     * Enqueues the server send, then at once records the message locally as sent (type 0) and read
     * (read_status 1). The local row does not wait for the server reply. is_voice goes both to the
     * server's message_type and to the local row.
     */
    public void finalTransTt(String text, int is_convert, String converted_text, int is_voice, String partner_id) {
        try {
            sendMessageToServer(text, is_convert, converted_text, is_voice, partner_id);
            insertMessage(0, is_voice, text, converted_text, is_convert, 1, partner_id);
        } catch (Exception e) {

        }
    }

    /**
     * Uses the same keys as the message rows written directly in getFriendRequest. A failure here
     * dismisses the shared dialog and shows a toast.
     */
    private void insertMessage(int type, int message_type, String real_message_or_path, String converted_message,
                               int is_converted, int read_status, String partner_id) {
        try {
            JSONObject object1 = new JSONObject();
            object1.put("user_id", partner_id);
            object1.put("send_or_receive", type);
            object1.put("message_type", message_type);
            object1.put("real_message_or_path", real_message_or_path);
            object1.put("converted_message", converted_message);
            object1.put("is_converted", is_converted);
            object1.put("read_status", read_status);
            db.insertMessage(object1);

        } catch (Exception e) {
            pd.dismiss();
            Toast.makeText(mContext, "Something Went to worng", Toast.LENGTH_SHORT).show();
        }
    }

    private void sendMessageToServer(String text, int is_convert, String converted_text, int is_voice, String partner_id) {
        // Each field is appended to AppReqEncrypt, and GetData is read for the body in the same
        // call, so every AddToList must come before it.
        AppRetInt apiService = AppRetClnt.getClient().create(AppRetInt.class);
        AppReqEncrypt.AddToList("sender_user_id", UtilSh.getString("username", ""));
        AppReqEncrypt.AddToList("receiver_user_id", partner_id);
        AppReqEncrypt.AddToList("is_convert", String.valueOf(is_convert));
        AppReqEncrypt.AddToList("real_msg", text);
        AppReqEncrypt.AddToList("converted_msg", converted_text);
        AppReqEncrypt.AddToList("message_type", String.valueOf(is_voice));

        // The token is created for the "sendVbMessage" name, and a reply with status 1 carries the
        // next token, saved under the same name with setValTok. The body is decrypted with
        // decryptReply before being parsed as JSON.
        apiService.sendVbMessage(GlobalAppFunc.createToken("sendVbMessage"), AppReqEncrypt.GetData()).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // A reply with a non-success HTTP code takes no branch, so no toast appears and
                // the dialog is left as it is.
                if (response.isSuccessful()) {
                    try {
                        String responseString = response.body().string();
                        JSONObject responseObject = new JSONObject(GlobalAppFunc.decryptReply(responseString));
                        if (responseObject.getInt("status") == 1) {
                            GlobalAppFunc.setValTok("sendVbMessage", responseObject.getString("token"));
                            pd.dismiss();
                            Toast.makeText(mContext, "Message Sent", Toast.LENGTH_SHORT).show();
                        } else {
                            pd.dismiss();
                            Toast.makeText(mContext, "Something Went to worng", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        pd.dismiss();
                        Toast.makeText(mContext, "Something Went to worng", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                pd.dismiss();
                Toast.makeText(mContext, "Something Went to worng", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Asks the server to manage a friendship from current_username to partner_username, with
     * from_act fixed to "profile". name, gender, age, location, image and is_verified are used
     * only to build the local conversation row.
     */
    private void getFriendRequest(final String partner_username, String current_username, final String name, String gender,
                                  String age, final String location, final String image, final int is_verified) {
        pd.show();
        AppRetInt apiService = AppRetClnt.getClient().create(AppRetInt.class);
        AppReqEncrypt.AddToList("request_from", current_username);
        AppReqEncrypt.AddToList("request_to", partner_username);
        AppReqEncrypt.AddToList("from_act", "profile");

        apiService.AppmanageFriendship(GlobalAppFunc.createToken("manageFriendship"), AppReqEncrypt.GetData()).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // The dialog is dismissed before any parsing, so any reply, successful or not,
                // closes it; the later "Hi" send may dismiss it again.
                pd.dismiss();
                if (response.isSuccessful()) {
                    try {
                        String responseString = response.body().string();

                        JSONObject responseObject = new JSONObject(GlobalAppFunc.decryptReply(responseString));
                        // A status other than 1 shows the user nothing.
                        if (responseObject.getInt("status") == 1) {
                            GlobalAppFunc.setValTok("manageFriendship", responseObject.getString("token"));
                            // The recognised actions are coins_low, requested, waiting, accepted,
                            // decline1 and decline2; any other value does nothing.
                            String action = responseObject.getString("action");
                            String lang = responseObject.getString("lang");

                            if (action.equals("coins_low")) {
                                Toast.makeText(mContext, "You need to have 20 coins", Toast.LENGTH_SHORT).show();
                            } else if (action.equals("requested")) {

                                // Only the requested path stores the coin balance returned by the
                                // server and saves it.
                                UtilSh.putValue("coins", responseObject.getInt("coins"));
                                UtilSh.save();

                                JSONObject object = new JSONObject();
                                object.put("user_id", partner_username);
                                object.put("name", name);
                                object.put("gender", gender);
                                object.put("age", age);
                                object.put("location", location);
                                object.put("image", image);
                                object.put("is_verified", is_verified);
                                // is_friend records the reply: 2 after requested, 0 after waiting
                                // and 1 after accepted.
                                object.put("is_friend", 2);
                                object.put("lang", lang);
                                db.insertConversation(object);

                                // When no messages exist for this partner yet, a type-3 entry with
                                // empty text is written first, so it comes before the "Hi" that
                                // both branches then send.
                                if (db.cntMessage(partner_username) == 0) {
                                    JSONObject messageObject = new JSONObject();
                                    messageObject.put("user_id", partner_username);
                                    messageObject.put("send_or_receive", 0);
                                    messageObject.put("message_type", 3);
                                    messageObject.put("real_message_or_path", "");
                                    messageObject.put("converted_message", "");
                                    messageObject.put("is_converted", 0);
                                    messageObject.put("read_status", 1);
                                    db.insertMessage(messageObject);
                                    finalTransTt("Hi", 0, "", 0, partner_username);
                                } else {
                                    finalTransTt("Hi", 0, "", 0, partner_username);
                                }
                            } else if (action.equals("waiting")) {
                                JSONObject object = new JSONObject();
                                object.put("user_id", partner_username);
                                object.put("name", name);
                                object.put("gender", gender);
                                object.put("age", age);
                                object.put("location", location);
                                object.put("image", image);
                                object.put("is_verified", is_verified);
                                object.put("is_friend", 0);
                                object.put("lang", lang);
                                db.insertConversation(object);

                                if (db.cntMessage(partner_username) == 0) {
                                    JSONObject messageObject = new JSONObject();
                                    messageObject.put("user_id", partner_username);
                                    messageObject.put("send_or_receive", 0);
                                    messageObject.put("message_type", 3);
                                    messageObject.put("real_message_or_path", "");
                                    messageObject.put("converted_message", "");
                                    messageObject.put("is_converted", 0);
                                    messageObject.put("read_status", 1);
                                    db.insertMessage(messageObject);
                                    finalTransTt("Hi", 0, "", 0, partner_username);
                                } else {
                                    finalTransTt("Hi", 0, "", 0, partner_username);
                                }

                            } else if (action.equals("accepted")) {
                                JSONObject object = new JSONObject();
                                object.put("user_id", partner_username);
                                object.put("name", name);
                                object.put("gender", gender);
                                object.put("age", age);
                                object.put("location", location);
                                object.put("image", image);
                                object.put("is_verified", is_verified);
                                object.put("is_friend", 1);
                                object.put("lang", lang);
                                db.insertConversation(object);
                                // The accepted path sends "Hi" without the type-3 check.
                                finalTransTt("Hi", 0, "", 0, partner_username);
                            } else if (action.equals("decline1")) {
                                Toast.makeText(mContext, "Decline Request", Toast.LENGTH_SHORT).show();
                            } else if (action.equals("decline2")) {
                                Toast.makeText(mContext, "Decline Request", Toast.LENGTH_SHORT).show();
                            }
                        }
                    } catch (Exception e) {
                        // pd was already dismissed at the top of onResponse, so only the toast is
                        // needed here.
                        Toast.makeText(mContext, "Something Went to worng", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Network failures land here and close the dialog as well.
                pd.dismiss();
                Toast.makeText(mContext, "Network Failure", Toast.LENGTH_LONG).show();
            }
        });
    }

}
