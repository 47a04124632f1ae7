/*
 * Stand-in for an access-control NFC reader, which cannot be had here. It talks to the card the
 * phone emulates as a reader does: SELECT for the card's AID, a challenge (device id 32, challenge
 * 32, IV 16), a check of the card's answer with its own key pair and the user's public key, and
 * the result of the pass.
 */
package com.obrolia.reactnativecommunication.stubs;

import static com.obrolia.reactnativecommunication.service.CardService.ConcatArrays;

import android.nfc.cardemulation.HostApduService;

import com.obrolia.reactnativecommunication.manager.PkiManager;
import com.obrolia.reactnativecommunication.model.PkiKeyPair;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class NfcReader {
    public static final byte[] SELECT = {0x00, (byte) 0xA4, 0x04, 0x00, 0x05, (byte) 0xF2, 0x01, (byte) 0x80, (byte) 0x91, 0x20};
    public static final byte PASSED = 0x01;
    public static final byte NO_PERMISSION = 0x05;
    public static final byte FAILED = 0x03;
    private static final byte[] OK = {(byte) 0x90, 0x00};

    /** The id the app lists (with hyphens); the reader sends it without them. */
    public final String deviceId;
    /** The reader's public key as the app lists it: the 65-byte point, Base64. */
    public final String publicKey;
    private final String privateKey;
    private final PkiManager pki = new PkiManager();
    private final Map<String, String> users = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    public NfcReader(String deviceId) {
        this.deviceId = deviceId;
        PkiKeyPair keys = pki.generateKeyPair();
        this.privateKey = keys.privateKey;
        this.publicKey = pki.getPublicKeyBase64WithNoHead(keys.publicKey);
    }

    /** Lets a user (id with or without hyphens) pass with that public key. */
    public void allowUser(String userId, String userPublicKey) {
        users.put(userId.replace("-", ""), userPublicKey);
    }

    /** A whole tap: SELECT, the challenge, then the result; returns the result it sent. */
    public byte tap(HostApduService card) {
        byte[] selected = card.processCommandApdu(SELECT, null);
        if (!endsWithOk(selected)) {
            return FAILED;
        }
        byte result = challenge(card);
        card.processCommandApdu(new byte[] {0x00, 0x11, result}, null);
        return result;
    }

    /** Sends a fresh challenge and judges the card's answer: passed, no permission or failed. */
    public byte challenge(HostApduService card) {
        byte[] challenge = new byte[32];
        byte[] iv = new byte[16];
        random.nextBytes(challenge);
        random.nextBytes(iv);
        byte[] command = ConcatArrays(new byte[] {0x00, 0x10}, deviceId.replace("-", "").getBytes(), challenge, iv);
        byte[] answer = card.processCommandApdu(command, null);

        if (!endsWithOk(answer) || answer[0] != 0x11) {
            return FAILED;
        }
        String rest = new String(answer, 1, answer.length - 3, StandardCharsets.ISO_8859_1);
        for (Map.Entry<String, String> user : users.entrySet()) {
            if (rest.startsWith(user.getKey())) {
                byte[] encrypted = Arrays.copyOfRange(answer, 1 + user.getKey().length(), answer.length - 2);
                byte[] expected = pki.encryptBytesWithIV(privateKey, user.getValue(), challenge, iv);
                return Arrays.equals(expected, encrypted) ? PASSED : FAILED;
            }
        }
        return NO_PERMISSION;
    }

    private static boolean endsWithOk(byte[] answer) {
        return answer.length >= 3 && Arrays.equals(OK, Arrays.copyOfRange(answer, answer.length - 2, answer.length));
    }
}
