/*
 * Adds an integer type, set from the constructor's dhcp argument, to the four network settings
 * strings.
 */
package com.obrolia.reactnativecommunication.model;

public class NetworkSettingsResponse extends NetworkSettingsRequest {
    public int type;

    public NetworkSettingsResponse(int dhcp, String ip, String mask, String gateway, String dns) {
        super(ip, mask, gateway, dns);

        this.type = dhcp;
    }
}
