package ru.ralsaria.safebridge.turntransport;

/**
 * ConnectionOrchestrator runs the loop check first, then protects only the endpoint it chooses.
 */
public interface PlatformNetworkAdapter {
    void protectTurnEndpoint(TurnEndpoint endpoint) throws Exception;
    boolean wouldCreateRoutingLoop(TurnEndpoint endpoint, String originalVpnEndpointHost);
    void restore() throws Exception;
}
