// Stand-in for com.facebook.GraphRequest of the Facebook SDK (facebook-login is left out: no Facebook
// Graph service is reachable here). The "me" request answers from the access token's account: of the
// asked "fields", id, name, first_name, last_name and (if the "email" permission was asked) email;
// other fields are left out, as Graph leaves out what it may not give. The answer comes on the main
// thread after executeAsync returns.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> {
            JSONObject me = new JSONObject();
            String name = accessToken.name;
            int space = name.indexOf(' ');
            try {
                for (String field : parameters.getString("fields", "id,name").split(",")) {
                    switch (field.trim()) {
                        case "id": me.put("id", accessToken.userId); break;
                        case "name": me.put("name", name); break;
                        case "first_name": me.put("first_name", space < 0 ? name : name.substring(0, space)); break;
                        case "last_name": me.put("last_name", space < 0 ? "" : name.substring(space + 1).trim()); break;
                        case "email": if (accessToken.permissions.contains("email")) me.put("email", accessToken.email); break;
                        default: break;
                    }
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            callback.onCompleted(me, new GraphResponse());
        });
    }
}
