// Stand-in for io.agora.rtc.RtcEngine of the Agora RTC 3.x SDK (io.agora.rtc:full-sdk). The real
// engine runs in native libraries that cannot load on the JVM, and no Agora service is reachable
// here. This one carries no audio or video (the view, preview, camera and mute calls only answer 0):
// engines created in the same process that join the same channel see each other. The joiner gets
// onJoinChannelSuccess; every broadcaster in the channel is announced to the others (onUserJoined, then remote video starting, first frame decoded and
// decoding when it enabled video); an audience member only watches and is not announced. While in
// a channel an engine gets onRtcStats once a second (totalDuration = seconds since joining) and,
// with face detection and video on, one face in front of the camera. Leaving tells the others
// onUserOffline and the leaver onLeaveChannel. All callbacks come on the main looper through a
// Handler, so a run under Robolectric moves them on by idling the main looper.
package io.agora.rtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;

import io.agora.rtc.models.ClientRoleOptions;
import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;

import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class RtcEngine {
    private static final Map<String, List<RtcEngine>> CHANNELS = new ConcurrentHashMap<>();
    private static final List<RtcEngine> ENGINES = new CopyOnWriteArrayList<>();
    private static final Random RANDOM = new Random();

    private final IRtcEngineEventHandler events;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int channelProfile = Constants.CHANNEL_PROFILE_COMMUNICATION;
    private int clientRole = Constants.CLIENT_ROLE_AUDIENCE;
    private boolean videoEnabled, faceDetection;
    private VideoEncoderConfiguration encoderConfiguration = new VideoEncoderConfiguration(
            VideoEncoderConfiguration.VD_640x360, VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_15,
            VideoEncoderConfiguration.STANDARD_BITRATE,
            VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_ADAPTIVE);
    private String channel;
    private int uid;
    private long joinedAt;
    private final Runnable statsTick = new Runnable() {
        @Override
        public void run() {
            if (channel == null) return;
            events.onRtcStats(stats(CHANNELS.get(channel).size()));
            if (faceDetection && videoEnabled) {
                int[] size = videoSize();
                IRtcEngineEventHandler.AgoraFacePositionInfo face = new IRtcEngineEventHandler.AgoraFacePositionInfo();
                face.x = size[0] / 4;
                face.y = size[1] / 4;
                face.width = face.height = size[0] / 2;
                face.distance = 50;
                events.onFacePositionChanged(size[0], size[1], new IRtcEngineEventHandler.AgoraFacePositionInfo[]{face});
            }
            handler.postDelayed(this, 1000);
        }
    };

    private RtcEngine(IRtcEngineEventHandler events) {
        this.events = events;
    }

    public static RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) {
        RtcEngine engine = new RtcEngine(handler) {
        };
        ENGINES.add(engine);
        return engine;
    }

    /** Releases every engine of the process: each leaves its channel silently and gets no more callbacks. */
    public static void destroy() {
        for (RtcEngine engine : ENGINES) {
            engine.handler.removeCallbacksAndMessages(null);
            engine.channel = null;
        }
        ENGINES.clear();
        CHANNELS.clear();
    }

    public static SurfaceView CreateRendererView(Context context) {
        return new SurfaceView(context);
    }

    public int setChannelProfile(int profile) {
        channelProfile = profile;
        return 0;
    }

    public int setClientRole(int role) {
        boolean wasBroadcasting = broadcasting();
        clientRole = role;
        if (channel != null && wasBroadcasting != broadcasting()) {
            for (RtcEngine peer : CHANNELS.get(channel)) {
                if (peer == this) continue;
                if (broadcasting()) announce(this, peer);
                else peer.post(() -> peer.events.onUserOffline(uid, Constants.USER_OFFLINE_BECOME_AUDIENCE));
            }
        }
        return 0;
    }

    public int setClientRole(int role, ClientRoleOptions options) {
        return setClientRole(role);
    }

    public int enableVideo() {
        videoEnabled = true;
        return 0;
    }

    public int setVideoEncoderConfiguration(VideoEncoderConfiguration configuration) {
        encoderConfiguration = configuration;
        return 0;
    }

    public int setupLocalVideo(VideoCanvas canvas) {
        return 0;
    }

    public int setupRemoteVideo(VideoCanvas canvas) {
        return 0;
    }

    public int startPreview() {
        return 0;
    }

    public int stopPreview() {
        return 0;
    }

    public int switchCamera() {
        return 0;
    }

    public int muteLocalAudioStream(boolean muted) {
        return 0;
    }

    public int enableFaceDetection(boolean enabled) {
        faceDetection = enabled;
        return 0;
    }

    public int joinChannel(String token, String channelName, String optionalInfo, int optionalUid) {
        if (channel != null) return -Constants.ERR_JOIN_CHANNEL_REJECTED;
        channel = channelName;
        uid = optionalUid != 0 ? optionalUid : 1 + RANDOM.nextInt(Integer.MAX_VALUE - 1);
        joinedAt = SystemClock.elapsedRealtime();
        List<RtcEngine> members = CHANNELS.computeIfAbsent(channelName, k -> new CopyOnWriteArrayList<>());
        int joinedUid = uid;
        post(() -> {
            events.onConnectionStateChanged(Constants.CONNECTION_STATE_CONNECTED, Constants.CONNECTION_CHANGED_JOIN_SUCCESS);
            events.onJoinChannelSuccess(channelName, joinedUid, elapsed());
        });
        for (RtcEngine peer : members) {
            if (peer.broadcasting()) announce(peer, this);
            if (broadcasting()) announce(this, peer);
        }
        members.add(this);
        handler.postDelayed(statsTick, 1000);
        return 0;
    }

    public int leaveChannel() {
        if (channel == null) return 0;
        List<RtcEngine> members = CHANNELS.get(channel);
        members.remove(this);
        if (members.isEmpty()) CHANNELS.remove(channel);
        if (broadcasting()) {
            int leftUid = uid;
            for (RtcEngine peer : members) {
                peer.post(() -> peer.events.onUserOffline(leftUid, Constants.USER_OFFLINE_QUIT));
            }
        }
        handler.removeCallbacks(statsTick);
        IRtcEngineEventHandler.RtcStats stats = stats(members.size() + 1);
        channel = null;
        post(() -> {
            events.onLeaveChannel(stats);
            events.onConnectionStateChanged(Constants.CONNECTION_STATE_DISCONNECTED, Constants.CONNECTION_CHANGED_LEAVE_CHANNEL);
        });
        return 0;
    }

    private boolean broadcasting() {
        return channelProfile == Constants.CHANNEL_PROFILE_COMMUNICATION || clientRole == Constants.CLIENT_ROLE_BROADCASTER;
    }

    /** Tells {@code to} that {@code from} is in the channel and, if it sends video, that its video started. */
    private static void announce(RtcEngine from, RtcEngine to) {
        int fromUid = from.uid;
        boolean video = from.videoEnabled;
        int[] size = from.videoSize();
        to.post(() -> {
            int elapsed = to.elapsed();
            to.events.onUserJoined(fromUid, elapsed);
            if (!video) return;
            to.events.onRemoteVideoStateChanged(fromUid, Constants.REMOTE_VIDEO_STATE_STARTING, 0, elapsed);
            to.events.onFirstRemoteVideoDecoded(fromUid, size[0], size[1], elapsed);
            to.events.onRemoteVideoStateChanged(fromUid, Constants.REMOTE_VIDEO_STATE_DECODING, 0, elapsed);
        });
    }

    /** Width and height of the video this engine sends, turned upright in fixed-portrait mode. */
    private int[] videoSize() {
        VideoEncoderConfiguration.VideoDimensions d = encoderConfiguration.dimensions;
        if (encoderConfiguration.orientationMode == VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT) {
            return new int[]{Math.min(d.width, d.height), Math.max(d.width, d.height)};
        }
        return new int[]{d.width, d.height};
    }

    private IRtcEngineEventHandler.RtcStats stats(int users) {
        IRtcEngineEventHandler.RtcStats stats = new IRtcEngineEventHandler.RtcStats();
        stats.totalDuration = (int) ((SystemClock.elapsedRealtime() - joinedAt) / 1000);
        stats.users = users;
        return stats;
    }

    private int elapsed() {
        return (int) (SystemClock.elapsedRealtime() - joinedAt);
    }

    private void post(Runnable callback) {
        handler.post(callback);
    }
}
