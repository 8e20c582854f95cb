/*
 * Immutable outcome of transport selection: connect directly, go through a named TURN provider
 * with its credentials, or give up with a reason. Only the three factories can build it. The
 * factories for DIRECT and UNAVAILABLE pass a null credentials reference and an empty provider id,
 * and only the TURN factory passes credentials. Null ids and reasons are stored as empty strings.
 */
package ru.ralsaria.safebridge.turntransport;

public final class ConnectionDecision {
    public enum Kind {
        DIRECT,
        TURN,
        UNAVAILABLE
    }

    private final Kind kind;
    private final String providerId;
    private final TurnCredentials credentials;
    private final String reason;

    private ConnectionDecision(Kind kind, String providerId, TurnCredentials credentials, String reason) {
        this.kind = kind;
        this.providerId = providerId == null ? "" : providerId;
        this.credentials = credentials;
        this.reason = reason == null ? "" : reason;
    }

    public static ConnectionDecision direct() {
        return new ConnectionDecision(Kind.DIRECT, "", null, "");
    }

    /**
     * Keeps the credentials object as given rather than a copy, so closing it through
     * credentials() wipes the same password the provider issued.
     */
    public static ConnectionDecision turn(String providerId, TurnCredentials credentials) {
        return new ConnectionDecision(Kind.TURN, providerId, credentials, "");
    }

    public static ConnectionDecision unavailable(String reason) {
        return new ConnectionDecision(Kind.UNAVAILABLE, "", null, reason);
    }

    public Kind kind() {
        return kind;
    }

    public String providerId() {
        return providerId;
    }

    public TurnCredentials credentials() {
        return credentials;
    }

    public String reason() {
        return reason;
    }
}
