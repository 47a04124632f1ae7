/*
 * The example: plays the React Native app's part, which cannot run here, under Robolectric as the
 * Android host. It takes the module from the package as an app's package list does, calls each
 * group of methods once as JavaScript would, and prints each promise's result and each event as
 * JavaScript receives them. It asserts nothing. Run it with: mvn -B -q test -Pexample
 */
package com.obrolia.reactnativecommunication;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.SettledPromise;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.obrolia.reactnativecommunication.service.CardService;
import com.obrolia.reactnativecommunication.stubs.ConfigDevice;
import com.obrolia.reactnativecommunication.stubs.NfcReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.util.Map;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class ExampleApp {
    /**
     * The stubs grant access to this id, and the module is given it as the user, so all three must
     * agree for the exchanges to succeed.
     */
    private static final String USER_ID = "7c9e6679-7425-40de-944b-e07fc1f90ae7";
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private ReactApplicationContext context;
    /**
     * How many of the context's emitted events are already printed; show advances it so each step
     * prints only the events it caused.
     */
    private int eventsShown;

    @Test
    @SuppressWarnings("unchecked")
    public void run() {
        // The phone: Bluetooth on, NFC hardware present and on
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Hardware and the NFC system feature are declared before the default adapter is fetched
        // and enabled below.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);

        // The app lists the package; React Native asks it for its modules
        context = new ReactApplicationContext(app);
        // The package returns a one-element list, so index 0 is the module; the cast gives access
        // to its methods.
        ArmonCommunicationModule module =
                (ArmonCommunicationModule) new ArmonCommunicationPackage().createNativeModules(context).get(0);
        System.out.println("module " + module.getName());

        call("checkNfcSupport()", module::checkNfcSupport);
        call("checkBleSupport()", module::checkBleSupport);
        // The key pair resolves as a map with publicKey and privateKey; the public key goes to
        // both stubs and both keys to the module.
        Map<String, Object> user = (Map<String, Object>) call("generateKeyPair()", module::generateKeyPair).value;

        ConfigDevice device = new ConfigDevice("AA:BB:CC:DD:EE:01", "Door 1", "f47ac10b-58cc-4372-a567-0e02b2c3d479");
        // Each stub accepts the user's public key, and the module receives each stub's id and
        // public key, so both sides of each exchange know the other.
        device.allowManager(USER_ID, (String) user.get("publicKey"));
        NfcReader reader = new NfcReader("0b1c2d3e-58cc-4372-a567-0e02b2c3d479");
        reader.allowUser(USER_ID, (String) user.get("publicKey"));
        module.setCommunicationParameters(JavaOnlyMap.of("expireDate", "2027-12-31", "userId", USER_ID,
                "publicKey", user.get("publicKey"), "privateKey", user.get("privateKey"), "language", "en",
                "passDevices", JavaOnlyArray.of(JavaOnlyMap.of("id", reader.deviceId, "publicKey", reader.publicKey)),
                "manageDevices", JavaOnlyArray.of(JavaOnlyMap.of("id", device.deviceId, "publicKey", device.publicKey))));
        // The call has no promise, so only the events it emitted are printed.
        show("setCommunicationParameters({...})", null);

        call("setItemToDeviceKeyService('token', 'abc123')", p -> module.setItemToDeviceKeyService("token", "abc123", p));
        call("getItemFromDeviceKeyService('token')", p -> module.getItemFromDeviceKeyService("token", p));
        call("removeItemFromDeviceKeyService('token')", p -> module.removeItemFromDeviceKeyService("token", p));

        module.startBluetoothConfig();
        // The stub appears at -60, in range; show's looper idle lets the scan callback run and
        // report it.
        device.advertise(-60);
        show("startBluetoothConfig() and the device in range", null);
        // Connecting works only for an address the scan has reported, hence the advertisement
        // first.
        module.connectToDevice(device.address);
        show("connectToDevice('" + device.address + "')", null);
        // Each send writes a command of that type to the connected stub; its replies print as
        // events of the following step.
        send(module, 3, "userId", USER_ID, "fingerId", 2);
        send(module, 1, "userId", USER_ID, "fingerId", 2);
        send(module, 8);
        send(module, 15, "address", "https://access.example/api");
        send(module, 14);
        module.disconnectFromDevice();
        show("disconnectFromDevice()", null);
        module.stopBluetoothConfig();
        show("stopBluetoothConfig()", null);

        // Robolectric creates the HCE service as Android would; the reader's tap runs its exchange
        // against it and returns the result byte it sent.
        CardService card = Robolectric.buildService(CardService.class).create().get();
        show("NFC reader tap on CardService, result sent", reader.tap(card));

        call("getBluetoothPassLogs()", module::getBluetoothPassLogs);
        module.clearBluetoothPassLogs();
        module.startBluetoothPass();
        module.stopBluetoothPass();
        show("clearBluetoothPassLogs(), startBluetoothPass(), stopBluetoothPass()", null);

        app.sendBroadcast(new Intent(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED)
                .putExtra(NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_OFF));
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        show("NFC and Bluetooth turned off", null);
        // With the host destroyed the module's receivers are gone, so the NFC broadcast after it
        // should print no event.
        context.onHostDestroy();
        app.sendBroadcast(new Intent(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED)
                .putExtra(NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_ON));
        show("host destroyed, then NFC turned on (no receiver left)", null);
    }

    private void send(ArmonCommunicationModule module, int type, Object... data) {
        // JavaOnlyMap.of pairs the varargs as key, value, key, value.
        module.sendToDevice(JavaOnlyMap.of("type", type, "data", JavaOnlyMap.of(data)));
        show("sendToDevice({type: " + type + ", data: " + gson.toJson(JavaOnlyMap.of(data)) + "})", null);
    }

    private SettledPromise call(String method, Consumer<SettledPromise> body) {
        SettledPromise promise = new SettledPromise();
        body.accept(promise);
        // A promise with no error code resolved, so its value is printed as JSON; otherwise the
        // promise itself is printed.
        show(method, promise.code == null ? "resolved " + gson.toJson(promise.value) : promise);
        // The promise is returned so the caller can read the resolved value.
        return promise;
    }

    /** Prints the step, its result and the events JavaScript received since the last step. */
    private void show(String step, Object result) {
        // Runs callbacks posted to the main looper before events are read, so asynchronous radio
        // and broadcast work is included in this step.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println(step + (result == null ? "" : " -> " + result));
        // Only events from eventsShown onward are new since the previous step.
        for (Map.Entry<String, Object> event : context.getEmittedEvents().subList(eventsShown, context.getEmittedEvents().size())) {
            System.out.println("    event " + event.getKey() + " " + gson.toJson(event.getValue()));
        }
        eventsShown = context.getEmittedEvents().size();
    }
}
