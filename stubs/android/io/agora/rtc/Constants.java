// Stand-in for io.agora.rtc.Constants of the Agora RTC 3.x SDK (io.agora.rtc:full-sdk), whose native
// engine cannot load on the JVM: the constants the project's code and the stand-in RtcEngine use.
package io.agora.rtc;

public class Constants {
    public static final int CHANNEL_PROFILE_COMMUNICATION = 0;
    public static final int CHANNEL_PROFILE_LIVE_BROADCASTING = 1;

    public static final int CLIENT_ROLE_BROADCASTER = 1;
    public static final int CLIENT_ROLE_AUDIENCE = 2;

    public static final int AUDIENCE_LATENCY_LEVEL_LOW_LATENCY = 1;

    public static final int USER_OFFLINE_QUIT = 0;
    public static final int USER_OFFLINE_BECOME_AUDIENCE = 2;

    public static final int REMOTE_VIDEO_STATE_STARTING = 1;
    public static final int REMOTE_VIDEO_STATE_DECODING = 2;

    public static final int CONNECTION_STATE_DISCONNECTED = 1;
    public static final int CONNECTION_STATE_CONNECTED = 3;
    public static final int CONNECTION_CHANGED_JOIN_SUCCESS = 1;
    public static final int CONNECTION_CHANGED_LEAVE_CHANNEL = 5;

    public static final int ERR_JOIN_CHANNEL_REJECTED = 17;
}
