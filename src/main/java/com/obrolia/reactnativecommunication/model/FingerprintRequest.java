/*
 * Carries a user identifier and a numeric finger identifier as one request.
 */
package com.obrolia.reactnativecommunication.model;

public class FingerprintRequest {
    public String userId;
    public int fingerId;

    public FingerprintRequest(String userId, int fingerId) {
        this.userId = userId;
        this.fingerId = fingerId;
    }
}
