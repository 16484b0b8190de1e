/*
 * Shows a chat conversation kept in a JSONArray of message objects, picking one of six row layouts
 * from each message's "type" and "message_type" fields. getItemViewType picks the kind,
 * onCreateViewHolder inflates the matching layout and holder, and onBindViewHolder hands the
 * JSONObject at that position to that holder's bind. A received text row can ask for a
 * translation: the tap calls submit_tt, whose async callback finds the row again by id and passes
 * the text to updateSpecificItems. That method writes it into the shared array, saves it through
 * AppDataHelp and redraws the list. The holders read the adapter's mContext and imgUrl fields, and
 * updateItems swaps the whole array.
 */
package com.ralrefen.android.Adapter;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrefen.android.Activity.AppImgViewActivity;
import com.ralrefen.android.Helper.AppDataHelp;
import com.ralrefen.android.Helper.AppReqEncrypt;
import com.ralrefen.android.Helper.AppRetClnt;
import com.ralrefen.android.Helper.AppRetInt;
import com.ralrefen.android.Helper.GlobalAppFunc;
import com.ralrefen.android.Helper.UtilSh;
import com.ralrefen.android.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Extends the raw adapter type, so onBindViewHolder casts each holder back to the class that
 * onCreateViewHolder made for the same view type.
 */
public class AppChatAdapter extends RecyclerView.Adapter {
    /**
     * Values returned by getItemViewType; onCreateViewHolder and onBindViewHolder branch on the
     * same numbers, so a new kind of row needs a case in all three methods.
     */
    private static final int VIEW_TYPE_MESSAGE_SENT = 0;
    private static final int VIEW_TYPE_MESSAGE_RECEIVED = 1;
    private static final int VIEW_TYPE_IMAGE_MESSAGE_SENT = 2;
    private static final int VIEW_TYPE_IMAGE_MESSAGE_RECEIVED = 3;
    private static final int VIEW_TYPE_GIFT_MESSAGE_SENT = 4;
    private static final int VIEW_TYPE_GIFT_MESSAGE_RECEIVED = 5;
    /**
     * Thirty days in milliseconds: 30*24*60*60 = 2,592,000 fits in an int, and the final 1000L
     * makes that multiply long, giving 2,592,000,000, which is past the int range.
     */
    public static final long AVERAGE_MONTH_IN_MILLIS = 30 * 24 * 60 * 60 * 1000L;
    long previousTs = 0;
    AppDataHelp appDataHelp;
    int selectedPosition = -1;
    /**
     * Avatar URL for received rows; an empty string makes them load the local lg_round_img
     * drawable instead.
     */
    String imgUrl;
    private Context mContext;
    /**
     * The constructor and updateItems store the caller's array reference, so updateSpecificItems'
     * put into its objects is seen by whoever else holds the same array.
     */
    private JSONArray mMessageList;

    public AppChatAdapter(Context context, JSONArray messageList,String img_url) {
        Log.e("img_url",img_url);
        mContext = context;
        mMessageList = messageList;
        // Built from the same context; updateSpecificItems uses it to store a translation under
        // the message id.
        appDataHelp = new AppDataHelp(mContext);
        imgUrl = img_url;
    }

    /**
     * Swaps the array and redraws every row. A translation still in flight is matched against this
     * new array by id when it arrives, because findPositionById reads mMessageList at that moment.
     */
    public void updateItems(JSONArray messageList) {
        mMessageList = messageList;
        notifyDataSetChanged();
    }

    /**
     * The position is looked up again by message id when a translation arrives, so the text goes
     * to the row it was requested for. A position out of range, or a row with no integer "id",
     * throws JSONException and nothing is saved or refreshed.
     */
    public void updateSpecificItems(int position, String converted_message) {
        try {
            JSONObject chat_obj = mMessageList.getJSONObject(position);

            // The put changes the object inside mMessageList itself, so the next bind of this row
            // shows the stored text instead of "Tap to translate". It runs before getInt("id"), so
            // a row with no integer id still keeps the text in memory.
            chat_obj.put("converted_message", converted_message);

            int message_id = chat_obj.getInt("id");
            appDataHelp.updateConMsg(String.valueOf(message_id), converted_message);

            // Redraws all rows, so the caller does not need to know which holder is currently
            // showing this position.
            notifyDataSetChanged();
        } catch (JSONException e) {
        }
    }

