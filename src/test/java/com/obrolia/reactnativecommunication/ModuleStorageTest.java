/*
 * Checks what the module keeps in storage and how its key helpers behave.
 * setCommunicationParameters is expected to write each value under its storage key, drop device
 * entries without both an id and a public key, encrypt the private key, and write empty strings
 * when given null; key pairs from generateKeyPair must yield matching ciphertext through
 * PkiManager from either side; and the device key service must store only encrypted values,
 * refusing to store when the key store is gone. Values are read straight from storage rather than
 * through the module, so the stored form itself is what is checked.
 */
package com.obrolia.reactnativecommunication;

import static com.obrolia.reactnativecommunication.AppHost.resolved;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.util.Base64;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.SettledPromise;
import com.obrolia.reactnativecommunication.manager.KeyStoreManager;
import com.obrolia.reactnativecommunication.manager.PkiManager;
import com.obrolia.reactnativecommunication.manager.StorageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.Security;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ModuleStorageTest {
    private final AppHost host = new AppHost();

    /**
     * Returns the raw stored string, which the assertions show is empty once a value has been
     * cleared or removed.
     */
    private String stored(String key) {
        return StorageManager.GetValueString(host.context, key);
    }


    @Test
    public void setCommunicationParametersStoresValuesAndFiltersDevices() throws Exception {
        // Of the pass devices only A has both fields, since B has no public key and C an empty id;
        // of the manage devices the first has no id, so only A and E should be stored.
        host.module.setCommunicationParameters(JavaOnlyMap.of(
                "expireDate", "2027-01-01", "userId", "user-1", "publicKey", "PUB",
                "privateKey", "PRIVATE", "language", "tr",
                "passDevices", JavaOnlyArray.of(JavaOnlyMap.of("id", "A", "publicKey", "KA"),
                        JavaOnlyMap.of("id", "B"), JavaOnlyMap.of("id", "", "publicKey", "KC")),
                "manageDevices", JavaOnlyArray.of(JavaOnlyMap.of("publicKey", "KD"),
                        JavaOnlyMap.of("id", "E", "publicKey", "KE"))));

        assertEquals("2027-01-01", stored("armon_communication_expire"));
        assertEquals("user-1", stored("armon_communication_userid"));
        assertEquals("PUB", stored("armon_communication_public"));
        assertEquals("tr", stored("armon_communication_language"));
        assertEquals("[{\"id\":\"A\",\"publicKey\":\"KA\"}]", stored("armon_communication_devices_pass"));
        assertEquals("[{\"id\":\"E\",\"publicKey\":\"KE\"}]", stored("armon_communication_devices_manage"));
        // The private key is kept encrypted, and another KeyStoreManager (as CardService makes) reads it
        assertNotEquals("PRIVATE", stored("armon_communication_private"));
        // A fresh instance decrypts because every KeyStoreManager uses the same key store alias.
        assertEquals("PRIVATE", new KeyStoreManager(host.context).decryptData(stored("armon_communication_private")));

        // Null clears the user id, private key and both device lists to empty strings.
        host.module.setCommunicationParameters(null);
        assertEquals("", stored("armon_communication_userid"));
        assertEquals("", stored("armon_communication_private"));
        assertEquals("", stored("armon_communication_devices_pass"));
        assertEquals("", stored("armon_communication_devices_manage"));

        // Without device lists the other values are still kept, and the lists stored empty
        host.module.setCommunicationParameters(JavaOnlyMap.of("userId", "user-2", "privateKey", "PRIVATE"));
        assertEquals("user-2", stored("armon_communication_userid"));
        assertEquals("[]", stored("armon_communication_devices_pass"));
        assertEquals("[]", stored("armon_communication_devices_manage"));
    }

    @Test
    public void generateKeyPairGivesAPointAndAPrivateKeyThatAgree() {
        Map<String, Object> user = resolved(host.module::generateKeyPair);
        Map<String, Object> device = resolved(host.module::generateKeyPair);

        byte[] point = Base64.decode((String) user.get("publicKey"), Base64.NO_WRAP);
        // 65 bytes with a leading 4 is an uncompressed elliptic-curve point: the prefix, then a
        // 32-byte X and a 32-byte Y.
        assertEquals(65, point.length);
        assertEquals(4, point[0]);

        PkiManager pki = new PkiManager();
        String userPrivate = (String) user.get("privateKey");
        String devicePrivate = (String) device.get("privateKey");
        String userPublic = (String) user.get("publicKey");
        String devicePublic = (String) device.get("publicKey");

        // Text encrypted with the user's private key and the device's public key must decrypt with
        // the opposite pair, so both sides derive the same key.
        String cipherText = pki.encryptText(userPrivate, devicePublic, "open the door");
        assertNotEquals("", cipherText);
        assertEquals("open the door", pki.decryptText(devicePrivate, userPublic, cipherText));

        byte[] clear = "0123456789abcdef0123456789abcdef".getBytes();
        byte[] iv = "fedcba9876543210".getBytes();
        byte[] fromUser = pki.encryptBytesWithIV(userPrivate, devicePublic, clear, iv);
        // The 32 clear bytes come out as 48, one extra 16-byte block.
        assertEquals(48, fromUser.length);
        // With the same IV the output is identical from either side, so it depends only on the
        // shared key, the IV and the data.
        assertArrayEquals(fromUser, pki.encryptBytesWithIV(devicePrivate, userPublic, clear, iv));
        // Without an IV the result is likewise identical from both sides.
        assertArrayEquals(pki.encryptBytesWithoutIV(userPrivate, devicePublic, clear),
                pki.encryptBytesWithoutIV(devicePrivate, userPublic, clear));
    }

    @Test
    public void deviceKeyServiceKeepsValuesEncrypted() {
        assertEquals(true, resolved(p -> host.module.setItemToDeviceKeyService("token", "secret value", p)));
        // Only the encrypted form reaches storage.
        assertNotEquals("secret value", stored("token"));
        assertEquals("secret value", resolved(p -> host.module.getItemFromDeviceKeyService("token", p)));

        assertEquals(true, resolved(p -> host.module.removeItemFromDeviceKeyService("token", p)));
        // A removed item reads back as an empty string rather than an error.
        assertEquals("", resolved(p -> host.module.getItemFromDeviceKeyService("token", p)));

        // Without the key store the value is refused, not kept in plain text
        Security.removeProvider("AndroidKeyStore");
        SettledPromise promise = new SettledPromise();
        host.module.setItemToDeviceKeyService("token", "secret value", promise);
        // The failure rejects the promise with this code instead of resolving it.
        assertEquals("ERR_KEYSTORE_ENCRYPTION_EXCEPTION", promise.code);
        // Nothing was written: the earlier removal left the key empty, and the failed call did not
        // store plain text.
        assertEquals("", stored("token"));
    }
}
