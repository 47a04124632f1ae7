/*
 * Bridges a React Native app to the device's NFC and Bluetooth radios, its BLE configuration
 * session, and its key and value storage, under the JavaScript name ArmonCommunication. Bluetooth
 * scanning, connection and sending are handed to BleConfigManager, and key pair generation to
 * PkiManager. Persisted values go through StorageManager, with KeyStoreManager passed in for the
 * private key and for the device-key-service methods. Two broadcast receivers turn adapter on/off
 * broadcasts into the JavaScript events nfcEnableStateChanged and bleStateChanged. Their
 * registration is tracked by one flag that the lifecycle callbacks share, and the constructor
 * registers them at once.
 */
package com.obrolia.reactnativecommunication;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.obrolia.reactnativecommunication.manager.BleConfigManager;
import com.obrolia.reactnativecommunication.manager.EventManager;
import com.obrolia.reactnativecommunication.manager.KeyStoreManager;
import com.obrolia.reactnativecommunication.manager.PkiManager;
import com.obrolia.reactnativecommunication.manager.StorageManager;
import com.obrolia.reactnativecommunication.model.Device;
import com.obrolia.reactnativecommunication.model.FingerprintRequest;
import com.obrolia.reactnativecommunication.model.NetworkAddress;
import com.obrolia.reactnativecommunication.model.NetworkSettingsRequest;
import com.obrolia.reactnativecommunication.model.PkiKeyPair;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.module.annotations.ReactModule;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * The annotation name and getName both return NAME, so JavaScript finds this module under that
 * string.
 */
@ReactModule(name = ArmonCommunicationModule.NAME)
public class ArmonCommunicationModule extends ReactContextBaseJavaModule implements LifecycleEventListener {
  private final PkiManager pkiManager;
  private final KeyStoreManager ksManager;
  private final BleConfigManager bleConfigManager;
  private final ReactApplicationContext reactContext;
  /**
   * Tracks whether both receivers are currently registered, so each lifecycle callback acts once.
   * Android's unregisterReceiver throws IllegalArgumentException for a receiver that is not
   * registered.
   */
  private boolean receiversRegistered;
  public static final String NAME = "ArmonCommunication";

  public ArmonCommunicationModule(ReactApplicationContext reactContext) {
    super(reactContext);

    this.reactContext = reactContext;
    this.pkiManager = new PkiManager();
    this.ksManager = new KeyStoreManager(reactContext);
    this.bleConfigManager = new BleConfigManager(reactContext);

    // Lifecycle registration is what makes onHostDestroy and onHostResume run. The receivers
    // registered here are released at a host destroy or when the module is torn down, and
    // registered again at the next resume.
    reactContext.addLifecycleEventListener(this);
    // Registers the receivers right away, so state changes are reported from construction without
    // waiting for a resume event.
    onHostResume();
  }

  @Override
  public String getName() {
    return NAME;
  }

  /**
   *
   * General Communication Features
   *
   */
  @ReactMethod
  public void checkNfcSupport(Promise promise) {
    try {
      NfcManager manager = (NfcManager) reactContext.getSystemService(Context.NFC_SERVICE);
      // getDefaultAdapter returns null on devices without NFC hardware, which selects the else
      // branch. A null manager would throw here instead, and the catch turns that into a
      // rejection.
      NfcAdapter adapter = manager.getDefaultAdapter();

      WritableMap map = Arguments.createMap();

      if (adapter != null) {
        map.putBoolean("support", true);
        // The resolved map carries both keys in every branch, e.g. {support: true, enabled: false}
        // when the hardware exists but NFC is switched off.
        if(adapter.isEnabled()){
          map.putBoolean("enabled", true);
        }
        else{
          map.putBoolean("enabled", false);
        }
      } else {
        // NFC is not supported on this device
        map.putBoolean("support", false);
        map.putBoolean("enabled", false);
      }

      promise.resolve(map);
    } catch (Exception ex) {
      promise.reject("ERR_UNEXPECTED_NFC_CHECK_EXCEPTION", ex);
    }
  }

