/*
 * Describes one pending Bluetooth GATT operation: either writing message bytes to a
 * characteristic, or updating a descriptor to switch notifications on or off. useDescriptor, set
 * by each constructor, tells the two kinds apart.
 */
package com.obrolia.reactnativecommunication.model;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

public class BleWriteItem {
    public boolean notifyEnable;

    public BluetoothGattCharacteristic characteristic;
    public BluetoothGattDescriptor descriptor;

    public byte[] message;

    public boolean useDescriptor;

    public BleWriteItem(byte[] message, BluetoothGattCharacteristic characteristic) {
        this.message = message;
        this.characteristic = characteristic;

        this.useDescriptor = false;
    }

    public BleWriteItem(boolean notifyEnable, BluetoothGattCharacteristic characteristic,
                        BluetoothGattDescriptor descriptor) {
        this.notifyEnable = notifyEnable;
        this.characteristic = characteristic;
        this.descriptor = descriptor;

        this.useDescriptor = true;
    }
}
