/*
 * Reacts to call-action broadcasts: onReceive copies the caller details from the intent extras
 * into fields, then performClickAction uses them to open a call screen or send a decline
 * broadcast. The fields are the state shared by the two methods, so they must be filled before the
 * action is dispatched. After each intent that carries extras, the receiver also broadcasts a
 * close-system-dialogs request and stops CallNotificationService.
 */
package com.ralrefen.android.Helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.ralrefen.android.Activity.AppPvtProCallActivity;
import com.ralrefen.android.Activity.AppRandPvtCallAgr;
import com.ralrefen.android.InitAppClass;

public class CallNotificationActionReceiver extends BroadcastReceiver {

    /**
     * Hold the extras of the broadcast being handled; each onReceive overwrites them, and a
     * missing string extra leaves null rather than the "" initial value.
     */
    Context mContext;
    String call_type = "", call_answer_user = "", caller_name = "", caller_image = "", caller_location = "", caller_lang = "", call_id = "", call_mode = "";
    /**
     * Integer extras fall back to 0 when absent.
     */
    int caller_gender = 0, caller_age = 0, message_id = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        // Intents without extras are ignored entirely: no dispatch, no dialog close and no service
        // stop.
        if (intent != null && intent.getExtras() != null) {
            String action = intent.getStringExtra("ACTION_TYPE");
            call_type = intent.getStringExtra("call_type");
            call_answer_user = intent.getStringExtra("call_answer_user");
            caller_name = intent.getStringExtra("caller_name");
            caller_gender = intent.getIntExtra("caller_gender", 0);
            caller_age = intent.getIntExtra("caller_age", 0);
            caller_location = intent.getStringExtra("caller_location");
            caller_image = intent.getStringExtra("caller_image");
            caller_lang = intent.getStringExtra("caller_lang");
            message_id = intent.getIntExtra("message_id", 0);
            call_mode = intent.getStringExtra("CALL_MODE");
            call_id = intent.getStringExtra("call_id");
            // Matching in performClickAction is case-insensitive, so receive_call also answers; an
            // empty or missing action skips dispatch but still reaches the two cleanup steps
            // below.
            if (action != null && !action.equalsIgnoreCase("")) {
                performClickAction(context, action);
            }
            // Runs after dispatch for every intent with extras, whatever the action.
            mContext.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            // stopService on a service that is not running just returns false, so stopping it here
            // again after the decline branch raises no error.
            context.stopService(new Intent(context, CallNotificationService.class));
        }
    }

    private void performClickAction(Context context, String action) {
        if (action.equalsIgnoreCase("RECEIVE_CALL")) {

            // All four permissions must be granted, or the else branch runs; both branches open
            // the same screen with the same caller extras and caller_accept true, but this one
            // adds Call=incoming while the other adds CallFrom instead.
            if (checkAppPermissions()) {
                Intent in;
                // call_mode is trimmed and then compared case-sensitively, so " Video_match "
                // opens AppRandPvtCallAgr while "video_match" opens AppPvtProCallActivity; the
                // CALL_MODE extra must be present for this line to run.
                if (call_mode.trim().equals("Video_match")) {
                    in = new Intent(mContext, AppRandPvtCallAgr.class);
                } else {
                    in = new Intent(mContext, AppPvtProCallActivity.class);
                }
                in.putExtra("Call", "incoming");
                // NEW_TASK is needed to start an activity from a receiver's non-activity context;
                // CLEAR_TOP removes activities above an existing instance of the target in its
                // task.
                in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                in.putExtra("call_type", "incoming");
                in.putExtra("call_answer_user", call_answer_user);
                in.putExtra("caller_name", caller_name);
                in.putExtra("caller_gender", caller_gender);
                in.putExtra("caller_age", caller_age);
                in.putExtra("caller_location", caller_location);
                in.putExtra("caller_image", caller_image);
                in.putExtra("caller_lang", caller_lang);
                in.putExtra("caller_accept", true);
                in.putExtra("call_id", call_id);
                in.putExtra("message_id", 0);
                mContext.startActivity(in);

            } else {
                Intent in;
                if (call_mode.trim().equals("Video_match")) {
                    in = new Intent(mContext, AppRandPvtCallAgr.class);
                } else {
                    in = new Intent(mContext, AppPvtProCallActivity.class);
                }
                in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                in.putExtra("call_type", "incoming");
                in.putExtra("call_answer_user", call_answer_user);
                in.putExtra("caller_name", caller_name);
                in.putExtra("caller_gender", caller_gender);
                in.putExtra("caller_age", caller_age);
                in.putExtra("caller_location", caller_location);
                in.putExtra("caller_image", caller_image);
                in.putExtra("caller_lang", caller_lang);
                in.putExtra("message_id", 0);
                in.putExtra("caller_accept", true);
                in.putExtra("call_id", call_id);
                in.putExtra("CallFrom", "call from push");
                mContext.startActivity(in);
            }
        } else if (action.equalsIgnoreCase("DIALOG_CALL")) {
            Intent in;
            if (call_mode.trim().equals("Video_match")) {
                in = new Intent(mContext, AppRandPvtCallAgr.class);
            } else {
                in = new Intent(mContext, AppPvtProCallActivity.class);
            }
            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            in.putExtra("call_type", "incoming");
            in.putExtra("call_answer_user", call_answer_user);
            in.putExtra("caller_name", caller_name);
            in.putExtra("caller_gender", caller_gender);
            in.putExtra("caller_age", caller_age);
            in.putExtra("caller_location", caller_location);
            in.putExtra("caller_image", caller_image);
            in.putExtra("caller_lang", caller_lang);
            in.putExtra("call_id", call_id);
            in.putExtra("message_id", 0);
            mContext.startActivity(in);
        } else {
            // Decline: stop the ringing service and tell WebCallService (the app's own action; the
            // system drops an app's close-dialogs broadcast from Android 12) the caller id in
            // target_usr.
            context.stopService(new Intent(context, CallNotificationService.class));
            // The action string is built from the package name, so a package com.example.app
            // yields com.example.app.CALL_DECLINE, and only receivers registered for that exact
            // string get it.
            Intent in1 = new Intent(context.getPackageName() + ".CALL_DECLINE");
            in1.putExtra("target_usr", call_answer_user);
            context.sendBroadcast(in1);
        }
    }

    /**
     * Each check asks about the app context from InitAppClass rather than the receiver's context.
     */
    private Boolean checkAppPermissions() {
        return hasReadPermissions() && hasWritePermissions() && hasCameraPermissions() && hasAudioPermissions();
    }

    private boolean hasAudioPermissions() {
        return ContextCompat.checkSelfPermission(InitAppClass.getInstance()
                .getCon(), android.Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasReadPermissions() {
        return ContextCompat.checkSelfPermission(InitAppClass.getInstance()
                .getCon(), android.Manifest.permission.READ_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasWritePermissions() {
        return ContextCompat.checkSelfPermission(InitAppClass.getInstance()
                .getCon(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasCameraPermissions() {
        return ContextCompat.checkSelfPermission(InitAppClass.getInstance()
                .getCon(), android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }
}
