/*
 * Drives the app end to end. It activates a code, connects in smart mode, and checks that the
 * catalog ranges appear among the tunnel's excluded routes and that the log reports routes=8/8. It
 * then stops the stub servers, restarts the service with the connect intent and expects the same
 * ranges, which now come from the cached catalog.
 */
package ru.ralsaria.safebridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import stubs.ShadowVpnServiceBuilder;
import stubs.StubServerProcess;

/** Job 13: the route catalog's RU ranges go direct in smart mode, from the cache when the catalog is down. */
@RunWith(RobolectricTestRunner.class)
public class RuRoutesJobTest {
    @BeforeClass
    public static void startServers() throws Exception {
        StubServerProcess.start();
    }

    @Test
    public void smartModeExcludesTheCatalogRangesEvenWhenTheCatalogIsDown() throws Exception {
        MainActivity screen = AppDriver.open();
        AppDriver.activate(screen, "SB-TEST-0006");
        ServiceController<SafeBridgeVpnService> service = AppDriver.connect(screen);
        List<String> excluded = ShadowVpnServiceBuilder.lastTunnel.excludedRoutes;
        assertTrue(excluded.contains("77.88.0.0/18"));
        assertTrue(excluded.contains("213.180.192.0/19"));
        AppDriver.click(screen, "Обновить журнал");
        // The log is refreshed through the button before its text is read.
        assertTrue(screen.logText.getText().toString().contains("routes=8/8"));

        StubServerProcess.stop();
        try {
            // Starts the same service again with a fresh connect intent and start id 2.
            service.withIntent(AppDriver.connectIntent(screen)).startCommand(0, 2);
            AppDriver.await("reconnect", () -> AppDriver.status().equals("connected"));
            assertTrue(ShadowVpnServiceBuilder.lastTunnel.excludedRoutes.contains("77.88.0.0/18"));
        } finally {
            // The finally block restarts the stub servers even if the reconnect fails, so later
            // tests still find them.
            StubServerProcess.start();
        }
    }
}
