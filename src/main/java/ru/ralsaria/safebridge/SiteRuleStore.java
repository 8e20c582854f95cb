/*
 * Keeps a fixed catalog of sites, each marked to go either directly or through the VPN, together
 * with its domains and search keywords. The UI can filter the catalog with search, and the chosen
 * ids are stored in SharedPreferences through load and save. resolveSelected reads that selection
 * and resolves every domain of each chosen entry to IPv4 addresses with blocking DNS lookups.
 * Direct entries become /32 ranges and VPN entries become bare addresses, returned in a
 * ResolvedRules together with counts of chosen entries and of failed domains. Every method that
 * reads the selection walks CATALOG in its own order, so ids not in the catalog have no effect.
 */
package ru.ralsaria.safebridge;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class SiteRuleStore {
    /**
     * SharedPreferences file name; SELECTED is the key of the string set that holds the chosen
     * catalog ids.
     */
    private static final String PREFS = "safebridge_site_rules";
    private static final String SELECTED = "selected";

    /**
     * Ids must be unique, because the selection is stored by id alone. Catalog order decides the
     * order of search results and of the resolved addresses.
     */
    private static final List<CatalogItem> CATALOG = Collections.unmodifiableList(Arrays.asList(
            direct("gosuslugi", "Госуслуги", "Государственные сервисы РФ",
                    domains("gosuslugi.ru", "esia.gosuslugi.ru", "esia-portal1.gosuslugi.ru"),
                    keywords("госуслуги", "esia", "гос услуги")),
            direct("yandex", "Яндекс", "Поиск, Go, Музыка, Книги и сервисы",
                    domains("yandex.ru", "ya.ru", "yastatic.net", "yandex.net", "yandex.com"),
                    keywords("яндекс", "такси", "go", "музыка", "книги")),
            direct("ozon", "Ozon", "Маркетплейс",
                    domains("ozon.ru", "ozonusercontent.com"),
                    keywords("озон", "ozon")),
            direct("wildberries", "Wildberries", "Маркетплейс",
                    domains("wildberries.ru", "wbbasket.ru", "wb.ru"),
                    keywords("вайлдберриз", "вб", "wildberries")),
            direct("vk", "ВКонтакте", "VK и медиасервисы",
                    domains("vk.com", "vk.ru", "userapi.com", "vkuseraudio.net", "vk-cdn.net"),
                    keywords("вк", "вконтакте", "vk")),
            direct("max", "MAX", "Мессенджер MAX",
                    domains("max.ru", "max-messenger.ru"),
                    keywords("макс", "max")),
            direct("avito", "Авито", "Объявления",
                    domains("avito.ru", "avito.st"),
                    keywords("авито", "avito")),
            direct("tbank", "Т-Банк", "Банк и терминал",
                    domains("tbank.ru", "tinkoff.ru", "tinkoffjournal.ru"),
                    keywords("тинькофф", "т банк", "терминал")),
            direct("sber", "Сбер", "Банк и экосистема",
                    domains("sber.ru", "sberbank.ru", "sberbank.com"),
                    keywords("сбер", "сбербанк")),
            direct("2gis", "2ГИС", "Карты и навигация",
                    domains("2gis.ru", "2gis.com"),
                    keywords("2гис", "дубльгис", "карты")),
            direct("rutube", "Rutube", "Российское видео",
                    domains("rutube.ru", "rutubevideo.ru"),
                    keywords("рутуб", "rutube")),
            direct("kinopoisk", "Кинопоиск", "Фильмы и сериалы",
                    domains("kinopoisk.ru", "kp.ru"),
                    keywords("кинопоиск", "фильмы")),

            vpn("chatgpt", "ChatGPT", "Всегда через VPN",
                    domains("chatgpt.com", "openai.com", "oaistatic.com", "oaiusercontent.com"),
                    keywords("чатгпт", "chat gpt", "openai", "gpt")),
            vpn("youtube", "YouTube", "Всегда через VPN",
                    domains("youtube.com", "googlevideo.com", "ytimg.com", "youtu.be"),
                    keywords("ютуб", "youtube", "видео")),
            vpn("google", "Google", "Всегда через VPN",
                    domains("google.com", "googleapis.com", "gstatic.com"),
                    keywords("гугл", "google")),
            vpn("instagram", "Instagram", "Всегда через VPN",
                    domains("instagram.com", "cdninstagram.com"),
                    keywords("инстаграм", "instagram")),
            vpn("discord", "Discord", "Всегда через VPN",
                    domains("discord.com", "discord.gg", "discordapp.com"),
                    keywords("дискорд", "discord"))
    ));

    /**
     * DIRECT entries end up in directCidrs as /32 ranges; VPN entries end up in forceVpnIpv4 as
     * bare addresses.
     */
    enum Direction {
        DIRECT,
        VPN
    }

    static final class CatalogItem {
        final String id;
        final String label;
        final String subtitle;
        final Direction direction;
        final List<String> domains;
        final List<String> keywords;

        CatalogItem(String id, String label, String subtitle, Direction direction,
                    List<String> domains, List<String> keywords) {
            this.id = id;
            this.label = label;
            this.subtitle = subtitle;
            this.direction = direction;
            this.domains = domains;
            this.keywords = keywords;
        }

        /**
         * The query must already be normalized, which search does. Each field is normalized here
         * and tested as a substring, so the query "go" matches gosuslugi by its id, yandex by a
         * keyword, youtube through googlevideo.com, and google.
         */
        boolean matches(String query) {
            if (normalize(label).contains(query) || normalize(subtitle).contains(query) || normalize(id).contains(query)) {
                return true;
            }
            for (String domain : domains) {
                if (normalize(domain).contains(query)) return true;
            }
            for (String keyword : keywords) {
                if (normalize(keyword).contains(query)) return true;
            }
            return false;
        }
    }

    /**
     * selectedCount counts chosen catalog entries, not addresses; failedDomains counts domains
     * that gave no IPv4 address.
     */
    static final class ResolvedRules {
        final List<String> directCidrs;
        final List<String> forceVpnIpv4;
        final int selectedCount;
        final int failedDomains;

        ResolvedRules(List<String> directCidrs, List<String> forceVpnIpv4, int selectedCount, int failedDomains) {
            // unmodifiableList is a read-only view and not a copy, so the lists passed in should
            // not be held or changed elsewhere; resolveSelected passes fresh ArrayLists.
            this.directCidrs = Collections.unmodifiableList(directCidrs);
            this.forceVpnIpv4 = Collections.unmodifiableList(forceVpnIpv4);
            this.selectedCount = selectedCount;
            this.failedDomains = failedDomains;
        }

        /**
         * No addresses and zero counts.
         */
        static ResolvedRules empty() {
            return new ResolvedRules(Collections.<String>emptyList(), Collections.<String>emptyList(), 0, 0);
        }
    }

    private SiteRuleStore() {
    }

    static List<CatalogItem> catalog() {
        return CATALOG;
    }

    /**
     * A null or blank query returns the shared CATALOG itself; any other query returns a new list
     * in catalog order, which may be empty.
     */
    static List<CatalogItem> search(String query) {
        String normalized = normalize(query);
        if (normalized.isEmpty()) return CATALOG;
        ArrayList<CatalogItem> result = new ArrayList<>();
        for (CatalogItem item : CATALOG) {
            if (item.matches(normalized)) {
                result.add(item);
            }
        }
        return result;
    }

    static Set<String> load(Context context) {
        // The set returned by getStringSet must not be modified, so it is copied into a new set
        // that callers may change freely.
        return new LinkedHashSet<>(prefs(context).getStringSet(SELECTED, Collections.<String>emptySet()));
    }

    /**
     * Only ids present in the catalog are stored, so stale or unknown ids are dropped and null
     * saves an empty selection. apply writes asynchronously.
     */
    static void save(Context context, Set<String> selected) {
        LinkedHashSet<String> filtered = new LinkedHashSet<>();
        Set<String> allowed = new LinkedHashSet<>();
        for (CatalogItem item : CATALOG) allowed.add(item.id);
        if (selected != null) {
            for (String id : selected) {
                if (allowed.contains(id)) filtered.add(id);
            }
        }
        prefs(context).edit().putStringSet(SELECTED, filtered).apply();
    }

    /**
     * Only catalog entries are counted, so a stored selection made only of unknown ids gives "0
     * напрямую, 0 через VPN" instead of the "no rules" text.
     */
    static String selectedSummary(Context context) {
        Set<String> selected = load(context);
        if (selected.isEmpty()) return "Сайты: дополнительных правил нет";
        int direct = 0;
        int vpn = 0;
        for (CatalogItem item : CATALOG) {
            if (!selected.contains(item.id)) continue;
            if (item.direction == Direction.DIRECT) direct++;
            else vpn++;
        }
        return "Сайты: " + direct + " напрямую, " + vpn + " через VPN";
    }

    /**
     * Performs network DNS lookups, so it blocks the calling thread. The LinkedHashSets drop
     * addresses shared by several domains while keeping the order in which they were first seen.
     */
    static ResolvedRules resolveSelected(Context context) {
        Set<String> selected = load(context);
        LinkedHashSet<String> direct = new LinkedHashSet<>();
        LinkedHashSet<String> vpn = new LinkedHashSet<>();
        int selectedCount = 0;
        int failed = 0;
        for (CatalogItem item : CATALOG) {
            if (!selected.contains(item.id)) continue;
            selectedCount++;
            for (String domain : item.domains) {
                // A domain counts as failed once, whether the lookup threw or returned only IPv6
                // addresses. For example, three domains with one unresolved give failed = 1.
                boolean ok = false;
                try {
                    for (InetAddress address : InetAddress.getAllByName(domain)) {
                        if (address instanceof Inet4Address) {
                            String ip = address.getHostAddress();
                            // /32 marks one single host, so only that address goes direct.
                            if (item.direction == Direction.DIRECT) direct.add(ip + "/32");
                            else vpn.add(ip);
                            ok = true;
                        }
                    }
                } catch (Exception ignored) {
                    // Домен не разрешился — он учитывается в failed.
                }
                if (!ok) failed++;
            }
        }
        return new ResolvedRules(new ArrayList<>(direct), new ArrayList<>(vpn), selectedCount, failed);
    }

    private static CatalogItem direct(String id, String label, String subtitle,
                                      List<String> domains, List<String> keywords) {
        return new CatalogItem(id, label, subtitle, Direction.DIRECT, domains, keywords);
    }

    private static CatalogItem vpn(String id, String label, String subtitle,
                                   List<String> domains, List<String> keywords) {
        return new CatalogItem(id, label, subtitle, Direction.VPN, domains, keywords);
    }

    private static List<String> domains(String... values) {
        return Collections.unmodifiableList(Arrays.asList(values));
    }

    private static List<String> keywords(String... values) {
        return Collections.unmodifiableList(Arrays.asList(values));
    }

    /**
     * Locale.ROOT keeps lowercasing the same on every device locale; null becomes "", which search
     * treats as no filter.
     */
    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
