/*
 * Keeps one route list in private preferences, together with the URL it came from and the time it
 * was saved. loadFresh returns it only for the same URL within 12 hours, and refresh downloads a
 * new list and overwrites it. An empty result means either a miss or a stored empty list.
 */
package ru.ralsaria.safebridge;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;

/** Caches the fetched route list per catalog URL to avoid repeated downloads. */
final class RouteCatalogCache {
    private static final String PREFS = "safebridge_routes";
    private static final String URL = "url";
    private static final String UPDATED_AT = "updated_at";
    private static final String ROUTES = "routes";
    /**
     * 12 hours in milliseconds (43,200,000).
     */
    private static final long MAX_AGE_MS = 12L * 60L * 60L * 1000L;

    private RouteCatalogCache() {}

    static List<String> loadFresh(Context context, String url) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String cachedUrl = prefs.getString(URL, "");
        long updatedAt = prefs.getLong(UPDATED_AT, 0L);
        // A different URL or an age over the limit counts as a miss; a clock set backwards gives a
        // negative age, which counts as fresh.
        if (!url.equals(cachedUrl) || System.currentTimeMillis() - updatedAt > MAX_AGE_MS)
            return Collections.emptyList();
        return decode(prefs.getString(ROUTES, "[]"));
    }

    /**
     * Overwrites whatever was stored, so only the latest URL's list is kept.
     */
    static void save(Context context, String url, List<String> routes) {
        JSONArray array = new JSONArray();
        for (String route : routes) array.put(route);
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(URL, url)
            .putLong(UPDATED_AT, System.currentTimeMillis())
            .putString(ROUTES, array.toString())
            .apply();
    }

    /**
     * If the download throws, save is never reached and the old entry stays.
     */
    static List<String> refresh(Context context, String url) throws Exception {
        List<String> routes = RouteCatalogClient.fetchRuIpv4(url);
        save(context, url, routes);
        return routes;
    }

    /**
     * Trims each entry and drops blank ones; malformed JSON yields an empty list instead of an
     * exception.
     */
    private static List<String> decode(String json) {
        try {
            JSONArray array = new JSONArray(json == null ? "[]" : json);
            ArrayList<String> routes = new ArrayList<>(array.length());
            for (int index = 0; index < array.length(); index++) {
                String route = array.optString(index, "").trim();
                if (!route.isEmpty()) routes.add(route);
            }
            return Collections.unmodifiableList(routes);
        } catch (Exception error) {
            return Collections.emptyList();
        }
    }
}
