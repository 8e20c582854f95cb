/*
 * Lower-level transport checks: PlainUdpTurnClient allocating on the stub TURN server,
 * MinimalWebSocketClient against a one-connection relay run by serve, and
 * EmergencyTransportConfig's readiness messages and packet-size clamp. Both clients are handed a
 * VpnService built by Robolectric.
 */
package ru.ralsaria.safebridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.net.VpnService;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.ralsaria.safebridge.turntransport.TurnCredentials;
import ru.ralsaria.safebridge.turntransport.TurnEndpoint;
import ru.ralsaria.safebridge.turntransport.TurnNetworkProtocol;

/** The TURN client against coturn, the WebSocket client against a tiny relay, the relay settings. */
@RunWith(RobolectricTestRunner.class)
public class TransportRulesTest {
    /**
     * A fresh service is built for each test instance, because JUnit creates one instance per
     * test.
     */
    private final VpnService service = Robolectric.buildService(SafeBridgeVpnService.class).create().get();

    private static TurnCredentials turn(String password) {
        // The credentials expire a minute from now, so expiry never interferes with these
        // allocations.
        return new TurnCredentials(new TurnEndpoint("turn.service.example", 3478, TurnNetworkProtocol.UDP),
                "safebridge", password.toCharArray(), "safebridge.test", "", System.currentTimeMillis() + 60_000L);
    }

    @Test
    public void turnAllocatesWithTheRightPasswordAndIsRefusedWithAWrongOne() throws Exception {
        try (PlainUdpTurnClient client = new PlainUdpTurnClient(service, "gateway.service.example", 56000)) {
            client.connect(turn("turn-secret"));
            // The same client is reused; a wrong password must fail with TurnAuthChallenge, which
            // is matched by its simple class name.
            Exception refused = assertThrows(Exception.class, () -> client.connect(turn("wrong-secret")));
            assertEquals("TurnAuthChallenge", refused.getClass().getSimpleName());
        }
    }

    @Test
    public void webSocketAnswersPingAndEndsOnClose() throws Exception {
        // Port 0 picks a free port, and serve runs on another thread while the client connects.
        try (ServerSocket relay = new ServerSocket(0)) {
            CompletableFuture<byte[]> pong = CompletableFuture.supplyAsync(() -> serve(relay));
            MinimalWebSocketClient client = new MinimalWebSocketClient(service, URI.create("ws://127.0.0.1:" + relay.getLocalPort() + "/relay"));
            client.connect();
            // The ping arrives before this frame and is answered inside the client, so the first
            // readBinary returns the binary payload.
            assertArrayEquals(new byte[] {1, 2, 3}, client.readBinary());
            // The close frame must end reading with an EOFException carrying the relay-closed
            // message.
            assertEquals("Relay закрыл WebSocket", assertThrows(EOFException.class, client::readBinary).getMessage());
            assertEquals("ping!", new String(pong.get(10, TimeUnit.SECONDS), StandardCharsets.US_ASCII));
            client.close();
        }
    }

    /** Upgrades, pings, reads the masked pong, then sends a binary frame and a close frame. */
    private static byte[] serve(ServerSocket relay) {
        try (Socket socket = relay.accept()) {
            socket.setSoTimeout(10_000);
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            // Reads the request byte by byte into a rolling four-byte window and stops at CR LF CR
            // LF, the end of the HTTP headers, or at end of stream.
            for (int b, tail = 0; tail != 0x0D0A0D0A && (b = in.read()) >= 0; ) tail = (tail << 8) | b;
            // A bare 101 with no further headers is all the client receives here.
            out.write("HTTP/1.1 101 Switching Protocols\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            // 0x89 is a final ping frame with a 5-byte, unmasked payload, as server frames must
            // be.
            out.write(new byte[] {(byte) 0x89, 5, 'p', 'i', 'n', 'g', '!'});
            out.flush();
            DataInputStream frames = new DataInputStream(in);
            byte[] head = new byte[2], mask = new byte[4];
            frames.readFully(head);
            frames.readFully(mask);
            // The payload length is taken only from the low seven bits, which covers short
            // payloads like this 5-byte one.
            byte[] payload = new byte[head[1] & 0x7F];
            frames.readFully(payload);
            // 0x8A is a final pong frame, and client frames must set the 0x80 mask bit.
            if (head[0] != (byte) 0x8A || (head[1] & 0x80) == 0) throw new IllegalStateException("not a masked pong");
            // Unmasks by XORing each byte with mask[i mod 4].
            for (int i = 0; i < payload.length; i++) payload[i] ^= mask[i & 3];
            // Sends a final binary frame holding 1, 2, 3, followed by an empty close frame.
            out.write(new byte[] {(byte) 0x82, 3, 1, 2, 3, (byte) 0x88, 0});
            out.flush();
            return payload;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void relayReadinessNamesTheFirstMissingPiece() throws Exception {
        assertEquals("Аварийный транспорт пока выключен на сервере.", EmergencyTransportConfig.fromJson(null).readinessError());
        // Without "enabled": true, the transport counts as switched off even when the URL and
        // token are present.
        assertEquals("Аварийный транспорт пока выключен на сервере.",
                relay("{\"relay_url\":\"ws://relay.service.example\",\"token\":\"t\"}").readinessError());
        assertEquals("В профиле нет адреса аварийного relay.", relay("{\"enabled\":true,\"relay_url\":\"  \",\"token\":\"t\"}").readinessError());
        EmergencyTransportConfig noToken = relay("{\"enabled\":true,\"relay_url\":\"ws://relay.service.example\",\"token\":\" \"}");
        // The checks run in order: enabled, then URL, then token; a blank value counts as missing.
        assertEquals("В профиле нет transport-токена. Обновите код/профиль устройства.", noToken.readinessError());
        EmergencyTransportConfig ready = relay("{\"enabled\":true,\"relay_url\":\" ws://relay.service.example \",\"token\":\"t\"}");
        assertEquals("", ready.readinessError());
        assertTrue(ready.isReady());
        // When ready, readinessError is empty and the URL is trimmed.
        assertEquals("ws://relay.service.example", ready.relayUrl);
    }

    @Test
    public void relayPacketSizeIsClampedTo512Through65535() throws Exception {
        assertEquals(512, relay("{\"max_packet_bytes\":100}").maxPacketBytes);
        assertEquals(65535, relay("{\"max_packet_bytes\":70000}").maxPacketBytes);
        // 100 is raised to 512, 70000 is lowered to 65535, and a missing value defaults to 4096.
        assertEquals(4096, relay("{}").maxPacketBytes);
    }

    private static EmergencyTransportConfig relay(String json) throws Exception {
        return EmergencyTransportConfig.fromJson(new JSONObject(json));
    }
}
