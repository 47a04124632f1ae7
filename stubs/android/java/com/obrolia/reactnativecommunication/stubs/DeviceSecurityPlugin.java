/*
 * Stand-in for a device's security providers, run by Robolectric before each test: a fresh
 * AndroidKeyStore stand-in, and SpongyCastle first, as a device's process keeps it once PkiManager
 * has put it there (Robolectric resets the provider list for each test).
 */
package com.obrolia.reactnativecommunication.stubs;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.spongycastle.jce.provider.BouncyCastleProvider;

import java.security.Security;

public class DeviceSecurityPlugin implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        Security.removeProvider("AndroidKeyStore");
        AndroidKeyStoreProvider.KEYS.clear();
        Security.addProvider(new AndroidKeyStoreProvider());

        Security.removeProvider("SC");
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
    }
}
