package ru.ralsaria.safebridge.turntransport;

/**
 * Transport protocol of a TURN endpoint; TurnEndpoint falls back to UDP.
 */
public enum TurnNetworkProtocol {
    UDP,
    TCP
}
