/*
 * Unit checks of the stores and parsers behind the main screen: DirectAppStore's listing and
 * seeding, SiteRuleStore's catalog search and save, VkTurnSettings.parse with its readiness and
 * summary texts, and LocalLog's size cap. Apps are installed into the Robolectric package manager
 * through AppDriver, and the stores persist through the application Context.
 */
package ru.ralsaria.safebridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules behind the screen's sections: direct apps, site rules, VK TURN settings, local log. */
@RunWith(RobolectricTestRunner.class)
public class SectionRulesTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void directAppsSuggestByPackageOrLabelButNeverBrowsers() {
        AppDriver.installApp("org.example.notes", "Заметки");
        AppDriver.installApp("com.x.ru.ozon.shop", "Shop");
        AppDriver.installApp("org.example.cab", "Такси рядом");
        AppDriver.installApp("com.yandex.browser", "Яндекс");
        AppDriver.installApp("org.example.web", "Яндекс Браузер");
        AppDriver.installApp("org.example.maps", "Google Maps");
        List<String> listed = new ArrayList<>();
        for (DirectAppStore.AppEntry entry : DirectAppStore.installedLaunchableApps(app)) {
            listed.add(entry.packageName + (entry.suggested ? "+" : ""));
        }
        // Suggested apps, marked with "+", come first, then other apps, then browsers. An app can
        // be suggested by its package or by its label. Browsers are never suggested, whether they
        // are named by package or by label.
        assertEquals(Arrays.asList("com.x.ru.ozon.shop+", "org.example.cab+",
                "org.example.maps", "org.example.notes", "com.yandex.browser", "org.example.web"), listed);
    }

    @Test
    public void directAppsAreSeededOnceThenOnlyMerged() {
        AppDriver.installApp("ru.sberbankmobile", "СберБанк");
        AppDriver.installApp("org.example.notes", "Заметки");
        // The first load seeds the suggested installed apps, here just the bank package; the notes
        // app is not included.
        assertEquals(new HashSet<>(Arrays.asList("ru.sberbankmobile")), DirectAppStore.load(app));
        AppDriver.installApp("ru.ozon.app", "Ozon");
        // Apps installed after seeding are not added by load alone.
        assertEquals(new HashSet<>(Arrays.asList("ru.sberbankmobile")), DirectAppStore.load(app));
        DirectAppStore.mergeSuggested(app);
        assertEquals(new HashSet<>(Arrays.asList("ru.sberbankmobile", "ru.ozon.app")), DirectAppStore.load(app));
        DirectAppStore.save(app, new HashSet<>(Arrays.asList("ru.sberbankmobile")));
        DirectAppStore.mergeSuggested(app);
        // mergeSuggested does not bring back a suggested app that a later save dropped.
        assertEquals(new HashSet<>(Arrays.asList("ru.sberbankmobile")), DirectAppStore.load(app));
    }

    @Test
    public void siteSearchMatchesLabelsKeywordsAndDomains() {
        // A blank query returns the catalog list itself, not a copy.
        assertSame(SiteRuleStore.catalog(), SiteRuleStore.search("  "));
        // Matching ignores case and surrounding spaces; a keyword finds two items, in catalog
        // order.
        assertEquals(Arrays.asList("rutube", "youtube"), ids(SiteRuleStore.search(" ВИДЕО ")));
        // A domain query finds the item that owns that domain.
        assertEquals(Arrays.asList("wildberries"), ids(SiteRuleStore.search("wb.ru")));
        assertEquals(Arrays.asList(), ids(SiteRuleStore.search("нет такого")));
    }

    @Test
    public void siteSaveKeepsOnlyCatalogIds() {
        SiteRuleStore.save(app, new HashSet<>(Arrays.asList("gosuslugi", "youtube", "unknown")));
        // Unknown ids are dropped on save, and saving null clears the selection.
        assertEquals(new HashSet<>(Arrays.asList("gosuslugi", "youtube")), SiteRuleStore.load(app));
        SiteRuleStore.save(app, null);
        assertEquals("Сайты: дополнительных правил нет", SiteRuleStore.selectedSummary(app));
    }

    private static List<String> ids(List<SiteRuleStore.CatalogItem> items) {
        List<String> ids = new ArrayList<>();
        for (SiteRuleStore.CatalogItem item : items) ids.add(item.id);
        return ids;
    }

    @Test
    public void vkTurnLinesSplitOnEqualsBeforeColon() {
        VkTurnSettings s = VkTurnSettings.parse("# comment\nTurn-User: alice\npassword = p:w\nserver=turn.example:5000\n"
                + "port=6000\nprotocol=TCP\npeer=gw.example\nnonsense");
        // "Turn-User: alice" has no "=", so it splits on the colon. "password = p:w" splits on "="
        // first, so the colon stays in the value. The comment line and "nonsense" are ignored.
        assertEquals("alice", s.username);
        assertEquals("p:w", new String(s.passwordCopy()));
        // port=6000 overrides the port given with server, and TCP is kept but later refused by
        // readinessError.
        assertEquals("turn.example:6000/TCP", s.turnHost + ":" + s.turnPort + "/" + s.protocol);
        // A peer with no port gets the gateway port 56000.
        assertEquals("gw.example:56000", s.gatewayHost + ":" + s.gatewayPort);
        assertEquals("VK TURN: сейчас поддерживается только UDP TURN.", s.readinessError());
    }

    @Test
    public void vkTurnHostPortForms() {
        assertEquals("turn.example:3479", turn("turn:turn.example:3479"));
        assertEquals("turn.example:5349", turn("turns://turn.example:5349/path"));
        assertEquals("2001:db8::1:5349", turn("[2001:db8::1]:5349"));
        assertEquals("2001:db8::1:3478", turn("2001:db8::1"));
        // An IPv6 address needs brackets to carry a port. A bare IPv6 address, or a port above
        // 65535, falls back to 3478.
        assertEquals("turn.example:3478", turn("turn.example:70000"));
        VkTurnSettings json = VkTurnSettings.parse("{\"turn\":\"turn.example:5000\",\"port\":\"6000\",\"gateway_host\":\"gw\"}");
        // In JSON, "port" overrides the port in "turn", and gateway_host takes the 56000 default.
        assertEquals("turn.example:6000 gw:56000", json.turnHost + ":" + json.turnPort + " " + json.gatewayHost + ":" + json.gatewayPort);
    }

    private static String turn(String value) {
        VkTurnSettings s = VkTurnSettings.parse("turn=" + value);
        return s.turnHost + ":" + s.turnPort;
    }

    @Test
    public void vkTurnTtlIsFlooredAndDefaultsOnlyInLines() {
        long now = System.currentTimeMillis();
        // A ttl of 10 seconds is raised to a floor of 30 seconds.
        assertNear(now + 30_000, VkTurnSettings.parse("ttl=10").expiresAtEpochMs);
        // In line form, an unreadable expiry becomes 600 seconds. A JSON ttl of "soon" gives 0
        // instead, which the later tests show as no expiry.
        assertNear(now + 600_000, VkTurnSettings.parse("expires_in=soon").expiresAtEpochMs);
        assertNear(now + 120_000, VkTurnSettings.parse("{\"ttl\":120}").expiresAtEpochMs);
        assertEquals(0L, VkTurnSettings.parse("{\"ttl\":\"soon\"}").expiresAtEpochMs);
        // An explicit expires_at_ms wins over ttl.
        assertEquals(5L, VkTurnSettings.parse("{\"expires_at_ms\":5,\"ttl\":120}").expiresAtEpochMs);
        VkTurnSettings expired = VkTurnSettings.parse("turn=t\nuser=u\npass=p\npeer=g\nexpires_at_ms=5");
        // A timestamp of 5 ms is long past, so otherwise complete settings count as expired.
        assertEquals("VK TURN: credentials истекли, вставьте свежие.", expired.readinessError());
    }

    private static void assertNear(long expected, long actual) {
        // Allows five seconds, because parse reads the clock after the test does.
        assertTrue(actual + " not near " + expected, Math.abs(actual - expected) < 5_000);
    }

    @Test
    public void vkTurnCallLinkAloneIsNotReadyAndBadJsonIsEmpty() {
        VkTurnSettings link = VkTurnSettings.parse("https://vk.com/call/join/abc");
        assertEquals("https://vk.com/call/join/abc", link.sourceLink);
        assertEquals("https://vk.com/call/join/abc", VkTurnSettings.parse("call_link=https://vk.com/call/join/abc").sourceLink);
        // A call link alone, bare or given as call_link, is kept as sourceLink but is not enough
        // to connect.
        assertTrue(link.readinessError().startsWith("VK TURN: ссылка сохранена, но credentials ещё не получены."));
        VkTurnSettings ready = VkTurnSettings.parse("turn=t\nuser=u\npass=p\npeer=g\nhttps://vk.com/call/join/abc");
        // A call link placed next to full credentials is named in the summary as source=vk_call.
        assertTrue(ready.redactedSummary().endsWith("ttl=без срока, source=vk_call"));
        assertSame(VkTurnSettings.EMPTY, VkTurnSettings.parse("{\"turn\":"));
        // Broken JSON and blank input both yield the shared EMPTY instance.
        assertSame(VkTurnSettings.EMPTY, VkTurnSettings.parse(" \n "));
    }

    @Test
    public void localLogKeepsTheNewestCharacters() {
        for (int i = 0; i < 600; i++) LocalLog.write(app, "строка " + i);
        String log = LocalLog.read(app);
        // Six hundred entries exceed the cap, so exactly 12,000 characters remain, keeping the
        // newest lines and dropping the oldest.
        assertEquals(12_000, log.length());
        assertTrue(log.endsWith("  строка 599\n"));
        assertFalse(log.contains("  строка 0\n"));
    }
}
