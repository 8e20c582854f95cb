/*
 * Picks how to reach the VPN endpoint: direct when the probe allows it, otherwise the first
 * provider in list order that passes its health check, yields credentials that are not near
 * expiry, and does not point back at the VPN host. The chosen TURN endpoint is protected through
 * the network adapter before the decision is returned. lastFailureReason is instance state that
 * every selectTransport call rewrites, so an UNAVAILABLE decision carries the reason from the last
 * provider that failed.
 */
package ru.ralsaria.safebridge.turntransport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ConnectionOrchestrator {
    private static final long DEFAULT_REFRESH_MARGIN_MS = 30_000L;

    private final DirectConnectionProbe directProbe;
    private final PlatformNetworkAdapter networkAdapter;
    private final List<CredentialProvider> providers;
    /**
     * Credentials that expire within this many milliseconds are refreshed first. The constructor
     * raises any value below 1000, including 0 or a negative one, to 1000.
     */
    private final long refreshMarginMs;
    private String lastFailureReason = "";

    public ConnectionOrchestrator(DirectConnectionProbe directProbe, PlatformNetworkAdapter networkAdapter, List<CredentialProvider> providers) {
        this(directProbe, networkAdapter, providers, DEFAULT_REFRESH_MARGIN_MS);
    }

    public ConnectionOrchestrator(DirectConnectionProbe directProbe, PlatformNetworkAdapter networkAdapter, List<CredentialProvider> providers, long refreshMarginMs) {
        this.directProbe = directProbe;
        this.networkAdapter = networkAdapter;
        // Copies the list, so later changes to the caller's list cannot change the order or set of
        // providers tried.
        this.providers = Collections.unmodifiableList(new ArrayList<CredentialProvider>(providers));
        this.refreshMarginMs = Math.max(1_000L, refreshMarginMs);
    }

    public ConnectionDecision selectTransport(String originalVpnEndpointHost, CancellationSignal signal) throws Exception {
        signal.throwIfCancelled();
        if (directProbe.isDirectAvailable()) {
            lastFailureReason = "";
            return ConnectionDecision.direct();
        }
        for (CredentialProvider provider : providers) {
            signal.throwIfCancelled();
            try {
                if (!provider.healthCheck()) {
                    lastFailureReason = "provider " + provider.providerId() + " health check failed";
                    continue;
                }
                TurnCredentials credentials = provider.acquireCredentials();
                // Example with the default 30000 ms margin: credentials expiring 20000 ms from now
                // count as expired, so they are refreshed and the old set is closed, zeroing its
                // password.
                if (credentials.isExpired(System.currentTimeMillis(), refreshMarginMs)) {
                    TurnCredentials refreshed = provider.refreshCredentials(credentials);
                    credentials.close();
                    credentials = refreshed;
                }
                // Rejected credentials are closed before the next provider is tried, so their
                // password does not stay in memory.
                if (networkAdapter.wouldCreateRoutingLoop(credentials.endpoint(), originalVpnEndpointHost)) {
                    credentials.close();
                    lastFailureReason = "provider " + provider.providerId() + " would create routing loop";
                    continue;
                }
                networkAdapter.protectTurnEndpoint(credentials.endpoint());
                lastFailureReason = "";
                return ConnectionDecision.turn(provider.providerId(), credentials);
            } catch (CancellationSignal.CancelledException error) {
                throw error;
            } catch (Exception error) {
                // Any other failure, including one thrown by protectTurnEndpoint, is recorded in
                // redacted form and the loop tries the next provider.
                lastFailureReason = redact(error.getMessage());
            }
        }
        // The fallback text covers an empty provider list, where no reason was ever set.
        return ConnectionDecision.unavailable(lastFailureReason.isEmpty() ? "no TURN provider available" : lastFailureReason);
    }

    public String lastFailureReason() {
        return lastFailureReason;
    }

    // Masks credential-like key=value pairs in provider error messages.
    private static String redact(String message) {
        // Null or blank messages get a fixed text. Matching ignores case and the masked value runs
        // to the next whitespace: "auth failed token=abc user=x" becomes "auth failed
        // token=<redacted> user=x". "apikey=zz" becomes "apikey=<redacted>".
        if (message == null || message.trim().isEmpty()) {
            return "unknown provider failure";
        }
        return message.replaceAll("(?i)(password|token|secret)=\\S+", "$1=<redacted>")
                .replaceAll("(?i)(pwd|key)=\\S+", "$1=<redacted>");
    }
}
