/*
 * Stand-in for React Native's bridge, which cannot run here (its maps load native libraries built
 * for Android devices only). Only the members this module calls, plus the host's side.
 */
package com.facebook.react.bridge;

/** Host side: a promise that keeps how it settled, as JavaScript would see it. */
public class SettledPromise implements Promise {
    public boolean settled;
    public Object value;
    public String code;
    public String message;

    @Override
    public void resolve(Object value) {
        settle(value, null, null);
    }

    @Override
    public void reject(String code, String message) {
        settle(null, code, message);
    }

    @Override
    public void reject(String code, Throwable throwable) {
        settle(null, code, throwable.getMessage());
    }

    private void settle(Object value, String code, String message) {
        if (!settled) {
            this.settled = true;
            this.value = value;
            this.code = code;
            this.message = message;
        }
    }

    @Override
    public String toString() {
        return code == null ? "resolved " + value : "rejected " + code + ": " + message;
    }
}
