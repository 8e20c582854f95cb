package ru.ralsaria.safebridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.amnezia.awg.GoBackend;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubs.StubServerProcess;

/** Jobs 11 and 12: the engine's datagrams reach the AWG peer through VK TURN or the emergency relay. */
@RunWith(RobolectricTestRunner.class)
public class TransportJobsTest {
    /**
     * Shared by every test in the class; stopPeer closes it, which also ends the echo thread.
     */
    private static DatagramSocket awgPeer;
    private final Context app = RuntimeEnvironment.getApplication();

    /** The AWG peer is not rebuilt: a plain socket at its endpoint answers each datagram. */
    @BeforeClass
    public static void startServersAndPeer() throws Exception {
        StubServerProcess.start();
        // Binds the fixed port 51820, so class setup fails if something else already holds it.
        awgPeer = new DatagramSocket(new InetSocketAddress("127.0.0.1", 51820));
        Thread echo = new Thread(() -> {
            // One buffer is reused, because each answer is built and sent before the next receive.
            byte[] buffer = new byte[2048];
            while (!awgPeer.isClosed()) {
                try {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    awgPeer.receive(packet);
                    byte[] answer = ("peer got " + new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8))
                            .getBytes(StandardCharsets.UTF_8);
                    awgPeer.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                } catch (Exception closed) {
                    // Closing the socket makes receive throw, and that exits the loop.
                    return;
                }
            }
        });
        // A daemon thread cannot keep the JVM alive after the tests finish.
        echo.setDaemon(true);
        echo.start();
    }

    @AfterClass
    public static void stopPeer() {
        awgPeer.close();
    }

    /** Sends a datagram to the endpoint the engine was given, as the engine would, and returns the answer. */
    private static String throughEngineEndpoint(String payload) throws Exception {
        // (?s) lets .* cross line breaks, so the regex captures the value of the "endpoint=" line,
        // and splitting on ':' gives host and port. The host must be loopback, meaning the engine
        // talks to a local forwarder rather than to the peer directly.
        String[] endpoint = GoBackend.settings.replaceAll("(?s).*\nendpoint=(\\S+)\n.*", "$1").split(":");
        assertEquals("127.0.0.1", endpoint[0]);
        try (DatagramSocket engine = new DatagramSocket()) {
            // A five-second timeout turns a broken path into a SocketTimeoutException instead of a
            // hang.
            engine.setSoTimeout(5000);
            byte[] data = payload.getBytes(StandardCharsets.UTF_8);
            engine.send(new DatagramPacket(data, data.length, new InetSocketAddress("127.0.0.1", Integer.parseInt(endpoint[1]))));
            DatagramPacket answer = new DatagramPacket(new byte[2048], 2048);
            engine.receive(answer);
            return new String(answer.getData(), 0, answer.getLength(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void vkTurnCarriesTheEnginesDatagramsToThePeer() throws Exception {
        MainActivity screen = AppDriver.open();
        AppDriver.activate(screen, "SB-TEST-0005");
        screen.vkTurnInput.setText("turn=turn.service.example:3478\nuser=safebridge\npass=turn-secret\n"
                + "gateway=gateway.service.example:56000");
        AppDriver.click(screen, "Сохранить VK TURN");
        AppDriver.connect(screen);
        assertEquals("connected", AppDriver.status());
        // The transport outlives a second in which the peer says nothing.
        Thread.sleep(1500);
        assertEquals("peer got через TURN", throughEngineEndpoint("через TURN"));
    }

    @Test
    public void emergencyRelayCarriesTheEnginesDatagramsAndStopsOnDisconnect() throws Exception {
        MainActivity screen = AppDriver.open();
        AppDriver.activate(screen, "SB-RELAY-0001");
        ServiceController<SafeBridgeVpnService> service = AppDriver.connect(screen);
        assertEquals("connected", AppDriver.status());
        assertEquals("peer got через relay", throughEngineEndpoint("через relay"));

        // Reads the forwarder's loopback port before disconnecting, while the settings still name
        // it.
        int loopbackPort = Integer.parseInt(GoBackend.settings.replaceAll("(?s).*\nendpoint=127\\.0\\.0\\.1:(\\d+)\n.*", "$1"));
        AppDriver.click(screen, "Отключить");
        // Clicking Отключить only starts the service with a new intent, so the test delivers that
        // intent to the service itself.
        service.withIntent(AppDriver.nextStartedService()).startCommand(0, 2);
        AppDriver.await("disconnect", () -> AppDriver.status().equals("disconnected"));
        // Binding the same port succeeds only if the relay's local socket was released; if not,
        // the bind throws and the test fails.
        new DatagramSocket(new InetSocketAddress("127.0.0.1", loopbackPort)).close();
    }

    @Test
    public void relayRefusingTheTokenFailsTheConnect() throws Exception {
        MainActivity screen = AppDriver.open();
        AppDriver.activate(screen, "SB-RELAY-0002");
        SecureProfileStore store = new SecureProfileStore(app);
        // Swaps the stored transport token for "wrong", so the relay answers the upgrade with 403
        // and the status shows that reply.
        store.saveProfileResponse(store.loadProfileResponse().replaceAll("\"token\":\"[^\"]*\"", "\"token\":\"wrong\""));
        AppDriver.connect(screen);
        assertEquals("error", AppDriver.status());
        assertEquals("Статус: ошибка\nRelay не принял WebSocket: HTTP/1.1 403 Forbidden", screen.statusText.getText().toString());
    }
}
