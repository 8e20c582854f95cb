/*
 * Holds one set of TURN login data for an endpoint plus an absolute expiry time. The password sits
 * in a private char array that is cloned on the way in and out, so close can overwrite it with
 * '\0' and set the wiped flag. Other fields are final, and null strings become "".
 */
package ru.ralsaria.safebridge.turntransport;

import java.util.Arrays;

public final class TurnCredentials implements AutoCloseable {
    private final TurnEndpoint endpoint;
    private final String username;
    private char[] password;
    private final String realm;
    private final String sessionId;
    private final long expiresAtEpochMs;
    private boolean wiped;

    public TurnCredentials(TurnEndpoint endpoint, String username, char[] password, String realm, String sessionId, long expiresAtEpochMs) {
        this.endpoint = endpoint;
        this.username = username == null ? "" : username;
        // Cloning keeps close from zeroing the caller's array and keeps later changes by the
        // caller out of this object.
        this.password = password == null ? new char[0] : password.clone();
        this.realm = realm == null ? "" : realm;
        this.sessionId = sessionId == null ? "" : sessionId;
        this.expiresAtEpochMs = expiresAtEpochMs;
    }

    public TurnEndpoint endpoint() {
        return endpoint;
    }

    public String username() {
        return username;
    }

    /**
     * After close, the copy holds only '\0' characters.
     */
    public char[] passwordCopy() {
        return password.clone();
    }

    public String realm() {
        return realm;
    }

    public String sessionId() {
        return sessionId;
    }

    public long expiresAtEpochMs() {
        return expiresAtEpochMs;
    }

    public boolean isExpired(long nowEpochMs, long safetyMarginMs) {
        // Equality counts as expired and a negative margin is treated as 0. Example: expiry
        // 100000, now 80000, margin 30000 gives 110000 >= 100000, so it is expired.
        return nowEpochMs + Math.max(0L, safetyMarginMs) >= expiresAtEpochMs;
    }

    public boolean isWiped() {
        return wiped;
    }

    public String redactedSummary() {
        // Hides the username, password and session id, but shows the endpoint through redacted(),
        // which includes the host and port.
        return "turn{provider=unknown" +
                ", endpoint=" + endpoint.redacted() +
                ", username=<redacted>, password=<redacted>, session=<redacted>, expires_at_ms=" + expiresAtEpochMs + "}";
    }

    @Override
    public void close() {
        Arrays.fill(password, '\0');
        wiped = true;
    }
}
