/*
 * Stores the chosen connection mode in private SharedPreferences under its enum name. An unknown
 * or unparsable stored value loads as SMART_RU_DIRECT. saveMode stores SMART_RU_DIRECT for
 * anything that is not FULL_TUNNEL, null included.
 */
package ru.ralsaria.safebridge;

import android.content.Context;
import android.content.SharedPreferences;

final class ConnectionPreferences {
    private static final String PREFS = "safebridge_connection";
    private static final String MODE = "mode";

    private ConnectionPreferences() {
    }

    static ConnectionMode loadMode(Context context) {
        String raw = prefs(context).getString(MODE, ConnectionMode.SMART_RU_DIRECT.name());
        try {
            ConnectionMode mode = ConnectionMode.valueOf(raw);
            return mode == ConnectionMode.FULL_TUNNEL ? ConnectionMode.FULL_TUNNEL : ConnectionMode.SMART_RU_DIRECT;
        } catch (Exception ignored) {
            return ConnectionMode.SMART_RU_DIRECT;
        }
    }

    static void saveMode(Context context, ConnectionMode mode) {
        ConnectionMode safeMode = mode == ConnectionMode.FULL_TUNNEL ? ConnectionMode.FULL_TUNNEL : ConnectionMode.SMART_RU_DIRECT;
        // apply writes asynchronously: this process can read the new value at once, but it may
        // reach disk later.
        prefs(context).edit().putString(MODE, safeMode.name()).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
