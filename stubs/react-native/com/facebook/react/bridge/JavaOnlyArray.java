/*
 * Stand-in for React Native's bridge, which cannot run here (its maps load native libraries built
 * for Android devices only). Only the members this module calls, plus the host's side.
 */
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.Arrays;

/** Host side: an array JavaScript passes in. */
public class JavaOnlyArray extends ArrayList<Object> implements WritableArray {
    public static JavaOnlyArray of(Object... values) {
        JavaOnlyArray array = new JavaOnlyArray();
        array.addAll(Arrays.asList(values));
        return array;
    }

    @Override
    public ReadableMap getMap(int index) {
        return (ReadableMap) get(index);
    }
}
