/*
 * Credential provider that builds credentials locally for one fixed endpoint without contacting
 * anything. Each acquire or refresh increments a generation number, embeds it in the username,
 * password and session id, and sets expiry to now plus the TTL. After close, healthCheck returns
 * false and acquire or refresh throw IllegalStateException. logout only clears a flag that the
 * next acquire sets again.
 */
package ru.ralsaria.safebridge.turntransport;

public final class MockTurnProvider implements CredentialProvider {
    private final TurnEndpoint endpoint;
    private final long ttlMs;
    private boolean closed;
    private boolean authenticated;
    private int generation;

    public MockTurnProvider() {
        // Defaults are UDP to loopback port 3478 with a 120000 ms lifetime.
        this(new TurnEndpoint("127.0.0.1", 3478, TurnNetworkProtocol.UDP), 120_000L);
    }

    public MockTurnProvider(TurnEndpoint endpoint, long ttlMs) {
        this.endpoint = endpoint;
        // Lifetimes below 1000 ms are raised to 1000.
        this.ttlMs = Math.max(1_000L, ttlMs);
    }

    @Override
    public String providerId() {
        return "mock";
    }

    @Override
    public boolean authenticate() {
        authenticated = true;
        return true;
    }

    @Override
    public TurnCredentials acquireCredentials() {
        ensureOpen();
        if (!authenticated) {
            authenticate();
        }
        // The increment happens before the build, so the first acquire issues "mock-user-1".
        generation++;
        return createCredentials();
    }

    @Override
    public TurnCredentials refreshCredentials(TurnCredentials expired) {
        ensureOpen();
        if (expired != null) {
            // Wipes the expired set itself. The orchestrator closes it again afterwards, which
            // only refills the same array with '\0'.
            expired.close();
        }
        generation++;
        return createCredentials();
    }

    @Override
    public boolean healthCheck() {
        return !closed;
    }

    @Override
    public void logout() {
        authenticated = false;
    }

    @Override
    public void close() {
        closed = true;
        authenticated = false;
    }

    public int generation() {
        return generation;
    }

    private TurnCredentials createCredentials() {
        return new TurnCredentials(endpoint,
                "mock-user-" + generation,
                ("mock-password-" + generation).toCharArray(),
                "safebridge.lab",
                "mock-session-" + generation,
                System.currentTimeMillis() + ttlMs);
    }

    private void ensureOpen() {
        if (closed) {
            throw new IllegalStateException("mock provider is closed");
        }
    }
}
