/*
 * Runs a Bluetooth LE configuration session for a React Native app: scan for peripherals
 * advertising the configuration service, connect, authenticate by answering the device's
 * challenge, then send fingerprint, maintenance, network and server commands and report the parsed
 * replies to JS as events. Public methods start each phase. After that, the Android GATT callbacks
 * chain the next step: connected, requestMtu, discoverServices, notification subscriptions, and
 * then notifications that arrive from the device. Each characteristic and descriptor write passes
 * through mWriteQueue guarded by mWriteActive, so only one write is outstanding at a time.
 * Incoming notifications carry a version byte and a type byte, and the type byte selects a
 * process* handler that emits "bleConfigDataReceivedFromDevice" with a numeric response type.
 * checkBleState must run before startScan, because it is the only place that sets
 * mBluetoothAdapter.
 */
package com.obrolia.reactnativecommunication.manager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.ParcelUuid;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.obrolia.reactnativecommunication.R;
import com.obrolia.reactnativecommunication.model.BleWriteItem;
import com.obrolia.reactnativecommunication.model.Device;
import com.obrolia.reactnativecommunication.model.FingerprintRequest;
import com.obrolia.reactnativecommunication.model.NetworkAddress;
import com.obrolia.reactnativecommunication.model.NetworkSettingsRequest;
import com.obrolia.reactnativecommunication.model.NetworkSettingsResponse;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

/**
 * Tracks one peripheral at a time. mCurrentPeripheral, mBluetoothGatt, the three characteristic
 * references and the write queue together describe the active connection, and closeConnection
 * resets all of them at once.
 */
public class BleConfigManager {

    /**
     * Used for system services, stored values, JS events and connectGatt.
     */
    private final ReactContext mContext;

    /*=========================================================*
     *                  Static Variables
     *=========================================================*/

    private static final int DATA_LENGTH_IV = 16;
    /**
     * processChallenge requires a challenge payload of exactly 32 + 16 + 32 = 80 bytes, built from
     * these three lengths.
     */
    private static final int DATA_LENGTH_DEVICEID = 32;
    private static final int DATA_LENGTH_CHALLENGE = 32;
    /**
     * A reading counts as in range only when it is strictly between this limit and 0. For example,
     * -70 adds a device, while -90 or 0 removes it.
     */
    private static final int RSSI_RANGE_LIMIT = -85; // Default rssi range for device scanning

    /**
     * The same UUID serves as the scan filter in startScan and as the lookup key in
     * onServicesDiscovered.
     */
    private final static UUID UUID_DEVICE_CONFIG_SERVICE = UUID.fromString("00004172-0000-1000-8000-00805F9B34FB");
    /**
     * The three characteristic UUIDs are compared by their string form, both when characteristics
     * are discovered and when a descriptor write completes.
     */
    private final static UUID UUID_DEVICE_CONFIG_CHARACTERISTIC_AUTH = UUID.fromString("41726d6f-aaaa-4f6e-6520-427572616461");
    private final static UUID UUID_DEVICE_CONFIG_CHARACTERISTIC_FINGERPRINT = UUID.fromString("41726d6f-ffff-4f6e-6520-427572616461");
    private final static UUID UUID_DEVICE_CONFIG_CHARACTERISTIC_CONFIG = UUID.fromString("41726d6f-cccc-4f6e-6520-427572616461");

    /**
     * The fully qualified class name is used as the tag for every log line here.
     */
    private static final String LOG_TAG = BleConfigManager.class.getName();

    /*=========================================================*
     *                  Manager Objects
     *=========================================================*/

    private BluetoothAdapter mBluetoothAdapter; // Bluetooth adapter reference
    /**
     * This is set by connectToDevice and closed and nulled by closeConnection, from the
     * disconnected callback or when another device replaces it.
     */
    private BluetoothGatt mBluetoothGatt;
    /**
     * Created lazily on the first startScan and kept afterwards. stopScan does nothing until it
     * exists.
     */
    private BluetoothLeScanner mBluetoothScanner; // High level scanner to detect devices in the range

    /*=========================================================*
     *                  Connection Manager Objects
     *=========================================================*/

    private BluetoothDevice mCurrentPeripheral; // Connected device reference

    // Found and will be connecting peripheral
    private final Map<String, BluetoothDevice> mDevicesInRange = new HashMap<>();

    /**
     * Set in onServicesDiscovered when a matching UUID is found. Nulled after a
     * disable-notification descriptor write, by disconnect when there is no live client, and by
     * closeConnection. Senders skip a command while its target reference is null.
     */
    private BluetoothGattCharacteristic mCurrentCharacteristicAuth;
    private BluetoothGattCharacteristic mCurrentCharacteristicConfig;
    private BluetoothGattCharacteristic mCurrentCharacteristicFingerprint;

    // Write queue logic for GATT operations
    private final Queue<BleWriteItem> mWriteQueue = new LinkedList<>();
    /**
     * This is true from the moment a queued GATT write is issued until its callback, a failure
     * path or the end of the connection clears it.
     */
    private boolean mWriteActive = false;

    /*=========================================================*
     *        SCAN CALLBACK - BLE Config Device Scanning
     *=========================================================*/

