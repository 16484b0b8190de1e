/*
 * Listener contract for call and messaging events: implementers get raw JSONObject payloads for
 * call, room, offer, answer, ICE candidate, text and gift events, plain strings for user ids and
 * status messages, and two no-argument notifications. They must parse the JSON themselves.
 */
package com.ralrefen.android.Helper;

import org.json.JSONObject;

public interface CallInter {

    void onNewCall(JSONObject data);

    void onCreatedRoom();

    void onNewPeerJoined(JSONObject data);

    void onJoinedRoom(JSONObject data);

    void onReceivedFriendRequest(String fromUserId);

    void onReceivedLike(String fromUserId);

    void onOfferReceived(JSONObject data);

    void onAnswerReceived(JSONObject data);

    void onIceCandidateReceived(JSONObject data);

    void onCallReceive(String message);

    void onRemoteHangUp(String message);

    void onCallDisconnect(String message);

    void onTryToStart();

    void onScoConnStatus(String message);

    void onReceivedTextMessage(JSONObject data);

    void onReceivedGift(JSONObject data);

}
