/*
 * Stand-in for React Native's bridge, which cannot run here (its maps load native libraries built
 * for Android devices only). Only the members this module calls, plus the host's side.
 */
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
