/*
 * Rings for an incoming call and shows it as a foreground call notification. onStartCommand first
 * reads the ringer mode. Normal mode loops the default ringtone once audio focus is granted and
 * the device is unlocked, vibrate mode starts a looping vibration pattern, and silent mode does
 * neither. It then copies the call_data JSON from the start intent into three broadcasts to
 * CallNotificationActionReceiver (accept, decline and full-screen dialog) and posts them with
 * startForeground under id 120. The mediaPlayer, mvibrator and handler fields are shared between
 * starts, the focus listener and onDestroy, which frees both through releaseMediaPlayer and
 * releaseVibration.
 */
package com.ralrefen.android.Helper;

import android.app.KeyguardManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.ralrefen.android.InitAppClass;
import com.ralrefen.android.R;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class CallNotificationService extends Service implements MediaPlayer.OnPreparedListener{
    /**
     * Both channel strings prefix the app name and are read when the service is constructed.
     * createChannel and the notification builder use this same id, so the notification lands in
     * the high-importance channel.
     */
    String CHANNEL_ID_CALLNOT=InitAppClass.getInstance().getCon().getString(R.string.app_name)+"CallChannel";
    String CHANNEL_NAME_CALLNOT=InitAppClass.getInstance().getCon().getString(R.string.app_name)+"Call Channel";
   AudioManager audioManager;
   AudioAttributes playbackAttributes;
    MediaPlayer mediaPlayer;
    android.os.Vibrator mvibrator;
    AudioManager.OnAudioFocusChangeListener afChangeListener;
    private Handler handler;
    /**
     * True only for RINGER_MODE_NORMAL, and it selects the ringtone path below.
     */
    private boolean status=false;
    /**
     * Set only for RINGER_MODE_VIBRATE; it selects the vibration path when status is false.
     */
    private boolean vstatus=false;
    @Override
    public int onStartCommand( Intent intent, int flags, int startId) {
        JSONObject jsonObject=new JSONObject();

        try
        {
            audioManager = (AudioManager) getSystemService(getApplicationContext().AUDIO_SERVICE);
            // If the audio manager is missing, the switch is skipped and both flags keep their
            // earlier values.
            if (null != audioManager)
            {
                //NORMAL - 2 VIBRATE - 1 SILENT - 0;
                switch (audioManager.getRingerMode())
                {
                    case AudioManager.RINGER_MODE_NORMAL:
                        status=true;
                        break;
                    case AudioManager.RINGER_MODE_SILENT:
                        status=false;
                        break;
                    case AudioManager.RINGER_MODE_VIBRATE:
                        status=false;
                        vstatus=true;
                        Log.e("Service!!","vibrate mode");
                        break;
                }

            }

            // Silent mode produces no sound or vibration, only the notification built below.
            if(status==false) {


                if(vstatus)
                {
                    mvibrator = (android.os.Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
                    // Durations are in milliseconds. The first value is the delay before vibrating
                    // and the rest alternate on and off, so one cycle lasts
                    // 0+250+200+250+150+150+75+150+75+150 = 1450 ms.
                    long[] pattern = {0, 250, 200, 250, 150, 150, 75, 150, 75, 150};

                    // Repeat index 0 restarts the pattern from its start, so it loops until
                    // releaseVibration cancels it.
                    mvibrator.vibrate(pattern,0);
                    Log.e("Service!!","vibrate mode start");
                }


            }

            else {
                // Posted to handler after a permanent focus loss to free the player.
                final Runnable delayedStopRunnable = new Runnable() {
                    @Override
                    public void run() {
                        releaseMediaPlayer();
                    }
                };

                // Gain and transient losses leave playback untouched. Only AUDIOFOCUS_LOSS pauses
                // the ringtone and schedules its release 60 seconds (60000 ms) later.
                afChangeListener =
                        new AudioManager.OnAudioFocusChangeListener() {
                            public void onAudioFocusChange(int focusChange) {
                                switch (focusChange) {
                                    case AudioManager.AUDIOFOCUS_GAIN:

                                        break;
                                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                                        break;

                                    case AudioManager.AUDIOFOCUS_LOSS:
                                        if(mediaPlayer!=null && mediaPlayer.isPlaying())
                                        {
                                            mediaPlayer.pause();

                                        }
                                        // handler is assigned below before focus is requested, so
                                        // it exists by the time this callback can fire.
                                        handler.postDelayed(delayedStopRunnable,
                                                TimeUnit.SECONDS.toMillis(60));
                                        break;

                                }
                            }


                        };
                KeyguardManager km = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
                // A second start while ringing, e.g. another incoming call, replaces the ringtone.
                releaseMediaPlayer();
                // MediaPlayer.create returns an already prepared player, so start can be called
                // directly once focus is granted. If creation fails it returns null, the next line
                // throws, and the catch below skips all sound.
                mediaPlayer = MediaPlayer.create(this, Settings.System.DEFAULT_RINGTONE_URI);
                // Looping keeps the ringtone going until it is paused or released.
                mediaPlayer.setLooping(true);
                handler = new Handler();
                // On API 26+ focus is requested with ringtone audio attributes, and the listener
                // is bound to handler.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    playbackAttributes = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();

                    AudioFocusRequest focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(playbackAttributes).setAcceptsDelayedFocusGain(true).setOnAudioFocusChangeListener(afChangeListener, handler).build();
                    // Only an immediate AUDIOFOCUS_REQUEST_GRANTED starts playback here.
                    int res = audioManager.requestAudioFocus(focusRequest);
                    if (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                        // While the device is locked the ringtone is not started, although focus
                        // is still held.
                        if(!km.isDeviceLocked())
                        {
                        mediaPlayer.start();
                        }

                    }

                } else {

                    // Before API 26, focus is requested for STREAM_RING with the same listener.
                    int result = audioManager.requestAudioFocus(afChangeListener,
                            AudioManager.STREAM_RING,
                            AudioManager.AUDIOFOCUS_GAIN);

                    // KeyguardManager.isDeviceLocked needs API 22, so below that level the
                    // ringtone does not start even when focus is granted.
                    if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        if(!km.isDeviceLocked())
                        {
                            mediaPlayer.start();

                        }




                    }
                }
            }

        }
        catch(Exception e)
        {
            // Audio or vibration failures are only printed; the notification is still built below.
            e.printStackTrace();
        }
        // These defaults are used when the intent or its extras are missing.
        Bundle b=null;
        String oppName="";
        String callMode="";

        // The "inititator" extra becomes the notification title and "call_type" becomes the
        // CALL_MODE extra. "call_data" must be a JSON string holding the caller fields; a parse
        // failure leaves jsonObject empty.
        if(intent!=null && intent.getExtras()!=null)
        {
            b = intent.getExtras();
           oppName=b.getString("inititator");

            callMode=b.getString("call_type");

            try {
                jsonObject = new JSONObject(b.getString("call_data"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        try {





            // Each of the three intents carries the same caller fields copied from call_data. A
            // missing key, or a non-integer call_gender or age, throws JSONException and lands in
            // the catch that stops the service.
            Intent mynotreceiveIntent = new Intent(getApplicationContext(), CallNotificationActionReceiver.class);
            mynotreceiveIntent.putExtra("ConstantApp.CALL_RESPONSE_ACTION_KEY", "ConstantApp.CALL_RECEIVE_ACTION");
            mynotreceiveIntent.putExtra("ACTION_TYPE","RECEIVE_CALL");
            mynotreceiveIntent.putExtra("CALL_MODE",callMode);
            // NOTIFICATION_ID 120 is the same id passed to startForeground, so the receiver is
            // told which notification belongs to this call.
            mynotreceiveIntent.putExtra("NOTIFICATION_ID",120);
            mynotreceiveIntent.setAction("RECEIVE_CALL");
            mynotreceiveIntent.putExtra("call_type","incoming");
            mynotreceiveIntent.putExtra("call_answer_user",jsonObject.getString("call_user"));
            mynotreceiveIntent.putExtra("caller_name",jsonObject.getString("call_name"));
            mynotreceiveIntent.putExtra("caller_gender",jsonObject.getInt("call_gender"));
            mynotreceiveIntent.putExtra("caller_age",jsonObject.getInt("age"));
            mynotreceiveIntent.putExtra("caller_location",jsonObject.getString("call_location"));
            mynotreceiveIntent.putExtra("caller_image",jsonObject.getString("call_image"));
            mynotreceiveIntent.putExtra("caller_lang",jsonObject.getString("lang"));
            mynotreceiveIntent.putExtra("call_id",jsonObject.getString("call_id"));
            mynotreceiveIntent.putExtra("message_id",0);



            Intent mynotcancelIntent = new Intent(getApplicationContext(), CallNotificationActionReceiver.class);
            mynotcancelIntent.putExtra("ConstantApp.CALL_RESPONSE_ACTION_KEY", "ConstantApp.CALL_CANCEL_ACTION");
            mynotcancelIntent.putExtra("ACTION_TYPE","CANCEL_CALL");
            mynotcancelIntent.putExtra("CALL_MODE",callMode);
            mynotcancelIntent.putExtra("NOTIFICATION_ID",120);
            mynotcancelIntent.putExtra("call_type","incoming");
            mynotcancelIntent.putExtra("call_answer_user",jsonObject.getString("call_user"));
            mynotcancelIntent.putExtra("caller_name",jsonObject.getString("call_name"));
            mynotcancelIntent.putExtra("caller_gender",jsonObject.getInt("call_gender"));
            mynotcancelIntent.putExtra("caller_age",jsonObject.getInt("age"));
            mynotcancelIntent.putExtra("caller_location",jsonObject.getString("call_location"));
            mynotcancelIntent.putExtra("caller_image",jsonObject.getString("call_image"));
            mynotcancelIntent.putExtra("caller_lang",jsonObject.getString("lang"));
            mynotcancelIntent.putExtra("call_id",jsonObject.getString("call_id"));
            mynotcancelIntent.putExtra("message_id",0);
            mynotcancelIntent.setAction("CANCEL_CALL");



            // Unlike the other two, this intent sets no ConstantApp.CALL_RESPONSE_ACTION_KEY
            // extra; it backs the full-screen intent.
            Intent dialogIntent = new Intent(getApplicationContext(), CallNotificationActionReceiver.class);

            dialogIntent.putExtra("ACTION_TYPE","DIALOG_CALL");
            dialogIntent.putExtra("CALL_MODE",callMode);
            dialogIntent.putExtra("NOTIFICATION_ID",120);
            dialogIntent.putExtra("call_type","incoming");
            dialogIntent.putExtra("call_answer_user",jsonObject.getString("call_user"));
            dialogIntent.putExtra("caller_name",jsonObject.getString("call_name"));
            dialogIntent.putExtra("caller_gender",jsonObject.getInt("call_gender"));
            dialogIntent.putExtra("caller_age",jsonObject.getInt("age"));
            dialogIntent.putExtra("caller_location",jsonObject.getString("call_location"));
            dialogIntent.putExtra("caller_image",jsonObject.getString("call_image"));
            dialogIntent.putExtra("caller_lang",jsonObject.getString("lang"));
            dialogIntent.putExtra("call_id",jsonObject.getString("call_id"));
            dialogIntent.putExtra("message_id",0);
            dialogIntent.setAction("DIALOG_CALL");


            // The distinct request codes 1200, 1201 and 1202 keep the three PendingIntents
            // separate. FLAG_UPDATE_CURRENT replaces the extras of an existing one, so the newest
            // call's data is what gets delivered.
            final  PendingIntent mynotreceiveActionIntent = PendingIntent.getBroadcast(getApplicationContext(), 1200, mynotreceiveIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            final  PendingIntent mynotcancelActionIntent = PendingIntent.getBroadcast(getApplicationContext(), 1201, mynotcancelIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            final  PendingIntent dialogActionIntent = PendingIntent.getBroadcast(getApplicationContext(), 1202, dialogIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);


            // The channel must exist before a notification is posted to it on API 26+.
            createChannel();

            NotificationCompat.Builder builder = null;

            // b is set only when the start intent had extras.
            if(b!=null) {
                // The large icon is decoded from the Base64 "img_bit" field and is null when
                // decoding fails. Decline is added before Accept, setOngoing keeps the
                // notification from being swiped away, and the full-screen intent fires the dialog
                // broadcast.
                builder = new NotificationCompat.Builder(this, CHANNEL_ID_CALLNOT)
                        .setContentTitle(oppName)
                        .setContentText("Incoming Call")
                        .setSmallIcon(R.drawable.lg_round_img)
                        .setLargeIcon(StringToBitMap(jsonObject.getString("img_bit")))
                        .setPriority(NotificationCompat.PRIORITY_HIGH).setCategory(NotificationCompat.CATEGORY_CALL)
                        .addAction(R.drawable.ic_baseline_close_24, "Decline",
                                mynotcancelActionIntent)
                        .addAction(R.drawable.ic_baseline_thumb_up_24, "Accept",
                                mynotreceiveActionIntent)
                        .setCategory(NotificationCompat.CATEGORY_CALL)
                      .setAutoCancel( true )
                        .setOngoing(true)
                        .setDefaults(NotificationCompat.DEFAULT_ALL)
                        .setFullScreenIntent(dialogActionIntent, true);

            }

            // Promotes the service to the foreground with id 120, passing null when no builder was
            // made.
            startForeground(120, builder!=null?builder.build():null);

        }catch(Exception e)
        {
            e.printStackTrace();
            // A call that can't be shown, e.g. a sticky restart with no call data, stops ringing.
            stopSelf();
        }
        // START_STICKY lets the system restart the service with a null intent, which takes the
        // path covered by the catch above.
        return  START_STICKY;
    }




    /**
     * Stops the ringtone and the vibration; both release methods accept fields that are already
     * cleared.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        releaseMediaPlayer();
        releaseVibration();
    }

    /**
     * The field initializers for the channel strings run as part of this constructor.
     */
    public CallNotificationService()
    {

    }

    /**
     * Decodes Base64 text with the DEFAULT flags, then decodes the bytes as an image. Null or
     * malformed text yields null through the catch, and bytes that are not an image also give null
     * from decodeByteArray.
     */
    public Bitmap StringToBitMap(String encodedString){
        try {
            byte [] encodeByte=Base64.decode(encodedString,Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
        } catch(Exception e) {
            e.getMessage();
            return null;
        }
    }
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * Registers the call channel with high importance and public lock-screen visibility; it runs
     * on every start.
     */
    public void createChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {



                Uri soundUri = Settings.System.DEFAULT_RINGTONE_URI;
                final NotificationChannel channel = new NotificationChannel(CHANNEL_ID_CALLNOT, CHANNEL_NAME_CALLNOT, NotificationManager.IMPORTANCE_HIGH);

                channel.setDescription("Call Notifications");
                channel.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);
                // Register the channel with the system; you can't change the importance
                // or other notification behaviors after this
                NotificationManager notificationManager = InitAppClass.getInstance().getCon().getSystemService(NotificationManager.class);
                // Exceptions here are only printed, so startForeground still runs with this
                // channel id afterwards.
                Objects.requireNonNull(notificationManager).createNotificationChannel(channel);
            }catch (Exception e)
            {
                e.printStackTrace();
            }

        }
    }
    /**
     * Cancels any vibration and clears mvibrator, so a second call does nothing.
     */
    public void releaseVibration()
    {

        try {
            if (mvibrator != null) {
                if (mvibrator.hasVibrator()) {
                    mvibrator.cancel();
                }
                mvibrator= null;
            }
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

        /**
         * When a player exists, it is stopped, reset and released only while playing, and the
         * reference is cleared either way so the next start builds a fresh player. Called before
         * each new ringtone, by the delayed focus-loss runnable, and from onDestroy.
         */
        private void releaseMediaPlayer() {

            try {
                //Stop the media player and clean up resources
                if (mediaPlayer != null) {
                    if (this.mediaPlayer.isPlaying()) {
                        this.mediaPlayer.stop();
                        this.mediaPlayer.reset();
                        this.mediaPlayer.release();
                    }

                    this.mediaPlayer = null;
                }
            }catch (Exception e)
            {
                e.printStackTrace();
            }



    }



    /**
     * Required by MediaPlayer.OnPreparedListener; does nothing.
     */
    public void  onPrepared(MediaPlayer player)
    {


    }

}
