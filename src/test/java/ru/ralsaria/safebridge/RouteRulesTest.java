/*
 * Exercises three parts of the smart-mode route handling: RouteBudgetStore's route-count budget,
 * RouteCatalogCache's URL-keyed store, and RouteCatalogClient's download from the stub server. The
 * budget and cache tests read state that earlier calls in the same test wrote through the
 * application Context, so the order of calls inside each test matters.
 */
package ru.ralsaria.safebridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServerProcess;

/** RU routes in smart mode: budget tiers, the catalog cache, the catalog download. */
@RunWith(RobolectricTestRunner.class)
public class RouteRulesTest {
    /**
     * Served by the stub server process started in startServers; the download test also uses it as
     * the cache key.
     */
    private static final String CATALOG = "https://activation.service.example:8443/routes/ru-ipv4.txt";
    private final Context app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServers() throws Exception {
        StubServerProcess.start();
    }

    @Test
    public void budgetStartsAt500AndGrowsOneTierPerSuccess() {
        // The budget starts at 500 and is capped by the maximum passed in, so a maximum of 300
        // gives 300.
        assertEquals(500, RouteBudgetStore.preferredBudget(app, 3200));
        assertEquals(300, RouteBudgetStore.preferredBudget(app, 300));
        RouteBudgetStore.markSuccess(app, 3200, 500);
        // A success raises the budget one 500 tier, from 500 to 1000; a success at 2900 reaches
        // the 3200 cap.
        assertEquals(1000, RouteBudgetStore.preferredBudget(app, 3200));
        RouteBudgetStore.markSuccess(app, 3200, 2900);
        assertEquals(3200, RouteBudgetStore.preferredBudget(app, 3200));
    }

    @Test
    public void failureStepsBackToTheFloorAndGrowthStopsBelowTheFirstFailedSize() {
        // A failure at 1800 returns 500 less, 1300, and the preferred budget drops to the 1000
        // tier.
        assertEquals(1300, RouteBudgetStore.markFailureAndReduce(app, 1800));
        assertEquals(1000, RouteBudgetStore.preferredBudget(app, 3200));
        RouteBudgetStore.markSuccess(app, 3200, 1000);
        assertEquals(1500, RouteBudgetStore.preferredBudget(app, 3200));
        RouteBudgetStore.markSuccess(app, 3200, 1500);
        // Growing from 1500 would reach 2000, which is not below the failed size of 1800, so the
        // budget stays at 1500.
        assertEquals(1500, RouteBudgetStore.preferredBudget(app, 3200));
        assertEquals(1000, RouteBudgetStore.markFailureAndReduce(app, 1500));
        RouteBudgetStore.markSuccess(app, 3200, 1000);
        // After a failure at 1500, a success at 1000 cannot grow past 1000, because the next tier
        // equals the failed size.
        assertEquals(1000, RouteBudgetStore.preferredBudget(app, 3200));

        assertEquals(500, RouteBudgetStore.markFailureAndReduce(app, 800));
        assertEquals(0, RouteBudgetStore.markFailureAndReduce(app, 500));
        // Once a failure drives the budget to 0, every maximum yields 0, even 300.
        assertEquals(0, RouteBudgetStore.preferredBudget(app, 3200));
        assertEquals(0, RouteBudgetStore.preferredBudget(app, 300));
    }

    @Test
    public void cacheServesOnlyTheSameUrlForTwelveHours() {
        List<String> routes = Arrays.asList("77.88.0.0/18", "5.45.192.0/18");
        RouteCatalogCache.save(app, CATALOG, routes);
        assertEquals(routes, RouteCatalogCache.loadFresh(app, CATALOG));
        // A different query string is a different URL, so nothing is served for it.
        assertEquals(Collections.emptyList(), RouteCatalogCache.loadFresh(app, CATALOG + "?v=2"));
        ageBy(11L * 60 * 60 * 1000);
        assertEquals(routes, RouteCatalogCache.loadFresh(app, CATALOG));
        ageBy(12L * 60 * 60 * 1000 + 60_000);
        // Eleven hours old is still fresh; twelve hours and one minute is not.
        assertEquals(Collections.emptyList(), RouteCatalogCache.loadFresh(app, CATALOG));
    }

    private void ageBy(long ms) {
        // Writes the cache's timestamp directly, so the preference file name and key must match
        // the ones RouteCatalogCache uses.
        app.getSharedPreferences("safebridge_routes", Context.MODE_PRIVATE).edit()
                .putLong("updated_at", System.currentTimeMillis() - ms).commit();
    }

    @Test
    public void catalogKeepsOnlyCidrLinesAndRefusesNon2xx() throws Exception {
        // Only the eight CIDR lines are kept, in the order served.
        assertEquals(Arrays.asList("77.88.0.0/18", "87.250.224.0/19", "5.255.192.0/18", "93.158.128.0/18",
                "95.108.128.0/17", "213.180.192.0/19", "178.154.128.0/18", "5.45.192.0/18"),
                RouteCatalogClient.fetchRuIpv4(CATALOG));
        // A 404 must surface as an IOException whose message carries the HTTP status.
        assertEquals("Каталог маршрутов недоступен: HTTP 404", assertThrows(IOException.class,
                () -> RouteCatalogClient.fetchRuIpv4("https://activation.service.example:8443/routes/missing.txt")).getMessage());
    }
}
