package com.lanrara.vsight.remoteapp.classes;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.vsight.mobildoctor.R;

/**
 * The base URLs of the two servers, "RTDatabase" and "CloudFunction". Each is a setting, kept in
 * the default preferences under its own name, whose default comes from the resources.
 */
public class ServerConfig {
    private final SharedPreferences preferences;
    private final Context context;

    public ServerConfig(Context context) {
        this.context = context;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public String getBaseUrl(String server) {
        int fallback = server.equals("RTDatabase") ? R.string.server_rtdatabase : R.string.server_cloudfunction;
        return preferences.getString(server, context.getString(fallback));
    }
}
