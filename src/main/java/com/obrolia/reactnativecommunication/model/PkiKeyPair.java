/*
 * Holds a key pair as two strings, which PkiManager.generateKeyPair fills with Base64 encodings.
 */
package com.obrolia.reactnativecommunication.model;

public class PkiKeyPair {
    public String privateKey;
    public String publicKey;
}
