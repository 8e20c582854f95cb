/*
 * Checks that SafeBridgeProfile.fromActivationResponse reads the tunnel values from the activation
 * JSON and from the AWG config text embedded in it, and that a blank config is refused.
 */
package ru.ralsaria.safebridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SafeBridgeProfileTest {
    @Test
    public void readsTheTunnelValuesFromTheAwgConfig() throws Exception {
        // The Java text carries \n escapes, which JSON decoding turns into real line breaks. The
        // cases covered are a lowercase key, a trailing "# two" comment, a commented-out Endpoint
        // line, and an IPv6 address listed before the IPv4 one.
        String config = "[Interface]\\nAddress = fd00::2/128, 10.77.0.9/32\\ndns = 10.77.0.1,1.1.1.1 # two\\n"
                + "[Peer]\\n# Endpoint = old.example:1\\nEndpoint = awg.service.example:51820";
        SafeBridgeProfile profile = SafeBridgeProfile.fromActivationResponse("{\"awg_config\":\"" + config
                + "\",\"block_ipv6\":true,\"check_ip_url\":\" https://activation.service.example:8443/ip \"}");
        assertEquals("10.77.0.9", profile.awgAddress);
        assertEquals(Arrays.asList("10.77.0.1", "1.1.1.1"), profile.dnsServers);
        assertEquals("awg.service.example:51820", profile.awgEndpoint);
        assertTrue(profile.blockIpv6);
        // The spaces around check_ip_url are expected to be trimmed.
        assertEquals("https://activation.service.example:8443/ip", profile.checkIpUrl);
    }

    @Test
    public void refusesAResponseWithoutAwgConfig() {
        // An awg_config made only of whitespace counts as missing.
        assertTrue(assertThrows(IllegalArgumentException.class,
                () -> SafeBridgeProfile.fromActivationResponse("{\"awg_config\":\" \"}")).getMessage()
                .startsWith("В ответе сервера нет конфигурации AmneziaWG."));
    }
}
