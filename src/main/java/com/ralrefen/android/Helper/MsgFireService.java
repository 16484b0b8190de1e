/*
 * Handles incoming push data messages and acts on each according to its "type" value. Chat
 * messages ("pm") are saved as a conversation and a message in AppDataHelp, announced by a
 * broadcast on INTENT_FILTER, and shown as a notification. Glide loads that notification's picture
 * afterwards through MyTarget, which reposts it under the same id. The other types change stored
 * preferences through UtilSh and GlobalAppFunc flags, post a plain notification, update friendship
 * or purchase rows, or log the user out. When an exception is thrown, it is caught and handling of
 * that message ends quietly.
 */
package com.ralrefen.android.Helper;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.ralrefen.android.Activity.AppLoginAcivity;
import com.ralrefen.android.Activity.AppUsrActivity;
import com.ralrefen.android.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class MsgFireService extends FirebaseMessagingService {
    /**
     * Channel for chat-message notifications, kept apart from the "Default" channel used by the
     * plain notification types.
     */
    public static final String CHANNEL_ID = "CammetChannel";
    /**
     * Action of the broadcast sent after each stored chat message; receivers read the sender and
     * message details from its extras.
     */
    public static final String INTENT_FILTER = "MESSAGE_INTENT_FILTER";
    private static final String NOTIFICATION_DELETED_ACTION = "NOTIFICATION_DELETED";
    JSONArray stringArrayList;
    JSONObject notiObject = new JSONObject();
    int NOTIFICATION_GROUP_ID = 194;
    String channelId = "Default";
    private AppDataHelp db;

    /**
     * Scans the running services for one whose class name matches; the logout case uses it before
     * stopping WebCallService.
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
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // A new database helper is created for each message; the pm, phr, block and unblock cases
        // rely on it.
        db = new AppDataHelp(this);
        int notificationId;
        try {
            // Only data payloads are handled; a message with no data, or no "type" key, does
            // nothing.
            if (remoteMessage.getData().size() > 0) {
                Map<String, String> params = remoteMessage.getData();
                String sending_user_id;
                String type = params.get("type");
                String notification_title, notification_text;
                if (type != null) {
                    switch (type) {
                        case "pm":
                            // Every value in the map is a string; the later getInt calls parse
                            // numeric strings such as "1".
                            JSONObject jsonObject = new JSONObject(params);
                            checkConversationEntry(jsonObject);
                            break;
                        case "verified":
                            if (params.get("value") != null) {
                                // Throws NumberFormatException for a non-numeric value, before
                                // anything is stored.
                                UtilSh.putValue("is_verified", Integer.parseInt(params.get("value")));
                                UtilSh.save();
                                GlobalAppFunc.IsVeri = Integer.parseInt(params.get("value"));
                            } else {
                                UtilSh.putValue("is_verified", 1);
                                UtilSh.save();
                                GlobalAppFunc.IsVeri = 1;
                            }
                            break;
                        case "face_upload":
                            UtilSh.putValue("f_upload_count", 0);
                            UtilSh.save();
                            break;
                        case "notification":
                            // Picks a random id from 100000 to 9999998, so repeated plain
                            // notifications normally stack instead of replacing one another.
                            notificationId = new Random().nextInt(9899999) + 100000;
                            notification_title = params.get("title");
                            notification_text = params.get("body");
                            NotificationCompat.Builder notificationBuilder =
                                    new NotificationCompat.Builder(this, channelId)
                                            .setSmallIcon(R.mipmap.ic_launcher)
                                            .setContentTitle(notification_title)
                                            .setAutoCancel(true)
                                            .setContentText(notification_text);
                            Intent notificationIntent = new Intent(this, AppUsrActivity.class);
                            // Request code 0 with FLAG_UPDATE_CURRENT means every notification of
                            // this kind shares one PendingIntent that opens AppUsrActivity.
                            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                            notificationBuilder.setContentIntent(contentIntent);
                            Uri notiSound_2 = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                            notificationBuilder.setSound(notiSound_2);
                            NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                            // On API 26 and later a notification can only be posted to a channel
                            // that exists; creating an existing channel id again leaves the user's
                            // settings for that channel unchanged.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                NotificationChannel notificationChannel = new NotificationChannel(channelId, "Default channel", NotificationManager.IMPORTANCE_DEFAULT);
                                mNotificationManager.createNotificationChannel(notificationChannel);
                            }
                            mNotificationManager.notify(notificationId, notificationBuilder.build());
                            break;
                        case "phr":
                            notificationId = new Random().nextInt(9899999) + 100000;
                            notification_title = params.get("title");
                            notification_text = params.get("body");
                            String local_id_2 = params.get("local_id");
                            NotificationCompat.Builder notificationBuilder_2 =
                                    new NotificationCompat.Builder(this, channelId)
                                            .setSmallIcon(R.mipmap.ic_launcher)
                                            .setContentTitle(notification_title)
                                            .setAutoCancel(true)
                                            .setContentText(notification_text);
                            Intent notificationIntent_2 = new Intent(this, AppUsrActivity.class);
                            PendingIntent contentIntent_2 = PendingIntent.getActivity(this, 0, notificationIntent_2, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                            notificationBuilder_2.setContentIntent(contentIntent_2);
                            Uri notiSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                            notificationBuilder_2.setSound(notiSound);
                            NotificationManager mNotificationManager_2 = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                NotificationChannel notificationChannel = new NotificationChannel(channelId, "Default channel", NotificationManager.IMPORTANCE_DEFAULT);
                                mNotificationManager_2.createNotificationChannel(notificationChannel);
                            }
                            mNotificationManager_2.notify(notificationId, notificationBuilder_2.build());
                            JSONObject updatePS = new JSONObject();
                            // local_id must parse as an integer; if it is missing or not numeric,
                            // the exception stops the update, and by then the notification has
                            // already been posted.
                            updatePS.put("id", Integer.parseInt(local_id_2));
                            updatePS.put("pur_status", 1);
                            // Sets the local purchase row with that id to status 1.
                            db.updatePurDataById(updatePS);
                            break;
                        case "gender":
                            // Stores the new gender value and resets full verification to 0, both
                            // in preferences and in the in-memory GlobalAppFunc flag.
                            UtilSh.putValue("gender_fully_verified", 0);
                            UtilSh.putValue("gender", params.get("value"));
                            UtilSh.save();
                            GlobalAppFunc.GenVeri = 0;
                            break;
                        case "block":
                            sending_user_id = params.get("user_id");
                            // Writes friendship status 5 for the given user id here, and 0 in the
                            // unblock case.
                            db.updateFriendShip(sending_user_id, 5);
                            break;
                        case "rt_shw":
                            UtilSh.putValue("rate_fire", 1);
                            UtilSh.save();
                            break;
                        case "unblock":
                            sending_user_id = params.get("user_id");
                            db.updateFriendShip(sending_user_id, 0);
                            break;
                        case "logout":
                            if (isMyServiceRunning(WebCallService.class)) {
                                Intent servNew = new Intent(this, WebCallService.class);
                                stopService(servNew);
                            }
                            // The username is read before the wipe so it can be kept as
                            // prev_username; an empty name writes nothing.
                            String username = UtilSh.getString("username", "");
                            // clear only stages the wipe on the shared editor; the following save
                            // commits it.
                            UtilSh.clear();
                            UtilSh.save();
                            if (!username.equals("")) {
                                UtilSh.putValue("prev_username", username);
                                UtilSh.save();
                            }
                            Intent loginIntent = new Intent(this.getApplicationContext(), AppLoginAcivity.class);
                            // A service has no task of its own, so starting an activity from it
                            // needs FLAG_ACTIVITY_NEW_TASK.
                            loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            this.startActivity(loginIntent);
                            break;
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onNewToken(String s) {
    }

    /**
     * Copies the sender's profile fields into a conversation row, then stores the message itself.
     * If a required key such as sender_id or msg_type is missing, the exception stops everything
     * after that point.
     */
    private void checkConversationEntry(JSONObject object) {
        try {
            JSONObject conversUser = new JSONObject();
            String sending_user_id = object.getString("sender_id");
            conversUser.put("user_id", sending_user_id);
            conversUser.put("name", object.getString("sending_user_name"));
            conversUser.put("gender", object.getString("sending_user_gender"));
            conversUser.put("age", object.getString("sending_user_age"));
            conversUser.put("location", object.getString("sending_user_location"));
            conversUser.put("image", object.getString("sending_user_img"));
            conversUser.put("is_verified", object.getInt("is_verified"));
            // New conversations start marked as not friends.
            conversUser.put("is_friend", 0);
            db.insertConversation(conversUser);
            String real_message_or_path = object.getString("real_msg");
            int message_type = object.getInt("msg_type");
            int send_or_receive = 1;
            // The message is marked read when the sender's chat is the one currently open.
            int read_status = (GlobalAppFunc.selectChatPannelUser.equals(sending_user_id)) ? 1 : 0;
            String converted_message = "";
            int is_converted;
            if (message_type == 0) {
                // Only text messages (type 0) carry a converted version, and only when is_convert
                // is 1; every other type stores an empty converted text with flag 0.
                if ((object.has("is_convert")) && object.getInt("is_convert") == 1) {
                    is_converted = object.getInt("is_convert");
                    converted_message = object.getString("converted_msg");
                } else is_converted = 0;
                insertMessage(sending_user_id, object.getString("sending_user_name"), send_or_receive, message_type, real_message_or_path, converted_message, is_converted, read_status, object);
            } else {
                insertMessage(sending_user_id, object.getString("sending_user_name"), send_or_receive, message_type, real_message_or_path, converted_message, 0, read_status, object);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Downloads and decodes an image, returning null on an I/O failure or when the data does not
     * decode. It does blocking network I/O, so it cannot run on the main thread.
     */
    public Bitmap getBitmapFromURL(String strURL) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(strURL);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            try (InputStream inputStream = connection.getInputStream()) {
                return BitmapFactory.decodeStream(inputStream);
            }
        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null) {
                // The connection is closed on every path, including the early return from the
                // inner try.
                connection.disconnect();
            }
        }
    }

    /**
     * Saves a received message row, and only when the insert returns a positive row id does it
     * broadcast the message and possibly notify. senderId must be numeric, because it also becomes
     * the notification id.
     */
    private void insertMessage(String senderId, String senderName, int send_or_receive, int message_type, String real_message_or_path, String converted_message, int is_converted, int read_status, JSONObject jsonObject) {
        try {
            JSONObject conversMsg = new JSONObject();
            conversMsg.put("user_id", senderId);
            conversMsg.put("send_or_receive", send_or_receive);
            conversMsg.put("message_type", message_type);
            conversMsg.put("real_message_or_path", real_message_or_path);
            conversMsg.put("converted_message", converted_message);
            conversMsg.put("is_converted", is_converted);
            conversMsg.put("read_status", read_status);
            long rowId = db.insertMessage(conversMsg);
            if (rowId > 0) {
                Intent intent = new Intent(INTENT_FILTER);
                intent.putExtra("sender_id", senderId);
                intent.putExtra("is_convert", is_converted);
                intent.putExtra("real_msg", real_message_or_path);
                intent.putExtra("converted_msg", converted_message);
                intent.putExtra("message_type", message_type);
                intent.putExtra("message_db_id", rowId);
                // The broadcast goes out whether or not a notification is shown afterwards.
                sendBroadcast(intent);
                // Title and text depend on the type: 2 gives "Call Alert", 6 gives "Received
                // Gift", and any other type shows the message text or path unchanged.
                String notification_title = "New Message from " + senderName;
                if (message_type == 2) {
                    notification_title = "Call Alert";
                }
                String notification_text = real_message_or_path;
                if (message_type == 0) {
                    notification_text = real_message_or_path;
                }
                if (message_type == 6) {
                    notification_text = "Received Gift";
                }
                // No notification is shown while that sender's chat is open. The numeric sender id
                // is used as the notification id, so a newer message from the same sender replaces
                // the older one.
                if (!GlobalAppFunc.selectChatPannelUser.equals(senderId)) {
                    showNewNotification(notification_title, notification_text, Integer.parseInt(senderId), senderName, jsonObject.getString("sending_user_img"), message_type);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Builds a broadcast PendingIntent with NOTIFICATION_DELETED_ACTION that carries the
     * notification id; using the id as request code keeps each notification's intent separate.
     */
    private PendingIntent createOnDismissedIntent(Context context, int notificationId) {
        Intent intent = new Intent(NOTIFICATION_DELETED_ACTION);
        intent.putExtra(this.getApplicationContext().getPackageName() + ".notificationId", notificationId);
        return PendingIntent.getBroadcast(context.getApplicationContext(), notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Posts the message notification at once without a picture while Glide loads one. When the
     * bitmap arrives, MyTarget edits the same builder and reposts under the same id, replacing the
     * first post.
     */
    private void showNewNotification(String notification_title, String notification_text, int notificationId, String sending_user_name, String sending_user_imgUrl, int message_type) {
        try {
            Intent notificationIntent = new Intent(this, AppUsrActivity.class);
            notificationIntent.putExtra(getApplicationContext().getPackageName() + ".notificationId", notificationId);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder notification = new NotificationCompat.Builder(this, CHANNEL_ID).setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(notification_title).setContentText(notification_text);
            // Text, call and gift messages show the sender's picture; other types load the message path as an image
            if (message_type == 0 || message_type == 2 || message_type == 6) {
                Glide.with(this.getApplicationContext()).asBitmap().load(sending_user_imgUrl)
                        .into(new MyTarget(String.valueOf(notificationId), notificationIntent, message_type, notificationManager, notification, notification_text, notification_title));
            } else {
                Glide.with(this.getApplicationContext()).asBitmap().load(notification_text)
                        .into(new MyTarget(String.valueOf(notificationId), notificationIntent, message_type, notificationManager, notification, notification_text, notification_title));
            }
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addNextIntent(notificationIntent);
            // The request code is the per-sender id, so each sender gets a distinct PendingIntent,
            // and FLAG_UPDATE_CURRENT refreshes its extras.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(this, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Uri notiSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            notification.setSound(notiSound);
            notification.setContentIntent(resultPendingIntent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(
                        CHANNEL_ID, "Default Msg Notification",
                        NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
            }
            Notification build = notification.build();
            // Auto-cancel is set on the built notification's flags, so tapping the notification
            // dismisses it.
            build.flags |= Notification.FLAG_AUTO_CANCEL;
            notificationManager.notify(notificationId, build);
        } catch (Exception e) {
        }
    }

    /**
     * Glide target that finishes a message notification once its bitmap has loaded;
     * sending_user_id holds the notification id as text and must parse back to an int.
     */
    public class MyTarget extends SimpleTarget<Bitmap> {
        NotificationCompat.Builder notification;
        NotificationManager notificationManager;
        String notification_text, sending_user_id, notification_title;
        int type;
        Intent notificationIntent;

        public MyTarget(String sending_user_id, Intent notificationIntent, int message_type, NotificationManager notificationManager, NotificationCompat.Builder notification, String notification_text, String notification_title) {
            this.notification = notification;
            this.notificationManager = notificationManager;
            this.notification_text = notification_text;
            this.notification_title = notification_title;
            this.type = message_type;
            this.notificationIntent = notificationIntent;
            this.sending_user_id = sending_user_id;
        }

        @Override
        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
            // Text, call and gift types show the sender's picture as the large icon, with
            // expandable text.
            if (type == 0 || type == 2 || type == 6) {
                notification
                        .setSmallIcon(R.mipmap.ic_launcher_round)
                        .setContentTitle(notification_title)
                        .setContentText(notification_text)
                        .setLargeIcon(resource)
                        .setStyle(new
                                NotificationCompat.BigTextStyle().bigText(notification_text)).setPriority(Notification.PRIORITY_DEFAULT);

            } else {
                // Every other type shows the loaded image as a big picture and replaces the text
                // with a fixed label; bigLargeIcon(null) hides the large icon while the picture is
                // expanded.
                notification
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(notification_title)
                        .setContentText(" \uD83D\uDDBC\uFE0F Image")
                        .setLargeIcon(resource)
                        .setPriority(Notification.PRIORITY_DEFAULT)
                        .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(resource).bigLargeIcon((Bitmap) null));
            }
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
            stackBuilder.addNextIntent(notificationIntent);
            PendingIntent resultPendingIntent =
                    PendingIntent.getActivity(getApplicationContext(), Integer.parseInt(sending_user_id), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Uri notiSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            notification.setSound(notiSound);
            notification.setContentIntent(resultPendingIntent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Ensures the CHANNEL_ID channel exists, the same one used for the first post.
                NotificationChannel channel = new NotificationChannel(
                        CHANNEL_ID, "Default Msg Notification",
                        NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
            }
            Notification build = notification.build();
            build.flags |= Notification.FLAG_AUTO_CANCEL;
            // Uses the same id as the first post, so this version replaces it instead of adding a
            // second notification.
            notificationManager.notify(Integer.parseInt(sending_user_id), build);
        }
    }
}
