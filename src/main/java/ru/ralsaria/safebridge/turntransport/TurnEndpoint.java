/*
 * Immutable TURN server address: the host is trimmed and null becomes "", the port must be 1 to
 * 65535 or the constructor throws IllegalArgumentException, and a null protocol becomes UDP.
 */
package ru.ralsaria.safebridge.turntransport;

public final class TurnEndpoint {
    private final String host;
    private final int port;
    private final TurnNetworkProtocol protocol;

    public TurnEndpoint(String host, int port, TurnNetworkProtocol protocol) {
        this.host = host == null ? "" : host.trim();
        if (port < 1 || port > 65_535) {
            throw new IllegalArgumentException("TURN endpoint port is out of range");
        }
        this.port = port;
        this.protocol = protocol == null ? TurnNetworkProtocol.UDP : protocol;
    }

    public String host() {
        return host;
    }

    public int port() {
        return port;
    }

    public TurnNetworkProtocol protocol() {
        return protocol;
    }

    public String redacted() {
        return protocol.name().toLowerCase() + "://" + host + ":" + port;
    }
}
