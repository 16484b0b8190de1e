package com.ralrefen.android.Helper;

import com.ralrefen.android.InitAppClass;
import com.ralrefen.android.R;

import retrofit2.Retrofit;

/**
 * The one Retrofit client of the app. Its base URL is the API of the host named by the
 * server_host setting; every AppRetInt call posts to "?action_type=X" under it and reads the raw
 * ResponseBody, so no converter is added.
 */
public class AppRetClnt {
    private static Retrofit retrofit;

    public static synchronized Retrofit getClient() {
        if (retrofit == null) {
            String host = InitAppClass.getInstance().getString(R.string.server_host);
            retrofit = new Retrofit.Builder().baseUrl("http://" + host + ":8090/api/").build();
        }
        return retrofit;
    }
}
