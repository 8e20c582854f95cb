/*
 * In-memory network adapter that records protected endpoints in a list instead of changing any
 * routing. It treats a routing loop as a case-insensitive match between the endpoint host and the
 * trimmed VPN host. restore empties the list.
 */
package ru.ralsaria.safebridge.turntransport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MemoryPlatformNetworkAdapter implements PlatformNetworkAdapter {
    private final List<TurnEndpoint> protectedEndpoints = new ArrayList<TurnEndpoint>();

    @Override
    public void protectTurnEndpoint(TurnEndpoint endpoint) {
        protectedEndpoints.add(endpoint);
    }

    @Override
    public boolean wouldCreateRoutingLoop(TurnEndpoint endpoint, String originalVpnEndpointHost) {
        return endpoint != null && endpoint.host().equalsIgnoreCase(originalVpnEndpointHost == null ? "" : originalVpnEndpointHost.trim());
    }

    @Override
    public void restore() {
        protectedEndpoints.clear();
    }

    public List<TurnEndpoint> protectedEndpoints() {
        // Read-only view of the live list, so it reflects later protect and restore calls.
        return Collections.unmodifiableList(protectedEndpoints);
    }
}
