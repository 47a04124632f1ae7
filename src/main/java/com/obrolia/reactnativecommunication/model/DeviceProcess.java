/*
 * Holds a device identifier together with its last read time, stored as a long.
 */
package com.obrolia.reactnativecommunication.model;

public class DeviceProcess {
    public String deviceid;
    public long lastReadTime;

    public DeviceProcess(String deviceid, long lastReadTime) {
        this.deviceid = deviceid;
        this.lastReadTime = lastReadTime;
    }
}
