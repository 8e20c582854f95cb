/*
 * Keeps a rolling text log of timestamped lines in a private SharedPreferences entry, which write
 * appends to, read returns and clear removes.
 */
package ru.ralsaria.safebridge;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Small persistent log kept in SharedPreferences. */
final class LocalLog {
    private static final String PREFS = "safebridge_local_log";
    private static final String KEY = "lines";
    private static final int MAX_CHARS = 12_000;

    private LocalLog() {}

    static void write(Context context, String line) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The stamp holds the time of day only, in the device's default time zone.
        String stamp = new SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(new Date());
        String previous = prefs.getString(KEY, "");
        String next = (previous != null ? previous : "") + stamp + "  " + line + "\n";
        // Keeps only the newest 12,000 characters, so the oldest remaining line may start
        // mid-text.
        if (next.length() > MAX_CHARS) next = next.substring(next.length() - MAX_CHARS);
        prefs.edit().putString(KEY, next).apply();
    }

    static String read(Context context) {
        String text = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "");
        // A missing or empty entry is shown as a fixed placeholder message instead.
        return text == null || text.isEmpty() ? "Лог пока пустой." : text;
    }

    static void clear(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY).apply();
    }
}
