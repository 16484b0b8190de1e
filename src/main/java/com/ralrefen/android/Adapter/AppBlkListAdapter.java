/*
 * Shows a list of blocked users in a RecyclerView, each row built from one JSON object holding a
 * name, a country code, a photo URL and a gender, and lets the user unblock a row after a confirm
 * dialog. Binding reads fields straight from the shared JSONArray and blanks the row if any field
 * is missing. Confirming sends a request with blocked set to "0". On a status 1 reply the row is
 * found again by user id, copied into a new object, removed from the array and passed to the local
 * database helper.
 */
package com.ralrefen.android.Adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrefen.android.Helper.AppDataHelp;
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
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AppBlkListAdapter extends RecyclerView.Adapter<AppBlkListAdapter.ViewHolder> {

    /**
     * The array each row is read from on every bind; it is replaced by the constructor and
     * refresh() and shrunk in place by removeAt().
     */
    private JSONArray items = new JSONArray();
    private Context mContext;
    /**
     * Opened per adapter from the given context; it is used only after a successful unblock.
     */
    private AppDataHelp db;
    /**
     * Added to (letter - asciiOffset), this maps 'A' onto the first regional indicator symbol;
     * only uppercase A to Z land inside the regional indicator block.
     */
    int flagOffset = 0x1F1E6;
    int asciiOffset = 0x41;

    /**
     * Caches the row views of the frnd_item layout so binding does not search the view tree again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout friend_list_parent;
        ImageView friend_profile_image;
        TextView friend_name, friend_location;
        public ViewHolder(View view) {
            super(view);
            friend_list_parent = view.findViewById(R.id.friend_list_parent);
            friend_profile_image = view.findViewById(R.id.friend_profile_image);
            friend_name = view.findViewById(R.id.friend_name);
            friend_location = view.findViewById(R.id.friend_location);
        }
    }

    /**
     * Keeps a reference to the caller's array rather than a copy, so removeAt() also shrinks the
     * array the caller holds.
     */
    public AppBlkListAdapter(Context mContext, JSONArray items) {
        this.mContext = mContext;
        this.items = items;
        this.db = new AppDataHelp(mContext);
    }

    /**
     * Swaps in a whole new array and rebinds every row, since no per-item change is known.
     */
    public void refresh(JSONArray newlist) {
        items = newlist;
        notifyDataSetChanged();
    }

    @Override
    public AppBlkListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.frnd_item, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        try {
            // Any missing key or wrong type throws here, and the catch below then clears the row.
            final String user_id = items.getJSONObject(position).getString("user_id");
            final int age = items.getJSONObject(position).getInt("age");
            final int verified = items.getJSONObject(position).getInt("is_verified");
            final String image = items.getJSONObject(position).getString("profile_image");
            final String name = items.getJSONObject(position).getString("name");
            final String location = items.getJSONObject(position).getString("location");
            final int gender = items.getJSONObject(position).getInt("gender");
            // Map the two-letter country code to regional indicator symbols (flag emoji).
            // Example: "US" gives 0x1F1E6 + ('U' - 'A') = 0x1F1FA and 0x1F1E6 + ('S' - 'A') =
            // 0x1F1F8, which show as a flag. A location shorter than two chars gets no flag.
            String flag = "";
            if (location.length() >= 2) {
                int mask1 = Character.codePointAt(location, 0) - asciiOffset + flagOffset;
                int mask2 = Character.codePointAt(location, 1) - asciiOffset + flagOffset;
                flag = new String(Character.toChars(mask1)) + new String(Character.toChars(mask2));
            }
            // Locale treats location as a region code and names it in the device's default
            // language, so "US" shows the flag, a space and the country name; an unknown code is
            // shown as the code itself.
            String langName = flag
                    + " "
                    + new Locale("", location).getDisplayCountry();
            holder.friend_location.setText(langName);
            holder.friend_name.setText(name);
            // An empty URL loads the gender drawable directly; otherwise the URL loads with that
            // drawable as placeholder. Gender 1 picks the girl image, and any other value picks
            // the boy image.
            if (image.equals("")) {
                if (gender == 1) {
                    Glide.with(mContext).load(R.drawable.ic_girl).circleCrop().into(holder.friend_profile_image);
                } else {
                    Glide.with(mContext).load(R.drawable.ic_boy).circleCrop().into(holder.friend_profile_image);
                }
            } else {
                if (gender == 1) {
                    Glide.with(mContext).load(image).placeholder(R.drawable.ic_girl).circleCrop().into(holder.friend_profile_image);
                } else {
                    Glide.with(mContext).load(image).placeholder(R.drawable.ic_boy).circleCrop().into(holder.friend_profile_image);
                }
            }

            // Set on every bind so a recycled holder never keeps the previous user's listener; the
            // closure captures this row's user_id.
            holder.friend_list_parent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AlertDialog.Builder(mContext).setTitle("UNBLOCK")
                    .setMessage("Are you sure to unblock?")
                    .setPositiveButton("CONFIRM", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The position is read when the user confirms, not when the row was
                            // bound.
                            sendUnBlockUsr(user_id, holder.getAdapterPosition());
                            dialog.dismiss();
                        }
                    }).setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
                }
            });

        } catch (Exception e) {
            // Blanks the row and drops its listener so a recycled holder does not show or unblock
            // the previous user when this entry is malformed.
            holder.friend_location.setText("");
            holder.friend_name.setText("");
            Glide.with(mContext).clear(holder.friend_profile_image);
            holder.friend_list_parent.setOnClickListener(null);
        }
    }

    @Override
    public int getItemCount()
    {
        return items.length();
    }

    /**
     * notifyItemRangeChanged rebinds the rows from position onward, which have each moved up by
     * one.
     */
    public void removeAt(int position) {
        items.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, items.length());
    }

    /**
     * Linear scan returning the first row whose user_id matches, or -1; entries that are not JSON
     * objects are skipped.
     */
    private int findUserPos(String userId) {
        for (int i = 0; i < items.length(); i++) {
            JSONObject o = items.optJSONObject(i);
            if (o != null && userId.equals(o.optString("user_id"))) return i;
        }
        return -1;
    }

    /**
     * Sends an unblock request (blocked = "0") for buser. On success, the row for buser is
     * removed and the user is stored through db.insertConversation.
     */
    private void sendUnBlockUsr(final String buser, final int itemPos) {
        AppRetInt apiService = AppRetClnt.getClient().create(AppRetInt.class);
        // The three fields go into AppReqEncrypt before GetData() reads them, so this order must
        // hold.
        AppReqEncrypt.AddToList("blocking_user", UtilSh.getString("username", ""));
        AppReqEncrypt.AddToList("blocked_user", buser);
        AppReqEncrypt.AddToList("blocked", "0");
        // The request carries a token made for "userBlock"; a successful reply returns the next
        // token, which setValTok stores under the same key.
        apiService.AppuserBlock(GlobalAppFunc.createToken("userBlock"), AppReqEncrypt.GetData()).
            enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            // An unsuccessful HTTP status shows a toast and passes the code to the
                            // shared error handler, and the row stays in place.
                            if (response.isSuccessful()) {
                                try {
                                    String resp = response.body().string();
                                    // The body is decrypted before parsing. An unreadable body,
                                    // bad JSON or a missing "status" or "token" key lands in the
                                    // catch below and shows the same toast.
                                    JSONObject reponse = new JSONObject(GlobalAppFunc.decryptReply(resp));
                                    // Any status other than 1 leaves the list unchanged and shows
                                    // nothing.
                                    if (reponse.getInt("status") == 1) {
                                        GlobalAppFunc.setValTok("userBlock", reponse.getString("token"));
                                        // The row fields are copied before removeAt(pos),
                                        // because after removal that index points at a different
                                        // user or is out of range. The image is stored under
                                        // "image" rather than "profile_image".
                                        // The position is looked up by user id now, since the
                                        // list may have changed while the request was in flight.
                                        int pos = findUserPos(buser);
                                        // If the user is no longer in the list (pos is -1),
                                        // nothing is removed or stored.
                                        if (pos >= 0) {
                                        JSONObject oldObj = new JSONObject();
                                        oldObj.put("user_id", buser);
                                        oldObj.put("name", items.getJSONObject(pos).getString("name"));
                                        oldObj.put("gender", items.getJSONObject(pos).getInt("gender"));
                                        oldObj.put("age", items.getJSONObject(pos).getInt("age"));
                                        oldObj.put("location", items.getJSONObject(pos).getString("location"));
                                        oldObj.put("image", items.getJSONObject(pos).getString("profile_image"));
                                        oldObj.put("is_verified", items.getJSONObject(pos).getInt("is_verified"));
                                        // The stored copy is marked as not a friend.
                                        oldObj.put("is_friend", 0);
                                        removeAt(pos);
                                        // The insert runs after removal, so if it throws, the row
                                        // is already gone while the catch still shows the failure
                                        // toast.
                                        db.insertConversation(oldObj);
                                        }
                                    }
                                } catch (Exception e) {
                                    Toast.makeText(mContext,
                                            "Unable to remove from Blacklist, try again",Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(mContext,
                                        "Unable to remove from Blacklist, try again",Toast.LENGTH_LONG).show();
                                GlobalAppFunc.retrofitErrorHandel(mContext, response.code());
                            }
                        }
                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            // Called when no HTTP response arrived at all. Nothing is retried and
                            // the row stays.
                            Toast.makeText(mContext, "Network Failure",
                                    Toast.LENGTH_LONG).show();
                        }
                    });

     }
}