  @ReactMethod
  public void checkBleSupport(Promise promise) {
      // The promise is handed over as is, so BleConfigManager is the one that settles it.
      bleConfigManager.checkBleState(promise);
  }

  @ReactMethod
  public void setCommunicationParameters(@Nullable ReadableMap params) {
    if (params != null) {
      // A missing array falls back to an empty one, so its loop runs zero times and an empty list
      // is stored.
      ReadableArray passDevices = params.hasKey("passDevices") ? params.getArray("passDevices") : Arguments.createArray();
      ReadableArray manageDevices = params.hasKey("manageDevices") ? params.getArray("manageDevices") : Arguments.createArray();

      List<Device> pass = new ArrayList<>();
      List<Device> manage = new ArrayList<>();

      for (int i = 0; i < passDevices.size(); i++) {
        String deviceId = "";
        String publicKey = "";

        if (passDevices.getMap(i).hasKey("id")) {
          deviceId = passDevices.getMap(i).getString("id");
        }

        if (passDevices.getMap(i).hasKey("publicKey")) {
          publicKey = passDevices.getMap(i).getString("publicKey");
        }

        // Entries with a missing or empty id or publicKey are dropped silently, e.g. {id: "a"}
        // alone adds nothing.
        if (!TextUtils.isEmpty(publicKey) && !TextUtils.isEmpty(deviceId)) {
          pass.add(new Device(deviceId, publicKey));
        }
      }

      for (int i = 0; i < manageDevices.size(); i++) {
        String deviceId = "";
        String publicKey = "";

        if (manageDevices.getMap(i).hasKey("id")) {
          deviceId = manageDevices.getMap(i).getString("id");
        }

        if (manageDevices.getMap(i).hasKey("publicKey")) {
          publicKey = manageDevices.getMap(i).getString("publicKey");
        }

        if (!TextUtils.isEmpty(publicKey) && !TextUtils.isEmpty(deviceId)) {
          manage.add(new Device(deviceId, publicKey));
        }
      }

      // Each list is stored as a JSON array of Device objects; an empty list becomes "[]".
      String cvtPass = new Gson().toJson(pass);
      String cvtManage = new Gson().toJson(manage);

      // Keys absent from params are written as empty strings, so they overwrite any earlier saved
      // value rather than keeping it.
      String exDate = params.hasKey("expireDate") ? params.getString("expireDate") : "";
      String userId = params.hasKey("userId") ? params.getString("userId") : "";
      String publicKey = params.hasKey("publicKey") ? params.getString("publicKey") : "";
      String privateKey = params.hasKey("privateKey") ? params.getString("privateKey") : "";
      String language = params.hasKey("language") ? params.getString("language") : "";

      StorageManager.SetValue(reactContext, "armon_communication_expire", exDate);
      StorageManager.SetValue(reactContext, "armon_communication_userid", userId);
      StorageManager.SetValue(reactContext, "armon_communication_public", publicKey);
      // Only the private key is written through the overload that takes ksManager, the same path
      // setItemToDeviceKeyService uses.
      StorageManager.SetValue(reactContext, "armon_communication_private", privateKey, ksManager);

      StorageManager.SetValue(reactContext, "armon_communication_language", language);

      StorageManager.SetValue(reactContext, "armon_communication_devices_pass", cvtPass);
      StorageManager.SetValue(reactContext, "armon_communication_devices_manage", cvtManage);
    } else {
      // Clear saved values
      StorageManager.ClearValues(reactContext, ksManager);
    }
  }

  @ReactMethod
  public void startBluetoothConfig() {
    bleConfigManager.startScan();
  }

  @ReactMethod
  public void stopBluetoothConfig() {
    bleConfigManager.stopScan(true);
  }

  @ReactMethod
  public void connectToDevice(String deviceId) {
    bleConfigManager.connectToDevice(deviceId);
  }

