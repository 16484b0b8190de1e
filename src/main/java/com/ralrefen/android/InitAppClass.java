/*
 * Sets up app-wide services once per process when Android creates the Application, and hands them
 * to the rest of the app through the static instance. One RTC engine is built lazily on first
 * request and passes each of its callbacks to every EventHandler that screens have registered. An
 * activity counter, updated from lifecycle callbacks, keeps GlobalAppFunc.isAppInBackground in
 * step with whether any activity is started, and notifies the realtime service when the last one
 * stops.
 */
package com.ralrefen.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.FirebaseApp;
import com.ralrefen.android.Helper.EventHandler;
import com.ralrefen.android.Helper.GlobalAppFunc;
import com.ralrefen.android.Helper.UtilSh;
import com.ralrefen.android.Helper.WebCallService;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.solovyev.android.checkout.Billing;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;

/**
 * The Application: initialises the preferences, holds the app-wide billing object, the one shared
 * RTC engine whose callbacks go to every registered EventHandler, and the MQTT client, and keeps
 * GlobalAppFunc.isAppInBackground current.
 */
public class InitAppClass extends Application {

    /**
     * Set in onCreate; getInstance returns null before Android has created the Application.
     */
    private static InitAppClass instance;
    /**
     * Copy-on-write, so the engine callbacks can iterate while screens register or remove on
     * another thread without a ConcurrentModificationException; each loop sees a snapshot. A
     * handler added twice is called twice, and remove drops only one copy.
     */
    private final List<EventHandler> handlers = new CopyOnWriteArrayList<>();
    private RtcEngine mRtcEngine;
    private Billing billing;
    private MqttAndroidClient mqClnt;
    /**
     * Number of activities between onStart and onStop; zero means none is visible.
     */
    private int startedActivities;

    public static InitAppClass getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        UtilSh.init(this);
        FirebaseApp.initializeApp(this);
        billing = new Billing(this, new Billing.DefaultConfiguration() {
            @Override
            public String getPublicKey() {
                // Placeholder: no key is made here, so purchases can't be verified as paid.
                return "billing-public-key-placeholder";
            }
        });
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            // Starts and stops pair up, so after a start the count is at least one and the flag
            // clears.
            @Override public void onActivityStarted(Activity activity) { GlobalAppFunc.isAppInBackground = ++startedActivities == 0; }
            @Override public void onActivityStopped(Activity activity) {
                // The flag is set only when the last started activity stops: a count going from 2
                // to 1 stays in the foreground, and 1 to 0 marks the app as in the background.
                GlobalAppFunc.isAppInBackground = --startedActivities == 0;
                // The realtime service is notified only on that transition, and only when its
                // static instance is set.
                if (GlobalAppFunc.isAppInBackground && WebCallService.instance != null) WebCallService.instance.changeSocketStatus();
            }
            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
            @Override public void onActivityResumed(Activity activity) { }
            @Override public void onActivityPaused(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
            @Override public void onActivityDestroyed(Activity activity) { }
        });
    }

    public Context getCon() {
        return getApplicationContext();
    }

    public Billing getBilling() {
        return billing;
    }

    public void setMqClnt(MqttAndroidClient client) {
        mqClnt = client;
    }

    public void registerEventHandler(EventHandler handler) {
        handlers.add(handler);
    }

    public void removeEventHandler(EventHandler handler) {
        handlers.remove(handler);
    }

    public void chLeave() {
        // Goes through rtcEngine(), so calling it before any call creates the engine just to
        // leave.
        rtcEngine().leaveChannel();
    }

    /**
     * Synchronized so two threads asking at once build only one engine, which is then kept and
     * reused for the rest of the process.
     */
    public synchronized RtcEngine rtcEngine() {
        if (mRtcEngine == null) {
            try {
                // The App ID comes from the agora_app_id string resource.
                mRtcEngine = RtcEngine.create(getApplicationContext(), getString(R.string.agora_app_id), new EngineEvents());
            } catch (Exception e) {
                // A creation failure is rethrown unchecked, so callers crash instead of receiving
                // a null engine.
                throw new RuntimeException("RTC engine could not start", e);
            }
        }
        return mRtcEngine;
    }

    /** Hands every engine callback to all registered screens. */
    private class EngineEvents extends IRtcEngineEventHandler {
        @Override
        public void onRemoteVideoStateChanged(int uid, int state, int reason, int elapsed) {
            // The screens act on the state in the width slot: 1 is REMOTE_VIDEO_STATE_STARTING.
            for (EventHandler h : handlers) h.onFirstRemoteVideoDecoded(uid, state, reason, elapsed);
        }

        /**
         * Like every override here, this forwards its arguments unchanged to the handlers in
         * registration order; a handler that throws stops the rest of that loop.
         */
        @Override
        public void onLocalVideoStats(LocalVideoStats stats) {
            for (EventHandler h : handlers) h.onLocalVideoStats(stats);
        }

        @Override
        public void onRemoteAudioStats(RemoteAudioStats stats) {
            for (EventHandler h : handlers) h.onRemoteAudioStats(stats);
        }

        @Override
        public void onRemoteVideoStats(RemoteVideoStats stats) {
            for (EventHandler h : handlers) h.onRemoteVideoStats(stats);
        }

        @Override
        public void onError(int err) {
            for (EventHandler h : handlers) h.onError(err);
        }

        @Override
        public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
            for (EventHandler h : handlers) h.onJoinChannelSuccess(channel, uid, elapsed);
        }

        @Override
        public void onLeaveChannel(RtcStats stats) {
            for (EventHandler h : handlers) h.onLeaveChannel(stats);
        }

        @Override
        public void onUserOffline(int uid, int reason) {
            for (EventHandler h : handlers) h.onUserOffline(uid, reason);
        }

        @Override
        public void onRtcStats(RtcStats stats) {
            for (EventHandler h : handlers) h.onRtcStats(stats);
        }

        @Override
        public void onNetworkQuality(int uid, int txQuality, int rxQuality) {
            for (EventHandler h : handlers) h.onNetworkQuality(uid, txQuality, rxQuality);
        }

        @Override
        public void onLastmileQuality(int quality) {
            for (EventHandler h : handlers) h.onLastmileQuality(quality);
        }

        @Override
        public void onLastmileProbeResult(LastmileProbeResult result) {
            for (EventHandler h : handlers) h.onLastmileProbeResult(result);
        }

        @Override
        public void onConnectionStateChanged(int state, int reason) {
            for (EventHandler h : handlers) h.onConnectionStateChanged(state, reason);
        }

        @Override
        public void onFacePositionChanged(int imageWidth, int imageHeight, AgoraFacePositionInfo[] faces) {
            for (EventHandler h : handlers) h.onFacePositionChanged(imageWidth, imageHeight, faces);
        }

        @Override
        public void onWarning(int warn) {
            for (EventHandler h : handlers) h.onWarning(warn);
        }

        @Override
        public void onUserJoined(int uid, int elapsed) {
            for (EventHandler h : handlers) h.onUserJoined(uid, elapsed);
        }
    }
}
