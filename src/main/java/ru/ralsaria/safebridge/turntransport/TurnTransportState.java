package ru.ralsaria.safebridge.turntransport;

/**
 * Lifecycle states that TurnTransport implementations report from state().
 */
public enum TurnTransportState {
    STOPPED,
    CONNECTING,
    CONNECTED,
    RECONNECTING,
    FAILED
}
