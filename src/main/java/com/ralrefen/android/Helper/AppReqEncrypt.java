package com.ralrefen.android.Helper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds the "send_data" payload of a request: callers stage fields with AddToList, then GetData
 * turns them into one JSON object, encrypts it with CryptoUtil (as the server expects) and clears
 * the staged fields for the next request.
 */
public class AppReqEncrypt {
    private static final Map<String, String> fields = new LinkedHashMap<>();

    public static synchronized void AddToList(String key, String value) {
        fields.put(key, value);
    }

    public static synchronized String GetData() {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, String> e : fields.entrySet()) {
                json.put(e.getKey(), e.getValue() == null ? JSONObject.NULL : e.getValue());
            }
        } catch (JSONException e) {
            // Keys are never null, so put cannot fail here.
        }
        fields.clear();
        return CryptoUtil.encrypt(json.toString());
    }
}
