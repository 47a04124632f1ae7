/*
 * Hands React Native exactly one ArmonCommunicationModule bound to the given context and no view
 * managers, so the module is all the app gets from listing this package.
 */
package com.obrolia.reactnativecommunication;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/** Listed by the app's package list; creates the module and no view managers. */
public class ArmonCommunicationPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // A new module is built on each call, and the singleton list cannot be added to, so
        // callers that take the module by index 0 always get this one.
        return Collections.singletonList(new ArmonCommunicationModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
