/*
 * Groups IP address, subnet mask, default gateway and DNS address strings for one network
 * configuration; the constructor's subnetMask parameter fills the differently cased field
 * subNetMask.
 */
package com.obrolia.reactnativecommunication.model;

public class NetworkSettingsRequest {
    public String ipAddress;
    public String subNetMask;
    public String defaultGateway;
    public String dnsAddress;

    public NetworkSettingsRequest(String ipAddress, String subnetMask, String defaultGateway,
                                  String dnsAddress) {
        this.ipAddress = ipAddress;
        this.subNetMask = subnetMask;
        this.defaultGateway = defaultGateway;
        this.dnsAddress = dnsAddress;
    }
}
