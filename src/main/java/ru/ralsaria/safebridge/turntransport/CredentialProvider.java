/*
 * Contract for a source of TURN credentials that the orchestrator health-checks, acquires from and
 * refreshes; close throws no checked exception.
 */
package ru.ralsaria.safebridge.turntransport;

public interface CredentialProvider extends AutoCloseable {
    String providerId();
    boolean authenticate() throws Exception;
    TurnCredentials acquireCredentials() throws Exception;
    TurnCredentials refreshCredentials(TurnCredentials expired) throws Exception;
    boolean healthCheck();
    void logout();
    @Override void close();
}
