/*
 * Stand-in for React Native's bridge, which cannot run here (its maps load native libraries built
 * for Android devices only). Only the members this module calls, plus the host's side.
 */
package com.facebook.react.bridge;

import java.util.LinkedHashMap;

/** Host side: the map JavaScript passes in, and the one the module fills for JavaScript. */
public class JavaOnlyMap extends LinkedHashMap<String, Object> implements WritableMap {
    /** Builds a map from key, value pairs, as JavaScript's object literal would. */
    public static JavaOnlyMap of(Object... keysAndValues) {
        JavaOnlyMap map = new JavaOnlyMap();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    @Override
    public boolean hasKey(String name) {
        return containsKey(name);
    }

    @Override
    public String getString(String name) {
        return (String) get(name);
    }

    @Override
    public int getInt(String name) {
        return ((Number) get(name)).intValue();
    }

    @Override
    public ReadableMap getMap(String name) {
        return (ReadableMap) get(name);
    }

    @Override
    public ReadableArray getArray(String name) {
        return (ReadableArray) get(name);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        put(key, value);
    }

    @Override
    public void putInt(String key, int value) {
        put(key, value);
    }

    @Override
    public void putString(String key, String value) {
        put(key, value);
    }
}
