/*
 * Pairs a device identifier with its public key string.
 */
package com.obrolia.reactnativecommunication.model;

public class Device {
    public String id;
    public String publicKey;

    public Device(String id, String publicKey) {
        this.id = id;
        this.publicKey = publicKey;
    }
}
