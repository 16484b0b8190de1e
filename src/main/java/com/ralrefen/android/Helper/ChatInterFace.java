/*
 * Callback pair for chat: outgoing messages as JSON objects, incoming ones as strings.
 */
package com.ralrefen.android.Helper;

import org.json.JSONObject;

public interface ChatInterFace {

    public  void onMessageOut(JSONObject jsonObject);

    public  void onMessageRec(String message);
}