    private ScanCallback scanCallback = new ScanCallback() {

        // Keeps mDevicesInRange keyed by device address. bleConfigDeviceAdded is emitted only when
        // an address first enters range, and bleConfigDeviceRemoved only when a known address
        // falls out, so JS gets one event per transition rather than one per advertisement.
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            Log.i(LOG_TAG, "Discovered peripheral " + result.getDevice().getName() + " at " + result.getRssi());

            // An RSSI of exactly 0 fails the first test, so it is handled like a weak signal and
            // can remove the device.
            if (result.getRssi() < 0 && result.getRssi() > RSSI_RANGE_LIMIT) {

                if (!mDevicesInRange.containsKey(result.getDevice().getAddress())) {
                    mDevicesInRange.put(result.getDevice().getAddress(), result.getDevice());
                    Log.i(LOG_TAG, "Discovered peripheral is added to list | " + mDevicesInRange.size());

                    // The "name" field is whatever the advertisement provides and may be null.
                    WritableMap params = Arguments.createMap();
                    params.putString("id", result.getDevice().getAddress());
                    params.putString("name", result.getDevice().getName());
                    EventManager.sendEvent(mContext, "bleConfigDeviceAdded", params);
                }
            } else {
                if (mDevicesInRange.containsKey(result.getDevice().getAddress())) {
                    mDevicesInRange.remove(result.getDevice().getAddress());
                    Log.i(LOG_TAG, "Discovered peripheral is removed from list | " + mDevicesInRange.size());

                    // Unlike the add event, the removal payload is the bare address string, not a
                    // map.
                    EventManager.sendEvent(mContext, "bleConfigDeviceRemoved", result.getDevice().getAddress());
                }
            }
            super.onScanResult(callbackType, result);
        }
    };

    /*=========================================================*
     *               GATT Callback - Reply from peripheral
     *=========================================================*/

    private BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {

        // On connect, scanning stops with disconnect=false, so the found-device list survives, and
        // the MTU request starts the setup chain that continues in onMtuChanged. On disconnect,
        // the client is released, state 3 is reported and scanning resumes so devices can
        // reappear.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.i(LOG_TAG, "Connection state changed - " + newState + " | Status : " + status);

            if (newState == BluetoothGatt.STATE_CONNECTED) {
                // Stop current scan
                stopScan(false);
                // Request an higher MTU size to support bigger writes to device
                mBluetoothGatt.requestMtu(185);

            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                // Closing first drops the client, any queued writes and the characteristic
                // references before a new scan can lead to another connectToDevice.
                closeConnection();

                // Notify application that connection is disconnected
                onConnectionStateChanged(3);

                // Start scan again
                startScan();
            }
            super.onConnectionStateChange(gatt, status, newState);
        }

        // A successful MTU change is the only trigger for service discovery. A failure goes
        // through onConnectionFailed, which starts the unsubscribe-and-disconnect sequence and
        // reports state 2.
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);

            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i(LOG_TAG, "MTU size changed successfully: " + mtu);
                // When the MTU is changed then discover the services
                mBluetoothGatt.discoverServices();
            } else {
                Log.i(LOG_TAG, "MTU size change failed!");
                onConnectionFailed();
            }
        }

        // The outcome depends on whether the configuration service is present in the discovered
        // services.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            Log.i(LOG_TAG, "Service discovered with status " + status);

            // Get configuration service id for peripheral
            BluetoothGattService deviceConfigService = gatt.getService(UUID_DEVICE_CONFIG_SERVICE);

            // Verify if configuration service is exists for the peripheral
            if (deviceConfigService == null || deviceConfigService.getCharacteristics() == null) {
                Log.i(LOG_TAG, "Service or characteristics list is null!");
                onConnectionFailed();
            } else {

                // Loop service and characteristic and find service and specified characteristic
                for (BluetoothGattCharacteristic characteristic : deviceConfigService.getCharacteristics()) {
                    Log.i(LOG_TAG, "Service has characteristic with UUID : " + characteristic.getUuid().toString());

                    if (characteristic.getUuid().toString().equals(UUID_DEVICE_CONFIG_CHARACTERISTIC_AUTH.toString())) {
                        mCurrentCharacteristicAuth = characteristic;
                    } else if (characteristic.getUuid().toString().equals(UUID_DEVICE_CONFIG_CHARACTERISTIC_CONFIG.toString())) {
                        mCurrentCharacteristicConfig = characteristic;
                    } else if (characteristic.getUuid().toString().equals(UUID_DEVICE_CONFIG_CHARACTERISTIC_FINGERPRINT.toString())) {
                        mCurrentCharacteristicFingerprint = characteristic;
                    }

                    // changeSubscription reports a connection failure if this characteristic has
                    // no descriptor.
                    changeSubscription(true, characteristic);
                }

            }
        }

        // The queue is released whatever the status is, so a failed write does not block later
        // ones.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);

            Log.i(LOG_TAG, "Write for characteristic completed!");
            onWriteCompleted();

            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i(LOG_TAG, "Write to device request is completed successfully! - Characteristic");
            } else {
                Log.i(LOG_TAG, "Write to device request is failed! - Characteristic");
            }
        }

        // Releases the write queue like onCharacteristicWrite, and also completes the teardown
        // that disconnect starts by queuing unsubscribe writes.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);

            Log.i(LOG_TAG, "Write for descriptor completed!");
            onWriteCompleted();

            byte[] descriptorValue = descriptor.getValue();
            if (descriptorValue == null) {
                Log.i(LOG_TAG, "Descriptor Value is nil on this go-round");
                return;
            } else {
                // A first value byte of 0 marks a disable write, because
                // DISABLE_NOTIFICATION_VALUE starts with 0 while ENABLE_NOTIFICATION_VALUE starts
                // with 1. Subscription writes made during setup therefore skip this block.
                if (descriptorValue[0] == 0) {
                    if (descriptor.getCharacteristic().getUuid().toString().equals(UUID_DEVICE_CONFIG_CHARACTERISTIC_AUTH.toString())) {
                        mCurrentCharacteristicAuth = null;
                    } else if (descriptor.getCharacteristic().getUuid().toString().equals(UUID_DEVICE_CONFIG_CHARACTERISTIC_CONFIG.toString())) {
                        mCurrentCharacteristicConfig = null;
                    } else if (descriptor.getCharacteristic().getUuid().toString().equals(UUID_DEVICE_CONFIG_CHARACTERISTIC_FINGERPRINT.toString())) {
                        mCurrentCharacteristicFingerprint = null;
                    }

                    // Disconnect after all descriptor write operations completed successfully
                    if (mCurrentCharacteristicAuth == null && mCurrentCharacteristicConfig == null && mCurrentCharacteristicFingerprint == null) {
                        Log.i(LOG_TAG, "All Characteristic references are null, disconnect from device...");
                        mBluetoothGatt.disconnect();
                    }
                }
            }

            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i(LOG_TAG, "Write to device request is completed successfully! - Descriptor");
            } else {
                Log.i(LOG_TAG, "Write to device request is failed! - Descriptor");
            }
        }

        // Frames are laid out as version, type, payload. For example, the bytes 01 33 01 give type
        // 0x33 and payload {01}, which processNetworkSettingsResponse reports as response type 19.
        // A type that is not in this list ends the session.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);

            // Get characteristic value for process
            byte[] data = characteristic.getValue();

            // Frames shorter than the two header bytes are only logged, because the type byte
            // cannot be read.
            if (data == null) {
                Log.i(LOG_TAG, "Characteristic Value is nil on this go-round");
            } else if (data.length < 2) {
                Log.i(LOG_TAG, "Characteristic Value is too short to contain a header");
            } else {
                // Get Protocol Version (Not using currently)
                byte protocolVersion = data[0];
                // Get Data type
                byte type = data[1];
                // Get only data for process
                byte[] pureData = parseDataFromHeader(data);

                Log.i(LOG_TAG, "Received Data > " + ByteArrayToHexString(data));

                // 0x10 carries the device's authentication challenge, and 0x11 carries the
                // device's verdict on the reply that processChallenge sends.
                if (type == (byte) 0x10) {
                    Log.i(LOG_TAG, "Process Challenge! " + ByteArrayToHexString(pureData));
                    processChallenge(pureData);
                } else if (type == (byte) 0x11) {
                    processEncryptedChallenge(pureData);
                } else if (type == (byte) 0x21) {
                    processQueryFingerResponse(pureData);
                } else if (type == (byte) 0x23) {
                    processDeleteFingerResponse(pureData);
                } else if (type == (byte) 0x22) {
                    processAddFingerResponse(pureData);
                } else if (type == (byte) 0x03) {
                    processCancelAddFingerResponse(pureData);
                } else if (type == (byte) 0x30) {
                    processClearCacheResponse(pureData);
                } else if (type == (byte) 0x31) {
                    processFactoryResetResponse(pureData);
                } else if (type == (byte) 0x32) {
                    processReadLogsResponse(pureData);
                } else if (type == (byte) 0x33) {
                    processNetworkSettingsResponse(pureData);
                } else if (type == (byte) 0x34) {
                    processServerSettingsQueryResponse(pureData);
                } else if (type == (byte) 0x35) {
                    processServerSettingsSetResponse(pureData);
                } else {
                    Log.i(LOG_TAG, "UNKNOWN TYPE RECEIVED");
                    // disconnect queues unsubscribe writes, so the link drops only after they
                    // complete.
                    disconnect();
                }
            }
        }
    };

    /*=========================================================*
     *                Public Functions
     *=========================================================*/

    public BleConfigManager(ReactContext context) {
        // No Bluetooth state is touched here. The adapter is fetched later by checkBleState.
        this.mContext = context;
    }

    /*
     * Ble configuration methods
     */

    // Check bluetooth support and current adapter state
    public void checkBleState(Promise promise) {
        // Resolves a map with "support" and "enabled" flags and caches the adapter for later
        // scans. Any exception rejects the promise with ERR_UNEXPECTED_BLE_CHECK_EXCEPTION.
        try {
            // Get bluetooth adapter from bluetooth manager
            if (mBluetoothAdapter == null) {
                BluetoothManager bluetoothManager =
                        (BluetoothManager) this.mContext.getSystemService(Context.BLUETOOTH_SERVICE);
                if (bluetoothManager != null) {
                    mBluetoothAdapter = bluetoothManager.getAdapter();
                } else {
                    promise.reject("ERR_UNEXPECTED_BLE_CHECK_EXCEPTION", "BluetoothManager can not be accessed!");
                }
            }

            WritableMap map = Arguments.createMap();

            if (mBluetoothAdapter != null) {
                // Device supports bluetooth module
                map.putBoolean("support", true);
                // Get state of bluetooth adapter
                int state = mBluetoothAdapter.getState();

                // Transitional adapter states, such as turning on or off, match no case, so the
                // map then holds only "support".
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        map.putBoolean("enabled", false);
                        break;

                    case BluetoothAdapter.STATE_ON:
                        map.putBoolean("enabled", true);
                        break;
                }
            } else {
                map.putBoolean("support", false);
                map.putBoolean("enabled", false);
            }

            promise.resolve(map);

        } catch(Exception e) {
            promise.reject("ERR_UNEXPECTED_BLE_CHECK_EXCEPTION", e);
        }
    }


    /**
     * Only logs until checkBleState has cached an adapter. Results go to scanCallback, filtered to
     * the configuration service and scanned in low-latency mode. This method also runs again after
     * every disconnect.
     */
    public void startScan() {
        if (mBluetoothAdapter == null) {
            Log.i(LOG_TAG, "Start scan is requested but Bluetooth Adapter has not been initialized yet");
        } else {
            if (mBluetoothScanner == null) {
                mBluetoothScanner = mBluetoothAdapter.getBluetoothLeScanner();
                Log.i(LOG_TAG, "Bluetooth Scanner is initialized for scanning");
            }

            Log.i(LOG_TAG, "Starting scan for configuration...");
            Log.i(LOG_TAG, "Service filter for UUID : " + UUID_DEVICE_CONFIG_SERVICE.toString());

            // Filter to find devices for configuration
            ScanFilter filter = new ScanFilter.Builder()
                    .setServiceUuid(new ParcelUuid(UUID_DEVICE_CONFIG_SERVICE)).build();

            ScanSettings scanSettings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();

            mBluetoothScanner.startScan(Collections.singletonList(filter), scanSettings, scanCallback);
        }
    }

    // Stop current scan
    public void stopScan(boolean disconnect) {
        // With disconnect=true, the peripheral is disconnected and every remembered device gets a
        // removed event before the map is cleared, leaving JS and native lists empty. With false,
        // as used on connect, the list is kept so ids stay valid for connectToDevice.
        if (mBluetoothAdapter == null || mBluetoothScanner == null) {
            Log.i(LOG_TAG, "Bluetooth scanner has not been initialized yet, so stop scan is ignored");
        } else {
            Log.i(LOG_TAG, "Stop scan!");
            mBluetoothScanner.stopScan(scanCallback);

            // Disconnect current peripheral if requested
            if (disconnect) {
                // Disconnect current peripheral
                disconnect();

                // keySet is a view of the map, so it has to be iterated before clear() empties it.
                Set<String> deviceIds = mDevicesInRange.keySet();

                if (deviceIds.size() > 0) {
                    for (String key : deviceIds) {
                        EventManager.sendEvent(mContext, "bleConfigDeviceRemoved", key);
                    }
                }

                // Clear devices list
                mDevicesInRange.clear();
            }
        }
    }

    /**
     * The id must be an address reported by bleConfigDeviceAdded that is still in mDevicesInRange.
     * An unknown id reports state 4 and leaves any current connection alone. Setup then continues
     * in the GATT callbacks, and authentication starts when the device's challenge arrives as a
     * notification.
     */
    public void connectToDevice(String connectingDeviceId) {
        BluetoothDevice tmpPeripheral = mDevicesInRange.get(connectingDeviceId);

        if (tmpPeripheral != null) {
            // Disconnect current peripheral if exists
            if (mCurrentPeripheral != null) {
                disconnect();
                // The callbacks act on mBluetoothGatt, so the old client is closed, with what it
                // still had pending, before the new one takes its place
                closeConnection();
            }

            // Init peripheral with active peripheral and Initiate Connection
            mCurrentPeripheral = tmpPeripheral;
            Log.i(LOG_TAG, "Initiating connection to " + mCurrentPeripheral.getName());
            // autoConnect=true lets the system keep trying to connect while the device is away,
            // instead of failing after one attempt.
            mBluetoothGatt = mCurrentPeripheral.connectGatt(this.mContext, true, bluetoothGattCallback);
        } else {
            Log.i(LOG_TAG, "Peripheral not found in stored list");
            onConnectionStateChanged(4);
        }
    }

    /**
     * Does nothing when there is no current peripheral. Otherwise it begins the
     * unsubscribe-then-drop sequence, and onConnectionStateChange finishes the teardown.
     */
    public void disconnectFromDevice() {
        if (mCurrentPeripheral != null) {
            disconnect();
        }
    }


    /**
     * Maps the numeric command from JS to a request. data must be a FingerprintRequest for types
     * 1–3, a NetworkSettingsRequest for type 9, or a NetworkAddress for types 12, 13 and 15;
     * otherwise the cast throws. The remaining types ignore data, and an unknown type does
     * nothing.
     */
    public void sendDataToDevice(int type, @Nullable Object data) {
        switch (type) {
            case 1:
                sendToDeviceFingerprintQuery((FingerprintRequest) data);
                break;
            case 2:
                sendToDeviceFingerprintDelete((FingerprintRequest) data);
                break;
            case 3:
                sendToDeviceFingerprintAdd((FingerprintRequest) data);
                break;
            case 4:
                sendToDeviceFingerprintCancel();
                break;
            case 5:
                sendToDeviceConfigClearCache();
                break;
            case 6:
                sendToDeviceConfigFactoryReset();
                break;
            case 7:
                sendToDeviceConfigReadLogs();
                break;
            case 8:
                sendToDeviceNetworkGetSettings();
                break;
            case 9:
                sendToDeviceNetworkSetIPStatic((NetworkSettingsRequest) data);
                break;
            case 10:
                sendToDeviceNetworkSetIPDHCP();
                break;
            case 11:
                sendToDeviceNetworkSetDNSAuto();
                break;
            case 12:
                sendToDeviceNetworkSetDNSManuel((NetworkAddress) data);
                break;
            case 13:
                sendToDeviceNetworkPingTest((NetworkAddress) data);
                break;
            case 14:
                sendToDeviceServerSettingsQuery();
                break;
            case 15:
                sendToDeviceServerSettingsSet((NetworkAddress) data);
                break;
        }
    }

    /*=========================================================*
     *           Private Functions - Connection Helpers
     *=========================================================*/

    private void disconnect() {
        // Has three outcomes. Without a peripheral, only the references are cleared. With a
        // peripheral but no client, the peripheral is forgotten as well. Otherwise a disable write
        // is queued for each characteristic still referenced, and onDescriptorWrite drops the link
        // after the last one, or the link is dropped at once if none are referenced. The client
        // itself is closed later by closeConnection.
        Log.i(LOG_TAG, "Disconnect from peripheral");

        if (mCurrentPeripheral == null) {
            Log.i(LOG_TAG, "Peripheral object has not been created yet!");

            mCurrentCharacteristicAuth = null;
            mCurrentCharacteristicConfig = null;
            mCurrentCharacteristicFingerprint = null;

        } else if (mBluetoothGatt == null) {
            Log.i(LOG_TAG, "BleGatt reference is null for disconnect");
            mCurrentPeripheral = null;

            mCurrentCharacteristicAuth = null;
            mCurrentCharacteristicConfig = null;
            mCurrentCharacteristicFingerprint = null;


        } else {
            boolean needsToDisableNotification = false;

            // Check auth characteristic is already notify disabled
            if (mCurrentCharacteristicAuth != null) {
                changeSubscription(false, mCurrentCharacteristicAuth);
                needsToDisableNotification = true;
            }
            if (mCurrentCharacteristicConfig != null) {
                changeSubscription(false, mCurrentCharacteristicConfig);
                needsToDisableNotification = true;
            }
            if (mCurrentCharacteristicFingerprint != null) {
                changeSubscription(false, mCurrentCharacteristicFingerprint);
                needsToDisableNotification = true;
            }
            if (!needsToDisableNotification) {
                Log.i(LOG_TAG, "Notification for characteristic not exists, so disconnect directly...");
                mBluetoothGatt.disconnect();
            }

        }
    }

    /**
     * Ends the connection on this side, when the link is gone or another device replaces it. A
     * closed client gets no more callbacks.
     */
    private void closeConnection() {
        // Close previus ble gatt instance
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        // Clear current values
        mCurrentPeripheral = null;
        // A write in flight gets no callback once the link or the client is gone, so the queue
        // restarts
        mWriteQueue.clear();
        mWriteActive = false;

        mCurrentCharacteristicAuth = null;
        mCurrentCharacteristicFingerprint = null;
        mCurrentCharacteristicConfig = null;
    }

    /**
     * States sent in this class: 1 when the device accepts the challenge reply, 2 on failure, 3 on
     * disconnect, 4 when a requested device is not in the list.
     */
    private void onConnectionStateChanged(int state) {
        EventManager.sendEvent(this.mContext, "bleConfigConnectionStateChanged", state);
    }

    /**
     * Once the link actually drops, onConnectionStateChange also reports state 3, so a failure is
     * normally followed by a disconnect event.
     */
    private void onConnectionFailed() {
        disconnect();
        onConnectionStateChanged(2); // Connection failed
    }

    /**
     * Clearing the flag before checkWriteQueue is what allows the next queued item to start.
     */
    private void onWriteCompleted() {
        mWriteActive = false;
        checkWriteQueue();
    }

    /**
     * Without a client, the message is dropped with a log line rather than kept for a later
     * connection.
     */
    private void writeToDevice(byte[] message, BluetoothGattCharacteristic characteristic) {
        if (mBluetoothGatt != null) {
            mWriteQueue.add(new BleWriteItem(message, characteristic));
            checkWriteQueue();
        } else {
            Log.i(LOG_TAG, "SendToDevice - Ble Gatt reference is NULL!");
        }
    }

    /**
     * Android GATT runs one operation at a time, so writes are serialized here. An item is taken
     * only while mWriteActive is false, and mWriteActive is cleared only by onCharacteristicWrite,
     * onDescriptorWrite, a failure path below or closeConnection. Anything enqueued in the meantime
     * waits in FIFO order.
     */
    private void checkWriteQueue() {
        // Check queue is not empty
        Log.i(LOG_TAG, "Check Write Queue | Count: " + mWriteQueue.size() + " | Active: " + mWriteActive);

        // For example, with queue [A, B] and no active write, A is removed and started and the
        // flag is set. B waits until A's callback calls onWriteCompleted.
        if (mWriteQueue.size() > 0 && !mWriteActive) {
            // Get write item from queue
            BleWriteItem writeItem = mWriteQueue.remove();
            // Mark writing is waiting for confirmation
            mWriteActive = true;

            // Descriptor items need two steps: setCharacteristicNotification turns local delivery
            // of notifications on or off, and the descriptor write tells the peripheral to start
            // or stop sending them.
            if (writeItem.useDescriptor) {
                // Run notification subscription for characteristic descriptor
                Log.i(LOG_TAG, "Check Write Queue | Write for Descriptor");
                boolean registered = mBluetoothGatt.setCharacteristicNotification(writeItem.characteristic, writeItem.notifyEnable);

                if (registered) {
                    try {
                        if (mBluetoothGatt.writeDescriptor(writeItem.descriptor)) {
                            Log.i(LOG_TAG, "Set Notify " + writeItem.notifyEnable + " is completed | UUID : " + writeItem.characteristic.getUuid().toString());
                        } else {
                            Log.i(LOG_TAG, "Failed to set notification subscription! - WriteDescriptor return false");
                            // onConnectionFailed may queue unsubscribe writes through disconnect.
                            // They wait because the flag is still set, and onWriteCompleted then
                            // releases them.
                            onConnectionFailed();
                            onWriteCompleted(); // Write operation is ended (with error) so start next write queue item
                        }
                    } catch(Exception ex) {
                        Log.i(LOG_TAG, "Failed to set notification subscription!" + ex.toString());
                        onConnectionFailed();
                        onWriteCompleted(); // Write operation is ended (with error) so start next write queue item
                    }
                } else {
                    Log.i(LOG_TAG, "Failed to set notification subscription! - SetCharacteristicNotification return false");
                    onConnectionFailed();
                    onWriteCompleted(); // Write operation is ended (with error) so start next write queue item
                }
            } else {
                // Write data for characteristic
                Log.i(LOG_TAG, "Check Write Queue | Write for Characteristic");
                // WRITE_TYPE_DEFAULT requests an acknowledged write, so onCharacteristicWrite
                // fires and releases the queue.
                writeItem.characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                writeItem.characteristic.setValue(writeItem.message);
                mBluetoothGatt.writeCharacteristic(writeItem.characteristic);
            }
        }

    }

    /**
     * Queues a notification enable or disable for one characteristic. The descriptor value is set
     * only when the characteristic has the NOTIFY property. A missing descriptor or a missing
     * client is reported as a connection failure instead of being queued.
     */
    private void changeSubscription(boolean value, BluetoothGattCharacteristic characteristic) {
        Log.i(LOG_TAG, "Change notification state for " + characteristic.getUuid().toString() + " with value : " + value);

        BluetoothGattDescriptor notifyDescriptor = null;

        // Use the last descriptor of the characteristic as notification descriptor
        Log.i(LOG_TAG, "Descriptor count for characteristic: " + characteristic.getDescriptors().size());
        // With descriptors [D1, D2], D2 is used. An empty list leaves the descriptor null, which
        // takes the failure branch below.
        for (BluetoothGattDescriptor descriptorItem : characteristic.getDescriptors()) {
            notifyDescriptor = descriptorItem;
        }

        if (notifyDescriptor != null) {
            int props = characteristic.getProperties();

            if ((props & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                // Set notification value for descriptor
                notifyDescriptor.setValue(value ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            } else {
                Log.i(LOG_TAG, "Characteristic does not have NOTIFY property");
            }

            // Add notification change operation to queue
            Log.i(LOG_TAG, "Adding write descriptor request for " + characteristic.getUuid().toString());
            // Add characteristic, descriptor and notification value to write queue
            if (mBluetoothGatt != null) {
                mWriteQueue.add(new BleWriteItem(value, characteristic, notifyDescriptor));
                checkWriteQueue();
            } else {
                Log.i(LOG_TAG, "Write descriptor is ignored! - Ble Gatt reference is NULL!");
                onConnectionFailed();
            }
        } else {
            Log.i(LOG_TAG, "Failed to set notification subscription! - Descriptor not found");
            onConnectionFailed();
        }
    }

    /**
     * Strips the version and type bytes; for example, {01, 10, AA} becomes {AA}. The caller
     * guarantees at least two bytes, so a header-only frame yields an empty array, which the
     * handlers reject through isDataEmpty.
     */
    private byte[] parseDataFromHeader(byte[] data) {
        return Arrays.copyOfRange(data, 2, data.length);
    }


    /**
     * Sizes the result once, copies the first array, then appends each remaining array at a
     * running offset. For example, {11}, {F0}, {01, 02} gives the 4-byte array {11, F0, 01, 02}.
     * Empty arrays add nothing.
     */
    private byte[] concatArrays(byte[] first, byte[]... rest) {
        int totalLength = first.length;

        for (byte[] array : rest) {
            totalLength += array.length;
        }

        byte[] result = Arrays.copyOf(first, totalLength);
        int offset = first.length;

        for (byte[] array : rest) {
            System.arraycopy(array, 0, result, offset, array.length);
            offset += array.length;
        }

        return result;
    }

    /**
     * Builds a JSON array of signed byte values, so bytes of 0x80 and above come out negative. For
     * example, {01, 00, FF} gives "[1,0,-1]".
     */
    private String generateJSONStringForFingers(byte[] data) {
        StringBuilder data_string = new StringBuilder();
        data_string.append("[");

        for (int i = 0; i < data.length; i++) {
            if (i > 0) {
                data_string.append(",");
            }

            data_string.append(data[i]);
        }

        data_string.append("]");
        return  data_string.toString();
    }

    /*=========================================================*
     *           Private Functions - Read Requests
     *=========================================================*/

    private void processChallenge(byte[] data) {

        // Verify message size
        int totalMessageLength = DATA_LENGTH_DEVICEID + DATA_LENGTH_IV + DATA_LENGTH_CHALLENGE;

        // Although the sum lists the IV second, the payload order is device id (32 bytes),
        // challenge (32), then IV (16).
        if (data.length != totalMessageLength) {
            Log.i(LOG_TAG, "Data length is INVALID!");
            onConnectionFailed();
        } else {

            byte[] deviceIdData = Arrays.copyOfRange(data, 0, DATA_LENGTH_DEVICEID); // 32 Byte
            byte[] challengeData = Arrays.copyOfRange(data, DATA_LENGTH_DEVICEID, (DATA_LENGTH_DEVICEID + DATA_LENGTH_CHALLENGE)); // 32 Byte
            byte[] ivData = Arrays.copyOfRange(data, (DATA_LENGTH_DEVICEID + DATA_LENGTH_CHALLENGE), data.length); // 16 Byte

            // Decoded with the platform default charset, then compared with each stored id after
            // its dashes are removed.
            String deviceId = new String(deviceIdData);

            // Get public key for device from list devices from application
            String devicePublicKey = "";
            boolean isDeviceFound = false;

            // Get device list from storage
            String devicesStorageStr = StorageManager.GetValueString(this.mContext, "armon_communication_devices_manage");
            // Parse stored devices from storage
            List<Device> devicesManageList = new Gson().fromJson(devicesStorageStr, new TypeToken<List<Device>>(){}.getType());
            // Nothing stored yet parses to null, which knows no device
            if (devicesManageList == null) {
                devicesManageList = new ArrayList<>();
            }

            // Parse devices list find specified device
            for (Device deviceItem : devicesManageList) {
                // Remove dashes from device id
                String deviceManageId = deviceItem.id.replace("-", "");

                if (deviceManageId.equals(deviceId)) {
                    isDeviceFound = true;
                    devicePublicKey = deviceItem.publicKey;
                    break;
                }
            }


            // No reply is sent in this case, so the device never receives a challenge answer.
            if (!isDeviceFound || TextUtils.isEmpty(devicePublicKey)) {
                // Device not found or public key is missing so show a notification and disconnect from device
                showNotification();
                onConnectionFailed();
                return;
            }

            // Create a new pki manager for data encryption
            PkiManager pkiManager = new PkiManager();

            // Get private key from storage
            KeyStoreManager keystoreManager = new KeyStoreManager(this.mContext);
            // The private key is read through the KeyStoreManager, while the user id is read
            // without it.
            String privateKey = StorageManager.GetValueString(this.mContext, "armon_communication_private", keystoreManager);
            String authUserId = StorageManager.GetValueString(this.mContext, "armon_communication_userid");

            // Encrypt challenge data and generate auth message
            byte[] command = new byte[]{(byte) 0x11};
            byte[] version = new byte[]{(byte) 0xf0};
            byte[] userId = authUserId.replace("-", "").getBytes();
            // Combines the user's private key and the device's public key to encrypt the challenge
            // with the IV the device supplied. The reply frame is 0x11, 0xF0, the user id without
            // dashes, then the ciphertext, and the device answers with a type 0x11 frame.
            byte[] encryptedMessage = pkiManager.encryptBytesWithIV(privateKey, devicePublicKey, challengeData, ivData);

            // Encrypt challenge value with device public key and private key of the user
            byte[] challengeResponse = concatArrays(command, version, userId, encryptedMessage);

            Log.i(LOG_TAG, "Auth Result > " + ByteArrayToHexString(challengeResponse));
            // Send encrypted challenge value
            writeToDevice(challengeResponse, mCurrentCharacteristicAuth);
        }
    }

    /**
     * Shared guard that lets each handler read data[0] afterwards. Null and empty payloads are
     * both logged and rejected.
     */
    private boolean isDataEmpty(byte[] data) {
        if (data == null || data.length == 0) {
            Log.i(LOG_TAG, "Received data is empty");
            return true;
        }
        return false;
    }

    /**
     * A result byte of 1 reports state 1 and 0 reports a failure. Any other value is ignored.
     */
    private void processEncryptedChallenge(byte[] data) {
        if (isDataEmpty(data)) {
            return;
        }
        // First byte of the data describe the result
        if (data[0] == (byte) 0x01) {
            onConnectionStateChanged(1); // Connected to device
        } else if (data[0] == (byte) 0x00) {
            onConnectionFailed();
        }
    }

    /**
     * copyOfRange always returns 10 bytes and zero-fills past the end of the payload. For example,
     * payload {01, 05, 07} is reported as type 1 with "[5,7,0,0,0,0,0,0,0,0]". A result byte of 0
     * gives type 2 with no data.
     */
    private void processQueryFingerResponse(byte[] data) {
        if (isDataEmpty(data)) {
            return;
        }
        byte[] pureData = Arrays.copyOfRange(data, 1, 11);

        if (data[0] == (byte) 0x01) {
            String data_string = generateJSONStringForFingers(pureData);
            sendDeviceMessageToApp(1, data_string);
        } else if (data[0] == (byte) 0x00) {
            sendDeviceMessageToApp(2, null);
        }
    }

    /**
     * Same layout as the query reply: success gives type 3 with the 10-entry list, and a result
     * byte of 0 gives type 4.
     */
    private void processDeleteFingerResponse(byte[] data) {
        if (isDataEmpty(data)) {
            return;
        }
        byte[] pureData = Arrays.copyOfRange(data, 1, 11);

        if (data[0] == (byte) 0x01) {
            String data_string = generateJSONStringForFingers(pureData);
            sendDeviceMessageToApp(3, data_string);
        } else if (data[0] == (byte) 0x00) {
            sendDeviceMessageToApp(4, null);
        }
    }

    /**
     * Only result byte 0x02 is reported, as type 5. Other values are ignored.
     */
    private void processCancelAddFingerResponse(byte[] data) {
        if (isDataEmpty(data)) {
            return;
        }
        if (data[0] == (byte) 0x02) {
            sendDeviceMessageToApp(5, null);
        }
    }

    /**
     * Result byte 0x01 gives type 7 with the 10-entry list. 0x00, 0x04, 0x24 and 0x25 give types
     * 8, 9, 10 and 11 with no data, and other values are ignored.
     */
    private void processAddFingerResponse(byte[] data) {
        if (isDataEmpty(data)) {
            return;
        }
        if (data[0] == (byte) 0x01) {
            byte[] pureData = Arrays.copyOfRange(data, 1, 11);
            String data_string = generateJSONStringForFingers(pureData);
            sendDeviceMessageToApp(7, data_string);
        } else if (data[0] == (byte) 0x00) {
            sendDeviceMessageToApp(8, null);
        } else if (data[0] == (byte) 0x04) {
            sendDeviceMessageToApp(9, null);
        } else if (data[0] == (byte) 0x24) {
            sendDeviceMessageToApp(10, null);
        } else if (data[0] == (byte) 0x25) {
            sendDeviceMessageToApp(11, null);
        }
    }

    /**
     * Result byte 1 gives type 12 and 0 gives type 13. Other values are ignored.
     */
    private void processClearCacheResponse(byte[] data) {
        if (isDataEmpty(data)) {
            return;
        }
        if (data[0] == (byte) 0x01) {
            sendDeviceMessageToApp(12, null);
        } else if (data[0] == (byte) 0x00) {
            sendDeviceMessageToApp(13, null);
        }
    }

    /**
     * Only result byte 0x02 is reported, as type 14.
     */
    private void processFactoryResetResponse(byte[] data) {
        if (isDataEmpty(data)) {
            return;
        }
        if (data[0] == (byte) 0x02) {
            sendDeviceMessageToApp(14, null);
        }
    }

    /**
     * The payload is not read, so every reply of this type, even an empty one, becomes type 16.
     */
    private void processReadLogsResponse(byte[] data) {
        sendDeviceMessageToApp(16, null);
    }

    /**
     * The first byte is either a result code (1 gives type 19, 0 gives type 20) or the start of a
     * settings record. A record needs at least 14 bytes: IP mode, DNS mode, then 4 bytes each for
     * address, mask and gateway. It has 4 more DNS bytes when the DNS mode is 0x42. Anything
     * shorter is only logged.
     */
    private void processNetworkSettingsResponse(byte[] data) {
        if (isDataEmpty(data)) {
            return;
        }
        // Get result code from data
        if (data[0] == (byte) 0x01) {
            sendDeviceMessageToApp(19, null);
        } else if (data[0] == (byte) 0x00) {
            sendDeviceMessageToApp(20, null);
        } else if (data.length < 14) {
            Log.i(LOG_TAG, "Network settings data length is INVALID!");
        } else {
            // Get IP Mode
            byte[] ipModeData = Arrays.copyOfRange(data, 0, 1); // 1 Byte
            // Get DNS Mode
            byte[] dnsModeData = Arrays.copyOfRange(data, 1, 2); // 1 Byte
            // Get IP Address
            byte[] ipAddressData = Arrays.copyOfRange(data, 2, 6); // 4 Byte
            // Get Subnet Mask
            byte[] subNetMaskData = Arrays.copyOfRange(data, 6, 10); // 4 Byte
            // Get Gateway
            byte[] gatewayData = Arrays.copyOfRange(data, 10, 14); // 4 Byte
            // Get DNS (If Exists)
            byte[] dnsData = null;

            // Parse dns data if exists(dns mode is open so dns information should be passed)
            if (dnsModeData[0] == (byte) 0x42) {
                dnsData = Arrays.copyOfRange(data, 14, 18); // 4 Byte
            }


            int ipMode = ipModeData[0] == (byte) 0x40 ? 1 : 2;
            String ipAddress = generateStringForIpAddress(ipAddressData);
            String ipMask = generateStringForIpAddress(subNetMaskData);
            String ipGateway = generateStringForIpAddress(gatewayData);
            String dnsAddress = dnsModeData[0] == (byte) 0x43 || dnsData == null ? "" : generateStringForIpAddress(dnsData);

            NetworkSettingsResponse responseData = new NetworkSettingsResponse(ipMode, ipAddress, ipMask, ipGateway, dnsAddress);

            // Prepare response data and send it to application
            String data_string = new Gson().toJson(responseData);

            sendDeviceMessageToApp(18, data_string);
        }
    }

    private void processServerSettingsQueryResponse(byte[] data) {
        if (isDataEmpty(data)) {
            return;
        }
        // Get data length
        byte[] lengthData = Arrays.copyOfRange(data, 0, 1); // 1 Byte
        // The length byte is read unsigned, so values from 128 to 255 are not negative.
        int urlLength = lengthData[0] & 0xff; // lengthData[0] = lenth of the url data
        // Clips the URL to the bytes actually received. For example, a length of 200 in a 10-byte
        // payload yields 9 URL bytes, and a length of 3 followed by "abc" yields "abc".
        int urlEnd = Math.min(urlLength + 1, data.length);
        // Get only url data without the length byte
        byte[] urlData = Arrays.copyOfRange(data, 1, urlEnd);
        // Decoded with the platform default charset before being sent to JS as type 21.
        String url = new String(urlData);
        // Send generated url string to application
        sendDeviceMessageToApp(21, url);
    }

    /**
     * Result byte 1 gives type 22 and 0 gives type 23. Other values are ignored.
     */
    private void processServerSettingsSetResponse(byte[] data) {
        if (isDataEmpty(data)) {
            return;
        }
        // First byte of the data describe the result
        if (data[0] == (byte) 0x01) {
            sendDeviceMessageToApp(22, null);
        } else if (data[0] == (byte) 0x00) {
            sendDeviceMessageToApp(23, null);
        }
    }

    /*=========================================================*
     *           Private Functions - Write Requests
     *=========================================================*/

    private void sendDeviceMessageToApp(int responseType, @Nullable String message) {
        // A null message becomes "", so "data" is always a string on the JS side.
        WritableMap writableMap = Arguments.createMap();
        writableMap.putInt("type", responseType);
        writableMap.putString("data", message == null ? "" : message);

        // Send data to application
        EventManager.sendEvent(this.mContext, "bleConfigDataReceivedFromDevice", writableMap);
    }

    /**
     * A null request sends nothing, as in the delete and add variants below.
     */
    private void sendToDeviceFingerprintQuery(@Nullable FingerprintRequest data) {
        if (data != null) {
            sendDataToCharacteristicForFingerprint((byte) 0x21, data.userId, data.fingerId);
        }
    }

    private void sendToDeviceFingerprintDelete(@Nullable FingerprintRequest data) {
        if (data != null) {
            sendDataToCharacteristicForFingerprint((byte) 0x23, data.userId, data.fingerId);
        }
    }

    private void sendToDeviceFingerprintAdd(@Nullable FingerprintRequest data) {
        if (data != null) {
            sendDataToCharacteristicForFingerprint((byte) 0x22, data.userId, data.fingerId);
        }
    }

    /**
     * Single-byte commands. Nothing is sent while the target characteristic has not been
     * discovered or has been cleared.
     */
    private void sendToDeviceFingerprintCancel() {
        sendDataToCharacteristicForHeader((byte) 0x03, mCurrentCharacteristicFingerprint);
    }

    private void sendToDeviceConfigClearCache() {
        sendDataToCharacteristicForHeader((byte) 0x30, mCurrentCharacteristicConfig);
    }

    private void sendToDeviceConfigFactoryReset() {
        sendDataToCharacteristicForHeader((byte) 0x31, mCurrentCharacteristicConfig);
    }

    private void sendToDeviceConfigReadLogs() {
        sendDataToCharacteristicForHeader((byte) 0x32, mCurrentCharacteristicConfig);
    }

    /**
     * All network commands start with 0x33 followed by a sub-command byte: 0x44 get, 0x40 DHCP,
     * 0x41 static IP, 0x42 manual DNS, 0x43 automatic DNS, 0x45 ping.
     */
    private void sendToDeviceNetworkGetSettings() {
        sendDataToCharacteristicForNetwork((byte) 0x44);
    }

    private void sendToDeviceNetworkSetIPStatic(NetworkSettingsRequest mRequestData) {
        sendDataToCharacteristicForNetworkSetStaticIP(mRequestData);
    }

    private void sendToDeviceNetworkSetIPDHCP() {
        sendDataToCharacteristicForNetwork((byte) 0x40);
    }

    private void sendToDeviceNetworkSetDNSAuto() {
        sendDataToCharacteristicForNetwork((byte) 0x43);
    }

    private void sendToDeviceNetworkSetDNSManuel(NetworkAddress mRequestData) {
        sendDataToCharacteristicForNetworkSendIpAddress((byte) 0x42, mRequestData);
    }

    private void sendToDeviceNetworkPingTest(NetworkAddress mRequestData) {
        sendDataToCharacteristicForNetworkSendIpAddress((byte) 0x45, mRequestData);
    }

    private void sendToDeviceServerSettingsQuery() {
        sendDataToCharacteristicForHeader((byte) 0x34, mCurrentCharacteristicConfig);
    }

    private void sendToDeviceServerSettingsSet(NetworkAddress mRequestData) {
        sendDataToCharacteristicForSetServerSettings(mRequestData);
    }


    /**
     * Sends a one-byte frame, or nothing when the characteristic is null.
     */
    private void sendDataToCharacteristicForHeader(byte header, BluetoothGattCharacteristic characteristic) {
        if (characteristic != null) {
            // Prepare datas for send to device and send
            byte[] command = new byte[]{header};

            writeToDevice(command, characteristic);
        }
    }

    /**
     * Sends the two-byte frame 0x33 plus the command, and only while the config characteristic is
     * known.
     */
    private void sendDataToCharacteristicForNetwork(byte command) {
        if (mCurrentCharacteristicConfig != null) {
            // Prepare command bytes
            byte[] header = new byte[]{(byte) 0x33, command};
            writeToDevice(header, mCurrentCharacteristicConfig);
        }
    }

    private void sendDataToCharacteristicForNetworkSetStaticIP(NetworkSettingsRequest mRequestData) {
        if (mCurrentCharacteristicConfig != null) {
            // Prepare command bytes
            byte[] header = new byte[]{(byte) 0x33, (byte) 0x41};
            // Generate data for ip address
            byte[] ipAddressData = generateDataForIPAddress(mRequestData.ipAddress);
            byte[] subNetMaskData = generateDataForIPAddress(mRequestData.subNetMask);
            byte[] defaultGatewayData = generateDataForIPAddress(mRequestData.defaultGateway);
            byte[] dnsData = generateDataForIPAddress(mRequestData.dnsAddress);

            byte[] command = concatArrays(header, ipAddressData, subNetMaskData, defaultGatewayData, dnsData);
            writeToDevice(command, mCurrentCharacteristicConfig);
        }
    }

    /**
     * Sends a 6-byte frame: 0x33, the command, then the four address bytes (or just the 2 header
     * bytes if the address is malformed).
     */
    private void sendDataToCharacteristicForNetworkSendIpAddress(byte command, NetworkAddress mRequestData) {
        if (mCurrentCharacteristicConfig != null) {
            // Prepare command bytes
            byte[] header = new byte[]{(byte) 0x33, command};
            // Generate data for ip address
            byte[] ipAddressData = generateDataForIPAddress(mRequestData.address);

            byte[] commandData = concatArrays(header, ipAddressData);
            writeToDevice(commandData, mCurrentCharacteristicConfig);
        }
    }

    /**
     * The frame is 0x35, a one-byte length, then the address bytes in the platform default
     * charset. The length is stored in one byte, so a 300-byte address is sent with length 44.
     */
    private void sendDataToCharacteristicForSetServerSettings(NetworkAddress mRequestData) {
        if (mCurrentCharacteristicConfig != null) {
            // Prepare command bytes
            byte[] header = new byte[]{(byte) 0x35};
            // Generate data for server address
            byte[] addressData = mRequestData.address.getBytes();
            byte[] lengthData = new byte[]{(byte) addressData.length};
            // Concat data as byte array to send device
            byte[] commandData = concatArrays(header, lengthData, addressData);

            writeToDevice(commandData, mCurrentCharacteristicConfig);
        }
    }

    /**
     * The frame is the header, the user id without dashes, then one finger byte. A negative finger
     * omits that byte. For example, header 0x21, user "ab-12" and finger 3 give 21 'a' 'b' '1' '2'
     * 03.
     */
    private void sendDataToCharacteristicForFingerprint(byte header, String userId, int finger) {
        if (mCurrentCharacteristicFingerprint != null) {
            // Prepare commnad byte
            byte[] command = new byte[]{header};
            byte[] userIdData = userId.replace("-", "").getBytes();
            byte[] fingerData;

            if (finger >= 0) {
                fingerData = new byte[]{(byte) finger};
            } else {
                fingerData = new byte[]{};
            }

            // Concat command, user id and finger data
            byte[] commandData = concatArrays(command, userIdData, fingerData);

            writeToDevice(commandData, mCurrentCharacteristicFingerprint);
        }
    }

    // Generate ip address integer array to byte array for ip address
    private byte[] generateDataForIPAddress(String ipAddress) {
        // Exactly four dot-separated parts are parsed and narrowed to a byte each, so "256"
        // becomes 0 and a non-numeric part throws NumberFormatException. Any other part count,
        // such as "192.168.1", returns an empty array.
        String[] ipAddressArray = ipAddress.split("\\.");

        if (ipAddressArray.length == 4) {
            byte[] bytesArray = new byte[4];

            for (int b = 0; b < 4; b++) {
                bytesArray[b] = (byte) Integer.parseInt(ipAddressArray[b]);
            }

            return bytesArray;
        }

        return new byte[]{};
    }

    private String generateStringForIpAddress(byte[] bytesArray) {
        ArrayList<String> mStringArray = new ArrayList<>();

        for (byte value : bytesArray) {
            mStringArray.add(Integer.toString(Integer.decode(String.format("0x%02X", value))));
        }


        return TextUtils.join(".", mStringArray);
    }

    /**
     * Warns the user that the device is not in their managed list. The stored language "tr"
     * selects the Turkish text and anything else selects English, so the message is never empty.
     */
    private void showNotification() {
        // Get language information for notification content
        String language = StorageManager.GetValueString(this.mContext, "armon_communication_language");

        // Show notification for condition
        String message = language.equals("tr")
                ? "Bu cihazı yönetme yetkiniz bulunmamaktadır"
                : "You are not allowed to manage this device";

        if (!TextUtils.isEmpty(message)) {
            NotificationManager notificationManager = (NotificationManager) this.mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            final String NOTIFICATION_CHANNEL_ID = "armon_ble_config_channel";

            Notification.Builder notificationBuilder = new Notification.Builder(this.mContext)
                    .setSmallIcon(R.drawable.notify_icon)
                    .setContentTitle("armon")
                    .setContentText(message)
                    .setAutoCancel(true);

            // Uses the standard vibration pattern form: wait 0 ms, vibrate 500, pause 200, vibrate
            // 500.
            long[] pattern = { 0, 500, 200, 500 };

            // From Android 8.0 on, notifications need a channel, so the pattern and lights are set
            // on the channel there. Older versions take the pattern from the builder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Create notification channel if android version is 8.0 or newer
                NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "BLE Config", NotificationManager.IMPORTANCE_DEFAULT);
                channel.enableLights(true);
                channel.setLightColor(Color.RED);
                channel.enableVibration(true);
                channel.setVibrationPattern(pattern);
                notificationManager.createNotificationChannel(channel);

                notificationBuilder.setChannelId(NOTIFICATION_CHANNEL_ID);

            } else {
                // Use old style to create notification for lover android versions
                notificationBuilder.setVibrate(pattern);

            }
            // A random id keeps repeated warnings from replacing one another.
            Random random = new Random();
            notificationManager.notify(random.nextInt(), notificationBuilder.build());
        }

    }

    // Convert byte array to readable hex string
    public static String ByteArrayToHexString(byte [] inarray) {
        // Masks each byte to unsigned, then emits the high nibble and the low nibble in uppercase
        // with no separators. For example, {0A, FF} gives "0AFF", and an empty array gives "".
        int i, j, in;
        String [] hex = {"0","1","2","3","4","5","6","7","8","9","A","B","C","D","E","F"};
        String out= "";

        for(j = 0 ; j < inarray.length ; ++j)
        {
            in = inarray[j] & 0xff;
            i = (in >> 4) & 0x0f;
            out += hex[i];
            i = in & 0x0f;
            out += hex[i];
        }
        return out;
    }
}
