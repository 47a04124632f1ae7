/*
 * Stand-in for the access-control configuration device, a BLE peripheral that cannot be had here,
 * played through Robolectric's Bluetooth shadows. It advertises the config service, offers the
 * AUTH, CONFIG and FINGERPRINT characteristics, sends its challenge once the phone has subscribed,
 * checks the phone's answer with its own key pair and the manager's public key, and answers each
 * command from the state it keeps. What it sends, and each answer to what the phone asks of it, goes
 * through the main looper, as the radio would; a client the phone has closed hears nothing more.
 */
package com.obrolia.reactnativecommunication.stubs;

import static com.obrolia.reactnativecommunication.service.CardService.ConcatArrays;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanSettings;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.obrolia.reactnativecommunication.manager.PkiManager;
import com.obrolia.reactnativecommunication.model.PkiKeyPair;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class ConfigDevice {
    public static final UUID SERVICE = UUID.fromString("00004172-0000-1000-8000-00805F9B34FB");
    public static final UUID AUTH = UUID.fromString("41726d6f-aaaa-4f6e-6520-427572616461");
    public static final UUID CONFIG = UUID.fromString("41726d6f-cccc-4f6e-6520-427572616461");
    public static final UUID FINGERPRINT = UUID.fromString("41726d6f-ffff-4f6e-6520-427572616461");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final byte VERSION = 0x01;

    public final String address;
    /** The id the app lists (with hyphens); the device sends it without them. */
    public final String deviceId;
    /** The device's public key as the app lists it: the 65-byte point, Base64. */
    public final String publicKey;
    public final BluetoothDevice device;
    /** Every command the phone wrote, with the characteristic it came on. */
    public final List<Map.Entry<UUID, byte[]>> received = new ArrayList<>();
    public final Set<UUID> subscribed = new HashSet<>();

    private final String privateKey;
    private final PkiManager pki = new PkiManager();
    private final Map<String, String> managers = new HashMap<>();
    private final Handler radio = new Handler(Looper.getMainLooper());
    private final SecureRandom random = new SecureRandom();
    private BluetoothGattService service;
    private BluetoothGatt gatt;
    private Link link;
    private byte[] challenge;
    private byte[] iv;

    // What the device keeps: finger slots per user, network settings and the server address
    private final Map<String, byte[]> fingers = new HashMap<>();
    private byte ipMode;
    private byte dnsMode;
    private byte[] ip;
    private byte[] mask;
    private byte[] gateway;
    private byte[] dns;
    private String server;

    public ConfigDevice(String address, String name, String deviceId) {
        this.address = address;
        this.deviceId = deviceId;
        PkiKeyPair keys = pki.generateKeyPair();
        this.privateKey = keys.privateKey;
        this.publicKey = pki.getPublicKeyBase64WithNoHead(keys.publicKey);
        this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onConnect);
        factoryReset();
    }

    /** Lets a user (id with or without hyphens) manage this device with that public key. */
    public void allowManager(String userId, String userPublicKey) {
        managers.put(userId.replace("-", ""), userPublicKey);
    }

    /** One advertisement of the config service, heard with this RSSI by every scan it matches. */
    public void advertise(int rssi) {
        byte[] name = device.getName().getBytes(StandardCharsets.UTF_8);
        byte[] record = ConcatArrays(new byte[] {3, 0x03, 0x72, 0x41, (byte) (name.length + 1), 0x09}, name);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), rssi,
                SystemClock.elapsedRealtimeNanos());
        radio.post(() -> {
            ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
            for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
                // A scan whose filter list is empty hears nothing here, because anyMatch over no
                // filters is false, unlike Android, where a scan without filters reports every
                // advertisement.
                if (scan.scanFilters().stream().anyMatch(filter -> filter.matches(result))) {
                    scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            }
        });
    }

    private void onConnect(BluetoothGatt connecting) {
        gatt = connecting;
        service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        for (UUID uuid : new UUID[] {AUTH, CONFIG, FINGERPRINT}) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(characteristic);
            shadow.allowCharacteristicNotification(characteristic);
        }
        shadow.addDiscoverableService(service);
        link = new Link(shadow.getGattCallback());
        shadow.setGattCallback(link);
        radio.post(gatt::connect);
    }

    /**
     * The device goes out of range: the phone hears the link drop, and what was still on its way,
     * such as the answer to a write, is lost.
     */
    public void outOfRange() {
        link.up = false;
        subscribed.clear();
        challenge = null;
        BluetoothGattCallback phone = link.phone;
        BluetoothGatt dropped = gatt;
        radio.post(() -> phone.onConnectionStateChange(dropped, 8, BluetoothGatt.STATE_DISCONNECTED));
    }

    /** Sits between the Bluetooth stack and the phone's callback, to see what the phone wrote. */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback phone;
        private boolean up = true;

        Link(BluetoothGattCallback phone) {
            this.phone = phone;
        }

        /** Hands a callback to the phone later, while the link is up and its client open. */
        private void deliver(BluetoothGatt g, Runnable callback) {
            radio.post(() -> {
                if (up && !shadowOf(g).isClosed()) {
                    callback.run();
                }
            });
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                subscribed.clear();
                challenge = null;
            }
            deliver(g, () -> phone.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            deliver(g, () -> phone.onMtuChanged(g, mtu, status));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            deliver(g, () -> phone.onServicesDiscovered(g, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            UUID uuid = descriptor.getCharacteristic().getUuid();
            if (descriptor.getValue()[0] != 0) {
                subscribed.add(uuid);
            } else {
                subscribed.remove(uuid);
            }
            deliver(g, () -> phone.onDescriptorWrite(g, descriptor, status));
            if (subscribed.size() == 3 && challenge == null) {
                sendChallenge();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] command = characteristic.getValue().clone();
            received.add(new AbstractMap.SimpleEntry<>(characteristic.getUuid(), command));
            deliver(g, () -> phone.onCharacteristicWrite(g, characteristic, status));
            answer(characteristic.getUuid(), command);
        }
    }

    private void sendChallenge() {
        challenge = new byte[32];
        iv = new byte[16];
        random.nextBytes(challenge);
        random.nextBytes(iv);
        notifyPhone(AUTH, (byte) 0x10, ConcatArrays(deviceId.replace("-", "").getBytes(), challenge, iv));
    }

    private void answer(UUID uuid, byte[] command) {
        if (uuid.equals(AUTH)) {
            answerChallenge(command);
        } else if (uuid.equals(FINGERPRINT)) {
            answerFingerprint(command);
        } else {
            answerConfig(command);
        }
    }

    private void answerChallenge(byte[] command) {
        boolean accepted = false;
        if (command.length > 2 && command[0] == 0x11 && command[1] == (byte) 0xf0 && challenge != null) {
            String rest = new String(command, 2, command.length - 2, StandardCharsets.ISO_8859_1);
            for (Map.Entry<String, String> manager : managers.entrySet()) {
                if (rest.startsWith(manager.getKey())) {
                    byte[] reply = Arrays.copyOfRange(command, 2 + manager.getKey().length(), command.length);
                    byte[] expected = pki.encryptBytesWithIV(privateKey, manager.getValue(), challenge, iv);
                    accepted |= Arrays.equals(expected, reply);
                }
            }
        }
        notifyPhone(AUTH, (byte) 0x11, accepted ? (byte) 0x01 : (byte) 0x00);
    }

    private void answerFingerprint(byte[] command) {
        byte type = command[0];
        if (type == 0x03) {
            notifyPhone(FINGERPRINT, type, (byte) 0x02);
            return;
        }
        String userId = new String(command, 1, Math.min(32, command.length - 1), StandardCharsets.ISO_8859_1);
        int finger = command.length > 33 ? command[33] : -1;
        byte[] slots = fingers.get(userId);
        boolean validFinger = finger >= 0 && finger < 10;

        if (type == 0x22 && validFinger) {
            slots = fingers.computeIfAbsent(userId, id -> new byte[10]);
            slots[finger] = 1;
        } else if (type == 0x23 && validFinger && slots != null && slots[finger] == 1) {
            slots[finger] = 0;
        } else if (type != 0x21 || slots == null) {
            slots = null;
        }
        notifyPhone(FINGERPRINT, type, slots == null ? new byte[] {0x00} : ConcatArrays(new byte[] {0x01}, slots));
    }

    private void answerConfig(byte[] command) {
        byte type = command[0];
        boolean done = true;
        switch (type) {
            case 0x30:
                fingers.clear();
                break;
            case 0x31:
                factoryReset();
                notifyPhone(CONFIG, type, (byte) 0x02);
                return;
            case 0x33:
                done = network(command);
                if (command[1] == 0x44) {
                    return;
                }
                break;
            case 0x34:
                byte[] url = server.getBytes();
                notifyPhone(CONFIG, type, ConcatArrays(new byte[] {(byte) url.length}, url));
                return;
            case 0x35:
                done = command.length > 1 && command.length == 2 + (command[1] & 0xff);
                if (done) {
                    server = new String(command, 2, command.length - 2);
                }
                break;
            default:
                break;
        }
        notifyPhone(CONFIG, type, done ? (byte) 0x01 : (byte) 0x00);
    }

    /** Network commands: 0x40 DHCP, 0x41 static, 0x42 manual DNS, 0x43 auto DNS, 0x44 read, 0x45 ping. */
    private boolean network(byte[] command) {
        switch (command[1]) {
            case 0x40:
                ipMode = 0x40;
                return true;
            case 0x41:
                if (command.length != 18) {
                    return false;
                }
                ipMode = 0x41;
                ip = Arrays.copyOfRange(command, 2, 6);
                mask = Arrays.copyOfRange(command, 6, 10);
                gateway = Arrays.copyOfRange(command, 10, 14);
                dns = Arrays.copyOfRange(command, 14, 18);
                return true;
            case 0x42:
                if (command.length != 6) {
                    return false;
                }
                dnsMode = 0x42;
                dns = Arrays.copyOfRange(command, 2, 6);
                return true;
            case 0x43:
                dnsMode = 0x43;
                return true;
            case 0x44:
                byte[] settings = ConcatArrays(new byte[] {ipMode, dnsMode}, ip, mask, gateway);
                notifyPhone(CONFIG, (byte) 0x33, dnsMode == 0x42 ? ConcatArrays(settings, dns) : settings);
                return true;
            case 0x45:
                // Answers only for the addresses on its own network it knows
                byte[] target = Arrays.copyOfRange(command, 2, command.length);
                return Arrays.equals(target, ip) || Arrays.equals(target, gateway) || Arrays.equals(target, dns);
            default:
                return false;
        }
    }

    private void factoryReset() {
        fingers.clear();
        ipMode = 0x40;
        dnsMode = 0x43;
        ip = new byte[] {10, 0, 0, 20};
        mask = new byte[] {(byte) 255, (byte) 255, (byte) 255, 0};
        gateway = new byte[] {10, 0, 0, 1};
        dns = new byte[] {10, 0, 0, 1};
        server = "";
    }

    /** A notification [version, type, payload], sent only while the phone is subscribed to it. */
    private void notifyPhone(UUID uuid, byte type, byte... payload) {
        byte[] value = ConcatArrays(new byte[] {VERSION, type}, payload);
        Link sender = link;
        BluetoothGatt g = gatt;
        sender.deliver(g, () -> {
            if (subscribed.contains(uuid)) {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
                characteristic.setValue(value);
                sender.phone.onCharacteristicChanged(g, characteristic, value);
            }
        });
    }
}
