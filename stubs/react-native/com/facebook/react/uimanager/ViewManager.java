/*
 * Stand-in for React Native's bridge, which cannot run here (its maps load native libraries built
 * for Android devices only). Only the members this module calls, plus the host's side.
 */
package com.facebook.react.uimanager;

/** Native views JavaScript can show; this module offers none. */
public abstract class ViewManager {
}
