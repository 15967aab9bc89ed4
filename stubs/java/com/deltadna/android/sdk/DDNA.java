/*
 * Stand-in for the DeltaDNA analytics SDK (not served by any registry): the members the app calls.
 * Events are written to the log; the user id is made once per install and kept in preferences.
 */
package com.deltadna.android.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

public class DDNA {
    private static final String TAG = "DDNA";
    private static DDNA instance;
    private final SharedPreferences preferences;

    private DDNA(Context context) {
        preferences = context.getSharedPreferences("deltadna", Context.MODE_PRIVATE);
    }

    public static synchronized DDNA initialise(Context context) {
        instance = new DDNA(context.getApplicationContext());
        return instance;
    }

    public static synchronized DDNA instance() {
        if (instance == null) {
            throw new IllegalStateException("DDNA.initialise must be called first");
        }
        return instance;
    }

    public DDNA startSdk() {
        getUserId();
        Log.d(TAG, "started for " + getUserId());
        return this;
    }

    public synchronized String getUserId() {
        String userId = preferences.getString("userId", null);
        if (userId == null) {
            userId = UUID.randomUUID().toString();
            preferences.edit().putString("userId", userId).commit();
        }
        return userId;
    }

    public DDNA recordEvent(Event event) {
        Log.d(TAG, "event " + event);
        return this;
    }
}
