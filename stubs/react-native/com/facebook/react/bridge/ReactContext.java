/*
 * Stand-in for React Native's bridge, which cannot run here (its maps load native libraries built
 * for Android devices only). Only the members this module calls, plus the host's side.
 */
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ReactContext extends ContextWrapper {
    private final List<LifecycleEventListener> lifecycleListeners = new ArrayList<>();
    private final List<Map.Entry<String, Object>> emittedEvents = new ArrayList<>();

    public ReactContext(Context base) {
        super(base);
    }

    public void addLifecycleEventListener(LifecycleEventListener listener) {
        lifecycleListeners.add(listener);
    }

    /** Only the device event emitter is served: every event is kept for the host to read. */
    @SuppressWarnings("unchecked")
    public <T> T getJSModule(Class<T> jsInterface) {
        if (jsInterface != DeviceEventManagerModule.RCTDeviceEventEmitter.class) {
            throw new IllegalArgumentException("No JavaScript module " + jsInterface.getName());
        }
        DeviceEventManagerModule.RCTDeviceEventEmitter emitter =
                (eventName, data) -> emittedEvents.add(new AbstractMap.SimpleEntry<>(eventName, data));
        return (T) emitter;
    }

    /** Host side: every event emitted to JavaScript so far, name and data, in order. */
    public List<Map.Entry<String, Object>> getEmittedEvents() {
        return emittedEvents;
    }

    /** Host side: the app comes to the foreground again. */
    public void onHostResume() {
        for (LifecycleEventListener listener : lifecycleListeners) {
            listener.onHostResume();
        }
    }

    /** Host side: the app is being destroyed. */
    public void onHostDestroy() {
        for (LifecycleEventListener listener : lifecycleListeners) {
            listener.onHostDestroy();
        }
    }
}
