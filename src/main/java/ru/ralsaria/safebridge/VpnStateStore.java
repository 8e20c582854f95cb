/*
 * Persists the latest VPN status and error text in a private SharedPreferences file and reads them
 * back as an immutable snapshot. save replaces null with empty strings, derives three boolean
 * flags from the status and stamps the current wall-clock time. load returns empty strings, false
 * and 0 for keys never written. clear removes every key in the file. Writes go through apply,
 * which updates the in-memory values at once and writes to disk in the background, so a load right
 * after save already sees the new values.
 */
package ru.ralsaria.safebridge;

import android.content.Context;
import android.content.SharedPreferences;

final class VpnStateStore {
    private static final String PREFS = "safebridge_vpn_state";
    private static final String STATUS = "status";
    private static final String ERROR = "error";
    private static final String CONNECTED = "connected";
    private static final String CONNECTING = "connecting";
    private static final String DISCONNECTING = "disconnecting";
    private static final String UPDATED_AT = "updated_at";

    private VpnStateStore() {
    }

    static void save(Context context, String status, String error) {
        String safeStatus = status == null ? "" : status;
        String safeError = error == null ? "" : error;
        // Flags come from exact, case-sensitive matches against the status text, so at most one is
        // true. A status such as "Connected" or "idle" leaves all three false.
        boolean connected = CONNECTED.equals(safeStatus);
        boolean connecting = CONNECTING.equals(safeStatus);
        boolean disconnecting = DISCONNECTING.equals(safeStatus);
        prefs(context).edit()
                .putString(STATUS, safeStatus)
                .putString(ERROR, safeError)
                .putBoolean(CONNECTED, connected)
                .putBoolean(CONNECTING, connecting)
                .putBoolean(DISCONNECTING, disconnecting)
                .putLong(UPDATED_AT, System.currentTimeMillis())
                .apply();
    }

    static State load(Context context) {
        SharedPreferences values = prefs(context);
        // With nothing saved, or after clear, every field takes its default, so an updatedAt of 0
        // means no save has happened since the file was last emptied.
        return new State(
                values.getString(STATUS, ""),
                values.getString(ERROR, ""),
                values.getBoolean(CONNECTED, false),
                values.getBoolean(CONNECTING, false),
                values.getBoolean(DISCONNECTING, false),
                values.getLong(UPDATED_AT, 0)
        );
    }

    static void clear(Context context) {
        prefs(context).edit().clear().apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Immutable snapshot returned by load; the constructor also turns null strings into "" so
     * readers never need null checks.
     */
    static final class State {
        final String status;
        final String error;
        final boolean connected;
        final boolean connecting;
        final boolean disconnecting;
        final long updatedAt;

        State(String status, String error, boolean connected, boolean connecting, boolean disconnecting, long updatedAt) {
            this.status = status == null ? "" : status;
            this.error = error == null ? "" : error;
            this.connected = connected;
            this.connecting = connecting;
            this.disconnecting = disconnecting;
            this.updatedAt = updatedAt;
        }
    }
}
