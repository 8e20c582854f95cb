/*
 * Chooses how IPv4 routes are installed on a VPN builder. On Android 13 and later, when
 * VpnService.Builder has excludeRoute, it routes everything and excludes the direct networks
 * Ipv4RoutePlanner plans; otherwise it adds the explicit route list Ipv4RoutePlanner computes.
 * strategyName reports which path the same checks select, and blockIpv6 sends all IPv6 into the
 * interface.
 */
package ru.ralsaria.safebridge;

import android.net.IpPrefix;
import android.net.VpnService;
import android.os.Build;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.List;

final class VpnRoutePlanner {
    private VpnRoutePlanner() {}

    /** Добавляет IPv4-маршруты в builder и возвращает число добавленных маршрутов и исключений. */
    static int applyIpv4Routes(VpnService.Builder builder, ConnectionMode mode, List<String> directCidrs,
                               List<String> forceVpn, String endpointAddress) {
        // Smart mode without direct addresses has nothing to exclude, so all IPv4 goes into the
        // tunnel.
        if (mode == ConnectionMode.SMART_RU_DIRECT && (directCidrs == null || directCidrs.isEmpty())) {
            builder.addRoute("0.0.0.0", 0);
            return 1;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Looked up by reflection on every call; if the method is absent, control falls
            // through to the compatibility routes.
            Method excludeRoute = findExcludeRouteMethod();
            if (excludeRoute != null) {
                builder.addRoute("0.0.0.0", 0);
                List<Ipv4RoutePlanner.Cidr> exclusions = Ipv4RoutePlanner.planDirectExclusions(mode, directCidrs, forceVpn, endpointAddress);
                for (Ipv4RoutePlanner.Cidr exclusion : exclusions) {
                    try {
                        excludeRoute.invoke(builder, new IpPrefix(InetAddress.getByName(exclusion.address), exclusion.prefix));
                    } catch (Exception error) {
                        // A single refused exclusion aborts the whole setup, with the CIDR named
                        // in the message.
                        throw new IllegalStateException("Android не принял прямой маршрут " + exclusion, error);
                    }
                }
                // The default route plus one for each exclusion.
                return exclusions.size() + 1;
            }
        }

        List<Ipv4RoutePlanner.Cidr> routes = Ipv4RoutePlanner.planVpnRoutes(mode, directCidrs, forceVpn, endpointAddress);
        for (Ipv4RoutePlanner.Cidr route : routes) {
            builder.addRoute(route.address, route.prefix);
        }
        return routes.size();
    }

    private static Method findExcludeRouteMethod() {
        try {
            return VpnService.Builder.class.getMethod("excludeRoute", IpPrefix.class);
        } catch (NoSuchMethodException ignored) {
            return null;
        }
    }

    static String strategyName() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && findExcludeRouteMethod() != null
                ? "android_exclude_route"
                : "compat_split_routes";
    }

    static void blockIpv6(VpnService.Builder builder) {
        // A /128 address together with the ::/0 route puts every IPv6 destination into the VPN
        // interface.
        builder.addAddress("fd00:77::1", 128);
        builder.addRoute("::", 0);
    }
}
