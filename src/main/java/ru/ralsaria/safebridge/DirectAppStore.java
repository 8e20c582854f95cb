/*
 * Keeps a persisted set of package names for apps chosen to go direct, in a private
 * SharedPreferences file, and builds the picker list of installed apps. The first read seeds the
 * set with every installed launchable app that the marker lists classify as suggested. Later,
 * mergeSuggested adds only suggested apps that have appeared since the previous merge. load always
 * calls ensureSeeded first, and save trims entries, drops blanks and this app's own package, and
 * marks the store as seeded.
 */
package ru.ralsaria.safebridge;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class DirectAppStore {
    private static final String PREFS = "safebridge_direct_apps";
    private static final String PACKAGES = "packages";
    private static final String SEEDED = "seeded";
    private static final String SEEN_SUGGESTED = "seen_suggested";

    /**
     * Matched against the lowercased package name as a prefix or after a dot, so "ru.sberbank"
     * also covers "ru.sberbankmobile" and "x.ru.ozon" matches "ru.ozon".
     */
    private static final String[] PACKAGE_MARKERS = new String[]{
            "com.gosuslugi", "ru.gosuslugi", "ru.gosuslugi.pos", "ru.rostel",
            "ru.yandex", "com.yandex", "ru.yandex.taxi", "ru.yandex.music", "ru.yandex.market", "ru.yandex.searchplugin", "ru.yandex.yandexmaps",
            "ru.ozon", "com.ozon", "com.wildberries", "ru.wildberries",
            "com.vkontakte.android", "ru.vk", "ru.ok.android", "ru.avito", "com.avito", "ru.oneme.app", "ru.max", "com.max",
            "ru.sberbank", "com.sberbank", "ru.sberbankmobile", "ru.domclick", "ru.tinkoff", "com.idamob.tinkoff.android", "ru.tbank", "com.tbank", "ru.vtb", "ru.alfabank", "ru.gazprombank", "ru.raiffeisen", "ru.pochtabank", "ru.rshb", "ru.openbank", "ru.mirpay", "ru.yoomoney",
            "ru.magnit", "ru.x5", "ru.pyaterochka", "ru.perekrestok", "ru.fixprice", "ru.lenta", "ru.dublgis",
            "ru.rutube", "ru.kinopoisk", "ru.ivi", "ru.okko", "ru.more", "ru.kion", "ru.wink",
            "ru.mts", "ru.megafon", "ru.beeline", "ru.tele2", "ru.rostel",
            "ru.nalog", "ru.mos", "ru.rzd", "ru.mosgorpass", "ru.mail", "ru.tamtam", "ru.hh", "ru.drom",
            "ru.litres", "ru.dns-shop", "ru.mvideo", "ru.eldorado", "ru.citilink", "ru.lamoda", "ru.detmir", "ru.samokat", "ru.delivery", "ru.sportmaster"
    };

    /**
     * Matched as plain substrings of the lowercased label, so short entries such as "vk" or "hh"
     * hit any label that contains those letters.
     */
    private static final String[] LABEL_MARKERS = new String[]{
            "госуслуг", "госключ", "ростелеком", "яндекс", "yandex", "такси", "карты", "музыка", "маркет",
            "ozon", "озон", "wildberries", "вайлдберриз", "авито", "avito", "вконтакте", "vk", "max", "макс",
            "сбер", "sber", "домклик", "тинькофф", "tinkoff", "t-bank", "т-банк", "альфа", "alfa", "втб", "vtb",
            "газпромбанк", "райффайзен", "почта банк", "россельхозбанк", "открытие", "юмoney", "юmoney", "mir pay", "мир pay",
            "магнит", "пятёрочка", "пятерочка", "перекрёсток", "перекресток", "fix price", "фикс прайс",
            "лента", "2гис", "2gis", "rutube", "рутуб", "кинопоиск", "ivi", "иви", "okko", "окко",
            "wink", "kion", "мтс", "megafon", "мегафон", "beeline", "билайн", "tele2", "ростелеком",
            "налог", "mos.ru", "ржд", "тройка", "почта", "hh", "drom", "дром", "литрес",
            "dns", "днс", "м.видео", "m.video", "эльдорадо", "citilink", "ситилинк",
            "lamoda", "ламода", "детский мир", "самокат", "delivery", "спортмастер"
    };

    /**
     * Browsers are checked before the suggestion markers, so "com.yandex.browser" is not suggested
     * even though it also starts with "com.yandex".
     */
    private static final String[] BROWSER_PACKAGE_MARKERS = new String[]{
            "com.android.chrome", "com.chrome", "org.mozilla", "com.opera", "com.brave",
            "com.microsoft.emmx", "com.duckduckgo", "com.yandex.browser", "ru.yandex.browser",
            "com.kiwibrowser", "mark.via", "com.vivaldi"
    };

    private static final String[] BROWSER_LABEL_MARKERS = new String[]{
            "browser", "браузер", "chrome", "firefox", "opera", "brave", "edge", "duckduckgo", "vivaldi"
    };

    /**
     * One row of the picker; suggested is fixed when the entry is built from the marker lists.
     */
    static final class AppEntry {
        final String packageName;
        final String label;
        final boolean suggested;

        AppEntry(String packageName, String label, boolean suggested) {
            this.packageName = packageName;
            // A null or blank label falls back to the package name, so the label sort never sees
            // null.
            this.label = label == null || label.trim().isEmpty() ? packageName : label.trim();
            this.suggested = suggested;
        }

        /**
         * Two lines: the label, with a badge if suggested, then the package name.
         */
        String displayName() {
            String badge = suggested ? "  • рекомендовано" : "";
            return label + badge + "\n" + packageName;
        }
    }

    private DirectAppStore() {
    }

    /**
     * Runs its body only once per prefs file; save also sets SEEDED, so a save made before the
     * first load skips seeding.
     */
    static void ensureSeeded(Context context) {
        SharedPreferences prefs = prefs(context);
        if (prefs.getBoolean(SEEDED, false)) {
            return;
        }
        LinkedHashSet<String> packages = new LinkedHashSet<>();
        for (AppEntry entry : installedLaunchableApps(context)) {
            if (entry.suggested) {
                packages.add(entry.packageName);
            }
        }
        // apply writes asynchronously, but SharedPreferences updates its in-memory copy at once,
        // so a following read already sees the seed.
        prefs.edit().putStringSet(PACKAGES, packages).putBoolean(SEEDED, true).apply();
    }

    /**
     * Only ever adds packages; it never removes one the user deselected.
     */
    static void mergeSuggested(Context context) {
        LinkedHashSet<String> packages = new LinkedHashSet<>(load(context));
        // Since packages only grows, a changed size means at least one new suggestion was added.
        int before = packages.size();
        // Suggested apps seen at the last merge (at first, the seeded ones) are not new, so one
        // that the user removed stays removed.
        Set<String> seen = prefs(context).getStringSet(SEEN_SUGGESTED, packages);
        LinkedHashSet<String> suggested = new LinkedHashSet<>();
        for (AppEntry entry : installedLaunchableApps(context)) {
            if (entry.suggested) {
                suggested.add(entry.packageName);
                if (!seen.contains(entry.packageName)) packages.add(entry.packageName);
            }
        }
        // Replaced with the current suggestions, so an app that is uninstalled and later
        // reinstalled counts as new again and is re-added.
        prefs(context).edit().putStringSet(SEEN_SUGGESTED, suggested).apply();
        // Skips the write when nothing new appeared.
        if (packages.size() != before) {
            save(context, packages);
        }
    }

    /**
     * Returns a copy, because the set SharedPreferences returns must not be modified, so callers
     * may edit the result and pass it to save.
     */
    static Set<String> load(Context context) {
        ensureSeeded(context);
        return new LinkedHashSet<>(prefs(context).getStringSet(PACKAGES, Collections.<String>emptySet()));
    }

    /**
     * Trimming happens before deduplication, so " ru.x " and "ru.x" end up as one entry.
     */
    static void save(Context context, Set<String> packages) {
        LinkedHashSet<String> cleaned = new LinkedHashSet<>();
        String ownPackage = context.getPackageName();
        for (String packageName : packages) {
            if (packageName != null && !packageName.trim().isEmpty() && !ownPackage.equals(packageName.trim())) {
                cleaned.add(packageName.trim());
            }
        }
        prefs(context).edit().putStringSet(PACKAGES, cleaned).putBoolean(SEEDED, true).apply();
    }

    /**
     * Lists apps with a launcher activity, one entry per package, suggested first and then by
     * label ignoring case.
     */
    static List<AppEntry> installedLaunchableApps(Context context) {
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> resolved = pm.queryIntentActivities(intent, 0);
        ArrayList<AppEntry> apps = new ArrayList<>();
        LinkedHashSet<String> seen = new LinkedHashSet<>();
        String ownPackage = context.getPackageName();
        for (ResolveInfo info : resolved) {
            if (info.activityInfo == null || info.activityInfo.packageName == null) {
                continue;
            }
            String packageName = info.activityInfo.packageName;
            // A package with several launcher activities is kept once, with the label of the first
            // one returned.
            if (ownPackage.equals(packageName) || !seen.add(packageName)) {
                continue;
            }
            String label = String.valueOf(info.loadLabel(pm));
            apps.add(new AppEntry(packageName, label, isSuggested(packageName, label)));
        }
        // Suggested entries sort before the others; within each group, labels compare
        // case-insensitively.
        apps.sort((left, right) -> {
            if (left.suggested != right.suggested) {
                return left.suggested ? -1 : 1;
            }
            return left.label.compareToIgnoreCase(right.label);
        });
        return apps;
    }

    /**
     * Reading through load may trigger the first seed.
     */
    static String selectedSummary(Context context) {
        Set<String> selected = load(context);
        if (selected.isEmpty()) {
            return "Приложения напрямую не выбраны.";
        }
        return "Приложения напрямую: " + selected.size()
                + ". РФ-приложения обходят VPN, остальное идёт через VPN.";
    }

    /**
     * The browser check wins over every marker; after it, a package marker is tried first, then a
     * label marker.
     */
    private static boolean isSuggested(String packageName, String label) {
        String pkg = packageName.toLowerCase(Locale.ROOT);
        String name = label.toLowerCase(Locale.ROOT);
        if (looksLikeBrowser(pkg, name)) {
            return false;
        }
        for (String marker : PACKAGE_MARKERS) {
            if (pkg.startsWith(marker) || pkg.contains("." + marker)) {
                return true;
            }
        }
        for (String marker : LABEL_MARKERS) {
            if (name.contains(marker)) {
                return true;
            }
        }
        return false;
    }

    private static boolean looksLikeBrowser(String pkg, String label) {
        for (String marker : BROWSER_PACKAGE_MARKERS) {
            if (pkg.startsWith(marker) || pkg.contains("." + marker)) {
                return true;
            }
        }
        for (String marker : BROWSER_LABEL_MARKERS) {
            if (label.contains(marker)) {
                return true;
            }
        }
        return false;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
