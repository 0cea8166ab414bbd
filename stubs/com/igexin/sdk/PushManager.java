// Stand-in for the Getui push SDK (com.igexin.sdk.PushManager), which can't be had here:
// initialize makes the client id once (random) and keeps it in the stand-in's own SharedPreferences;
// getClientid returns it ("" before initialize, as the SDK before registration).
package com.igexin.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushManager {
    private static final PushManager INSTANCE = new PushManager();

    public static PushManager getInstance() {
        return INSTANCE;
    }

    /**
     * Makes the id at once here; Getui gets it from its server later.
     */
    public void initialize(Context context) {
        SharedPreferences sp = prefs(context);
        if (sp.getString("client_id", null) == null) {
            sp.edit().putString("client_id", UUID.randomUUID().toString().replace("-", "")).apply();
        }
    }

    public String getClientid(Context context) {
        return prefs(context).getString("client_id", "");
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("getui_stub", Context.MODE_PRIVATE);
    }
}
