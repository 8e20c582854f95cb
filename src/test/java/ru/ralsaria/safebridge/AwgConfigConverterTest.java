package ru.ralsaria.safebridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AwgConfigConverterTest {
    private static final String KEY = "AAECAwQFBgcICQoLDA0ODxAREhMUFRYXGBkaGxwdHh8=";
    private static final String HEX = "000102030405060708090a0b0c0d0e0f101112131415161718191a1b1c1d1e1f";

    @Test
    public void convertsInterfaceThenPeersWithHexKeysAndResolvedEndpoints() throws Exception {
        String raw = "[interface]\r\nPrivateKey = " + KEY + " # own key\nJc = 3\nListenPort = 1\n"
                + "[Other]\nJc = 9\n"
                + "[Peer]\nPublicKey = " + KEY + "\nAllowedIPs = 0.0.0.0/0,, ::/0,\nEndpoint = awg.service.example:51820\n"
                + "PersistentKeepalive = 25\nPresharedKey = " + KEY + "\n"
                + "[Peer]\nPublicKey = " + KEY + "\nEndpoint = [::1]:7\n";
        assertEquals("private_key=" + HEX + "\nlisten_port=1\njc=3\nreplace_peers=true\n"
                + "public_key=" + HEX + "\nallowed_ip=0.0.0.0/0\nallowed_ip=::/0\nendpoint=127.0.0.1:51820\n"
                + "persistent_keepalive_interval=25\npreshared_key=" + HEX + "\n"
                + "public_key=" + HEX + "\nendpoint=[0:0:0:0:0:0:0:1]:7\n", AwgConfigConverter.toUserspace(raw));
    }

    @Test
    public void refusesConfigsTheEngineCannotUse() {
        String peer = "[Peer]\nPublicKey = " + KEY + "\n";
        assertTrue(assertThrows(IllegalArgumentException.class, () -> AwgConfigConverter.toUserspace(peer))
                .getMessage().contains("PrivateKey"));
        assertTrue(assertThrows(IllegalArgumentException.class,
                () -> AwgConfigConverter.toUserspace("[Interface]\nPrivateKey = " + KEY)).getMessage().contains("Peer"));
        assertEquals("Invalid AWG key length", assertThrows(IllegalArgumentException.class,
                () -> AwgConfigConverter.toUserspace("[Interface]\nPrivateKey = AAEC\n" + peer)).getMessage());
        assertTrue(assertThrows(IllegalArgumentException.class, () -> AwgConfigConverter.toUserspace(
                "[Interface]\nPrivateKey = " + KEY + "\n" + peer + "Endpoint = host-without-port")).getMessage()
                .startsWith("Invalid AWG endpoint"));
    }
}
