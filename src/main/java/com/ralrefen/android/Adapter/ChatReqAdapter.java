/*
 * Shows a list of chat requests from a JSONArray of conversation objects, and uses a progress row
 * for any position whose entry is not a JSON object. A scroll listener calls AppVipOnLoadMore once
 * the last visible row comes within five rows of the end. It then sets a loading flag that keeps
 * it quiet until setLoaded is called. Tapping a row sends a manageFriendship request and decodes
 * the reply. It then stores the conversation in AppDataHelp with an is_friend code picked from the
 * returned action, and opens AppChatActivity. updateJob marks a user as online inside the array
 * and redraws only that row.
 */
package com.ralrefen.android.Adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrefen.android.Activity.AppChatActivity;
import com.ralrefen.android.Activity.AppUsrProfileActivity;
import com.ralrefen.android.Helper.AppDataHelp;
import com.ralrefen.android.Helper.AppReqEncrypt;
import com.ralrefen.android.Helper.AppRetClnt;
import com.ralrefen.android.Helper.AppRetInt;
import com.ralrefen.android.Helper.AppVipOnLoadMore;
import com.ralrefen.android.Helper.GlobalAppFunc;
import com.ralrefen.android.Helper.UtilSh;
import com.ralrefen.android.R;
import com.bumptech.glide.Glide;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChatReqAdapter extends RecyclerView.Adapter {

    /**
     * Replaced by the constructor's array. After that, refresh swaps in a new array and
     * getPdJobPosition edits this array in place.
     */
    private JSONArray items = new JSONArray();
    /**
     * Both values are refreshed on every scroll event and only used by the load-more check.
     */
    private int lastVisibleItem, totalItemCount;
    /**
     * Gate for load-more: true from the moment a request fires until the owner calls setLoaded.
     */
    private boolean loading;
    private AppVipOnLoadMore onLoadMoreListener;
    private Context mContext;
    /**
     * View-type codes returned by getItemViewType and checked in onCreateViewHolder.
     */
    private final int VIEW_ITEM = 1;
    private final int VIEW_PROG = 0;
    /**
     * Number of rows still to come that triggers load-more.
     */
    private int visibleThreshold = 5;
    AppDataHelp db;
    /**
     * One dialog shared by all friend requests. It is shown when a request starts and dismissed in
     * both the response and failure callbacks.
     */
    ProgressDialog pd;

    public ChatReqAdapter(Context context, JSONArray items, RecyclerView recyclewr) {
        this.mContext = context;
        this.items = items;
        db = new AppDataHelp(mContext);
        pd = new ProgressDialog(mContext);
        pd.setMessage("Loading ..");
        pd.setCancelable(false);

        // The scroll listener is attached only for a LinearLayoutManager. With any other layout
        // manager, load-more never fires.
        if (recyclewr.getLayoutManager() instanceof LinearLayoutManager) {
            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclewr.getLayoutManager();

            recyclewr.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    totalItemCount = linearLayoutManager.getItemCount();
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                    // For example, with 20 rows and the last visible row at 15, 20 <= 20 fires the
                    // request. At 14, 20 <= 19 does not.
                    if (!loading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                        if (onLoadMoreListener != null) {
                            onLoadMoreListener.onLoadMore();
                        }
                        // Set even when no listener is registered. A listener added later will not
                        // be called until setLoaded clears the flag.
                        loading = true;
                    }
                }
            });
        }

    }

    /**
     * Redraws every row but leaves the loading flag as it is.
     */
    public void refresh(JSONArray items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        try {
            // getJSONObject either returns an object or throws, so an entry out of range, or one
            // that is not a JSONObject (such as JSONObject.NULL), falls to the catch and gets the
            // progress row.
            return items.getJSONObject(position) != null ? VIEW_ITEM : VIEW_PROG;
        } catch (JSONException e) {
            return VIEW_PROG;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        // Any view type other than VIEW_ITEM gets the progress layout.
        if (viewType == VIEW_ITEM) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_items, parent, false);
            vh = new ConvViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.progress_load_more, parent, false);
            vh = new ProgressViewHolder(v);
        }
        return vh;
    }

    public void setOnLoadMoreListener(AppVipOnLoadMore onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        try {
            if (holder instanceof ConvViewHolder) {
                // A missing key or a wrong type throws JSONException; the outer catch then clears
                // the row.
                JSONObject jsonObject = items.getJSONObject(position);
                // getString also accepts numeric values and returns their text, so fields such as
                // age and gender may be stored as numbers in the JSON.
                final String name = jsonObject.getString("name");
                final String user_id = jsonObject.getString("user_id");
                final String gender = jsonObject.getString("gender");
                final String age = jsonObject.getString("age");
                final String location = jsonObject.getString("location");
                final String image = jsonObject.getString("image");
                final int is_verified = jsonObject.getInt("is_verified");
                int read_status = jsonObject.getInt("read_status");
                int is_on = jsonObject.getInt("is_on");

                // A read_status of 0 shows the unread marker. Any other value hides it.
                if (read_status == 0) {
                    ((ConvViewHolder) holder).unread_message_count.setVisibility(View.VISIBLE);
                } else {
                    ((ConvViewHolder) holder).unread_message_count.setVisibility(View.GONE);
                }
                // Only is_on == 1 shows the green icon. updateJob relies on this by setting is_on
                // to 1 before redrawing the row.
                if (is_on == 1) {
                    ((ConvViewHolder) holder).conv_user_status.setImageResource(R.drawable.green_online);
                } else {
                    ((ConvViewHolder) holder).conv_user_status.setImageResource(R.drawable.red_offline);
                }
                int message_type = jsonObject.getInt("message_type");
                String last_message = jsonObject.getString("real_message_or_path");
                // The value is not kept. The call only requires the key to exist, because a
                // missing key throws and clears the row.
                jsonObject.getInt("is_converted");
                // created is in seconds. Multiplying by the long 1000L does the arithmetic in
                // long, so 90 becomes 90000 ms without int overflow.
                long time = jsonObject.getInt("created") * 1000L;

                Calendar mm = Calendar.getInstance();
                mm.setTimeInMillis(time);
                Calendar now = Calendar.getInstance();
                // The same-day format pads minutes to two digits, so 9:05 shows as "9:05".
                String tst = String.format("%d:%02d", mm.get(Calendar.HOUR_OF_DAY), mm.get(Calendar.MINUTE));
                // A different year gives day, month, two-digit year and time. The same year but a
                // different day drops the year. The same day keeps the H:mm text built above. Both
                // patterns use the default locale.
                if (now.get(Calendar.YEAR) != mm.get(Calendar.YEAR)) {
                    SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yy HH:mm");
                    tst = formatter.format(mm.getTime());
                } else if (now.get(Calendar.DAY_OF_YEAR) != mm.get(Calendar.DAY_OF_YEAR)) {
                    SimpleDateFormat formatter = new SimpleDateFormat("dd MMM HH:mm");
                    tst = formatter.format(mm.getTime());
                }
                ((ConvViewHolder) holder).chat_name.setText(name);

                // Types 1, 3 and 6 replace the stored text with a fixed label. Any other type
                // shows real_message_or_path as it is.
                if (message_type == 1) {
                    last_message = "[ Image ]";
                } else if (message_type == 3) {
                    last_message = "Say hi to " + name;
                } else if (message_type == 6) {
                    last_message = "[ Gift ]";
                }

                ((ConvViewHolder) holder).last_message.setText(last_message);
                ((ConvViewHolder) holder).last_message_time.setText(tst);
                ((ConvViewHolder) holder).conversation_opener.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Sends the stored username, or an empty string if there is none, as the
                        // requester and the row's user_id as the target.
                        getFriendRequest(user_id, UtilSh.getString("username", ""), name, gender, age, location, image, is_verified);
                    }
                });

                ((ConvViewHolder) holder).chat_profile_image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent apps_usr_profile = new Intent(mContext, AppUsrProfileActivity.class);
                        apps_usr_profile.putExtra("user_id", user_id);
                        apps_usr_profile.putExtra("name", name);
                        // age and gender must hold numeric text here, since both are parsed to
                        // ints for the profile extras.
                        apps_usr_profile.putExtra("age",Integer.parseInt(age));
                        apps_usr_profile.putExtra("gender",Integer.parseInt(gender));
                        apps_usr_profile.putExtra("location", location);
                        apps_usr_profile.putExtra("image", image);
                        apps_usr_profile.putExtra("is_verified", is_verified);
                        mContext.startActivity(apps_usr_profile);

                    }
                });
                // An empty image string shows the bundled icon for the gender: "1" gives ic_girl
                // and anything else gives ic_boy. Otherwise the URL loads with that icon as its
                // placeholder. Exceptions from Glide are caught here so the rest of the row stays
                // filled.
                try {
                    if (image.equals("")) {
                        if (gender.equals("1")) {
                            Glide.with(mContext).load(R.drawable.ic_girl)
                                    .circleCrop()
                                    .into(((ConvViewHolder) holder).chat_profile_image);
                        } else {
                            Glide.with(mContext).load(R.drawable.ic_boy)
                                    .circleCrop()
                                    .into(((ConvViewHolder) holder).chat_profile_image);
                        }
                    } else {
                        if (gender.equals("1")) {
                            Glide.with(mContext).load(image).placeholder(R.drawable.ic_girl)
                                    .circleCrop()
                                    .into(((ConvViewHolder) holder).chat_profile_image);
                        } else {
                            Glide.with(mContext).load(image).placeholder(R.drawable.ic_boy)
                                    .circleCrop()
                                    .into(((ConvViewHolder) holder).chat_profile_image);
                        }
                    }
                } catch (Exception ignored) {
                }

            } else {
                ((ProgressViewHolder) holder).progressBar.setIndeterminate(true);
            }
        } catch (Exception ignored) {
            // Reached when any JSON field is missing or has the wrong type. The text, both click
            // listeners and any pending Glide load are cleared so a recycled holder does not show
            // the previous row's data.
            if (holder instanceof ConvViewHolder) {
                ConvViewHolder h = (ConvViewHolder) holder;
                h.chat_name.setText("");
                h.last_message.setText("");
                h.last_message_time.setText("");
                h.conversation_opener.setOnClickListener(null);
                h.chat_profile_image.setOnClickListener(null);
                Glide.with(mContext).clear(h.chat_profile_image);
            }
        }
    }

    /**
     * partner_username is the target user's id. The remaining arguments are copied into the stored
     * conversation and the chat intent.
     */
    private void getFriendRequest(String partner_username, String requestFrom, String name, String gender, String age, String location, String image, int is_verified) {
        pd.show();
        AppRetInt apiService = AppRetClnt.getClient().create(AppRetInt.class);
        // Both fields are added to AppReqEncrypt's list before GetData builds the request body, so
        // these calls must come before the API call.
        AppReqEncrypt.AddToList("request_from", requestFrom);
        AppReqEncrypt.AddToList("request_to", partner_username);
        apiService.AppmanageFriendship(GlobalAppFunc.createToken("manageFriendship"), AppReqEncrypt.GetData())
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // The dialog is dismissed before the status is checked, so it also closes
                        // on error codes and on bad replies.
                        pd.dismiss();
                        if (response.isSuccessful()) {

                            try {
                                String resp = response.body().string();
                                // The body arrives encoded and is decoded by decryptReply before it
                                // is parsed as JSON.
                                JSONObject jbdd = new JSONObject(GlobalAppFunc.decryptReply(resp));
                                int status = jbdd.getInt("status");
                                // Any status other than 1 ends here silently, with nothing stored
                                // and nothing opened.
                                if (status == 1) {

                                    // Saves the returned token under the same key that createToken
                                    // is given for this call.
                                    GlobalAppFunc.setValTok("manageFriendship", jbdd.getString("token"));
                                    String action = jbdd.getString("action");
                                    String language = jbdd.getString("lang");
                                    // Both flags are kept in static fields of GlobalAppFunc, where
                                    // other code can read them.
                                    GlobalAppFunc.mqOn = jbdd.getInt("mq_on");
                                    GlobalAppFunc.xmOn = jbdd.getInt("xm_on");

                                    // Each action maps to an is_friend code: requested 2, waiting
                                    // 0, accepted 1, decline1 3, decline2 4. The branches differ
                                    // only in that code. An unknown action stores nothing and
                                    // opens no chat.
                                    if (action.equals("requested")) {
                                        JSONObject newConv = new JSONObject();
                                        newConv.put("user_id", partner_username);
                                        newConv.put("name", name);
                                        // gender is stored and sent as an int, while age stays a
                                        // string here, unlike the int age passed to the profile
                                        // screen.
                                        newConv.put("gender", Integer.parseInt(gender));
                                        newConv.put("age", age);
                                        newConv.put("location",location);
                                        newConv.put("image",image);
                                        newConv.put("is_verified", is_verified);
                                        newConv.put("is_friend", 2);
                                        newConv.put("lang", language);
                                        db.insertConversation(newConv);
                                        Intent chat_intent = new Intent(mContext, AppChatActivity.class);
                                        chat_intent.putExtra("user_id", partner_username);
                                        chat_intent.putExtra("name", name);
                                        chat_intent.putExtra("gender", Integer.parseInt(gender));
                                        chat_intent.putExtra("age",age);
                                        chat_intent.putExtra("location", location);
                                        chat_intent.putExtra("image", image);
                                        chat_intent.putExtra("is_verified", is_verified);
                                        chat_intent.putExtra("lang", language);
                                        mContext.startActivity(chat_intent);
                                    } else if (action.equals("waiting")) {
                                        JSONObject newConv = new JSONObject();
                                        newConv.put("user_id", partner_username);
                                        newConv.put("name", name);
                                        newConv.put("gender", Integer.parseInt(gender));
                                        newConv.put("age", age);
                                        newConv.put("location",location);
                                        newConv.put("image",image);
                                        newConv.put("is_verified", is_verified);
                                        newConv.put("is_friend", 0);
                                        newConv.put("lang", language);
                                        db.insertConversation(newConv);
                                        Intent chat_intent = new Intent(mContext, AppChatActivity.class);
                                        chat_intent.putExtra("user_id", partner_username);
                                        chat_intent.putExtra("name", name);
                                        chat_intent.putExtra("gender", Integer.parseInt(gender));
                                        chat_intent.putExtra("age",age);
                                        chat_intent.putExtra("location", location);
                                        chat_intent.putExtra("image", image);
                                        chat_intent.putExtra("is_verified", is_verified);
                                        chat_intent.putExtra("lang", language);
                                        mContext.startActivity(chat_intent);
                                    } else if (action.equals("accepted")) {

                                        JSONObject newConv = new JSONObject();
                                        newConv.put("user_id", partner_username);
                                        newConv.put("name", name);
                                        newConv.put("gender", Integer.parseInt(gender));
                                        newConv.put("age", age);
                                        newConv.put("location",location);
                                        newConv.put("image",image);
                                        newConv.put("is_verified", is_verified);
                                        newConv.put("is_friend", 1);
                                        newConv.put("lang", language);
                                        db.insertConversation(newConv);
                                        Intent chat_intent = new Intent(mContext, AppChatActivity.class);
                                        chat_intent.putExtra("user_id", partner_username);
                                        chat_intent.putExtra("name", name);
                                        chat_intent.putExtra("gender", Integer.parseInt(gender));
                                        chat_intent.putExtra("age",age);
                                        chat_intent.putExtra("location", location);
                                        chat_intent.putExtra("image", image);
                                        chat_intent.putExtra("is_verified", is_verified);
                                        chat_intent.putExtra("lang", language);
                                        mContext.startActivity(chat_intent);
                                    } else if (action.equals("decline1")) {
                                        JSONObject newConv = new JSONObject();
                                        newConv.put("user_id", partner_username);
                                        newConv.put("name", name);
                                        newConv.put("gender", Integer.parseInt(gender));
                                        newConv.put("age", age);
                                        newConv.put("location",location);
                                        newConv.put("image",image);
                                        newConv.put("is_verified", is_verified);
                                        newConv.put("is_friend", 3);
                                        newConv.put("lang", language);
                                        db.insertConversation(newConv);
                                        Intent chat_intent = new Intent(mContext, AppChatActivity.class);
                                        chat_intent.putExtra("user_id", partner_username);
                                        chat_intent.putExtra("name", name);
                                        chat_intent.putExtra("gender", Integer.parseInt(gender));
                                        chat_intent.putExtra("age",age);
                                        chat_intent.putExtra("location", location);
                                        chat_intent.putExtra("image", image);
                                        chat_intent.putExtra("is_verified", is_verified);
                                        chat_intent.putExtra("lang", language);
                                        mContext.startActivity(chat_intent);
                                    } else if (action.equals("decline2")) {

                                        JSONObject newConv = new JSONObject();
                                        newConv.put("user_id", partner_username);
                                        newConv.put("name", name);
                                        newConv.put("gender", Integer.parseInt(gender));
                                        newConv.put("age", age);
                                        newConv.put("location",location);
                                        newConv.put("image",image);
                                        newConv.put("is_verified", is_verified);
                                        newConv.put("is_friend", 4);
                                        newConv.put("lang", language);
                                        db.insertConversation(newConv);
                                        Intent chat_intent = new Intent(mContext, AppChatActivity.class);
                                        chat_intent.putExtra("user_id", partner_username);
                                        chat_intent.putExtra("name", name);
                                        chat_intent.putExtra("gender", Integer.parseInt(gender));
                                        chat_intent.putExtra("age",age);
                                        chat_intent.putExtra("location", location);
                                        chat_intent.putExtra("image", image);
                                        chat_intent.putExtra("is_verified", is_verified);
                                        chat_intent.putExtra("lang", language);
                                        mContext.startActivity(chat_intent);
                                    }

                                }
                            } catch (Exception ignored) {
                                // Covers a missing body, a reply that will not decode or parse,
                                // missing keys, non-numeric gender and database errors.
                                Toast.makeText(mContext, "Unable to open chat", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            // Non-2xx codes go to the shared error handler instead of a toast
                            // here.
                            GlobalAppFunc.retrofitErrorHandel(mContext, response.code());
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        pd.dismiss();
                        // Called when no HTTP response arrives, for example on a connection error.
                        Toast.makeText(mContext, "Network Failure", Toast.LENGTH_LONG).show();
                    }
                });
    }

    @Override
    public int getItemCount() {
        // Also counts the entries that become progress rows.
        return items.length();
    }

    /**
     * Must be called by the owner after new data arrives, or the scroll listener never fires
     * again.
     */
    public void setLoaded() {
        loading = false;
    }

    /**
     * If the user_id is absent no row is redrawn.
     */
    public void updateJob(String user_id) {
        // Only the matching row is redrawn, and it now reads is_on as 1.
        int index = getPdJobPosition(user_id);
        if (index != -1)
            notifyItemChanged(index);
    }

    /**
     * Returns the index of the first entry whose user_id equals the id, and also sets that entry's
     * is_on to 1. An entry that throws JSONException is logged and the scan moves on to the next
     * one.
     */
    private int getPdJobPosition(String jobProgressId) {
        for (int p = 0; p < items.length(); p++) {
            try {
                if (jobProgressId.equals(items.getJSONObject(p).getString("user_id"))) {
                    items.getJSONObject(p).put("is_on", 1);
                    return p;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    public static class ConvViewHolder extends RecyclerView.ViewHolder {
        TextView chat_name;
        TextView last_message;
        TextView last_message_time;
        ImageView chat_profile_image;
        LinearLayout conversation_opener;
        TextView unread_message_count;
        ImageView conv_user_status;

        public ConvViewHolder(View v) {
            super(v);
            chat_name = v.findViewById(R.id.chat_name);
            last_message = v.findViewById(R.id.last_message);
            last_message_time = v.findViewById(R.id.last_message_time);
            unread_message_count = v.findViewById(R.id.unread_message_count);
            // Starts hidden. Binding shows it only for rows whose read_status is 0.
            unread_message_count.setVisibility(View.GONE);
            conversation_opener = v.findViewById(R.id.conversation_opener);
            chat_profile_image = v.findViewById(R.id.chat_profile_image);
            conv_user_status = v.findViewById(R.id.conv_user_status);

        }
    }

    /**
     * Holder for the load-more row. Binding only sets its bar to indeterminate.
     */
    public static class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public ProgressViewHolder(View v) {
            super(v);
            progressBar = v.findViewById(R.id.progressBar1);
        }
    }
}
