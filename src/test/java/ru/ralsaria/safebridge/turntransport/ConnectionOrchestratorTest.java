package ru.ralsaria.safebridge.turntransport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/** Transport selection: direct first, then the first usable TURN provider in list order. */
public class ConnectionOrchestratorTest {
    private final MemoryPlatformNetworkAdapter adapter = new MemoryPlatformNetworkAdapter();
    private final CancellationSignal signal = new CancellationSignal();

    private ConnectionDecision select(boolean direct, CredentialProvider... providers) throws Exception {
        return new ConnectionOrchestrator(new StaticDirectConnectionProbe(direct), adapter, Arrays.asList(providers))
                .selectTransport("awg.service.example", signal);
    }

    private static MockTurnProvider mock(String host) {
        return new MockTurnProvider(new TurnEndpoint(host, 3478, TurnNetworkProtocol.UDP), 120_000L);
    }

    /** Acquiring throws the message, or cancels the signal if one is given. */
    private static CredentialProvider failing(String message, CancellationSignal cancels) {
        return new CredentialProvider() {
            public String providerId() { return "failing"; }
            public boolean authenticate() { return true; }
            public TurnCredentials acquireCredentials() throws Exception {
                if (cancels == null) throw new IllegalStateException(message);
                cancels.cancel();
                throw new CancellationSignal.CancelledException();
            }
            public TurnCredentials refreshCredentials(TurnCredentials expired) { return expired; }
            public boolean healthCheck() { return true; }
            public void logout() { }
            public void close() { }
        };
    }

    @Test
    public void directWinsBeforeAnyProviderIsAsked() throws Exception {
        MockTurnProvider provider = mock("turn.service.example");
        ConnectionDecision decision = select(true, provider);
        assertEquals(ConnectionDecision.Kind.DIRECT, decision.kind());
        assertEquals(0, provider.generation());
        assertTrue(adapter.protectedEndpoints().isEmpty());
    }

    @Test
    public void failingAndLoopingProvidersAreSkippedAndOnlyTheChosenEndpointIsProtected() throws Exception {
        ConnectionOrchestrator orchestrator = new ConnectionOrchestrator(new StaticDirectConnectionProbe(false), adapter,
                Arrays.asList(failing("boom", null), mock(" AWG.service.example "), mock("turn.service.example")));
        ConnectionDecision decision = orchestrator.selectTransport(" awg.service.example", signal);
        assertEquals(ConnectionDecision.Kind.TURN, decision.kind());
        assertEquals("turn.service.example", decision.credentials().endpoint().host());
        assertEquals(Collections.singletonList(decision.credentials().endpoint()), adapter.protectedEndpoints());
        assertEquals("", orchestrator.lastFailureReason());

        ConnectionDecision refused = select(false, mock("awg.service.example"));
        assertEquals(ConnectionDecision.Kind.UNAVAILABLE, refused.kind());
        assertEquals("provider mock would create routing loop", refused.reason());
        assertEquals(1, adapter.protectedEndpoints().size());
    }

    @Test
    public void unavailableReasonsAreTheLastFailureWithSecretsMasked() throws Exception {
        assertEquals("login failed password=<redacted> Token=<redacted> key=<redacted> user=bob",
                select(false, failing("login failed password=hunter2 Token=abc key=k1 user=bob", null)).reason());
        assertEquals("unknown provider failure", select(false, failing("  ", null)).reason());
        MockTurnProvider closed = mock("turn.service.example");
        closed.close();
        assertEquals("provider mock health check failed", select(false, failing("x", null), closed).reason());
        assertEquals("no TURN provider available", select(false).reason());
    }

    @Test
    public void credentialsExpiringWithinTheMarginAreRefreshed() throws Exception {
        MockTurnProvider lasting = mock("turn.service.example");
        assertEquals("mock-user-1", select(false, lasting).credentials().username());
        MockTurnProvider expiring = new MockTurnProvider(new TurnEndpoint("turn.service.example", 3478, null), 10_000L);
        assertEquals("mock-user-2", select(false, expiring).credentials().username());
        // A margin of 0 is raised to one second, which a one-second lifetime does not outlast.
        MockTurnProvider short1s = new MockTurnProvider(new TurnEndpoint("turn.service.example", 3478, null), 1_000L);
        new ConnectionOrchestrator(new StaticDirectConnectionProbe(false), adapter, Collections.singletonList(short1s), 0L)
                .selectTransport("awg.service.example", signal);
        assertEquals(2, short1s.generation());
    }

    @Test
    public void cancellationStopsSelectionAndIsNotRecordedAsAFailure() throws Exception {
        MockTurnProvider after = mock("turn.service.example");
        ConnectionOrchestrator orchestrator = new ConnectionOrchestrator(new StaticDirectConnectionProbe(false), adapter,
                Arrays.asList(failing(null, signal), after));
        assertThrows(CancellationSignal.CancelledException.class, () -> orchestrator.selectTransport("awg.service.example", signal));
        assertEquals(0, after.generation());
        assertEquals("", orchestrator.lastFailureReason());

        CancellationSignal cancelled = new CancellationSignal();
        cancelled.cancel();
        assertThrows(CancellationSignal.CancelledException.class,
                () -> new ConnectionOrchestrator(new StaticDirectConnectionProbe(true), adapter, Collections.emptyList())
                        .selectTransport("awg.service.example", cancelled));
    }
}
