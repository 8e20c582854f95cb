/*
 * Keeps the activation response encrypted with an AES-GCM key held in Android Keystore. The IV and
 * ciphertext are stored as Base64 strings in private SharedPreferences, next to a random
 * installation id. Loading returns "" until a profile is saved or after it is cleared, and throws
 * when the key no longer matches or the data fails authentication.
 */
package ru.ralsaria.safebridge;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class SecureProfileStore {
    private static final String PREFS = "safebridge_secure_profile";
    private static final String KEY_ALIAS = "safebridge_profile_key_v1";
    private static final String INSTALLATION_ID = "installation_id";
    private static final String PROFILE_IV = "profile_iv";
    private static final String PROFILE_BLOB = "profile_blob";

    private final SharedPreferences prefs;

    SecureProfileStore(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Created once on first call and reused afterwards.
     */
    String installationId() {
        String value = prefs.getString(INSTALLATION_ID, "");
        if (value == null || value.isEmpty()) {
            value = UUID.randomUUID().toString();
            prefs.edit().putString(INSTALLATION_ID, value).apply();
        }
        return value;
    }

    void saveProfileResponse(String activationResponse) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed because the key requires randomized encryption; the IV the cipher picks
        // is stored, since decryption needs it.
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
        byte[] encrypted = cipher.doFinal(activationResponse.getBytes(StandardCharsets.UTF_8));
        prefs.edit()
                .putString(PROFILE_IV, Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                .putString(PROFILE_BLOB, Base64.encodeToString(encrypted, Base64.NO_WRAP))
                .apply();
    }

    String loadProfileResponse() throws Exception {
        String iv = prefs.getString(PROFILE_IV, "");
        String blob = prefs.getString(PROFILE_BLOB, "");
        if (iv == null || blob == null || iv.isEmpty() || blob.isEmpty()) return "";

        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The tag length of 128 bits matches the GCM default used when saving.
        cipher.init(
                Cipher.DECRYPT_MODE,
                getOrCreateKey(),
                new GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP))
        );
        // doFinal throws when the IV or ciphertext was altered or a different key is in use.
        byte[] decrypted = cipher.doFinal(Base64.decode(blob, Base64.NO_WRAP));
        return new String(decrypted, StandardCharsets.UTF_8);
    }

    void clearProfile() {
        // Only the data is removed; the Keystore key stays for the next save.
        prefs.edit().remove(PROFILE_IV).remove(PROFILE_BLOB).apply();
    }

    /**
     * Reuses the key under the alias when present; otherwise generates a GCM-only AES key that
     * refuses caller-chosen IVs for encryption.
     */
    private static SecretKey getOrCreateKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        KeyStore.Entry entry = keyStore.getEntry(KEY_ALIAS, null);
        if (entry instanceof KeyStore.SecretKeyEntry) {
            return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
        }

        KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES,
                "AndroidKeyStore"
        );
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
