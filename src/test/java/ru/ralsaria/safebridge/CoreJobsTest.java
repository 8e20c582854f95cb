package ru.ralsaria.safebridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.widget.RadioButton;

import java.io.IOException;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;

import org.amnezia.awg.GoBackend;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import stubs.ShadowVpnServiceBuilder;
import stubs.StubServerProcess;

/** Jobs 1 to 5: activate, choose the mode, connect, disconnect, status, as a user does them. */
@RunWith(RobolectricTestRunner.class)
public class CoreJobsTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServers() throws Exception {
        StubServerProcess.start();
    }

    @Test
    public void activationKeepsTheProfileAndShowsRefusals() throws Exception {
        MainActivity screen = AppDriver.open();
        assertEquals("Устройство не активировано.", screen.activationText.getText().toString());
        AppDriver.activate(screen, "SB-TEST-0001");
        assertEquals("Устройство активировано.", screen.activationText.getText().toString());
        SafeBridgeProfile saved = SafeBridgeProfile.fromActivationResponse(new SecureProfileStore(app).loadProfileResponse());
        assertTrue(saved.awgAddress.startsWith("10.77.0."));

        AppDriver.click(screen, "Сбросить профиль");
        assertEquals("", new SecureProfileStore(app).loadProfileResponse());
        AppDriver.activate(screen, "SB-TEST-9999");
        assertEquals("Не удалось активировать: код не найден или уже недействителен. Получите новый код приложения в боте.",
                screen.activationText.getText().toString());
    }

    @Test
    public void chosenModeIsKept() {
        AppDriver.click(AppDriver.open(), ConnectionMode.FULL_TUNNEL.toString());
        assertEquals(ConnectionMode.FULL_TUNNEL, ConnectionPreferences.loadMode(app));
        assertTrue(((RadioButton) AppDriver.find(AppDriver.open(), ConnectionMode.FULL_TUNNEL.toString())).isChecked());
    }

    @Test
    public void connectWithoutActivationAsksForTheCode() throws Exception {
        MainActivity screen = AppDriver.open();
        AppDriver.connect(screen);
        assertEquals("Сначала активируйте устройство кодом из бота.", VpnStateStore.load(app).error);
        assertTrue(screen.statusText.getText().toString().endsWith("\nСначала активируйте устройство кодом из бота."));
    }

    @Test
    public void connectBuildsTheTunnelAndStartsTheEngine() throws Exception {
        MainActivity screen = AppDriver.open();
        AppDriver.activate(screen, "SB-TEST-0002");
        SafeBridgeProfile profile = SafeBridgeProfile.fromActivationResponse(new SecureProfileStore(app).loadProfileResponse());
        ServiceController<SafeBridgeVpnService> service = AppDriver.connect(screen);

        assertEquals("connected", AppDriver.status());
        assertEquals("Статус: подключено", screen.statusText.getText().toString());
        ShadowVpnServiceBuilder.Tunnel tunnel = ShadowVpnServiceBuilder.lastTunnel;
        assertTrue(tunnel.addresses.contains(profile.awgAddress + "/32"));
        assertTrue(tunnel.dnsServers.contains("10.77.0.1"));
        assertTrue(tunnel.routes.containsAll(java.util.Arrays.asList("0.0.0.0/0", "::/0")));
        assertTrue(tunnel.excludedRoutes.containsAll(java.util.Arrays.asList("192.168.0.0/16", "77.88.0.0/18")));
        String key = profile.awgConfig.replaceAll("(?s).*PrivateKey = (\\S+).*", "$1");
        StringBuilder hex = new StringBuilder();
        for (byte b : Base64.getDecoder().decode(key)) hex.append(String.format("%02x", b & 0xff));
        assertTrue(GoBackend.settings.startsWith("private_key=" + hex + "\n"));
        assertTrue(GoBackend.settings.contains("endpoint=127.0.0.1:51820\n"));
        assertEquals("Отключить", shadowOf(service.get()).getLastForegroundNotification().actions[0].title);
    }

    /** The VPN device, whose first establish takes until the test lets it go. */
    @Implements(VpnService.Builder.class)
    public static class SlowFirstEstablish extends ShadowVpnServiceBuilder {
        static final CountDownLatch release = new CountDownLatch(1);
        static volatile Thread held;

        @Implementation
        @Override
        protected ParcelFileDescriptor establish() throws IOException {
            if (held == null) {
                held = Thread.currentThread();
                // Android's establish doesn't end on an interrupt either.
                boolean interrupted = false;
                while (release.getCount() > 0) {
                    try { release.await(); } catch (InterruptedException e) { interrupted = true; }
                }
                if (interrupted) Thread.currentThread().interrupt();
            }
            return super.establish();
        }
    }

    @Test
    @Config(shadows = SlowFirstEstablish.class)
    public void aSecondTapOnConnectKeepsItsTunnelWhenTheFirstFinishesLate() throws Exception {
        MainActivity screen = AppDriver.open();
        AppDriver.activate(screen, "SB-TEST-0007");
        ServiceController<SafeBridgeVpnService> service = Robolectric.buildService(
                SafeBridgeVpnService.class, AppDriver.connectIntent(screen)).create().startCommand(0, 1);
        AppDriver.await("the first connect to reach establish", () -> SlowFirstEstablish.held != null);
        service.withIntent(AppDriver.connectIntent(screen)).startCommand(0, 2);
        AppDriver.await("the second connect", () -> AppDriver.status().equals("connected"));

        SlowFirstEstablish.release.countDown();
        SlowFirstEstablish.held.join(5000);
        assertTrue(GoBackend.handle >= 0);
        assertEquals("Отключить", shadowOf(service.get()).getLastForegroundNotification().actions[0].title);
    }

    @Test
    public void disconnectAndReconnectFromTheScreenAndTheNotification() throws Exception {
        MainActivity screen = AppDriver.open();
        AppDriver.activate(screen, "SB-TEST-0003");
        ServiceController<SafeBridgeVpnService> service = AppDriver.connect(screen);

        AppDriver.click(screen, "Отключить");
        service.withIntent(AppDriver.nextStartedService()).startCommand(0, 2);
        AppDriver.await("disconnect", () -> AppDriver.status().equals("disconnected"));
        assertEquals(-1, GoBackend.handle);
        assertEquals("Статус: отключено", screen.statusText.getText().toString());

        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Notification idle = shadowOf(notifications).getNotification(77);
        assertEquals("Подключить", idle.actions[0].title);
        idle.actions[0].actionIntent.send();
        Intent reconnect = AppDriver.nextStartedService();
        assertEquals(ConnectionMode.SMART_RU_DIRECT.name(), reconnect.getStringExtra(SafeBridgeVpnService.EXTRA_MODE));
        service.withIntent(reconnect).startCommand(0, 3);
        AppDriver.await("reconnect", () -> AppDriver.status().equals("connected"));
        assertTrue(GoBackend.handle >= 0);

        shadowOf(service.get()).getLastForegroundNotification().actions[0].actionIntent.send();
        service.withIntent(AppDriver.nextStartedService()).startCommand(0, 4);
        AppDriver.await("disconnect from the notification", () -> AppDriver.status().equals("disconnected"));
        assertEquals(-1, GoBackend.handle);
    }
}
