/*
 * Drives MainActivity through AppDriver as a user would, covering the direct-apps picker, the site
 * picker, the IP check, the local log, the TURN settings box and the engine line. Tests that
 * connect first activate a test code, then read ShadowVpnServiceBuilder.lastTunnel to see what the
 * service handed to the VPN builder. The stub servers start once for the class; the app and site
 * choices persist through the application Context.
 */
package ru.ralsaria.safebridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.widget.EditText;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.ShadowVpnServiceBuilder;
import stubs.StubServerProcess;

/** Jobs 6 to 10 and 14: the main screen's sections, as a user drives them. */
@RunWith(RobolectricTestRunner.class)
public class ScreenSectionsTest {
    /**
     * Used to read the stores directly, beside what the screen shows.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServers() throws Exception {
        StubServerProcess.start();
    }

    @Test
    public void pickedAppsAreKeptAndBypassTheTunnel() throws Exception {
        AppDriver.installApp("org.example.notes", "Заметки");
        AppDriver.installApp("org.example.chess", "Шахматы");
        AppDriver.installApp("org.example.photos", "Фото");
        MainActivity screen = AppDriver.open();
        // With only ordinary apps installed, nothing starts out selected.
        AppDriver.find(screen, "Приложения напрямую не выбраны.");

        AppDriver.click(screen, "Выбрать приложения");
        AppDriver.choose("Заметки", "Шахматы");
        // The picked apps are stored as package names, not labels.
        assertEquals(new HashSet<>(Arrays.asList("org.example.notes", "org.example.chess")), DirectAppStore.load(app));
        AppDriver.find(screen, "Приложения напрямую: 2.");

        AppDriver.installApp("ru.sberbankmobile", "СберБанк");
        screen = AppDriver.open();
        AppDriver.click(screen, "Выбрать приложения");
        // The newly installed package is added without being picked, so confirming the picker with
        // no new choice raises the count to 3.
        AppDriver.choose();
        AppDriver.find(screen, "Приложения напрямую: 3.");
        AppDriver.activate(screen, "SB-TEST-0008");
        AppDriver.connect(screen);
        // Apps disallowed from the VPN bypass the tunnel, so this set must equal the three direct
        // packages.
        assertEquals(new HashSet<>(Arrays.asList("ru.sberbankmobile", "org.example.notes", "org.example.chess")),
                new HashSet<>(ShadowVpnServiceBuilder.lastTunnel.disallowedApps));
    }

    @Test
    public void pickedSitesAreRoutedAtConnect() throws Exception {
        MainActivity screen = AppDriver.open();
        AppDriver.find(screen, "Сайты: дополнительных правил нет");
        searchSites(screen, "госуслуги");
        AppDriver.choose("Госуслуги");
        searchSites(screen, "gpt");
        AppDriver.choose("ChatGPT");
        // One picked site goes direct and the other through the VPN, and the summary counts each
        // side.
        AppDriver.find(screen, "Сайты: 1 напрямую, 1 через VPN");

        AppDriver.activate(screen, "SB-TEST-0009");
        AppDriver.connect(screen);
        ShadowVpnServiceBuilder.Tunnel tunnel = ShadowVpnServiceBuilder.lastTunnel;
        // The tunnel keeps the default route. Only the direct site's address becomes an excluded
        // /32; the VPN site's address must not appear there.
        assertTrue(tunnel.routes.contains("0.0.0.0/0"));
        assertTrue(tunnel.excludedRoutes.contains("192.0.3.10/32"));
        assertFalse(tunnel.excludedRoutes.toString().contains("192.0.3.20"));
    }

    private static void searchSites(MainActivity screen, String query) {
        AppDriver.click(screen, "Выбрать сайты");
        AlertDialog search = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(search).getView()).setText(query);
        search.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles the main looper so the result dialog is showing before the caller picks from it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void ipCheckShowsTheStubAnswer() throws Exception {
        MainActivity screen = AppDriver.open();
        AppDriver.activate(screen, "SB-TEST-0010");
        AppDriver.click(screen, "Проверить IP");
        // Polls until the placeholder text starting with "Проверяю" is gone; the stub answers with
        // the loopback address.
        AppDriver.await("IP check", () -> !screen.ipText.getText().toString().startsWith("Проверяю"));
        assertEquals("Внешний IP: 127.0.0.1 (ipv4)", screen.ipText.getText().toString());
    }

    @Test
    public void logIsShownRefreshedAndCleared() {
        LocalLog.write(app, "первая запись");
        MainActivity screen = AppDriver.open();
        // Each entry ends in two spaces, the message and a newline.
        assertTrue(screen.logText.getText().toString().endsWith("  первая запись\n"));
        LocalLog.write(app, "вторая запись");
        AppDriver.click(screen, "Обновить журнал");
        assertTrue(screen.logText.getText().toString().endsWith("  вторая запись\n"));
        AppDriver.click(screen, "Очистить журнал");
        assertEquals("Лог пока пустой.", screen.logText.getText().toString());
        // Clearing resets both the view and the stored log to the empty-log text.
        assertEquals("Лог пока пустой.", LocalLog.read(app));
    }

    @Test
    public void vkTurnSettingsArePastedKeptAndCleared() throws Exception {
        MainActivity screen = AppDriver.open();
        assertEquals("VK TURN: не указан TURN-сервер.", screen.vkTurnText.getText().toString());
        pasteVkTurn(screen, "turn=turn.example:3479\nusername=u\npassword=p\ngateway=gw.example:56001");
        // The user name and password are hidden in the summary, and without a ttl it shows no
        // expiry.
        assertEquals("VK TURN: udp://turn.example:3479 → gw.example:56001, user=<скрыт>, pass=<скрыт>, ttl=без срока",
                screen.vkTurnText.getText().toString());

        pasteVkTurn(screen, "{\"turnAddr\":\"turn.example:3480\",\"turnUser\":\"u\",\"turnPass\":\"p\",\"peer\":\"gw.example\"}");
        // The JSON peer has no port, so the gateway gets 56000.
        String json = "VK TURN: udp://turn.example:3480 → gw.example:56000, user=<скрыт>, pass=<скрыт>, ttl=без срока";
        assertEquals(json, screen.vkTurnText.getText().toString());
        // A freshly opened screen shows the same summary, so the settings were stored.
        assertEquals(json, AppDriver.open().vkTurnText.getText().toString());

        pasteVkTurn(screen, "turn=turn.example\nusername=u\npassword=p");
        // Without a gateway, the summary shows the missing gateway instead of the settings.
        assertEquals("VK TURN: не указан SafeBridge TURN Gateway.", screen.vkTurnText.getText().toString());
        AppDriver.click(screen, "Очистить VK TURN");
        assertFalse(new VkTurnSettingsStore(app).hasSettings());
        // Clearing removes the stored settings, and the text returns to the first-run message.
        assertEquals("VK TURN: не указан TURN-сервер.", screen.vkTurnText.getText().toString());
    }

    private static void pasteVkTurn(MainActivity screen, String pasted) {
        screen.vkTurnInput.setText(pasted);
        AppDriver.click(screen, "Сохранить VK TURN");
    }

    @Test
    public void engineLineShowsTheBundledEngine() {
        // The engine line shows the name and version reported by the bundled stub engine.
        AppDriver.find(AppDriver.open(), "AWG v2: stub-awg 0.0");
    }
}
