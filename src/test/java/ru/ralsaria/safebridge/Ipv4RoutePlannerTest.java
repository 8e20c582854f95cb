/*
 * Checks Ipv4RoutePlanner's two lists: planVpnRoutes gives the ranges sent into the tunnel, and
 * planDirectExclusions gives the ranges that go direct. Each call takes a mode, source CIDR
 * strings, addresses forced through the VPN and an endpoint. Results are compared as Cidr.toString
 * text, so both order and notation are pinned.
 */
package ru.ralsaria.safebridge;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class Ipv4RoutePlannerTest {
    private static String text(List<Ipv4RoutePlanner.Cidr> cidrs) {
        return cidrs.toString();
    }

    @Test
    public void fullTunnelExcludesOnlyTheEndpoint() {
        List<String> sources = Collections.singletonList("77.88.0.0/18");
        // Full-tunnel mode ignores the sources, and with no endpoint the whole default route goes
        // into the tunnel.
        assertEquals("[0.0.0.0/0]", text(Ipv4RoutePlanner.planVpnRoutes(ConnectionMode.FULL_TUNNEL, sources, null, null)));
        List<Ipv4RoutePlanner.Cidr> vpn = Ipv4RoutePlanner.planVpnRoutes(ConnectionMode.FULL_TUNNEL, null, null, "255.255.255.255");
        assertEquals(32, vpn.size());
        assertEquals("[0.0.0.0/1, 128.0.0.0/2]", text(vpn.subList(0, 2)));
        assertEquals("255.255.255.254/32", vpn.get(31).toString());
        assertEquals("[203.0.113.7/32]",
                text(Ipv4RoutePlanner.planDirectExclusions(ConnectionMode.FULL_TUNNEL, sources, null, "203.0.113.7")));
    }

    @Test
    public void smartModeMergesDirectRangesAndCutsForcedAddressesOut() {
        List<String> sources = Arrays.asList("77.88.0.0/19", "77.88.32.0/19", "bad", "1.2.3.4/33");
        List<Ipv4RoutePlanner.Cidr> direct = Ipv4RoutePlanner.planDirectExclusions(
                ConnectionMode.SMART_RU_DIRECT, sources, Arrays.asList("10.0.0.1", " "), "");
        assertEquals("[0.0.0.0/8, 10.0.0.0/32, 10.0.0.2/31]", text(direct.subList(0, 3)));
        assertEquals("77.88.0.0/18", direct.get(direct.indexOf(direct.stream()
                .filter(c -> c.address.startsWith("77.")).findFirst().get())).toString());

        List<Ipv4RoutePlanner.Cidr> vpn = Ipv4RoutePlanner.planVpnRoutes(
                ConnectionMode.SMART_RU_DIRECT, sources, Collections.singletonList("77.88.0.1"), null);
        assertEquals(true, vpn.stream().anyMatch(c -> c.toString().equals("77.88.0.1/32")));
        // The forced address enters the tunnel on its own while its neighbours stay direct, and no
        // 192.168 range is ever tunnelled.
        assertEquals(false, vpn.stream().anyMatch(c -> c.toString().equals("77.88.0.2/31")));
        assertEquals(false, vpn.stream().anyMatch(c -> c.address.startsWith("192.168.")));
    }

    @Test
    public void everythingDirectFallsBackToTheDefaultRoute() {
        // A source list that covers everything would leave no tunnel route at all, so the default
        // route is expected instead.
        assertEquals("[0.0.0.0/0]", text(Ipv4RoutePlanner.planVpnRoutes(
                ConnectionMode.SMART_RU_DIRECT, Collections.singletonList("0.0.0.0/0"), null, null)));
    }
}
