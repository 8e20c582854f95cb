/*
 * Supplies TURN credentials to the transport layer from settings kept in VkTurnSettingsStore.
 * authenticate, acquireCredentials and healthCheck each reload the settings from the store, so
 * changed settings take effect on the next call. acquireCredentials turns a readiness error into
 * an exception and otherwise builds TurnCredentials, using a ten-minute expiry when the settings
 * give none. The last loaded settings stay in a field until logout or close.
 */
package ru.ralsaria.safebridge;

import android.content.Context;

import ru.ralsaria.safebridge.turntransport.CredentialProvider;
import ru.ralsaria.safebridge.turntransport.TurnCredentials;

final class VkTurnProvider implements CredentialProvider {
    /**
     * 10 × 60 × 1000 = 600000 ms, that is ten minutes.
     */
    private static final long DEFAULT_TTL_MS = 10 * 60 * 1000L;
    private final VkTurnSettingsStore store;
    /**
     * Last settings loaded by authenticate or acquireCredentials; close releases it.
     */
    private VkTurnSettings settings;

    VkTurnProvider(Context context) {
        store = new VkTurnSettingsStore(context);
    }

    @Override
    public String providerId() {
        return "vk-turn";
    }

    @Override
    public boolean authenticate() throws Exception {
        settings = store.load();
        return settings.isReady();
    }

    @Override
    public TurnCredentials acquireCredentials() throws Exception {
        settings = store.load();
        String error = settings.readinessError();
        // An empty readinessError means the settings are usable; any other text becomes the
        // exception message.
        if (!error.isEmpty()) throw new IllegalStateException(error);
        return toCredentials(settings);
    }

    @Override
    public TurnCredentials refreshCredentials(TurnCredentials oldCredentials) throws Exception {
        // The old credentials are closed before new ones are loaded, so callers must not use them
        // afterwards.
        if (oldCredentials != null) oldCredentials.close();
        return acquireCredentials();
    }

    @Override
    public boolean healthCheck() {
        try {
            return store.load().isReady();
        } catch (Exception ignored) {
            return false;
        }
    }

    @Override
    public void logout() {
        // logout only drops the reference, while close also calls close on the settings.
        settings = null;
    }

    @Override
    public void close() {
        if (settings != null) {
            settings.close();
            settings = null;
        }
    }

    private static TurnCredentials toCredentials(VkTurnSettings source) {
        // A positive stored expiry is used as it is; zero or less gives now + 600000 ms, for
        // example 1000 becomes 601000.
        long expires = source.expiresAtEpochMs > 0 ? source.expiresAtEpochMs : System.currentTimeMillis() + DEFAULT_TTL_MS;
        return new TurnCredentials(source.endpoint(), source.username, source.passwordCopy(),
                source.realmHint, source.sessionId, expires);
    }
}
