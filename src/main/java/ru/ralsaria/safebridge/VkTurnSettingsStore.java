/*
 * Keeps one settings object encrypted in private shared preferences. save serialises it with
 * toJson, encrypts it with AES-GCM under a key held in the Android Keystore, and stores the Base64
 * IV and ciphertext under two entries. load reverses this and parses with fromJson, returning
 * EMPTY when either entry is missing, and clear removes both.
 */
package ru.ralsaria.safebridge;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class VkTurnSettingsStore {
    private static final String PREFS = "safebridge_vk_turn_settings";
    private static final String KEY_ALIAS = "safebridge_vk_turn_key_v1";
    private static final String SETTINGS_IV = "settings_iv";
    private static final String SETTINGS_BLOB = "settings_blob";

    private final SharedPreferences prefs;

    VkTurnSettingsStore(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Checks only the ciphertext entry, so it can report true while load returns EMPTY because the
     * IV entry is absent.
     */
    boolean hasSettings() {
        String encodedBlob = prefs.getString(SETTINGS_BLOB, "");
        return encodedBlob != null && !encodedBlob.isEmpty();
    }

    void save(VkTurnSettings settings) throws Exception {
        // A null settings object means the stored settings are forgotten.
        if (settings == null) {
            clear();
            return;
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is supplied: the key demands randomized encryption, so the cipher makes a fresh
        // IV, which getIV then returns for storing beside the blob.
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
        byte[] blob = cipher.doFinal(settings.toJson().getBytes(StandardCharsets.UTF_8));
        // apply writes in the background, so save can return before the data reaches storage.
        prefs.edit()
                .putString(SETTINGS_IV, Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                .putString(SETTINGS_BLOB, Base64.encodeToString(blob, Base64.NO_WRAP))
                .apply();
    }

    VkTurnSettings load() throws Exception {
        String encodedIv = prefs.getString(SETTINGS_IV, "");
        String encodedBlob = prefs.getString(SETTINGS_BLOB, "");
        if (encodedIv == null || encodedBlob == null || encodedIv.isEmpty() || encodedBlob.isEmpty()) {
            return VkTurnSettings.EMPTY;
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(
                Cipher.DECRYPT_MODE,
                getOrCreateKey(),
                new GCMParameterSpec(128, Base64.decode(encodedIv, Base64.NO_WRAP))
        );
        // A changed blob, a changed IV or a different key makes doFinal throw instead of returning
        // data.
        byte[] plain = cipher.doFinal(Base64.decode(encodedBlob, Base64.NO_WRAP));
        return VkTurnSettings.fromJson(new String(plain, StandardCharsets.UTF_8));
    }

    void clear() {
        prefs.edit().remove(SETTINGS_IV).remove(SETTINGS_BLOB).apply();
    }

    /**
     * Reuses the key stored under the alias, or else creates an AES key limited to GCM without
     * padding; a newly created key cannot decrypt a blob written under an earlier one.
     */
    private static SecretKey getOrCreateKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        KeyStore.Entry entry = keyStore.getEntry(KEY_ALIAS, null);
        if (entry instanceof KeyStore.SecretKeyEntry) {
            return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
        }

        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
        )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build();
        generator.init(spec);
        return generator.generateKey();
    }
}
