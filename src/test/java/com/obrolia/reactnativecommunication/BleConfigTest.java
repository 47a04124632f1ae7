/*
 * Drives the module's Bluetooth LE configuration flow against the ConfigDevice stub: scan
 * reporting by signal strength, the authentication exchange on connect, the refusal paths,
 * switching devices, a dropped link, disconnect, the bytes each sendToDevice type writes and the
 * replies JavaScript gets back. setUp turns Bluetooth on, generates the user's key pair, stores
 * parameters that list the stub as a managed device, lets the stub accept the user's public key
 * and starts scanning, so each test begins with a scan running. Radio and system callbacks are
 * posted to the main looper, which is why each action is followed by idle() before events or the
 * stub's received writes are read.
 */
package com.obrolia.reactnativecommunication;

import static com.obrolia.reactnativecommunication.service.CardService.ConcatArrays;
import static com.obrolia.reactnativecommunication.AppHost.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.SettledPromise;
import com.obrolia.reactnativecommunication.stubs.ConfigDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BleConfigTest {
    /**
     * The stub grants management by this id, and the module sends it during authentication, so
     * both must use the same value.
     */
    private static final String USER_ID = "7c9e6679-7425-40de-944b-e07fc1f90ae7";
    private final AppHost host = new AppHost();
    private final ConfigDevice device = new ConfigDevice("AA:BB:CC:DD:EE:01", "Door 1",
            "f47ac10b-58cc-4372-a567-0e02b2c3d479");
    private String userPublicKey;
    private String privateKey;

    @Before
    public void setUp() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        host.module.checkBleSupport(new SettledPromise());
        Map<String, Object> pair = AppHost.resolved(host.module::generateKeyPair);
        userPublicKey = (String) pair.get("publicKey");
        privateKey = (String) pair.get("privateKey");
        // Parameters go in before the stub trusts the user; the manage list carries the stub's id
        // and public key, which is what lets the module accept it.
        setParameters(privateKey, device.deviceId);
        device.allowManager(USER_ID, userPublicKey);
        host.module.startBluetoothConfig();
    }

    /**
     * Taking the private key and managed id as arguments lets a test store an empty key or an id
     * the stub does not have, steering connect into its refusal path.
     */
    private void setParameters(String privateKey, String managedId) {
        host.module.setCommunicationParameters(JavaOnlyMap.of("userId", USER_ID, "privateKey", privateKey,
                "language", "en", "passDevices", JavaOnlyArray.of(),
                "manageDevices", JavaOnlyArray.of(JavaOnlyMap.of("id", managedId, "publicKey", device.publicKey))));
    }

    /**
     * From the assertions below: 1 follows a successful connect, 3 a disconnect or lost link, 4 an
     * address the scan never reported, and 2 a failed authentication, which is then followed by 3.
     */
    private List<Object> states() {
        return host.events("bleConfigConnectionStateChanged");
    }

    /**
     * The address must first be reported by the scan, since an unknown address gets state 4;
     * idling between the steps lets the scan result and then the connection callbacks run.
     */
    private void connect() {
        device.advertise(-60);
        idle();
        host.module.connectToDevice(device.address);
        idle();
    }

    @Test
    public void scanReportsDevicesByRssiAndStopRemovesThem() {
        device.advertise(-60);
        // Both -60 and -70 count as in range, and a device already reported is not added twice, so
        // only one added event results.
        device.advertise(-70);
        idle();
        assertEquals(List.of(Map.of("id", device.address, "name", "Door 1")), host.events("bleConfigDeviceAdded"));

        // At -90 the device counts as out of range and a removed event follows.
        device.advertise(-90);
        idle();
        assertEquals(List.of(device.address), host.events("bleConfigDeviceRemoved"));

        device.advertise(-50);
        idle();
        // The device re-added at -50 is removed again when scanning stops, giving the second
        // removed event.
        host.module.stopBluetoothConfig();
        assertEquals(List.of(device.address, device.address), host.events("bleConfigDeviceRemoved"));
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty());
    }

    @Test
    public void connectAuthenticatesWithAManagedDevice() {
        connect();
        assertEquals(List.of(1), states());
        // A successful exchange ends with notifications on all three of the stub's
        // characteristics.
        assertEquals(3, device.subscribed.size());
        // The phone answered 0x11 0xf0, the user id without hyphens, then the encrypted challenge
        byte[] reply = device.received.get(0).getValue();
        assertEquals(ConfigDevice.AUTH, device.received.get(0).getKey());
        // Offset 2 skips the two header bytes; 32 is the 36-character user id with its four
        // hyphens removed.
        assertEquals(USER_ID.replace("-", ""), new String(reply, 2, 32));
    }

    @Test
    public void connectFailsWhenRefusedUnlistedOrUnknown() {
        NotificationManager notifications =
                (NotificationManager) host.context.getSystemService(Context.NOTIFICATION_SERVICE);
        host.module.connectToDevice("00:00:00:00:00:00");
        assertEquals(List.of(4), states());

        // The device knows another key for this user: it refuses, the phone lets go and reports 2
        device.allowManager(USER_ID, device.publicKey);
        connect();
        // The unknown address gave 4; the refused exchange then adds 2 and the release adds 3.
        assertEquals(List.of(4, 2, 3), states());
        assertTrue(device.subscribed.isEmpty());
        // A refusal by the device shows no notification, unlike the unlisted case below.
        assertEquals(0, shadowOf(notifications).size());

        // Not in the manage list: the user is told, and the connection fails
        setParameters("", "another-device");
        host.module.connectToDevice(device.address);
        idle();
        assertEquals(List.of(4, 2, 3, 2, 3), states());
        assertEquals("You are not allowed to manage this device",
                shadowOf(notifications).getAllNotifications().get(0).extras.getString("android.text"));

        // Once the app has cleared its values no device is managed
        host.module.setCommunicationParameters(null);
        host.module.connectToDevice(device.address);
        idle();
        assertEquals(List.of(4, 2, 3, 2, 3, 2, 3), states());
    }

    @Test
    public void connectingToAnotherDeviceLetsTheFirstGo() {
        ConfigDevice other = new ConfigDevice("AA:BB:CC:DD:EE:02", "Door 2", "0b1c2d3e-58cc-4372-a567-0e02b2c3d479");
        other.allowManager(USER_ID, userPublicKey);
        // Both stubs are managed; language and pass lists are left out, which the module
        // tolerates.
        host.module.setCommunicationParameters(JavaOnlyMap.of("userId", USER_ID, "privateKey", privateKey,
                "manageDevices", JavaOnlyArray.of(JavaOnlyMap.of("id", device.deviceId, "publicKey", device.publicKey),
                        JavaOnlyMap.of("id", other.deviceId, "publicKey", other.publicKey))));
        other.advertise(-60);
        connect();

        host.module.connectToDevice(other.address);
        idle();
        // Type 5 writes 0x30, and it must reach the second device; the single reply event below
        // shows the first one no longer receives commands.
        send(5);
        // Two connected states with no 3 between them: releasing the first device on a new connect
        // emits no state.
        assertEquals(List.of(1, 1), states());
        assertArrayEquals(new byte[] {0x30}, other.received.get(other.received.size() - 1).getValue());
        assertEquals(List.of(Map.of("type", 12, "data", "")), host.events("bleConfigDataReceivedFromDevice"));
    }

    @Test
    public void reconnectingAfterTheLinkDropsMidWriteAuthenticatesAgain() {
        connect();
        host.module.sendToDevice(JavaOnlyMap.of("type", 5));
        // The link drops while the type 5 write is still pending.
        device.outOfRange();
        idle();

        host.module.connectToDevice(device.address);
        idle();
        // The drop reports 3, and the reconnect goes through the full exchange again, reporting 1.
        assertEquals(List.of(1, 3, 1), states());
    }

    @Test
    public void disconnectTurnsNotificationsOffAndScansAgain() {
        connect();
        // Scanning stops while a device is connected.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty());

        host.module.disconnectFromDevice();
        idle();
        assertTrue(device.subscribed.isEmpty());
        assertEquals(List.of(1, 3), states());
        // Disconnecting starts a scan again.
        assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty());
    }

    private void send(int type, Object... data) {
        host.module.sendToDevice(JavaOnlyMap.of("type", type, "data", JavaOnlyMap.of(data)));
        idle();
    }

    @Test
    public void sendToDeviceWritesEachCommand() {
        connect();
        // Writes made during the authentication exchange are counted here and skipped in the
        // comparison.
        int before = device.received.size();
        send(1, "userId", USER_ID, "fingerId", 2);
        send(2, "userId", USER_ID, "fingerId", 2);
        send(3, "userId", USER_ID);
        send(4);
        send(5);
        send(6);
        send(7);
        send(8);
        send(9, "ipAddress", "10.1.2.3", "subNetMask", "255.255.0.0", "defaultGateway", "10.1.0.1",
                "dnsAddress", "10.1.0.2");
        send(10);
        send(11);
        send(12, "address", "10.1.0.9");
        send(13, "address", "10.1.0.1");
        send(14);
        send(15, "address", "a.b");

        // The user id goes on the wire as its 32 hex characters in ASCII.
        byte[] user = USER_ID.replace("-", "").getBytes();
        UUID f = ConfigDevice.FINGERPRINT;
        UUID c = ConfigDevice.CONFIG;
        List<Object[]> expected = List.of(
                new Object[] {f, ConcatArrays(new byte[] {0x21}, user, new byte[] {2})},
                new Object[] {f, ConcatArrays(new byte[] {0x23}, user, new byte[] {2})},
                new Object[] {f, ConcatArrays(new byte[] {0x22}, user)},
                new Object[] {f, new byte[] {0x03}},
                new Object[] {c, new byte[] {0x30}},
                new Object[] {c, new byte[] {0x31}},
                new Object[] {c, new byte[] {0x32}},
                new Object[] {c, new byte[] {0x33, 0x44}},
                new Object[] {c, new byte[] {0x33, 0x41, 10, 1, 2, 3, (byte) 255, (byte) 255, 0, 0, 10, 1, 0, 1, 10, 1, 0, 2}},
                new Object[] {c, new byte[] {0x33, 0x40}},
                new Object[] {c, new byte[] {0x33, 0x43}},
                new Object[] {c, new byte[] {0x33, 0x42, 10, 1, 0, 9}},
                new Object[] {c, new byte[] {0x33, 0x45, 10, 1, 0, 1}},
                new Object[] {c, new byte[] {0x34}},
                new Object[] {c, new byte[] {0x35, 3, 'a', '.', 'b'}});
        assertEquals(before + expected.size(), device.received.size());
        for (int i = 0; i < expected.size(); i++) {
            Map.Entry<UUID, byte[]> written = device.received.get(before + i);
            // Entry i of the table is command type i + 1, which the failure message names.
            assertEquals("type " + (i + 1), expected.get(i)[0], written.getKey());
            assertArrayEquals("type " + (i + 1), (byte[]) expected.get(i)[1], written.getValue());
        }
    }

    @Test
    public void deviceRepliesReachJavaScript() {
        connect();
        send(1, "userId", USER_ID, "fingerId", 0);
        send(3, "userId", USER_ID, "fingerId", 4);
        send(1, "userId", USER_ID, "fingerId", 0);
        send(2, "userId", USER_ID, "fingerId", 4);
        send(2, "userId", USER_ID, "fingerId", 4);
        send(4);
        send(9, "ipAddress", "10.1.2.3", "subNetMask", "255.255.0.0", "defaultGateway", "10.1.0.1",
                "dnsAddress", "10.1.0.2");
        send(12, "address", "10.1.0.2");
        send(8);
        send(13, "address", "10.9.9.9");
        send(15, "address", "https://access.example/api");
        send(14);
        send(5);
        send(6);
        send(7);

        // One reply per send, in send order; reply types are the stub's own codes, not command
        // types: the first type 1 send gets reply 2 and the second, after a type 3 send, gets 1.
        List<Object> replies = host.events("bleConfigDataReceivedFromDevice");
        List<Object> expected = Arrays.asList(
                Map.of("type", 2, "data", ""),
                Map.of("type", 7, "data", "[0,0,0,0,1,0,0,0,0,0]"),
                Map.of("type", 1, "data", "[0,0,0,0,1,0,0,0,0,0]"),
                Map.of("type", 3, "data", "[0,0,0,0,0,0,0,0,0,0]"),
                Map.of("type", 4, "data", ""),
                Map.of("type", 5, "data", ""),
                Map.of("type", 19, "data", ""),
                Map.of("type", 19, "data", ""),
                Map.of("type", 18, "data", "{\"type\":2,\"ipAddress\":\"10.1.2.3\",\"subNetMask\":\"255.255.0.0\","
                        + "\"defaultGateway\":\"10.1.0.1\",\"dnsAddress\":\"10.1.0.2\"}"),
                Map.of("type", 20, "data", ""),
                Map.of("type", 22, "data", ""),
                Map.of("type", 21, "data", "https://access.example/api"),
                Map.of("type", 12, "data", ""),
                Map.of("type", 14, "data", ""),
                Map.of("type", 16, "data", ""));
        assertEquals(expected, replies);
    }
}
