/*
 * String values are read from and written to the app's default SharedPreferences, and the
 * overloads that take a KeyStoreManager encrypt or decrypt the value. Those overloads transform
 * the value and then delegate to the plain ones. The plain reads and writes run under one static
 * lock, and writes use commit, so the change is persisted before the method returns.
 */
package com.obrolia.reactnativecommunication.manager;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

public class StorageManager {
    private static final String DEFAULT_STRING_VALUE = "";
    /**
     * One static monitor shared by every plain read, write and remove in this class, so their
     * preference accesses do not interleave.
     */
    private static final Object LOCK = new Object();

    public static void SetValue(Context context, String key, String value) {
        synchronized (LOCK) {
            PreferenceManager
                    .getDefaultSharedPreferences(context).edit().putString(key, value).commit();
        }
    }

    public static void SetValue(Context context, String key, String value,
                                KeyStoreManager keyStoreManager) {
        // Null or empty values are stored without encryption, so clearing a key writes an empty
        // string rather than ciphertext. Encryption failures are rethrown unchecked, unlike
        // failures on the read side.
        if (!TextUtils.isEmpty(value)) {
            try {
                value = keyStoreManager.encryptData(value);
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }

        StorageManager.SetValue(context, key, value);
    }

    public static String GetValueString(Context context, String key) {
        synchronized (LOCK) {
            return PreferenceManager
                    .getDefaultSharedPreferences(context).getString(key, DEFAULT_STRING_VALUE);
        }
    }

    public static String GetValueString(Context context, String key,
                                        KeyStoreManager keyStoreManager) {
        String value = GetValueString(context, key);

        // Empty means absent or cleared and is returned without decrypting; if decryption throws,
        // the stored text is returned unchanged.
        if (!TextUtils.isEmpty(value)) {
            try {
                value = keyStoreManager.decryptData(value);
            } catch (Exception ex) { }
        }

        return value;
    }

    /**
     * Each fixed key is overwritten with an empty string rather than removed; the private key goes
     * through the encrypting overload, which skips encryption for an empty value.
     */
    public static void ClearValues(Context context, KeyStoreManager keyStoreManager) {
        StorageManager.SetValue(context, "armon_communication_expire", DEFAULT_STRING_VALUE);
        StorageManager.SetValue(context, "armon_communication_userid", DEFAULT_STRING_VALUE);
        StorageManager.SetValue(context, "armon_communication_public",
                                        DEFAULT_STRING_VALUE);
        StorageManager.SetValue(context, "armon_communication_private",
                                        DEFAULT_STRING_VALUE, keyStoreManager);
        StorageManager.SetValue(context, "armon_communication_language", DEFAULT_STRING_VALUE);
        StorageManager.SetValue(context, "armon_communication_devices_pass",
                                        DEFAULT_STRING_VALUE);
        StorageManager.SetValue(context, "armon_communication_devices_manage",
                                        DEFAULT_STRING_VALUE);
    }

    public static void RemoveItem(Context context, String key) {
        synchronized (LOCK) {
            PreferenceManager
                    .getDefaultSharedPreferences(context).edit().remove(key).commit();
        }
    }
}
