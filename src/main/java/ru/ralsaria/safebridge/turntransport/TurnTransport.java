/*
 * Contract for a TURN-relayed channel that connects with credentials, exchanges payloads under a
 * timeout, and reports state and statistics; close throws no checked exception.
 */
package ru.ralsaria.safebridge.turntransport;

public interface TurnTransport extends AutoCloseable {
    void connect(TurnCredentials credentials, CancellationSignal signal) throws Exception;
    byte[] exchange(byte[] payload, int timeoutMs, CancellationSignal signal) throws Exception;
    void disconnect();
    TurnTransportState state();
    TurnTransportStats stats();
    @Override void close();
}
