/*
 * Robolectric tests of the module's NFC and BLE checks, of a method it rejects on Android, and of
 * adapter-state broadcasts it turns into JavaScript events. Each test builds its own AppHost,
 * whose module and context the tests drive, and results come through promises that
 * AppHost.resolved or SettledPromise capture. The broadcast tests send both intents and then idle,
 * so the receivers have run before the emitted events are read.
 */
package com.obrolia.reactnativecommunication;

import static com.obrolia.reactnativecommunication.AppHost.idle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;

import com.facebook.react.bridge.SettledPromise;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ModuleSupportTest {
    private final AppHost host = new AppHost();

    @Test
    public void checkNfcSupportWithoutAnAdapter() {
        // No NFC hardware is set up in the shadows here, so the module must report NFC as neither
        // supported nor enabled.
        assertEquals(Map.of("support", false, "enabled", false), AppHost.<Object>resolved(host.module::checkNfcSupport));
    }

    @Test
    public void checkNfcSupportReportsAnEnabledAdapter() {
        // Hardware and the system feature are set before the adapter is looked up, so that
        // getDefaultAdapter below gives an adapter to shadow and enable.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(host.context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(host.context)).setEnabled(true);
        assertEquals(Map.of("support", true, "enabled", true), AppHost.<Object>resolved(host.module::checkNfcSupport));
    }

    @Test
    public void checkBleSupportFollowsTheAdapterState() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Support stays true in both cases; only "enabled" follows the adapter, which is toggled
        // between the two calls.
        assertEquals(Map.of("support", true, "enabled", true), AppHost.<Object>resolved(host.module::checkBleSupport));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEquals(Map.of("support", true, "enabled", false), AppHost.<Object>resolved(host.module::checkBleSupport));
    }

    @Test
    public void bluetoothPassLogsAreRejectedOnAndroid() {
        SettledPromise promise = new SettledPromise();
        host.module.getBluetoothPassLogs(promise);
        // The method only rejects the promise here, and SettledPromise keeps the code it was
        // rejected with.
        assertEquals("ERR_UNSUPPORTED_METHOD", promise.code);
    }

    /**
     * Sends one NFC and one Bluetooth state change, then idles the looper so any registered
     * receivers have run before the caller asserts.
     */
    private void broadcast(int nfcState, int bleState) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED)
                .putExtra(NfcAdapter.EXTRA_ADAPTER_STATE, nfcState));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, bleState));
        idle();
    }

    @Test
    public void adapterBroadcastsRaiseEventsUntilTheHostIsDestroyed() {
        broadcast(NfcAdapter.STATE_ON, BluetoothAdapter.STATE_OFF);
        // The transitional states raise no events, so after the two broadcasts each event list
        // holds only the first broadcast's entry: NFC on gives enabled true, and BLE off gives
        // enabled false with support true.
        broadcast(NfcAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_TURNING_ON);
        assertEquals(List.of(Map.of("enabled", true)), host.events("nfcEnableStateChanged"));
        assertEquals(List.of(Map.of("enabled", false, "support", true)), host.events("bleStateChanged"));

        host.context.onHostDestroy();
        broadcast(NfcAdapter.STATE_OFF, BluetoothAdapter.STATE_ON);
        // After onHostDestroy the receivers no longer react, so the count stays at the two events
        // from before.
        assertEquals(2, host.context.getEmittedEvents().size());

        // A new activity brings them back, and can be destroyed in turn
        host.context.onHostResume();
        broadcast(NfcAdapter.STATE_OFF, BluetoothAdapter.STATE_ON);
        // Resuming registers the receivers again, so the next pair of broadcasts adds one event of
        // each kind, making four.
        assertEquals(4, host.context.getEmittedEvents().size());
        host.context.onHostDestroy();
    }
}
