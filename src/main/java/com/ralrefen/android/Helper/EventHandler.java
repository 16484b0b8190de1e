/*
 * Callback set mirroring Agora IRtcEngineEventHandler events for joining and leaving channels,
 * remote users, statistics, network quality, face positions, warnings and errors. Its methods use
 * the engine's own stat types.
 */
package com.ralrefen.android.Helper;

import io.agora.rtc.IRtcEngineEventHandler;

public interface EventHandler {
    void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed);

    void onLocalVideoStats(IRtcEngineEventHandler.LocalVideoStats stats);

    void onRemoteAudioStats(IRtcEngineEventHandler.RemoteAudioStats stats);

    void onRemoteVideoStats(IRtcEngineEventHandler.RemoteVideoStats stats);

    void onError(int err);

    void onJoinChannelSuccess(String channel, int uid, int elapsed);

    void onLeaveChannel(IRtcEngineEventHandler.RtcStats stats);

    void onUserOffline(int uid, int reason);

    void onRtcStats(IRtcEngineEventHandler.RtcStats stats);

    void onNetworkQuality(int uid, int txQuality, int rxQuality);

    void onLastmileQuality(int quality);

    void onLastmileProbeResult(IRtcEngineEventHandler.LastmileProbeResult result);

    void onConnectionStateChanged(int state, int reason);

    /**
     * Receives the frame size together with an array of detected face positions.
     */
    void onFacePositionChanged(int imageWidth, int imageHeight, IRtcEngineEventHandler.AgoraFacePositionInfo[] vFaces);

    void onWarning(int warn);

    void onUserJoined(int uid, int elapsed);

}
