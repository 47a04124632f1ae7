/*
 * Wraps a single network address string as an object.
 */
package com.obrolia.reactnativecommunication.model;

public class NetworkAddress {
    public String address;

    public NetworkAddress(String address) {
        this.address = address;
    }
}
