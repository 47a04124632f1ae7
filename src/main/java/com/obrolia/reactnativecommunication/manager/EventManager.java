package com.obrolia.reactnativecommunication.manager;

import android.support.annotation.Nullable;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class EventManager {

    // Emits a device event that JavaScript listens to by name; data is a map, a string or a number.
    public static void sendEvent(ReactContext reactContext, String eventName, @Nullable Object data) {
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, data);
    }
}