    /**
     * Linear scan for the first row whose "id" equals messageId, returning -1 when none matches or
     * the array is empty. Entries that are not objects are skipped. optInt yields 0 for an id that
     * is not a number, so such a row matches a messageId of 0.
     */
    private int findPositionById(int messageId) {
        for (int i = 0; i < mMessageList.length(); i++) {
            JSONObject item = mMessageList.optJSONObject(i);
            if (item != null && item.has("id") && item.optInt("id") == messageId) return i;
        }
        return -1;
    }

    @Override
    public int getItemCount() {
        // Reads the length on each call. Rows appended to the shared array show only after a
        // notify call such as updateItems.
        return mMessageList.length();
    }

    // Determines the appropriate ViewType according to the sender of the message.
    @Override
    public int getItemViewType(int position) {

        try {

            JSONObject chat_obj = mMessageList.getJSONObject(position);

            // type 1 with message_type 0 or 2 gives received text, type 1 with 1 received image,
            // type 0 with 1 sent image, and type 1 or 0 with 6 received or sent gift. For example
            // {type:0, message_type:3} matches none of these and falls to the sent text layout,
            // whose bind hides it.
            if (chat_obj.getInt("type") == 1 && (chat_obj.getInt("message_type") == 0 || chat_obj.getInt("message_type") == 2))
                return VIEW_TYPE_MESSAGE_RECEIVED;

            else if (chat_obj.getInt("type") == 1 && chat_obj.getInt("message_type") == 1)
                return VIEW_TYPE_IMAGE_MESSAGE_RECEIVED;

            else if (chat_obj.getInt("type") == 0 && chat_obj.getInt("message_type") == 1)
                return VIEW_TYPE_IMAGE_MESSAGE_SENT;

            else if (chat_obj.getInt("type") == 1 && chat_obj.getInt("message_type") == 6)
                return VIEW_TYPE_GIFT_MESSAGE_RECEIVED;
            else if (chat_obj.getInt("type") == 0 && chat_obj.getInt("message_type") == 6)
                return VIEW_TYPE_GIFT_MESSAGE_SENT;

        } catch (Exception e) {

        }
        // Also reached when a key is missing or not an int, because the exception is swallowed.
        // Such rows are drawn with the sent text layout.
        return VIEW_TYPE_MESSAGE_SENT;
    }

    // Inflates the appropriate layout according to the ViewType.
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;

