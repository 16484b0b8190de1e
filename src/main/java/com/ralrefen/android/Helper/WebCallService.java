/*
 * Keeps the app's realtime links open as an Android service: an optional MQTT subscription, a
 * Socket.IO connection and an optional XMPP connection. Incoming chat payloads are stored through
 * AppDataHelp and then either handed to a registered listener or shown as notifications.
 * Activities reach the instance through LocalBinder or the static instance field, register
 * CallInter, ScokConnLis and ChatInterFace listeners, and then call the emit methods, which
 * encrypt a JSON payload with CryptoUtil and send it on the socket. Incoming socket events decrypt
 * their first argument, update the shared call flags and GlobalAppFunc fields, and then start a
 * call screen, start CallNotificationService or forward to the listener. Teardown runs in
 * onEnding, which is reached from emitUserDisconnect, onDestroy and onTaskRemoved.
 */
package com.ralrefen.android.Helper;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.ralrefen.android.Activity.AppPvtCallRec;
import com.ralrefen.android.Activity.AppPvtProCallActivity;
import com.ralrefen.android.Activity.AppRandPvtCallAgr;
import com.ralrefen.android.Activity.AppUsrActivity;
import com.ralrefen.android.InitAppClass;
import com.ralrefen.android.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.chat2.Chat;
import org.jivesoftware.smack.chat2.ChatManager;
import org.jivesoftware.smack.chat2.OutgoingChatMessageListener;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.MessageBuilder;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.jivesoftware.smackx.receipts.ReceiptReceivedListener;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;

/**
 * The service itself is also the XMPP receipt listener, so onEnding can remove it from the
 * DeliveryReceiptManager by passing this.
 */
public class WebCallService extends Service implements ReceiptReceivedListener {

    /**
     * One channel id serves three uses: the foreground-service channel, single message
     * notifications and the grouped inbox notification.
     */
    public static final String CHANNEL_ID = "ForeSerChan";

    /**
     * Set in onCreate, so code that holds no binding can still reach the running service through
     * this static field.
     */
    public static WebCallService instance;
    public int age;
    /**
     * Receives most socket events: call setup, WebRTC signalling, likes, gifts and in-call text.
     * Most handlers call it without a null check, so an activity should register it with
     * setCallbacks before events arrive.
     */
    public CallInter callback;
    public ChatInterFace chatInterFace;
    /**
     * Told about socket connect and close and about XMPP authentication. init calls it unguarded
     * at its end, so it has to be set before init runs for that report to arrive.
     */
    public ScokConnLis scokConnLis;
    public ChatManager chatManager;
    MqttAndroidClient mqttAndroidClient;
    /**
     * Scratch array that the notification methods overwrite. After each notification it holds the
     * message lines of whichever single or grouped notification was posted last.
     */
    JSONArray stringArrayList;
    public AbstractXMPPConnection xmpp_conn;
    /**
     * These three flags and pairUsername together describe the current call room. The disconnect
     * paths reset all of them at the same time.
     */
    public boolean isChannelReady = false;
    public boolean isInitiator = false;
    public boolean isStarted = false;
    public String name;
    /**
     * Peer in the current room: set by the join and joined events and cleared when a call ends. It
     * is the receiver for friend requests, likes, gifts and in-call text, and incoming likes and
     * friend requests are forwarded only when they come from this peer.
     */
    public String pairUsername = null;
    public Socket socket;
    /**
     * Starts empty, is reloaded from UtilSh preferences by onBind and by several handlers, and
     * becomes null after a logout in onEnding. The connect and error handlers check only for null,
     * so an empty name still passes those checks.
     */
    public String userName="";
    public String gender;
    public String image;
    public int is_verified;
    public String location;
    public String preferred_gender;
    public String preferred_location;
    public AppDataHelp db;
    /**
     * Id of the user whose chat panel is open, or empty. selectedChatUser keeps it equal to
     * GlobalAppFunc.selectChatPannelUser; the MQTT and XMPP paths read the global value, while the
     * socket message path reads this field.
     */
    public String selectChatPannelUser="";
    private Context mContext;

    public final IBinder mBinder = new LocalBinder();

    /**
     * Tracks the notifications currently posted, keyed by notification id as a string. Each entry
     * holds "notiManager", "notiBuid" and a "messages" JSONArray of "name : text" lines. A key is
     * either a sender id, for a single notification, or NOTIFICATION_GROUP_ID, for the merged
     * inbox.
     */
    JSONObject notiObject = new JSONObject();

    /**
     * Fixed notification id for the merged inbox notification. It is also used as its
     * PendingIntent request code and as its notiObject key "291".
     */
    int NOTIFICATION_GROUP_ID = 291;
    DeliveryReceiptManager deliveryReceiptManager;
    /**
     * Becomes 1 once XMPP authenticates and 0 when that connection closes. emitUserConnect starts
     * a new XMPP login only while it is 0.
     */
    public int XmppStatConn=0;

    String TAG="Service";

