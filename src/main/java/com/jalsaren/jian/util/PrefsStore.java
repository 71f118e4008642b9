package com.jalsaren.jian.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads the heartbeat value that the purchase check uses. Nothing in the app writes it.
 */
public class PrefsStore {

    private SharedPreferences preferences;

    public PrefsStore(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public long getHeartbeat() {
        return preferences.getLong("heartbeat", 0);
    }
}