  @ReactMethod
  public void disconnectFromDevice() {
    bleConfigManager.disconnectFromDevice();
  }

  @ReactMethod
  public void sendToDevice(ReadableMap payload) {
    // A missing type becomes -1 and missing data becomes null. In both cases no request object is
    // built.
    int messageType = payload.hasKey("type") ? payload.getInt("type") : -1;
    ReadableMap messageData = payload.hasKey("data") ? payload.getMap("data") : null;

    Object messageObject = null;

    if (messageData != null) {
      // Types 1, 2 and 3 share the fingerprint request shape; a missing fingerId defaults to -1
      // and a missing userId to "".
      if (messageType == 1 || messageType == 2 || messageType == 3) {
        String userId = messageData.hasKey("userId") ? messageData.getString("userId") : "";
        int fingerId = messageData.hasKey("fingerId") ? messageData.getInt("fingerId") : -1;

        messageObject = new FingerprintRequest(userId, fingerId);
      } else if (messageType == 9) {
        String ipAddress = messageData.hasKey("ipAddress") ? messageData.getString("ipAddress") : "";
        String subNetMask = messageData.hasKey("subNetMask") ? messageData.getString("subNetMask") : "";
        String defaultGateway = messageData.hasKey("defaultGateway") ? messageData.getString("defaultGateway") : "";
        String dnsAddress = messageData.hasKey("dnsAddress") ? messageData.getString("dnsAddress") : "";

        messageObject = new NetworkSettingsRequest(ipAddress, subNetMask, defaultGateway, dnsAddress);
      } else if (messageType == 12 || messageType == 13 || messageType == 15) {
        String address = messageData.hasKey("address") ? messageData.getString("address") : "";
        messageObject = new NetworkAddress(address);
      }
    }

    // The call is made even when messageObject is null or the type is -1, so handling those cases
    // is left to BleConfigManager.
    bleConfigManager.sendDataToDevice(messageType, messageObject);
  }

  @ReactMethod
  public void getBluetoothPassLogs(Promise promise) {
      // On this platform the promise is always rejected with ERR_UNSUPPORTED_METHOD.
      promise.reject("ERR_UNSUPPORTED_METHOD", new Exception("Only for IOS"));
  }

  /**
   * This method and the two pass methods below do nothing on this platform.
   */
  @ReactMethod
  public void clearBluetoothPassLogs() {
  }

  @ReactMethod
  public void startBluetoothPass() {
  }

  @ReactMethod
  public void stopBluetoothPass() {
  }