    /**
     * Builds every connection and registers every listener in one pass. Any exception thrown while
     * building them stops the remaining setup and is swallowed by the outer catch. onStartCommand
     * calls this only while socket is still null.
     */
    public void init() {
        try {

            // MQTT is set up only when the global switch equals 1. Every other value skips
            // straight to the socket setup.
            if(GlobalAppFunc.mqOn==1)
            {

                String clientId = GlobalAppFunc.mqUser;
                // The broker URL is a websocket on port 8083 with the path /mqtt, using the host
                // from the server_host string resource. The MQTT user name doubles as the client
                // id.
                mqttAndroidClient = new MqttAndroidClient(getApplication(), "ws://" + getString(R.string.server_host) + ":8083/mqtt", clientId);
                // The client is shared with the application object so that code outside this
                // service can reach the same connection.
                InitAppClass.getInstance().setMqClnt(mqttAndroidClient);
                final MqttConnectOptions options = new MqttConnectOptions();
                options.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1_1);
                options.setKeepAliveInterval(60);
                options.setConnectionTimeout(30000);
                options.setAutomaticReconnect(true);
                // A non-clean session asks the broker to keep this client's QoS 1 subscription and
                // queued messages across disconnects, and automatic reconnect resumes that session
                // when the network returns.
                options.setCleanSession(false);
                options.setUserName(GlobalAppFunc.mqUser);
                options.setPassword(GlobalAppFunc.mqPass.toCharArray());

                mqttAndroidClient.setCallback(new MqttCallback() {
                    @Override
                    public void connectionLost(Throwable cause) { }

                    @Override
                    public void messageArrived(String topic, MqttMessage message) throws Exception {

                        try{
                            JSONObject jsonObject = new JSONObject(message.toString());
                            String sending_user_id="";
                            Log.e("msg_res", jsonObject.toString());
                            JSONObject ins = new JSONObject();
                            sending_user_id = jsonObject.getString("sender_id");
                            String sending_user_name = jsonObject.getString("sending_user_name");
                            String sending_user_gender = jsonObject.getString("sending_user_gender");
                            String sending_user_age = jsonObject.getString("sending_user_age");
                            String sending_user_location = jsonObject.getString("sending_user_location");
                            String sending_user_img =  jsonObject.getString("sending_user_img");


                            ins.put("user_id", sending_user_id);
                            ins.put("name", sending_user_name);
                            ins.put("gender", sending_user_gender);
                            ins.put("age", sending_user_age);
                            ins.put("location", sending_user_location);
                            ins.put("image", sending_user_img);
                            // Senders that arrive over MQTT are always stored as unverified
                            // non-friends, whatever the payload says.
                            ins.put("is_verified", 0);
                            ins.put("is_friend", 0);
                            db.insertConversation(ins);

                            int read_status = 0;
                            String real_message = jsonObject.getString("message");
                            int message_type = jsonObject.getInt("message_type");
                            // A message counts as read on arrival only when the chat panel is open
                            // on this sender.
                            if (GlobalAppFunc.selectChatPannelUser.equals(sending_user_id)) {
                                read_status = 1;
                            }
                            String converted_message = "";
                            int is_converted = 0;
                            // Translated text is taken only for text messages (type 0) that carry
                            // is_converted equal to 1. For example
                            // {"message_type":0,"is_converted":1,"converted_message":"hola"}
                            // stores is_converted 1 with "hola", while the same fields with
                            // message_type 1 store 0 and an empty string.
                            if (message_type == 0) {
                                if (jsonObject.has("is_converted")) {
                                    if (jsonObject.getInt("is_converted") == 1) {
                                        is_converted = jsonObject.getInt("is_converted");
                                        converted_message = jsonObject.getString("converted_message");
                                    }
                                }
                            }

                            JSONObject jsonObject1 = new JSONObject();
                            jsonObject1.put("user_id", sending_user_id);
                            jsonObject1.put("send_or_receive", 1);
                            jsonObject1.put("message_type", message_type);
                            jsonObject1.put("real_message_or_path", real_message);
                            jsonObject1.put("converted_message", converted_message);
                            jsonObject1.put("is_converted", is_converted);
                            jsonObject1.put("read_status", read_status);
                            // The database row id is attached after the insert, so the listener
                            // receives the id of the stored row together with the message.
                            long message_db_id = db.insertMessage(jsonObject1);
                            jsonObject1.put("message_db_id", message_db_id);
                            // If the open panel belongs to this sender, the message goes straight
                            // to the chat screen and no notification is shown.
                            if (GlobalAppFunc.selectChatPannelUser.equals(sending_user_id)){
                                callback.onReceivedTextMessage(jsonObject1);
                            }
                            else
                            {
                                String not_title = "";

                                String not_msg = "";
                                // Call-log messages (type 2) keep an empty title and text. Gift
                                // messages (type 6) keep the sender title but replace the body
                                // with "Received Gift".
                                if (message_type != 2) {
                                    not_title = "New Message from " + jsonObject.getString("sending_user_name");
                                    not_msg = real_message;
                                }

                                if (message_type == 6)
                                    not_msg = "Received Gift";

                                Intent   notificationIntent = new Intent(getApplicationContext(), AppUsrActivity.class);
                                // The extra is keyed by package name plus ".notificationId" and
                                // carries the sender id as a string.
                                notificationIntent.putExtra(getApplicationContext().getPackageName() + ".notificationId", sending_user_id);
                                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                // The builder's channel id is the sender id. MyTarget creates a
                                // channel with that id on Android O and later before posting.
                                NotificationCompat.Builder notification=new NotificationCompat.Builder(getApplicationContext(), sending_user_id);

                                // For text, call-log and gift messages Glide loads the sender's
                                // avatar as the large icon. Any other type is treated as an image
                                // message: the message body, used as its path or URL, is loaded
                                // and shown as a big picture.
                                if (message_type == 0 || message_type == 2 || message_type == 6)
                                    Glide.with(getApplicationContext()).asBitmap().load(jsonObject.getString("sending_user_img"))
                                            .into(new MyTarget(sending_user_id,notificationIntent, message_type, notificationManager, notification, not_msg, not_title));
                                else
                                    Glide.with(getApplicationContext()).asBitmap().load(not_msg)
                                            .into(new MyTarget(sending_user_id,notificationIntent, message_type, notificationManager, notification, not_msg, not_title));

                            }

                        }
                        catch (Exception e){
                            Log.e("msg_res", "message not stored", e);
                        }

                    }

                    @Override
                    public void deliveryComplete(IMqttDeliveryToken token) {



                    }
                });
                // The subscription is made only after the connect succeeds, on "/messages/" plus
                // userName at QoS 1. userName is read at that moment, so it must already hold the
                // logged-in name.
                mqttAndroidClient.connect(options).setActionCallback(new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken asyncActionToken) {

                        Log.e("mq_on","connect");
                        try {
                            mqttAndroidClient.subscribe("/messages/"+userName, 1, null, new IMqttActionListener() {
                                @Override
                                public void onSuccess(IMqttToken asyncActionToken) {

                                }

                                @Override
                                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {


                                }
                            });
                        } catch (MqttException e) {
                            e.printStackTrace();
                        }


                    }

                    @Override
                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {

                    }
                });

            }

            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, null);

             // forceNew false lets the client reuse one manager for the same host, and
             // reconnection true lets the socket reconnect by itself after a drop. The URL is
             // plain http on port 8091 of the same server_host.
             IO.Options opts = new IO.Options();
            opts.secure = false;
            opts.forceNew=false;
            opts.reconnection=true;
            socket = IO.socket("http://" + getString(R.string.server_host) + ":8091",opts);

            // Connects only if the socket is not already connected.
            if (!socket.connected()) {
                socket.connect();
            }

                // On each (re)connect the service announces the user with emitUserConnect, which
                // can also start the XMPP login, and then tells the connection listener.
                socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        // userName becomes null only after a logout in onEnding, so this check
                        // mutes connect reports once the user has logged out.
                        if(userName!=null)
                        {
                            Log.e("conn_stat", userName);
                            emitUserConnect("init");
                            scokConnLis.getConnEst(true);
                        }
                    }
                });

                socket.on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        if(userName!=null)
                        {
                            callback.onScoConnStatus("error");
                            Log.e("conn_stat", "connect error");
                        }
                    }
                });


            // Answers every server "ping" event with a "cus_ping" event carrying "1".
            socket.on("ping", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    socket.emit("cus_ping","1");
                }
            });

            socket.on("pong", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                }
            });

            // A connect timeout is reported to the call listener the same way as a connect error,
            // as the status "error".
            socket.on("connect_timeout", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    if(userName!=null)
                    {
                        callback.onScoConnStatus("error");
                        Log.e("conn_stat", "connect time out");
                    }
                }
            });

             // Disconnects are reported through the connection listener, not the call listener,
             // and only while a user name is still set.
             socket.on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    if(userName!=null)
                    {
                        Log.e("conn_stat","user disconnect");
                        scokConnLis.getConnClose(true);
                    }
                }
            });

            // The server's confirmation of user_connect marks the socket as "conn" for the call
            // listener and sends the app's background status. Any exception, including a null
            // listener, is swallowed.
            socket.on("user_connect_ack", (args) -> {
                try{
                    Log.e("conn_stat","user connect ack");
                    String arg_data = String.valueOf(args[0]);
                    String res_str= CryptoUtil.decrypt(arg_data);

                    callback.onScoConnStatus("conn");
                    GlobalAppFunc.sendAppBackgroundStatus();

                }catch (Exception e){
                }

            });

             // A plain incoming call always opens the call screen directly, with no foreground
             // check and no call_id extra. A decryption or parse failure drops the event without a
             // trace.
             socket.on("new_call", (args) -> {
                try {

                         String arg_data = String.valueOf(args[0]);
                        String res_str= CryptoUtil.decrypt(arg_data);

                        JSONObject jsonObject = new JSONObject(res_str);
                        // The global in-call flags are raised before the screen starts, so the
                        // screen and other code see the call as active at once.
                        GlobalAppFunc.pvt_call_rec=1;
                        GlobalAppFunc.isInCall=true;
                        Intent i;
                        i = new Intent(getApplicationContext(), AppPvtProCallActivity.class);
                        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a Service
                        // context. CLEAR_TOP brings an existing instance of the call screen
                        // forward instead of stacking a new one.
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        i.putExtra("call_type","incoming");
                        i.putExtra("call_answer_user",jsonObject.getString("call_user"));
                        i.putExtra("caller_name",jsonObject.getString("call_name"));
                        i.putExtra("caller_gender",jsonObject.getInt("call_gender"));
                        i.putExtra("caller_age",jsonObject.getInt("age"));
                        i.putExtra("caller_location",jsonObject.getString("call_location"));
                        i.putExtra("caller_image",jsonObject.getString("call_image"));
                        i.putExtra("caller_lang",jsonObject.getString("lang"));
                        i.putExtra("message_id",0);

                        startActivity(i);

                } catch (Exception e) {
                }
                });


             // Agreed incoming call. The caller is first told that this device is ringing, then
             // the event is routed. When live_mode_act is 0 it becomes a full-screen activity or a
             // call notification; otherwise it goes to the listener tagged "pvt_call".
             socket.on("new_call_agr", (args) -> {
                try {
                    String arg_data = String.valueOf(args[0]);
                    String res_str= CryptoUtil.decrypt(arg_data);

                    JSONObject jsonObject = new JSONObject(res_str);

                    emitRingAgrUser(userName,jsonObject.getString("call_user"));

                    GlobalAppFunc.pvt_call_rec=1;
                    GlobalAppFunc.isInCall=true;

                        if(GlobalAppFunc.live_mode_act==0)

                        {
                            // Incoming call is shown as a notification unless the app is in the foreground
                            Boolean isInBackground=true;
                            // getMyMemoryState fills in this process's importance. Only
                            // IMPORTANCE_FOREGROUND counts as foreground; every other level takes
                            // the notification path.
                            ActivityManager.RunningAppProcessInfo myProcess = new ActivityManager.RunningAppProcessInfo();
                            ActivityManager.getMyMemoryState( myProcess );
                            if( myProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND )
                                isInBackground=false;

                            // The name is reloaded from preferences because the field can be empty
                            // or null when the service was started without a bind.
                            userName=UtilSh.getString("username", "");
                            if (isInBackground) {

                                // A blank caller image falls back to the bundled lg_round_img
                                // drawable, so the notification always gets a bitmap.
                                if(!jsonObject.getString("call_image").trim().equals(""))
                                    Glide.with(this).asBitmap().load(jsonObject.getString("call_image")).into(new CustomTarget<Bitmap>() {
                                        @Override
                                        public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {

                                            Intent notificationIntent = new Intent(getApplicationContext(), CallNotificationService.class);
                                            final Bundle bundle = new Bundle();
                                            try{
                                                // The avatar is JPEG-encoded at quality 100,
                                                // Base64-encoded and embedded in call_data as
                                                // "img_bit". CallNotificationService is then started
                                                // as a foreground service with the keys
                                                // "inititator", "call_type" and "call_data", spelled
                                                // as it reads them.
                                                jsonObject.put("img_bit",BitMapToString(bitmap));
                                                bundle.putString("inititator",jsonObject.getString("call_name"));
                                                bundle.putString("call_type","Video_pvt");
                                                bundle.putString("call_data",jsonObject.toString());
                                                notificationIntent.putExtras(bundle);
                                                ContextCompat.startForegroundService(getApplicationContext(), notificationIntent);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }


                                        }

                                        @Override
                                        public void onLoadCleared(@Nullable Drawable placeholder) {

                                        }

                                    });
                                else
                                    Glide.with(this).asBitmap().load(R.drawable.lg_round_img).into(new CustomTarget<Bitmap>() {
                                        @Override
                                        public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {

                                            Intent notificationIntent = new Intent(getApplicationContext(), CallNotificationService.class);
                                            final Bundle bundle = new Bundle();
                                            try{
                                                jsonObject.put("img_bit",BitMapToString(bitmap));
                                                bundle.putString("inititator",jsonObject.getString("call_name"));
                                                bundle.putString("call_type","Video_pvt");
                                                bundle.putString("call_data",jsonObject.toString());
                                                notificationIntent.putExtras(bundle);
                                                ContextCompat.startForegroundService(getApplicationContext(), notificationIntent);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }


                                        }

                                        @Override
                                        public void onLoadCleared(@Nullable Drawable placeholder) {

                                        }

                                    });

                            } else {

                                // When the app is in the foreground the call screen opens directly
                                // and, unlike the plain new_call path, passes call_id.
                                Intent  i = new Intent(getApplicationContext(), AppPvtProCallActivity.class);
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                i.putExtra("call_type","incoming");
                                i.putExtra("call_answer_user",jsonObject.getString("call_user"));
                                i.putExtra("caller_name",jsonObject.getString("call_name"));
                                i.putExtra("caller_gender",jsonObject.getInt("call_gender"));
                                i.putExtra("caller_age",jsonObject.getInt("age"));
                                i.putExtra("caller_location",jsonObject.getString("call_location"));
                                i.putExtra("caller_image",jsonObject.getString("call_image"));
                                i.putExtra("caller_lang",jsonObject.getString("lang"));
                                i.putExtra("call_id",jsonObject.getString("call_id"));

                                i.putExtra("message_id",0);

                                startActivity(i);

                            }



                        }
                        else
                        {
                            // call_type_mode tells the listener whether an in-app call is a
                            // private call or a match call.
                            jsonObject.put("call_type_mode","pvt_call");
                            callback.onNewCall(jsonObject);
                        }

                    }

                catch (Exception e) {
                    e.printStackTrace();
                }
            });

             // Pre-paid incoming call: after the ring acknowledgement it always opens
             // AppPvtCallRec, marked chargeable and carrying the server's call_rate, without any
             // foreground or live-mode check.
             socket.on("new_call_agr_pre", (args) -> {
                try {

                    String arg_data = String.valueOf(args[0]);
                    String res_str= CryptoUtil.decrypt(arg_data);

                    JSONObject jsonObject = new JSONObject(res_str);

                    emitRingAgrUser(userName,jsonObject.getString("call_user"));

                    GlobalAppFunc.pvt_call_rec=1;
                    GlobalAppFunc.isInCall=true;

                    Intent i;
                    i = new Intent(getApplicationContext(), AppPvtCallRec.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.putExtra("call_type","incoming");
                    i.putExtra("call_answer_user",jsonObject.getString("call_user"));
                    i.putExtra("caller_name",jsonObject.getString("call_name"));
                    i.putExtra("caller_gender",jsonObject.getInt("call_gender"));
                    i.putExtra("caller_age",jsonObject.getInt("age"));
                    i.putExtra("caller_location",jsonObject.getString("call_location"));
                    i.putExtra("caller_image",jsonObject.getString("call_image"));
                    i.putExtra("caller_lang",jsonObject.getString("lang"));
                    i.putExtra("is_chargeable",true);
                    i.putExtra("call_rate",jsonObject.getInt("call_rate"));
                    i.putExtra("call_id",jsonObject.getString("call_id"));
                    i.putExtra("message_id",0);
                    startActivity(i);



                }catch (Exception e) {

                }
            });

             // Match call: the same flow as new_call_agr, except that the notification type is
             // "Video_match", the foreground screen is AppRandPvtCallAgr and the live-mode tag is
             // "match_call".
             socket.on("new_call_mtch", (args) -> {
                try {

                    String arg_data = String.valueOf(args[0]);
                    String res_str= CryptoUtil.decrypt(arg_data);

                    JSONObject jsonObject = new JSONObject(res_str);

                    emitRingAgrUser(userName,jsonObject.getString("call_user"));

                    GlobalAppFunc.pvt_call_rec=1;
                    GlobalAppFunc.isInCall=true;

                    if(GlobalAppFunc.live_mode_act==0)

                    {
                        Boolean isInBackground=true;
                        ActivityManager.RunningAppProcessInfo myProcess = new ActivityManager.RunningAppProcessInfo();
                        ActivityManager.getMyMemoryState( myProcess );
                        if( myProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND )
                            isInBackground=false;

                        userName=UtilSh.getString("username", "");
                        if (isInBackground) {

                            if(!jsonObject.getString("call_image").trim().equals(""))
                                Glide.with(this).asBitmap().load(jsonObject.getString("call_image")).into(new CustomTarget<Bitmap>() {
                                    @Override
                                    public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {

                                        Intent notificationIntent = new Intent(getApplicationContext(), CallNotificationService.class);
                                        final Bundle bundle = new Bundle();
                                        try{
                                            jsonObject.put("img_bit",BitMapToString(bitmap));
                                            bundle.putString("inititator",jsonObject.getString("call_name"));
                                            bundle.putString("call_type","Video_match");
                                            bundle.putString("call_data",jsonObject.toString());
                                            notificationIntent.putExtras(bundle);
                                            ContextCompat.startForegroundService(getApplicationContext(), notificationIntent);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }


                                    }

                                    @Override
                                    public void onLoadCleared(@Nullable Drawable placeholder) {

                                    }

                                });
                            else
                                Glide.with(this).asBitmap().load(R.drawable.lg_round_img).into(new CustomTarget<Bitmap>() {
                                    @Override
                                    public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {

                                        Intent notificationIntent = new Intent(getApplicationContext(), CallNotificationService.class);
                                        final Bundle bundle = new Bundle();
                                        try{
                                            jsonObject.put("img_bit",BitMapToString(bitmap));
                                            bundle.putString("inititator",jsonObject.getString("call_name"));
                                            bundle.putString("call_type","Video_match");
                                            bundle.putString("call_data",jsonObject.toString());
                                            notificationIntent.putExtras(bundle);
                                            ContextCompat.startForegroundService(getApplicationContext(), notificationIntent);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }


                                    }

                                    @Override
                                    public void onLoadCleared(@Nullable Drawable placeholder) {

                                    }

                                });

                        } else {

                            Intent i;
                            i = new Intent(getApplicationContext(), AppRandPvtCallAgr.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            i.putExtra("call_type","incoming");
                            i.putExtra("call_answer_user",jsonObject.getString("call_user"));
                            i.putExtra("caller_name",jsonObject.getString("call_name"));
                            i.putExtra("caller_gender",jsonObject.getInt("call_gender"));
                            i.putExtra("caller_age",jsonObject.getInt("age"));
                            i.putExtra("caller_location",jsonObject.getString("call_location"));
                            i.putExtra("caller_image",jsonObject.getString("call_image"));
                            i.putExtra("caller_lang",jsonObject.getString("lang"));
                            i.putExtra("call_id",jsonObject.getString("call_id"));
                            i.putExtra("message_id",0);

                            startActivity(i);

                        }


                    }
                    else
                    {
                        jsonObject.put("call_type_mode","match_call");
                        callback.onNewCall(jsonObject);
                    }


                } catch (Exception e) {

                }
            });

        // Special-match information is delivered to the listener through the same onJoinedRoom
        // hook that the joined event uses.
        socket.on("spcl_match_info", (args) -> {
                try {

                    String arg_data = String.valueOf(args[0]);
                    String res_str= CryptoUtil.decrypt(arg_data);

                    JSONObject jsonObject = new JSONObject(res_str);
                    Log.d("spcl_match_info",jsonObject.toString());
                    callback.onJoinedRoom(jsonObject);

                } catch (Exception e) {

                }
            });


            // A call missed because this user was busy is rewritten into the received_msg payload
            // shape. checkConversationEntry then stores it as a "Missed Call" row of type 2, and
            // insertMessage stores that type without calling the listener or notifying.
            socket.on("busy_call", (args) -> {
                try {

                    String arg_data = String.valueOf(args[0]);
                    String res_str= CryptoUtil.decrypt(arg_data);

                    JSONObject jsonObject = new JSONObject(res_str);

                    JSONObject temp = new JSONObject();
                    temp.put("sending_user", jsonObject.getString("call_user"));
                    temp.put("sending_user_name", jsonObject.getString("call_name"));
                    temp.put("sending_user_gender", jsonObject.getString("call_gender"));
                    temp.put("sending_user_age", jsonObject.getString("age"));
                    temp.put("sending_user_location", jsonObject.getString("call_location"));
                    temp.put("sending_user_img", jsonObject.getString("call_image"));
                    temp.put("is_verified", jsonObject.getInt("is_verified"));
                    temp.put("send_msg", "Missed Call");
                    temp.put("msg_type", "call_log");
                    temp.put("real_msg", "Missed Call");
                    checkConversationEntry(temp);

                } catch (Exception e) {

                }
            });


             // The decrypted text is passed on unparsed. There is no try block in this handler.
             socket.on("received_call", (args) -> {
                    String arg_data = String.valueOf(args[0]);
                    String res_str= CryptoUtil.decrypt(arg_data);
                    callback.onCallReceive(res_str);
                });


            socket.on("received_call_agr", (args) -> {
                String arg_data = String.valueOf(args[0]);
                String res_str= CryptoUtil.decrypt(arg_data);
                callback.onCallReceive(res_str);
            });

            // Ending a call clears every room flag and the global in-call flag before telling the
            // listener. It then broadcasts ACTION_CLOSE_SYSTEM_DIALOGS and stops
            // CallNotificationService, so any ringing notification goes away.
            socket.on("call_disconnect_reason", (args) -> {
                isChannelReady = false;
                isInitiator = false;
                isStarted = false;
                pairUsername = null;
                GlobalAppFunc.isInCall=false;

                String arg_data = String.valueOf(args[0]);
                String res_str= CryptoUtil.decrypt(arg_data);
                callback.onCallDisconnect(res_str);

                Intent it = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                getApplicationContext().sendBroadcast(it);

                Intent mIntent = new Intent(getApplicationContext(), CallNotificationService.class);
                getApplicationContext().stopService(mIntent);
            });

            // The server reports that this side created the room, which makes this device the
            // initiator of the call.
            socket.on("created", (args) -> {
                isInitiator = true;
                callback.onCreatedRoom();
            });

            // A peer joined the room this side created. The channel is ready, the peer is
            // recorded, and the listener is asked to start the call.
            socket.on("join", (args) -> {
                    try{
                        String arg_data = String.valueOf(args[0]);
                        String res_str= CryptoUtil.decrypt(arg_data);
                        JSONObject data   = new JSONObject(res_str);
                        isChannelReady = true;
                        pairUsername = data.getString("user");
                        callback.onNewPeerJoined(data);
                        callback.onTryToStart();
                    }catch (Exception e){
                    }
                });




         // This side joined someone else's room. The channel is ready and the peer is recorded,
         // but onTryToStart is not called and isInitiator is left unchanged.
         socket.on("joined", (args) -> {
             try{
                 String arg_data = String.valueOf(args[0]);
                 String res_str= CryptoUtil.decrypt(arg_data);
                 JSONObject data   = new JSONObject(res_str);
                 isChannelReady = true;
                 pairUsername = data.getString("user");
                 callback.onJoinedRoom(data);
             }catch (Exception e){
             }
            });


            // WebRTC offer relay. Only JSONException is caught here, so any other exception is not
            // handled in this handler.
            socket.on("received_offer", (args) -> {
                try{
                    String arg_data = String.valueOf(args[0]);
                    String res_str= CryptoUtil.decrypt(arg_data);
                    JSONObject data   = new JSONObject(res_str);
                    callback.onOfferReceived(data);
                }catch (JSONException ignored){

                }
            });

            socket.on("received_answer", (args) -> {
                try{
                    String arg_data = String.valueOf(args[0]);
                    String res_str= CryptoUtil.decrypt(arg_data);
                    JSONObject data   = new JSONObject(res_str);
                    callback.onAnswerReceived(data);
                }catch (JSONException ignored){

                }
            });

            socket.on("received_ice_candidate", (args) -> {
                try{
                    String arg_data = String.valueOf(args[0]);
                    String res_str= CryptoUtil.decrypt(arg_data);
                    JSONObject data   = new JSONObject(res_str);
                    callback.onIceCandidateReceived(data);
                }catch (JSONException ignored){

                }
            });

            // Forwarded only when the decrypted sender equals the current peer. With pairUsername
            // "u42" the text "u42" is forwarded and "u7" is dropped; while pairUsername is null
            // nothing is forwarded.
            socket.on("received_friend_request", (args) -> {
                String arg_data = String.valueOf(args[0]);
                String res_str= CryptoUtil.decrypt(arg_data);
                if(res_str.equals(pairUsername)){
                    callback.onReceivedFriendRequest(res_str);
                }
            });

            socket.on("received_like", (args) -> {
                String arg_data = String.valueOf(args[0]);
                String res_str= CryptoUtil.decrypt(arg_data);
                if(res_str.equals(pairUsername)){
                    callback.onReceivedLike(res_str);
                }
            });

            socket.on("received_gift", (args) -> {
                try{
                    String arg_data = String.valueOf(args[0]);
                    String res_str= CryptoUtil.decrypt(arg_data);
                    JSONObject data   = new JSONObject(res_str);
                    callback.onReceivedGift(data);
                }catch (JSONException e){
                }
            });


             // Chat messages sent over the socket are stored and may raise a notification through
             // checkConversationEntry.
             socket.on("received_msg", (args) -> {
                try{
                    String arg_data = String.valueOf(args[0]);
                    String res_str= CryptoUtil.decrypt(arg_data);
                    JSONObject data   = new JSONObject(res_str);
                    checkConversationEntry(data);
                }catch (JSONException e){

                }
            });

            // In-call text goes straight to the listener and is not stored.
            socket.on("received_msg_vd", (args) -> {
                try{
                    String arg_data = String.valueOf(args[0]);
                    String res_str= CryptoUtil.decrypt(arg_data);
                    JSONObject data   = new JSONObject(res_str);
                    callback.onReceivedTextMessage(data);
                }catch (JSONException e){
                }
            });


            // Server reply to the chk_on request from emitCheckStatus, passed to the listener
            // through onRemoteHangUp as decrypted text.
            socket.on("chk_on_results", (args) -> {
                try{
                    String arg_data = String.valueOf(args[0]);
                    String res_str= CryptoUtil.decrypt(arg_data);
                    callback.onRemoteHangUp(res_str);
                }catch (Exception e){
                }
            });

             // The callee's ring acknowledgement reaches the caller through the offer hook, and
             // only when a listener is registered.
             socket.on("ring_ack_agr", (args) -> {
                 try{
                     String arg_data = String.valueOf(args[0]);
                     String res_str= CryptoUtil.decrypt(arg_data);
                     JSONObject data   = new JSONObject(res_str);
                     Log.e("ring_ack_agr", data.toString());

                    if(callback!=null)
                    {
                        callback.onOfferReceived(data);
                    }

                 }catch (Exception e){
                 }
             });


        // Reports connected() as it is at the end of setup. The Socket.IO connect runs
        // asynchronously, so this can still be false while the connection is being made.
        scokConnLis.getConnSoc(socket.connected());


        }
        catch (Exception e){}



    }


    /**
     * Glide target that posts one chat notification per sender once the avatar or picture bitmap
     * has loaded. The constructor captures everything needed so the post can happen later, on
     * Glide's callback.
     */
    public class MyTarget extends SimpleTarget<Bitmap>
    {
        NotificationCompat.Builder notification;
        NotificationManager notificationManager;
        String notification_text, notification_title,sending_user_id;
        int type;
        Intent notificationIntent;


        public MyTarget(String sending_user_id, Intent notificationIntenti, int type, NotificationManager notificationManager, NotificationCompat.Builder notification, String notification_text, String notification_title)
        {
            this.notification = notification;
            this.notificationManager = notificationManager;
            this.notification_text = notification_text;
            this.notification_title = notification_title;
            this.type = type;
            this.notificationIntent=notificationIntenti;
            this.sending_user_id=sending_user_id;
        }

        @Override
        public void onResourceReady(@NonNull Bitmap resource, @Nullable com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {


            // Text, call-log and gift messages use big-text style with the round launcher icon.
            // Image messages show the loaded picture as a big picture under a fixed image caption,
            // with the large icon hidden in the expanded view.
            if (type == 0 || type == 2 || type == 6)
                notification.setSmallIcon(R.mipmap.ic_launcher_round)
                        .setContentTitle(notification_title)
                        .setContentText(notification_text)
                        .setLargeIcon(resource)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(notification_text)).setPriority(NotificationCompat.PRIORITY_DEFAULT);
            else
                notification.setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(notification_title)
                        .setContentText(" \uD83D\uDDBC\uFE0F Image")
                        .setLargeIcon(resource)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(resource).bigLargeIcon((Bitmap) null));


            TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
            stackBuilder.addNextIntent(notificationIntent);
            // sending_user_id has to parse as a decimal int. It serves as both the request code
            // and the notification id, so a sender "1057" always uses id 1057, and a newer message
            // from that sender replaces the previous notification.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), Integer.parseInt(sending_user_id), notificationIntent, PendingIntent.FLAG_IMMUTABLE |
                    PendingIntent.FLAG_UPDATE_CURRENT);

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            notification.setSound(defaultSoundUri);
            notification.setContentIntent(resultPendingIntent);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                // Each sender gets a channel whose id is that sender's id. Android leaves an
                // existing channel's settings in place when createNotificationChannel is called
                // again with the same id.
                NotificationChannel channel = new NotificationChannel(sending_user_id, "Default Msg Notification", importance);
                notificationManager.createNotificationChannel(channel);

            }

            Notification notification1 = notification.build();
            // FLAG_AUTO_CANCEL removes the notification when the user taps it.
            notification1 .flags |= Notification.FLAG_AUTO_CANCEL;
            notificationManager.notify(Integer.parseInt(sending_user_id), notification1);

        }

    };

    /**
     * Walks the running-service list and compares class names. It returns true on the first match
     * and false when nothing matches.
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

    /**
     * Turns a socket message payload into a conversation row and a message row. msg_type "image"
     * stores real_msg as type 1, "call_log" stores send_msg as type 2, and any other value stores
     * send_msg as type 0. It returns the new row id, or 0 on any exception, such as a missing key.
     */
    private long checkConversationEntry(JSONObject jsonData) {
        try {
            int read_status = 0;
            //check insert or update in conversation table
            JSONObject ins = new JSONObject();
            String user_id = jsonData.getString("sending_user");
            ins.put("user_id", user_id);
            ins.put("name", jsonData.getString("sending_user_name"));
            ins.put("gender", jsonData.getString("sending_user_gender"));
            ins.put("age", jsonData.getString("sending_user_age"));
            ins.put("location", jsonData.getString("sending_user_location"));
            ins.put("image", jsonData.getString("sending_user_img"));
            ins.put("is_verified", jsonData.getInt("is_verified"));
            ins.put("is_friend", 0);
            db.insertConversation(ins);


            String real_message = jsonData.getString("send_msg");
            String msg_type = jsonData.getString("msg_type");
            int message_type = 0;

            // For example {"msg_type":"image","send_msg":"x","real_msg":"a.jpg"} is stored with
            // message_type 1 and content "a.jpg".
            if (msg_type.equals("image")) {
                real_message = jsonData.getString("real_msg");
                message_type = 1;
            }
            if (msg_type.equals("call_log")) {

                message_type = 2;
            }

            // This reads the service's own copy of the open-panel user, not the GlobalAppFunc one.
            if (selectChatPannelUser.equals(user_id)) {
                read_status = 1;
            }
            return insertMessage(user_id, jsonData.getString("sending_user_name"), 1, message_type, real_message, "", 0, read_status, jsonData);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Downloads a bitmap synchronously on the calling thread, which on the socket path is the
     * Socket.IO event thread. It returns null on an IOException, and decodeStream also yields null
     * when the bytes are not an image. The connection is closed in every case.
     */
    public Bitmap getBitmapFromURL(String strURL) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(strURL);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            try (InputStream input = connection.getInputStream()) {

                return BitmapFactory.decodeStream(input);
            }
        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Stores one received message. Then, for non-call-log types, it writes the content back into
     * jsonData and calls the listener, which happens even when another chat is open. A
     * notification is added only when this sender's panel is closed. Returns the database row id,
     * or 0 on any exception.
     */
    private long insertMessage(String user_id, String user_name, int send_or_receive, int message_type, String real_message, String converted_message, int is_converted, int read_status, JSONObject jsonData) {
        try {
            String not_title = "";
            String not_msg = real_message;
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("user_id", user_id);
            jsonObject.put("send_or_receive", send_or_receive);
            jsonObject.put("message_type", message_type);
            jsonObject.put("real_message_or_path", real_message);
            jsonObject.put("converted_message", converted_message);
            jsonObject.put("is_converted", is_converted);
            jsonObject.put("read_status", read_status);
            long in_row_id = db.insertMessage(jsonObject);
            // A row id of 0 or below skips all listener and notification work, so the caller just
            // gets the id back.
            if (in_row_id > 0) {
                if (message_type != 2) {

                    jsonData.put("send_msg", real_message);

                    callback.onReceivedTextMessage(jsonData);
                    not_title = "New Message from " + user_name;
                    // Image messages appear in notifications as "[ Image ]" and not as their path.
                    if (message_type == 1)
                        not_msg = "[ Image ]";

                    if (!selectChatPannelUser.equals(user_id)) {
                        // First case: nothing is tracked yet, so a single notification with the
                        // sender's avatar is posted under the sender's numeric id and recorded
                        // under that id.
                        if (!notiObject.has(String.valueOf(NOTIFICATION_GROUP_ID)) && notiObject.length() == 0) {
                            Bitmap bitmap = getBitmapFromURL(jsonData.getString("sending_user_img"));

                            showNewNotification(not_title, not_msg, Integer.parseInt(user_id), user_name, bitmap);
                        } else {
                            // Second case: this sender already has a tracked notification. Its
                            // single notification is cancelled, the new line is appended to its
                            // message list, and the list is posted as the grouped inbox under id
                            // 291 with the count in the title.
                            if (notiObject.has(user_id)) {
                                NotificationManager notificationManager = (NotificationManager) notiObject.getJSONObject(user_id).get("notiManager");

                                NotificationCompat.Builder notification = (NotificationCompat.Builder) notiObject.getJSONObject(user_id).get("notiBuid");

                                notificationManager.cancel(Integer.parseInt(user_id));
                                JSONObject existNotiObject = new JSONObject();
                                stringArrayList = notiObject.getJSONObject(user_id).getJSONArray("messages");
                                stringArrayList.put(user_name + " : " + not_msg);
                                existNotiObject.put("messages", stringArrayList);
                                showNewNotificationGroup(stringArrayList.length() + " New Message ", stringArrayList, NOTIFICATION_GROUP_ID, existNotiObject);
                            } else {
                                // Third case: a group already exists. The new line is appended to
                                // the group's list and the group is reposted, so a third line
                                // gives the title "3 New Message ".
                                if (notiObject.has(String.valueOf(NOTIFICATION_GROUP_ID))) {
                                    JSONObject existNotiObject = new JSONObject();
                                    stringArrayList = notiObject.getJSONObject(String.valueOf(NOTIFICATION_GROUP_ID)).getJSONArray("messages");
                                    stringArrayList.put(user_name + " : " + not_msg);
                                    existNotiObject.put("messages", stringArrayList);
                                    if (notiObject.has(user_id)) {
                                        notiObject.remove(user_id);
                                    }
                                    showNewNotificationGroup(stringArrayList.length() + " New Message ", stringArrayList, NOTIFICATION_GROUP_ID, existNotiObject);
                                } else {
                                    // Fourth case: one single notification from another sender
                                    // exists. Its entry is taken, that notification is cancelled
                                    // and untracked, and its lines plus the new one become the
                                    // group. For example "A : hi" under id 5, then "B : yo" from
                                    // 9, leaves group 291 titled "2 New Message " with both lines.
                                    String old_id = notiObject.keys().next();
                                    NotificationManager notificationManager = (NotificationManager) notiObject.getJSONObject(old_id).get("notiManager");
                                    JSONObject existNotiObject = new JSONObject();
                                    stringArrayList = notiObject.getJSONObject(old_id).getJSONArray("messages");
                                    notificationManager.cancel(Integer.parseInt(old_id));
                                    stringArrayList.put(user_name + " : " + not_msg);

                                    existNotiObject.put("messages", stringArrayList);
                                    if (notiObject.has(old_id)) {
                                        notiObject.remove(old_id);
                                    }
                                    showNewNotificationGroup(stringArrayList.length() + " New Message ", stringArrayList, NOTIFICATION_GROUP_ID, existNotiObject);
                                }
                            }
                        }
                    }
                }
            }
            return in_row_id;
        } catch (Exception e) {
            return 0;
        }

    }

    /**
     * Builds a JPEG path under external storage at Android/data/<package>/Files, creating the
     * directory when it is missing. It returns null if the directory cannot be made. Nothing is
     * written to the file here.
     */
    private File getOutputMediaFile() {
        // external SDCard location
        File mediaStorageDir = new File(
                Environment.getExternalStorageDirectory()
                        + "/Android/data/"
                        + getApplicationContext().getPackageName()
                        + "/Files");
        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }
        // The name holds day, month, four-digit year, underscore, hour and minute, so two calls
        // within the same minute return the same path.
        SimpleDateFormat timeStampFormat = new SimpleDateFormat(
                "ddMMyyyy_HHmm");
        // Create a media file name
        String timeStamp = timeStampFormat.format(new Date());
        File mediaFile;
        String imageName = "MI_" + timeStamp + ".jpg";
        mediaFile = new File(mediaStorageDir.getPath() + File.separator
                + imageName);
        return mediaFile;
    }


    private static final String NOTIFICATION_DELETED_ACTION = "NOTIFICATION_DELETED";

    /**
     * Builds a broadcast PendingIntent with the NOTIFICATION_DELETED action, fired when the user
     * swipes the notification away. The notification id is both the extra and the request code, so
     * each id gets its own PendingIntent and FLAG_UPDATE_CURRENT refreshes its extra.
     */
    private PendingIntent createOnDismissedIntent(Context context, int notificationId) {

        Intent intent = new Intent(NOTIFICATION_DELETED_ACTION);
        intent.putExtra("com.my.app.notificationId", notificationId);
        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(context.getApplicationContext(),
                        notificationId, intent,
                        PendingIntent.FLAG_IMMUTABLE |
                                PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }

    /**
     * Posts an inbox-style notification with one line per JSONArray entry; an entry that cannot be
     * read as a string is skipped. Afterwards it stores the manager and builder in finalNotiObject
     * and records that object in notiObject under the id, which is how insertMessage finds the
     * group next time.
     */
    private void showNewNotificationGroup(String not_title, JSONArray messages, int iNotification_ID, JSONObject finalNotiObject) {

        Intent resultIntent = new Intent(this, AppUsrActivity.class);
        resultIntent.putExtra(getApplicationContext().getPackageName() + ".notificationId", iNotification_ID);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this,CHANNEL_ID)
                .setContentTitle(not_title)
                .setAutoCancel(true)
                .setDeleteIntent(createOnDismissedIntent(getApplicationContext(), iNotification_ID))
                .setSmallIcon(R.mipmap.ic_launcher);

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        inboxStyle.setBigContentTitle(not_title);
        for (int i = 0; i < messages.length(); i++) {
            try {
                inboxStyle.addLine(messages.getString(i));
            } catch (JSONException e) {
            }
        }
        mBuilder.setStyle(inboxStyle);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntent(resultIntent);
        // The content intent reuses the notification id as its request code, so the single and
        // grouped notifications keep separate PendingIntents.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, iNotification_ID, resultIntent, PendingIntent.FLAG_IMMUTABLE |
                PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // Creating CHANNEL_ID here with the name "Default channel" can rename the channel that
            // createNotificationChannel first registered as "Foreground Service Channel".
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Default channel", importance);
            mNotificationManager.createNotificationChannel(channel);
        }

        Notification notification = mBuilder.build();
        notification .flags |= Notification.FLAG_AUTO_CANCEL;

        mNotificationManager.notify(iNotification_ID, mBuilder.build());
        try {
            finalNotiObject.put("notiManager", mNotificationManager);
            finalNotiObject.put("notiBuid", mBuilder);
            notiObject.put(String.valueOf(iNotification_ID), finalNotiObject);
        } catch (JSONException e) {
        }
    }

    /**
     * Posts a single big-text notification with the sender's avatar, which may be null, and starts
     * a fresh one-line message list for it in notiObject. That list becomes the base of a group if
     * a second message arrives.
     */
    private void showNewNotification(String title, String message, int iNotification_ID, String user_name, Bitmap bitmap) {
        Intent resultIntent = new Intent(this, AppUsrActivity.class);
        resultIntent.putExtra(getApplicationContext().getPackageName() + ".notificationId", iNotification_ID);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this,CHANNEL_ID)
                .setContentTitle(title)
                .setAutoCancel(true)
                        .setDeleteIntent(createOnDismissedIntent(getApplicationContext(), iNotification_ID))
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setLargeIcon(bitmap)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(message));

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, iNotification_ID, resultIntent, PendingIntent.FLAG_IMMUTABLE |
                PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Default channel", importance);
            mNotificationManager.createNotificationChannel(channel);
        }
        Notification notification = mBuilder.build();
        notification .flags |= Notification.FLAG_AUTO_CANCEL;

        mNotificationManager.notify(iNotification_ID, mBuilder.build());

        JSONObject notiObjectSingle = new JSONObject();
        try {
            stringArrayList = new JSONArray();

            stringArrayList.put(user_name + " : " + message);

            notiObjectSingle.put("notiManager", mNotificationManager);
            notiObjectSingle.put("notiBuid", mBuilder);
            notiObjectSingle.put("messages", stringArrayList);
            notiObject.put(String.valueOf(iNotification_ID), notiObjectSingle);
        } catch (JSONException e) {
        }
    }

    /**
     * Keeps both copies of the open-panel user in step. Passing the empty string means no panel is
     * open, so later messages notify again.
     */
    public void selectedChatUser(String user_id) {
        selectChatPannelUser = user_id;
        GlobalAppFunc.selectChatPannelUser = user_id;
    }

    /**
     * Announces the logged-in user to the server while connected. The first time (XMPP not yet
     * authenticated and enabled globally) it also starts the XMPP login in the background. While
     * disconnected it only asks the socket to connect, and the EVENT_CONNECT handler calls back
     * here once connected.
     */
    public void emitUserConnect(final String replace) {

        try {

            if(socket.connected()){
                // Socket callbacks run off the main thread, so the toast goes through
                // showTostService, which posts it to the main looper.
                showTostService("Connected");
                Log.e(TAG, userName+" Call emit");
                Log.e("status_called","connect soc");
                JSONObject payload = new JSONObject();
                payload.put("user", userName);
                socket.emit("user_connect", CryptoUtil.encrypt(payload.toString()));

                if(XmppStatConn==0&&GlobalAppFunc.xmOn==1)
                {
                    UserLoginTask h=new UserLoginTask();
                    h.execute(new String[]{" "," "," "});
                }
            }else{
                socket.connect();
            }

        }catch (Exception e){
        }
    }

    /**
     * Requests a random match using the stored gender and location preferences. Like the other
     * emit methods, a disconnected socket only triggers a reconnect: the payload is not queued, so
     * the caller has to request again.
     */
    public void emitRandomCall(){
        try {
            if(socket.connected()){
                JSONObject payload = new JSONObject();
                payload.put("user", userName);
                payload.put("p_gender", preferred_gender);
                payload.put("p_location", preferred_location);
                socket.emit("random_call", CryptoUtil.encrypt(payload.toString()));

            }else{
                socket.connect();
            }
        }catch (Exception e){
        }
    }

    /**
     * Starts a direct call to call_user. The in-call flag is not changed here.
     */
    public void emitCallUser(String call_user){
        try {
            if(socket.connected()){
                JSONObject payload = new JSONObject();
                payload.put("calling_user", userName);
                payload.put("target_user", call_user);
                socket.emit("direct_call", CryptoUtil.encrypt(payload.toString()));
            }else{
                socket.connect();
            }
        }catch (Exception e){
        }
    }

    /**
     * Starts an agreed call with the given call id and marks the app as in-call, but only once the
     * emit is actually sent.
     */
    public void emitCallAgrUser(String call_user,String call_id){
        try {
            if(socket.connected()){

                GlobalAppFunc.isInCall = true;
                JSONObject payload = new JSONObject();
                payload.put("calling_user", userName);
                payload.put("target_user", call_user);
                payload.put("call_id", call_id);
                socket.emit("direct_call_agr", CryptoUtil.encrypt(payload.toString()));
            }else{
                socket.connect();
            }
        }catch (Exception e){
        }
    }

    /**
     * Tells the server that this device is ringing for call_user. The incoming-call handlers call
     * it with this user as callingUser and the caller as target.
     */
    public void emitRingAgrUser(String callingUser,String call_user){
        try {
            if(socket.connected()){

                JSONObject payload = new JSONObject();
                payload.put("calling_user", callingUser);
                payload.put("target_user", call_user);
                socket.emit("ring_ack", CryptoUtil.encrypt(payload.toString()));
            }else{
                socket.connect();
            }
        }catch (Exception e){
        }
    }



    /**
     * Match-call counterpart of emitCallAgrUser, sent as "direct_call_mtch".
     */
    public void emitCallMtchUser(String call_user,String id){
        try {
            if(socket.connected()){
                GlobalAppFunc.isInCall = true;
                JSONObject payload = new JSONObject();
                payload.put("calling_user", userName);
                payload.put("target_user", call_user);
                payload.put("call_id", id);
                socket.emit("direct_call_mtch", CryptoUtil.encrypt(payload.toString()));
            }else{
                socket.connect();
            }
        }catch (Exception e){
        }
    }

    /**
     * Pre-paid call counterpart, sent as "direct_pre_call". It also marks the app as in-call only
     * when sent.
     */
    public void emitCallUserPre(String call_user,String id){
        try {
            if(socket.connected()){
                GlobalAppFunc.isInCall = true;
                JSONObject payload = new JSONObject();
                payload.put("calling_user", userName);
                payload.put("target_user", call_user);
                payload.put("call_id", id);
                socket.emit("direct_pre_call", CryptoUtil.encrypt(payload.toString()));
            }else{
                socket.connect();
            }
        }catch (Exception e){
        }
    }

    /**
     * Asks the server for a special call. Only the caller's name is sent, and the answer arrives
     * as spcl_match_info.
     */
    public void emitSplCallUser(){
        try {
            if(socket.connected()){
                JSONObject payload = new JSONObject();
                payload.put("calling_user", userName);
                socket.emit("spcl_call", CryptoUtil.encrypt(payload.toString()));
            }else{
                socket.connect();
            }
        }catch (Exception e){
        }
    }

    /**
     * Exactly 1 sends "trn_on_cl"; any other value, for example 0 or 2, sends "trn_off_cl".
     */
    public void emitRecCall(int decti){
        try{
            if(socket.connected()){

                JSONObject payload = new JSONObject();
                payload.put("user", userName);
                if(decti==1){
                    socket.emit("trn_on_cl", CryptoUtil.encrypt(payload.toString()));
                }
                else{
                    socket.emit("trn_off_cl", CryptoUtil.encrypt(payload.toString()));
                }

            }else{
                socket.connect();
            }
        }catch (Exception ignored){
        }
    }

    /**
     * Same switch for the do-not-disturb state: exactly 1 sends "trn_on_dodis" and every other
     * value sends "trn_off_dodis".
     */
    public void emitDoDisCall(int decti){
        try{
            if(socket.connected()){

                JSONObject payload = new JSONObject();
                payload.put("user", userName);
                if(decti==1){
                    socket.emit("trn_on_dodis", CryptoUtil.encrypt(payload.toString()));
                }
                else{
                    socket.emit("trn_off_dodis", CryptoUtil.encrypt(payload.toString()));
                }

            }else{
                socket.connect();
            }
        }catch (Exception ignored){
        }
    }

    /**
     * Accept replies, unlike the call-starting emits, make no reconnect attempt when the socket is
     * down; the reply is simply not sent.
     */
    public void emitCallReceive(String targetUser){
        try {
            if(socket.connected()){
                JSONObject payload = new JSONObject();
                payload.put("receiving_user", userName);
                payload.put("target_user", targetUser);
                socket.emit("direct_call_received", CryptoUtil.encrypt(payload.toString()));
            }
        }catch (Exception e){
        }
    }

    public void emitPreCallReceive(String targetUser){
        try {
            if(socket.connected()){
                JSONObject payload = new JSONObject();
                payload.put("receiving_user", userName);
                payload.put("target_user", targetUser);
                socket.emit("direct_call_received_pre", CryptoUtil.encrypt(payload.toString()));
            }
        }catch (Exception e){
        }
    }

    public void emitCallAgrReceive(String call_user){
        try {
            if(socket.connected()){
                JSONObject payload = new JSONObject();
                payload.put("receiving_user", userName);
                payload.put("target_user", call_user);
                socket.emit("direct_call_received_agr", CryptoUtil.encrypt(payload.toString()));
            }
        }catch (Exception e){

        }
    }

    /**
     * Asks which of the given users are online. The answer returns through the chk_on_results
     * handler.
     */
    public void emitCheckStatus(JSONArray users){
        try {
            if(socket.connected()){
                JSONObject payload = new JSONObject();
                payload.put("user", userName);
                payload.put("check_users", users);
                socket.emit("chk_on", CryptoUtil.encrypt(payload.toString()));
            }
        }catch (Exception e){

        }
    }

    /**
     * Clears the in-call flag only when the rejection is actually sent. This is also the path the
     * CALL_DECLINE broadcast receiver uses.
     */
    public void emitCallReject(String pUser){
        try {
            if(socket.connected()){

                GlobalAppFunc.isInCall=false;
                JSONObject payload = new JSONObject();
                payload.put("receiving_user", userName);
                payload.put("target_user", pUser);
                socket.emit("direct_call_rejected", CryptoUtil.encrypt(payload.toString()));

            }
        }catch (Exception e){
        }
    }

    /**
     * The payload is built before the room state is cleared, so it still names the current peer.
     * The state is cleared even when the socket is down and nothing was sent.
     */
    public void emitRandomCallDisconnect(){
        try{
            JSONObject payload = new JSONObject();
            payload.put("user", userName);
            payload.put("pairUser", pairUsername);

            if(socket.connected()){
                socket.emit("random_call_disconnect", CryptoUtil.encrypt(payload.toString()));
            }

            isChannelReady = false;
            isInitiator = false;
            isStarted = false;
            pairUsername = null;
        }catch (Exception e){

        }
    }

    public void emitFriendRequest(){
        try{
            JSONObject payload = new JSONObject();
            payload.put("receive_user", pairUsername);
            payload.put("send_user", userName);
            if(socket.connected()){
                socket.emit("user_frnd_send", CryptoUtil.encrypt(payload.toString()));
            }
        }catch (Exception e){
        }
    }

    /**
     * Sends in-call text to the current room peer, with empty conversion language fields.
     */
    public void emitTextMessage(String real_message, String converted_message, int is_converted){
        try{
            JSONObject payload = new JSONObject();
            payload.put("receive_user", pairUsername);
            payload.put("send_user", userName);
            payload.put("convert_msg", converted_message);
            payload.put("real_msg", real_message);
            payload.put("type", "text");
            payload.put("is_convert", is_converted);
            payload.put("convert_to", "");
            payload.put("convert_from", "");

            if(socket.connected()){
                socket.emit("text_msg_user_vd", CryptoUtil.encrypt(payload.toString()));
            }

        }catch (Exception e){

        }
    }

    /**
     * Sends a chat message to any receiver id: type 1 is labelled "image" and every other type
     * "text". Unlike the other emit methods, the payload goes out as a JSONObject, not as
     * CryptoUtil-encrypted text.
     */
    public void  emitChatTextMessage(String real_message, int message_type,String receiver_id){

        try{

            String content_type = "";
            if (message_type == 1)
                content_type = "image";
            else
                content_type = "text";



            JSONObject payload = new JSONObject();
            payload.put("receive_user", receiver_id);
            payload.put("send_user", userName);
            payload.put("convert_msg", "");
            payload.put("real_msg", real_message);
            payload.put("type", content_type);
            payload.put("is_convert", "");
            payload.put("convert_to", "");
            payload.put("convert_from", "");

            if (socket.connected()) {
                socket.emit("text_msg_user", payload);
            }

        } catch (Exception e) {
        }
    }

    public void emitUserLike(){
        try{
            JSONObject payload = new JSONObject();
            payload.put("receive_user", pairUsername);
            payload.put("send_user", userName);

            if(socket.connected()){
                socket.emit("user_like", CryptoUtil.encrypt(payload.toString()));
            }

        }catch (Exception e){

        }
    }

    /**
     * Sends a gift id to the current room peer. The peer receives it through its received_gift
     * handler.
     */
    public void emitGiftSend(int giftId){

        try{
            JSONObject payload = new JSONObject();
            payload.put("receive_user", pairUsername);
            payload.put("send_user", userName);
            payload.put("gift_id", giftId);

            if(socket.connected()){
                socket.emit("sending_gift", CryptoUtil.encrypt(payload.toString()));
            }

        }catch (Exception e){

        }
    }

    /**
     * Full logout: onEnding tears down the connections and then the service stops itself.
     */
    public void emitUserDisconnect() {
        try {

            onEnding();
            stopSelf();

        } catch (Exception e) {
        }
    }

    /**
     * Tears down all three connections and the room state. A logout event is sent, and userName
     * set to null, only while the socket is connected. The socket field is left null, so a second
     * call throws at the first socket access and the outer catch skips the remaining steps on that
     * call.
     */
    private void onEnding() {
        try {

            if (socket.connected()) {
                JSONObject payload = new JSONObject();
                payload.put("user", userName);
                payload.put("pairUser", pairUsername);

                socket.emit("user_logout", CryptoUtil.encrypt(payload.toString()));
                userName=null;
                socket.disconnect();
                socket.close();
                socket = null;
            } else {
                socket.close();
                socket = null;
            }

            isChannelReady = false;
            isInitiator = false;
            isStarted = false;
            pairUsername = null;

            // The XMPP receipt listener is removed only if the receipt manager was created, which
            // happens after authentication.
            if (xmpp_conn != null) {

                xmpp_conn.disconnect();
                if (deliveryReceiptManager != null) {
                    deliveryReceiptManager.removeReceiptReceivedListener(this);
                }
            }

            if (mqttAndroidClient != null) {
                try {
                    mqttAndroidClient.disconnect();
                } catch (Exception e) {
                }
            }

            // Removes any foreground notification of this service before stopping it.
            stopForeground(true);
            stopSelf();


        } catch (Exception e) {
        }

    }


    /**
     * Lets clients that bind in the same process call the service's public methods directly.
     */
    public class LocalBinder extends Binder {
        public WebCallService getService() {
            // Return this instance so clients can call public methods
            return WebCallService.this;
        }
    }

    /**
     * Registers the shared CHANNEL_ID channel on Android O and later, where notifications need a
     * channel. Registering it again has no further effect.
     */
    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Foreground Service Channel";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);

        }
    }


    /**
     * The first start builds every connection; later starts only reconnect a dropped socket. db is
     * created after init, which is early enough because the handlers that use it fire later.
     * START_NOT_STICKY means the system does not recreate the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (socket == null) {
            init();
        } else if (!socket.connected()) {
            socket.connect();
        }

        mContext = getApplicationContext();
        db = new AppDataHelp(getApplicationContext());
        createNotificationChannel();

        Intent intentt = new Intent(this, AppUsrActivity.class);
        // Request code 0 combined with FLAG_UPDATE_CURRENT makes repeated starts share and refresh
        // one PendingIntent.
        PendingIntent pendingIntentt = PendingIntent.getActivity(getApplicationContext(), 0, intentt, PendingIntent.FLAG_IMMUTABLE |
                PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("")
                .setContentText("App is running in background")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pendingIntentt)
                .build();

        return START_NOT_STICKY;
    }

    /**
     * Binding reloads the user name and, when a name is present, reconnects the socket if needed,
     * with a toast either way. The socket field has to be set by an earlier start for this to
     * work.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.e(TAG, "Bind");


        userName= UtilSh.getString("username", "");
        if(!userName.equals("")){
            if(!socket.connected()){

                showTostService("Connecting..");
                Log.e(TAG, "Connecting");
                socket.connect();
            }
            else
            {
                Log.e(TAG, "ALredy Connected");
                showTostService("ALredy Connected");

            }
        }
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.e(TAG, "Unbind");
        return super.onUnbind(intent);

    }

    @Override
    public void onRebind(Intent intent) {
            Log.e(TAG, "Rebind");
        super.onRebind(intent);
    }

    /**
     * Handles the decline action from the incoming-call notification: the server is told that the
     * caller in "target_usr" was rejected. An intent without that extra is ignored.
     */
    private final BroadcastReceiver callNotificationActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("target_usr")) {

                userName=UtilSh.getString("username", "");
                String pUser = intent.getStringExtra("target_usr");
                emitCallReject(pUser);
            }
        }
    };

    /**
     * Publishes the instance and registers the decline receiver for the package-scoped
     * CALL_DECLINE action. On API 33 and later the receiver is registered as not exported, so only
     * this app's broadcasts reach it.
     */
    @Override
    public void onCreate() {
        instance = this;

        IntentFilter filter = new IntentFilter(getPackageName() + ".CALL_DECLINE");
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(callNotificationActionReceiver, filter, RECEIVER_NOT_EXPORTED);
        else registerReceiver(callNotificationActionReceiver, filter);
        super.onCreate();
    }

    /**
     * Tears down the connections and then cancels every notification posted by the app, including
     * call and chat ones. The receiver registered in onCreate is unregistered here.
     */
    @Override
    public void onDestroy() {

        Log.e(TAG, "Destroy");

        onEnding();

        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
        unregisterReceiver(callNotificationActionReceiver);


        super.onDestroy();

    }


    /**
     * Swiping the app out of recents ends all connections in the same way as a logout.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {

        onEnding();

        super.onTaskRemoved(rootIntent);
    }

    public void setCallbacks(CallInter callback) {
        this.callback = callback;
    }

    public void setSocConnCall(ScokConnLis scokConnLis) {
        this.scokConnLis = scokConnLis;
    }

    public void setChatIntCall(ChatInterFace chatInterFace){ this.chatInterFace = chatInterFace; }

    /**
     * Hands the file to the shared upload helper as a file Uri, together with this service and the
     * current user name.
     */
    public void genImageUpload(File f){
        Uri imgUri = Uri.fromFile(f);
        GlobalAppFunc.uploadFile(imgUri, WebCallService.this, userName);
    }

     /**
      * JPEG quality 100 keeps the image close to the source, at the cost of size. Base64.DEFAULT
      * breaks the text into lines, and the result is embedded in JSON for CallNotificationService.
      */
     public String BitMapToString(Bitmap userImage1) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        userImage1.compress(Bitmap.CompressFormat.JPEG, 100, baos);

        byte[] b = baos.toByteArray();
        return Base64.encodeToString(b, Base64.DEFAULT);
    }



    /**
     * Runs the XMPP connect on a background thread, since the blocking connect and login cannot
     * run on the main thread. Its parameters and result are not used.
     */
    private class UserLoginTask extends AsyncTask<String, String, String> {


        @Override
        protected void onPostExecute(final String response) {


        }

        @Override
        protected String doInBackground(String... params) {
          String   response="";

            try {

                  Log.e("xmpp_connect",userName+" "+GlobalAppFunc.cus_rtm_host);

                // Connection settings come from GlobalAppFunc. The XMPP domain and the host are
                // the same value, the port is parsed from a string, and the connect timeout is
                // 10000 ms.
                XMPPTCPConnectionConfiguration config = XMPPTCPConnectionConfiguration.builder()
                        .setUsernameAndPassword(userName, GlobalAppFunc.cus_rtm_usr_pass)
                        .setXmppDomain(GlobalAppFunc.cus_rtm_host)
                        .setHost(GlobalAppFunc.cus_rtm_host)
                        .setConnectTimeout(10000)
                        .setPort(Integer.parseInt(GlobalAppFunc.cus_rtm_port))
                        .build();
                 // Kept in a field so that onEnding and sendXmppChat can use the same connection.
                 xmpp_conn = new XMPPTCPConnection(config);
                xmpp_conn.addConnectionListener(new ConnectionListener() {
                    @Override
                    public void connecting(XMPPConnection connection) {
                        Log.e("isauthenticauted : ", "connecting");
                    }

                    @Override
                    public void connected(XMPPConnection connection) {
                        Log.e("isauthenticauted : ", "connected");

                        try {
                             // connect only opens the stream, so login runs in the connected
                             // callback. Authentication then triggers the authenticated callback
                             // below.
                             xmpp_conn.login();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void authenticated(XMPPConnection connection, boolean resumed) {
                        scokConnLis.getConnXmEst(true);
                        // Marks XMPP as up, so emitUserConnect will not start a second login.
                        XmppStatConn=1;
                        Log.e("isauthenticauted : ", "authenticated");

                        chatManager = ChatManager.getInstanceFor(xmpp_conn);
                         chatManager.addOutgoingListener(new OutgoingChatMessageListener() {
                            @Override
                            public void newOutgoingMessage(EntityBareJid entityBareJid, MessageBuilder messageBuilder, Chat chat) {


                            }
                        });

                        deliveryReceiptManager = DeliveryReceiptManager.getInstanceFor(xmpp_conn);
                        // Mode always makes this client reply with a receipt to every incoming
                        // message that asks for one.
                        deliveryReceiptManager.setAutoReceiptMode(DeliveryReceiptManager.AutoReceiptMode.always);

                        deliveryReceiptManager.addReceiptReceivedListener(WebCallService.this);


                    }

                    @Override
                    public void connectionClosed() {
                        Log.e("isauthenticauted : ", "connectionClosed");
                        // On a clean or failed close the flag drops to 0, so the next
                        // emitUserConnect logs in again.
                        XmppStatConn = 0;
                        scokConnLis.getConnXmEst(false);
                    }

                    @Override
                    public void connectionClosedOnError(Exception e) {
                         XmppStatConn = 0;
                        scokConnLis.getConnXmEst(false);
                    }

                });


            // Only Message stanzas reach the listener. The body must be JSON shaped like the MQTT
            // chat payload.
            StanzaTypeFilter typeFilter=new StanzaTypeFilter(Message.class);
                xmpp_conn.addStanzaListener(new StanzaListener() {
                    @Override
                    public void processStanza(Stanza stanza) {

                        if (stanza instanceof Message) {
                            Message message = (Message) stanza;

                            try {
                                JSONObject jsonObject = new JSONObject(message.getBody());
                                String sending_user_id="";
                                Log.e("msg_res_xmpp", jsonObject.toString());
                                JSONObject ins = new JSONObject();
                                sending_user_id = jsonObject.getString("sender_id");

                                // Messages whose sender_id is the user's own name are ignored.
                                if(!sending_user_id.equals(userName)){
                                    String sending_user_name = jsonObject.getString("sending_user_name");
                                String sending_user_gender = jsonObject.getString("sending_user_gender");
                                String sending_user_age = jsonObject.getString("sending_user_age");
                                String sending_user_location = jsonObject.getString("sending_user_location");
                                String sending_user_img =  jsonObject.getString("sending_user_img");


                                ins.put("user_id", sending_user_id);
                                ins.put("name", sending_user_name);
                                ins.put("gender", sending_user_gender);
                                ins.put("age", sending_user_age);
                                ins.put("location", sending_user_location);
                                ins.put("image", sending_user_img);
                                ins.put("is_verified", 0);
                                ins.put("is_friend", 0);
                                db.insertConversation(ins);

                                int read_status = 0;
                                String real_message = jsonObject.getString("message");
                                int message_type = jsonObject.getInt("message_type");
                                if (GlobalAppFunc.selectChatPannelUser.equals(sending_user_id)) {
                                    read_status = 1;
                                }
                                String converted_message = "";
                                int is_converted = 0;
                                if (message_type == 0) {
                                    if (jsonObject.has("is_converted")) {
                                        if (jsonObject.getInt("is_converted") == 1) {
                                            is_converted = jsonObject.getInt("is_converted");
                                            converted_message = jsonObject.getString("converted_message");
                                        }
                                    }
                                }

                                JSONObject jsonObject1 = new JSONObject();
                                jsonObject1.put("user_id", sending_user_id);
                                jsonObject1.put("send_or_receive", 1);
                                jsonObject1.put("message_type", message_type);
                                jsonObject1.put("real_message_or_path", real_message);
                                jsonObject1.put("converted_message", converted_message);
                                jsonObject1.put("is_converted", is_converted);
                                jsonObject1.put("read_status", read_status);
                                long message_db_id = db.insertMessage(jsonObject1);
                                jsonObject1.put("message_db_id", message_db_id);
                                // XMPP messages for the open panel go to the chat listener as a
                                // JSON string, and only while that listener is set; otherwise they
                                // fall through to a notification.
                                if (chatInterFace!=null&&GlobalAppFunc.selectChatPannelUser.equals(sending_user_id)){
                                    chatInterFace.onMessageRec(jsonObject1.toString());
                                }
                                else
                                {
                                    String not_title = "";

                                    String not_msg = "";
                                    if (message_type != 2) {
                                        not_title = "New Message from " + jsonObject.getString("sending_user_name");
                                        not_msg = real_message;
                                    }

                                    if (message_type == 6)
                                        not_msg = "Received Gift";

                                    Intent  notificationIntent = new Intent(getApplicationContext(), AppUsrActivity.class);
                                    notificationIntent.putExtra(getApplicationContext().getPackageName() + ".notificationId", sending_user_id);
                                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                    NotificationCompat.Builder notification=new NotificationCompat.Builder(getApplicationContext(), sending_user_id);

                                    if (message_type == 0 || message_type == 2 || message_type == 6)
                                        Glide.with(getApplicationContext()).asBitmap().load(jsonObject.getString("sending_user_img"))
                                                .into(new MyTarget(sending_user_id,notificationIntent, message_type, notificationManager, notification, not_msg, not_title));
                                    else
                                        Glide.with(getApplicationContext()).asBitmap().load(not_msg)
                                                .into(new MyTarget(sending_user_id,notificationIntent, message_type, notificationManager, notification, not_msg, not_title));

                                }

                            }
                            }
                            catch (Exception e){
                                e.printStackTrace();
                            }

                        }
                    }
                },typeFilter);
                xmpp_conn.connect();
            }
            catch (Exception e){
                Log.e("xmpp_connect", e.toString());
                e.printStackTrace();

            }

            return response;
        }
    }


    /**
     * Sends sendJson as the body of an XMPP message to sudUser on the configured host, asking for
     * a delivery receipt. It then stores the message as sent and read. sendJson needs
     * message_type, message, converted_message and is_converted; a missing key throws after
     * sending, so the message is sent but not stored.
     */
    public void sendXmppChat(String sudUser, JSONObject sendJson){
        try {
            EntityBareJid jid = JidCreate.entityBareFrom(sudUser+"@"+GlobalAppFunc.cus_rtm_host);
             Log.e("xmpp_connect_message","send message");
            // Create a new message to send
                    Message message =  xmpp_conn.getStanzaFactory().buildMessageStanza()
                            .to(jid)
                            .setBody(sendJson.toString())
                            .build();
                    DeliveryReceiptRequest.addTo(message);
                     xmpp_conn.sendStanza(message);

            insertMessage(0, sendJson.getInt("message_type"), sendJson.getString("message"), sendJson.getString("converted_message"), sendJson.getInt("is_converted"), 1, sudUser);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Stores one message row from the given fields; type is the send_or_receive value, and 0 marks
     * a sent message. Failures are ignored, so the caller gets no signal.
     */
    private void insertMessage(int type, int message_type, String real_message, String converted_message, int is_converted, int read_status,String sending_user_id) {
        try {

            JSONObject jsonObject1 = new JSONObject();
            jsonObject1.put("user_id", sending_user_id);
            jsonObject1.put("send_or_receive", type);
            jsonObject1.put("message_type", message_type);
            jsonObject1.put("real_message_or_path", real_message);
            jsonObject1.put("converted_message", converted_message);
            jsonObject1.put("is_converted", is_converted);
            jsonObject1.put("read_status", read_status);
            db.insertMessage(jsonObject1);
        }
        catch (Exception ignored)
        {

        }
    }

    /**
     * Delivery receipts are only logged; no stored message is updated.
     */
    @Override
    public void onReceiptReceived(Jid fromJid, Jid toJid, String receiptId, Stanza receipt) {

        Log.e("xmpp_connect_message","recived message");
    }

    /**
     * Switches the server into do-not-disturb only when all of these hold: a user name and a login
     * method are stored, the user is verified, the app is in the background, and the socket exists
     * and is connected. It then sets IsDoDis to 1, resets CntNotRec to 0 and emits trn_on_dodis.
     */
    public void changeSocketStatus(){
       String username1 = UtilSh.getString("username", "");
       String login_method = UtilSh.getString("login_method", "");
       int is_verified = UtilSh.getInt("is_verified", 0);
        if (!username1.equals("") && !login_method.equals("") && is_verified == 1 && GlobalAppFunc.isAppInBackground){
            if (socket != null) {
                if (socket.connected()) {
                    GlobalAppFunc.IsDoDis = 1;
                    GlobalAppFunc.CntNotRec = 0;
                    emitDoDisCall(1);
                } }}
    }



    /**
     * Toasts must be shown from the main looper, so the message is posted there. This makes the
     * method callable from socket and XMPP threads.
     */
    public void showTostService(String ss)
    {
        Handler mainHandler = new Handler(getMainLooper());

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {

                Toast.makeText(getApplicationContext(), ss, Toast.LENGTH_SHORT).show();
            }
        };
        mainHandler.post(myRunnable);
    }

}