        // Each branch pairs one view type with its layout and holder class. The casts in
        // onBindViewHolder rely on this pairing.
        if (viewType == VIEW_TYPE_MESSAGE_SENT) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.chat_send_layout, parent, false);
            return new SentMessageHolder(view);
        } else if (viewType == VIEW_TYPE_MESSAGE_RECEIVED) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.chat_rec_layout, parent, false);
            return new ReceivedMessageHolder(view);
        } else if (viewType == VIEW_TYPE_IMAGE_MESSAGE_RECEIVED) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.chat_img_rec_layout, parent, false);
            return new ReceivedImgMessageHolder(view);
        } else if (viewType == VIEW_TYPE_IMAGE_MESSAGE_SENT) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.chat_img_send_layout, parent, false);
            return new SentImgMessageHolder(view);
        } else if (viewType == VIEW_TYPE_GIFT_MESSAGE_RECEIVED) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.chat_gift_rec_layout, parent, false);
            return new ReceivedGifftMessageHolder(view);
        } else if (viewType == VIEW_TYPE_GIFT_MESSAGE_SENT) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.chat_gift_send_layout, parent, false);
            return new SentGiftMessageHolder(view);
        }

        // Every constant is handled above, so only a number that getItemViewType never returns
        // gets here.
        return null;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        try {

            JSONObject chat_obj = mMessageList.getJSONObject(position);

            int created_on = 0;

            // For position 0 created_on stays 0. A previous row without an integer "created"
            // throws here, and the catch below then skips binding this row altogether.
            if (position > 0) created_on = mMessageList.getJSONObject(position - 1).getInt("created");

            // Switches on the type the holder was created for, which RecyclerView matches to this
            // position's getItemViewType. Only the received text holder also takes position, which
            // its translate tap needs.
            switch (holder.getItemViewType()) {
                case VIEW_TYPE_MESSAGE_SENT:
                    ((SentMessageHolder) holder).bind(chat_obj);
                    break;
                case VIEW_TYPE_MESSAGE_RECEIVED:
                    ((ReceivedMessageHolder) holder).bind(chat_obj, position);
                    break;
                case VIEW_TYPE_IMAGE_MESSAGE_SENT:
                    ((SentImgMessageHolder) holder).bind(chat_obj);
                    break;
                case VIEW_TYPE_IMAGE_MESSAGE_RECEIVED:
                    ((ReceivedImgMessageHolder) holder).bind(chat_obj);
                    break;
                case VIEW_TYPE_GIFT_MESSAGE_RECEIVED:
                    ((ReceivedGifftMessageHolder) holder).bind(chat_obj);
                    break;
                case VIEW_TYPE_GIFT_MESSAGE_SENT:
                    ((SentGiftMessageHolder) holder).bind(chat_obj);
                    break;
            }
        } catch (Exception e) {

        }
    }


    /**
     * This sends the text and target language to be translated. On status 1 it stores the returned
     * token for the next "getConvTxt" call and writes the result into the row whose id matches the
     * row at itemPos when the request was sent. A parse error shows a short toast and a status
     * other than 1 is ignored; either way the row keeps showing "Please wait" until it is rebound.
     */
    private void submit_tt(String message_text, String avb_lang_code, int itemPos) {

        // A fresh interface is created from AppRetClnt's client on each call.
        AppRetInt apiInterface = AppRetClnt.getClient().create(AppRetInt.class);

        // The id is captured now because positions can shift while the request is in flight. -1
        // stands for a missing row or id, and then the result is dropped.
        JSONObject target = mMessageList.optJSONObject(itemPos);
        final int messageId = (target != null && target.has("id")) ? target.optInt("id") : -1;

        // The fields are staged in AppReqEncrypt's static list, and GetData() collects them for
        // the request body. All three AddToList calls must come before GetData.
        AppReqEncrypt.AddToList("user_id", UtilSh.getString("username", ""));
        AppReqEncrypt.AddToList("lang", avb_lang_code);
        AppReqEncrypt.AddToList("txt", message_text);

        Call<ResponseBody> call = apiInterface.getConvTxt(GlobalAppFunc.createToken("getConvTxt"), AppReqEncrypt.GetData());

        // enqueue returns at once. The row keeps "Please wait" until one of the callbacks changes
        // the data.
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {


                // A non-2xx response is dropped silently, with no toast, unlike onFailure.
                if (response.isSuccessful()) {

                    try {

                        // The body is passed through GlobalAppFunc.decryptReply before it is parsed,
                        // so the raw body itself is not JSON.
                        String result = response.body().string();
                        JSONObject jsonObject = new JSONObject(GlobalAppFunc.decryptReply(result));

                        if (jsonObject.getInt("status") == 1) {
                            GlobalAppFunc.setValTok("getConvTxt", jsonObject.getString("token"));

                            String converted_message = jsonObject.getString("txt");

                            // If the row is gone, pos is -1 and the translation is neither shown
                            // nor saved, since saving happens only inside updateSpecificItems.
                            int pos = messageId == -1 ? -1 : findPositionById(messageId);
                            if (pos >= 0) updateSpecificItems(pos, converted_message);
                        }
                    } catch (Exception e) {
                        // Exceptions while reading, decrypting or parsing the body end here,
                        // including a missing "status", "token" or "txt".
                        Toast.makeText(mContext, "Unable to translate", Toast.LENGTH_SHORT).show();
                    }

                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A transport failure, such as no connection, gets the same toast as a parse
                // error.
                Toast.makeText(mContext, "Unable to translate", Toast.LENGTH_SHORT).show();
            }
        });


    }


    /**
     * Used for sent text rows and also for every row getItemViewType does not match, so bind
     * chooses visibility from message_type.
     */
    private class SentMessageHolder extends RecyclerView.ViewHolder {
        TextView messageText, timeText;

        TextView converted_text_message_body;
        View converted_separator;

        SentMessageHolder(View itemView) {
            super(itemView);
            // The constructor makes the row visible. Each bind branch sets visibility again
            // because the holder is recycled.
            itemView.setVisibility(View.VISIBLE);

            messageText = itemView.findViewById(R.id.text_message_body);
            timeText = itemView.findViewById(R.id.text_message_time);
            converted_text_message_body = itemView.findViewById(R.id.converted_text_message_body);
            converted_separator = itemView.findViewById(R.id.converted_separator);

        }

        void bind(JSONObject chat_obj) {
            try {
                // "created" holds Unix seconds, and the multiply converts them for Calendar, e.g.
                // 90 becomes 90000 ms.
                String unixSeconds = String.valueOf(chat_obj.getInt("created"));
                long unix_time = Long.parseLong(unixSeconds);


                unix_time = unix_time * 1000L;

                Calendar cal_uni = Calendar.getInstance();
                cal_uni.setTimeInMillis(unix_time);

                Calendar curCal = Calendar.getInstance();
                int now_sec = curCal.get(Calendar.HOUR_OF_DAY);
                int now_min = curCal.get(Calendar.MINUTE);


                // Pattern: two-digit day, short month name, two-digit year and 24-hour
                // hours:minutes. The default locale and time zone are used.
                SimpleDateFormat tf = new SimpleDateFormat("dd MMM yy HH:mm");


                String calced_time = tf.format(cal_uni.getTime());

                timeText.setText(calced_time);
                messageText.setTag(chat_obj.getString("message_type"));

                String message_text = chat_obj.getString("message");

                // Clears any drawable first because holders are recycled: a row that once showed
                // the video icon would otherwise keep it.
                messageText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                if (chat_obj.getInt("message_type") == 1) {
                    itemView.setVisibility(View.VISIBLE);
                } else if (chat_obj.getInt("message_type") == 2) {
                    itemView.setVisibility(View.VISIBLE);

                    messageText.setText(message_text);
                    // message_type 2 shows the text with the ic_baseline_videocam_18 drawable on
                    // its left and 15 px padding.
                    messageText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_baseline_videocam_18, 0, 0, 0);
                    messageText.setCompoundDrawablePadding(15);
                } else if (chat_obj.getInt("message_type") == 3) {
                    // message_type 3 is collapsed with GONE, but it still counts in getItemCount.
                    itemView.setVisibility(View.GONE);

                } else {
                    // Setting VISIBLE here matters when the holder last showed a type 3 row.
                    itemView.setVisibility(View.VISIBLE);

                    messageText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    messageText.setText(message_text);

                    messageText.setOnClickListener(null);
                }
            } catch (Exception e) {

            }

        }
    }

    /**
     * Holder for received text rows: text, time, sender avatar and an optional translation area
     * below a separator.
     */
    private class ReceivedMessageHolder extends RecyclerView.ViewHolder {
        TextView messageText, timeText;
        ImageView text_message_icon;

        TextView converted_text_message_body;
        View converted_separator;


        ReceivedMessageHolder(View itemView) {
            super(itemView);

            messageText = itemView.findViewById(R.id.text_message_body);
            timeText = itemView.findViewById(R.id.text_message_time);
            text_message_icon = itemView.findViewById(R.id.text_message_icon);
            converted_text_message_body = itemView.findViewById(R.id.converted_text_message_body);
            converted_separator = itemView.findViewById(R.id.converted_separator);
        }

        /**
         * position is kept only so the translate tap can tell submit_tt which row to look up.
         */
        void bind(JSONObject chat_obj, int position) {
            try {

                String unixSeconds = String.valueOf(chat_obj.getInt("created"));
                long unix_time = Long.parseLong(unixSeconds);


                unix_time = unix_time * 1000L;

                Calendar cal_uni = Calendar.getInstance();
                cal_uni.setTimeInMillis(unix_time);


                Calendar curCal = Calendar.getInstance();
                int now_sec = curCal.get(Calendar.HOUR_OF_DAY);
                int now_min = curCal.get(Calendar.MINUTE);


                String calced_time = "";

                SimpleDateFormat tf = new SimpleDateFormat("dd MMM yy HH:mm");

                calced_time = tf.format(cal_uni.getTime());
                String message_text = chat_obj.getString("message");

                timeText.setText(calced_time);

                // An empty imgUrl loads the local round drawable. Otherwise it loads the URL with
                // that drawable as placeholder, and both are cropped to a circle.
                if (imgUrl.equals("")) {
                    Glide.with(mContext).load(R.drawable.lg_round_img).circleCrop().into(text_message_icon);
                } else {
                    Glide.with(mContext).load(imgUrl).placeholder(R.drawable.lg_round_img).circleCrop().into(text_message_icon);
                }

                messageText.setTag(chat_obj.getString("message_type"));

                // The regex "\\\\" matches one backslash, so every backslash is removed, e.g.
                // it\'s shows as it's. The translate tap still sends message_text with backslashes
                // intact.
                String msg = message_text.replaceAll("\\\\", "");


                messageText.setText(msg);


                // Video rows (message_type 2) hide the translation area and never offer a
                // translation.
                if (chat_obj.getInt("message_type") == 2) {
                    messageText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_baseline_videocam_18, 0, 0, 0);
                    messageText.setCompoundDrawablePadding(15);

                    converted_separator.setVisibility(View.GONE);
                    converted_text_message_body.setVisibility(View.GONE);
                } else {

                    messageText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

                    // is_converted 1 shows the translation area: an empty converted_message offers
                    // "Tap to translate", and any other value is shown as it stands. A missing key
                    // throws here, and the translation views keep their recycled state.
                    if (chat_obj.getInt("is_converted") == 1) {
                        converted_separator.setVisibility(View.VISIBLE);
                        converted_text_message_body.setVisibility(View.VISIBLE);

                        if (chat_obj.getString("converted_message").equals("")) {
                            converted_text_message_body.setText("Tap to translate");

                            converted_text_message_body.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    //Translate
                                    GlobalAppFunc.LangTransDayLimit++;
                                    converted_text_message_body.setText("Please wait");
                                    // message_text and position are captured at bind time. The
                                    // callback later writes the result back by that row's id.
                                    submit_tt(message_text, GlobalAppFunc.usrLang, position);

                                }
                            });

                        } else {
                            converted_text_message_body.setText(chat_obj.getString("converted_message"));
                            // Removing the listener stops an already translated row from sending
                            // again.
                            converted_text_message_body.setOnClickListener(null);
                        }
                    } else {
                        converted_separator.setVisibility(View.GONE);
                        converted_text_message_body.setVisibility(View.GONE);
                    }
                }


                // Clears any click listener on the message text left from an earlier bind of this
                // holder.
                messageText.setOnClickListener(null);
            } catch (Exception e) {

            }

        }
    }

    /**
     * Holder for sent image rows; messageText here is the ImageView that shows the picture.
     */
    private class SentImgMessageHolder extends RecyclerView.ViewHolder {
        ImageView messageText;
        TextView timeText;

        SentImgMessageHolder(View itemView) {
            super(itemView);

            messageText = itemView.findViewById(R.id.send_image_view);
            timeText = itemView.findViewById(R.id.text_message_time);
        }

        void bind(JSONObject chat_obj) {
            try {
                String unixSeconds = String.valueOf(chat_obj.getInt("created"));
                long unix_time = Long.parseLong(unixSeconds);


                unix_time = unix_time * 1000L;

                Calendar cal_uni = Calendar.getInstance();
                cal_uni.setTimeInMillis(unix_time);

                Calendar curCal = Calendar.getInstance();
                int now_sec = curCal.get(Calendar.HOUR_OF_DAY);
                int now_min = curCal.get(Calendar.MINUTE);


                SimpleDateFormat tf = new SimpleDateFormat("dd MMM yy HH:mm");


                String calced_time = tf.format(cal_uni.getTime());

                timeText.setText(calced_time);
                messageText.setTag(chat_obj.getString("message_type"));
                // Zeroes the view's bounds before the new image is loaded into it. The next layout
                // pass sets them again.
                messageText.layout(0, 0, 0, 0);
                String message_text = chat_obj.getString("message");
                // For image rows "message" holds the picture URL. Glide loads it at 240 by 240 px,
                // center-cropped with corners rounded by 16 px.
                if (chat_obj.getInt("message_type") == 1) {

                    RequestOptions requestOptions = new RequestOptions();
                    requestOptions = requestOptions.transforms(new CenterCrop(), new RoundedCorners(16));

                    Glide.with(mContext).load(message_text).override(240).apply(requestOptions).into(messageText);

                    // Tapping opens AppImgViewActivity and passes the URL in the "img_url_vw"
                    // extra.
                    messageText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(mContext, AppImgViewActivity.class);
                            intent.putExtra("img_url_vw", message_text);
                            mContext.startActivity(intent);
                        }
                    });
                }
            } catch (Exception e) {

            }

        }
    }

    /**
     * Holder for received image rows: the same image handling as the sent one, plus the sender
     * avatar.
     */
    private class ReceivedImgMessageHolder extends RecyclerView.ViewHolder {
        ImageView messageText;
        TextView timeText, nameText;
        ImageView text_message_icon;

        ReceivedImgMessageHolder(View itemView) {
            super(itemView);

            text_message_icon = itemView.findViewById(R.id.text_message_icon);
            messageText = itemView.findViewById(R.id.text_image_body);
            timeText = itemView.findViewById(R.id.text_message_time);
        }

        void bind(JSONObject chat_obj) {
            try {

                String unixSeconds = String.valueOf(chat_obj.getInt("created"));
                long unix_time = Long.parseLong(unixSeconds);


                unix_time = unix_time * 1000L;

                Calendar cal_uni = Calendar.getInstance();
                cal_uni.setTimeInMillis(unix_time);


                Calendar curCal = Calendar.getInstance();
                int now_sec = curCal.get(Calendar.HOUR_OF_DAY);
                int now_min = curCal.get(Calendar.MINUTE);

                SimpleDateFormat tf = new SimpleDateFormat("dd MMM yy HH:mm");


                String calced_time = tf.format(cal_uni.getTime());
                String message_text = chat_obj.getString("message");
                timeText.setText(calced_time);

                // Same avatar rule as received text rows: empty imgUrl gives the local drawable,
                // anything else is loaded as a URL.
                if (imgUrl.equals("")) {
                    Glide.with(mContext).load(R.drawable.lg_round_img).circleCrop().into(text_message_icon);
                } else {
                    Glide.with(mContext).load(imgUrl).placeholder(R.drawable.lg_round_img).circleCrop().into(text_message_icon);
                }

                messageText.setTag(chat_obj.getString("message_type"));
                messageText.layout(0, 0, 0, 0);

                // getItemViewType sends only type 1 / message_type 1 rows to this holder, so this
                // check holds for every row bound through the adapter.
                if (chat_obj.getInt("message_type") == 1) {


                    RequestOptions requestOptions = new RequestOptions();
                    requestOptions = requestOptions.transforms(new CenterCrop(), new RoundedCorners(16));

                    Glide.with(mContext).load(message_text).override(240).apply(requestOptions).into(messageText);

                    messageText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(mContext, AppImgViewActivity.class);
                            intent.putExtra("img_url_vw", message_text);
                            mContext.startActivity(intent);
                        }
                    });
                }
            } catch (Exception e) {

            }

        }
    }

    /**
     * Holder for sent gift rows, drawn from a local drawable and not loaded from the network.
     */
    private class SentGiftMessageHolder extends RecyclerView.ViewHolder {
        ImageView messageText;
        TextView timeText;

        SentGiftMessageHolder(View itemView) {
            super(itemView);
            messageText = itemView.findViewById(R.id.send_gift_view);
            timeText = itemView.findViewById(R.id.text_message_time);
        }

        void bind(JSONObject chat_obj) {
            try {
                String unixSeconds = String.valueOf(chat_obj.getInt("created"));
                long unix_time = Long.parseLong(unixSeconds);


                unix_time = unix_time * 1000L;

                Calendar cal_uni = Calendar.getInstance();
                cal_uni.setTimeInMillis(unix_time);

                Calendar curCal = Calendar.getInstance();
                int now_sec = curCal.get(Calendar.HOUR_OF_DAY);
                int now_min = curCal.get(Calendar.MINUTE);

                SimpleDateFormat tf = new SimpleDateFormat("dd MMM yy HH:mm");

                String calced_time = tf.format(cal_uni.getTime());

                timeText.setText(calced_time);
                messageText.setTag(chat_obj.getString("message_type"));
                messageText.layout(0, 0, 0, 0);
                String message_text = chat_obj.getString("message");

                if (chat_obj.getInt("message_type") == 6) {
                    // "message" is a name suffix: a message of "rose" resolves
                    // "<package>:drawable/gft_rose". getIdentifier returns 0 when no such drawable
                    // exists, and setImageResource(0) then leaves the view empty.
                    String resId = mContext.getPackageName() + ":drawable/gft_" + message_text;
                    int imageResId = mContext.getResources().getIdentifier(resId, null, null);
                    messageText.setImageResource(imageResId);
                }
            } catch (Exception e) {

            }

        }
    }

    /**
     * Holder for received gift rows: the sender avatar plus the same gft_ drawable lookup as
     * SentGiftMessageHolder.
     */
    private class ReceivedGifftMessageHolder extends RecyclerView.ViewHolder {
        ImageView messageText;
        TextView timeText, nameText;
        ImageView text_message_icon;

        ReceivedGifftMessageHolder(View itemView) {
            super(itemView);

            text_message_icon = itemView.findViewById(R.id.text_message_icon);
            messageText = itemView.findViewById(R.id.text_gift_body);
            timeText = itemView.findViewById(R.id.text_message_time);
        }

        void bind(JSONObject chat_obj) {
            try {
                String unixSeconds = String.valueOf(chat_obj.getInt("created"));
                long unix_time = Long.parseLong(unixSeconds);

                unix_time = unix_time * 1000L;

                Calendar cal_uni = Calendar.getInstance();
                cal_uni.setTimeInMillis(unix_time);

                Calendar curCal = Calendar.getInstance();
                int now_sec = curCal.get(Calendar.HOUR_OF_DAY);
                int now_min = curCal.get(Calendar.MINUTE);

                SimpleDateFormat tf = new SimpleDateFormat("dd MMM yy HH:mm");

                String calced_time = tf.format(cal_uni.getTime());

                if (imgUrl.equals("")) {
                    Glide.with(mContext).load(R.drawable.lg_round_img).circleCrop().into(text_message_icon);
                } else {
                    Glide.with(mContext).load(imgUrl).placeholder(R.drawable.lg_round_img).circleCrop().into(text_message_icon);
                }

                String message_text = chat_obj.getString("message");
                timeText.setText(calced_time);
                messageText.setTag(chat_obj.getString("message_type"));
                messageText.layout(0, 0, 0, 0);

                // Same lookup as the sent gift row, so an unknown name leaves the image empty here
                // too.
                if (chat_obj.getInt("message_type") == 6) {
                    String resId = mContext.getPackageName() + ":drawable/gft_" + message_text;
                    int imageResId = mContext.getResources().getIdentifier(resId, null, null);
                    messageText.setImageResource(imageResId);
                }
            } catch (Exception e) {

            }
        }
    }
}