  /**
   *
   * Instance State Manager
   *
   */
  @Override
  public void onHostResume() {
    // The flag makes repeated resumes harmless, since nothing is registered twice.
    if (!receiversRegistered) {
      IntentFilter nfcState = new IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED);
      IntentFilter bleState = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
      // Both receivers are registered with no handler argument, so Android runs their onReceive on
      // the main thread.
      this.reactContext.registerReceiver(mNfcStateReceiver, nfcState);
      this.reactContext.registerReceiver(mBleStateReceiver, bleState);
      receiversRegistered = true;
    }
  }

  @Override
  public void onHostPause() {
  }

  @Override
  public void onHostDestroy() {
    // Pairs with the registerReceiver calls in onHostResume; the receivers stay active from there
    // until this point.
    if (receiversRegistered) {
      // Both receivers are released together because one flag covers the pair.
      reactContext.unregisterReceiver(mNfcStateReceiver);
      reactContext.unregisterReceiver(mBleStateReceiver);
      receiversRegistered = false;
    }
  }

  @Override
  public void onCatalystInstanceDestroy() {
    // A reload tears the module down without a host destroy
    onHostDestroy();
  }

  private final BroadcastReceiver mNfcStateReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      // Broadcasts without an action are ignored before the action is compared.
      if (action == null) return;

      if (action.equals(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED)) {

        // A missing extra reads as STATE_OFF and is reported as disabled. Transitional states such
        // as turning on or off match no case and send no event.
        final int state = intent.getIntExtra(NfcAdapter.EXTRA_ADAPTER_STATE,
          NfcAdapter.STATE_OFF);

        WritableMap map = Arguments.createMap();

        switch (state) {
          case NfcAdapter.STATE_OFF:
            map.putBoolean("enabled", false);
            // Each event payload holds only enabled, unlike the Bluetooth event, which also
            // reports support.
            EventManager.sendEvent(reactContext, "nfcEnableStateChanged", map);
            break;
          case NfcAdapter.STATE_ON:
            map.putBoolean("enabled", true);
            EventManager.sendEvent(reactContext, "nfcEnableStateChanged", map);
            break;
        }
      }
    }
  };

  private final BroadcastReceiver mBleStateReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      if (action == null) return;

      if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
        // A missing extra reads as ERROR, which matches no case below, so no event is sent.
        int bleState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

        BluetoothManager mgr = (BluetoothManager) reactContext.getSystemService(Context.BLUETOOTH_SERVICE);

        // Without a BluetoothManager service no event is sent for any state.
        if (mgr != null) {
          BluetoothAdapter btAdapter = mgr.getAdapter();
          WritableMap map = Arguments.createMap();
          
          // Only the final on and off states produce events; turning on and turning off are
          // skipped.
          switch (bleState) {
            case BluetoothAdapter.STATE_OFF:
              map.putBoolean("enabled", false);
              // Support is true when the manager returns a non-null adapter.
              map.putBoolean("support", btAdapter != null);
              EventManager.sendEvent(reactContext, "bleStateChanged", map);
              break;
            case BluetoothAdapter.STATE_ON:
              map.putBoolean("enabled", true);
              map.putBoolean("support", btAdapter != null);
              EventManager.sendEvent(reactContext, "bleStateChanged", map);
              break;
          }
        }
      }
    }
  };

  /**
   *
   * Key Pair Tools
   *
   */
  @ReactMethod
  public void generateKeyPair(Promise promise) {
      try {
        PkiKeyPair pair = this.pkiManager.generateKeyPair();

        WritableMap map = Arguments.createMap();
        // The public key is passed through getPublicKeyBase64WithNoHead before being returned,
        // while the private key is returned exactly as PkiKeyPair holds it.
        map.putString("publicKey", this.pkiManager.getPublicKeyBase64WithNoHead(pair.publicKey));
        map.putString("privateKey", pair.privateKey);

        promise.resolve(map);
      } catch (Exception ex) {
        promise.reject("ERR_KEYPAIR_GENERATE_EXCEPTION", ex);
      }
  }

  @ReactMethod
  public void setItemToDeviceKeyService(String key, String value, Promise promise) {
    try {
      // Any key string from JavaScript is accepted here, and a failure during the write is
      // reported as ERR_KEYSTORE_ENCRYPTION_EXCEPTION.
      StorageManager.SetValue(reactContext, key, value, ksManager);
      promise.resolve(true);
    } catch(Exception ex) {
      promise.reject("ERR_KEYSTORE_ENCRYPTION_EXCEPTION", ex);
    }
  }

  @ReactMethod
  public void getItemFromDeviceKeyService(String key, Promise promise) {
    try {
      // Reads through the same ksManager overload that setItemToDeviceKeyService writes with, so
      // values stored there come back through this call.
      String value = StorageManager.GetValueString(reactContext, key, ksManager);
      promise.resolve(value);
    } catch(Exception ex) {
      promise.reject("ERR_KEYSTORE_DECRYPTION_EXCEPTION", ex);
    }
  }

  @ReactMethod
  public void removeItemFromDeviceKeyService(String key, Promise promise) {
    try {
      // Removal does not pass ksManager; the key is removed directly through StorageManager.
      StorageManager.RemoveItem(reactContext, key);
      promise.resolve(true);
    } catch(Exception ex) {
      promise.reject("ERR_KEYSTORE_DECRYPTION_EXCEPTION", ex);
    }
  }
}
