/*
 * encryptData and decryptData are exact inverses over one byte layout: decryptData reads the
 * leading length byte, hands that many following bytes to GCM as the IV and passes the rest,
 * ciphertext with its tag, to doFinal. Both fetch the key through getSecretKey on every call,
 * which loads the key store each time and generates the key only when the alias is absent, so the
 * first call of either method creates it.
 */
package com.obrolia.reactnativecommunication.manager;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Encrypts values with one AES key kept in the Android key store under a fixed alias, made on first
 * use, so every instance reads what another wrote. The result is Base64 of the IV's length, the IV
 * the key store chose and the ciphertext.
 */
public class KeyStoreManager {
    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";
    private static final String KEY_ALIAS = "armon_communication_key";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * Tag length in bits: doFinal appends a 16-byte tag, so a 5-byte UTF-8 input becomes 21
     * encrypted bytes, and with a 12-byte IV the packed result is 1 + 12 + 21 = 34 bytes before
     * Base64.
     */
    private static final int TAG_LENGTH = 128;

    public KeyStoreManager(Context context) {
    }

    public String encryptData(String data) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, getSecretKey());

        byte[] iv = cipher.getIV();
        byte[] encrypted = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));

        byte[] result = new byte[1 + iv.length + encrypted.length];
        // The IV length fits in one byte; decryptData reads it back as a signed byte, so the
        // layout holds for IVs up to 127 bytes.
        result[0] = (byte) iv.length;
        System.arraycopy(iv, 0, result, 1, iv.length);
        System.arraycopy(encrypted, 0, result, 1 + iv.length, encrypted.length);
        return Base64.encodeToString(result, Base64.NO_WRAP);
    }

    public String decryptData(String data) throws Exception {
        byte[] input = Base64.decode(data, Base64.NO_WRAP);

        int ivLength = input[0];

        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, getSecretKey(), new GCMParameterSpec(TAG_LENGTH, input, 1, ivLength));

        // The offset and length skip the length byte and the IV; GCM checks the tag here and
        // throws if the data or key does not match, so a tampered value fails instead of returning
        // text.
        byte[] decrypted = cipher.doFinal(input, 1 + ivLength, input.length - 1 - ivLength);
        return new String(decrypted, StandardCharsets.UTF_8);
    }

    private SecretKey getSecretKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
        // The Android key store must be loaded, with no stream, before aliases can be queried.
        keyStore.load(null);

        if (keyStore.containsAlias(KEY_ALIAS)) {
            // Keys in the Android key store take no password, hence null.
            return (SecretKey) keyStore.getKey(KEY_ALIAS, null);
        }

        KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE);
        // The key is restricted to GCM without padding, matching TRANSFORMATION; a cipher asking
        // for another mode or padding would be refused this key.
        keyGenerator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return keyGenerator.generateKey();
    }
}
