/*
 * Elliptic-curve key handling on curve P-256: key pairs are generated as Base64 strings, an ECDH
 * shared secret is derived from a local PKCS#8 private key and a peer public key, and that secret
 * encrypts or decrypts text with AES-GCM or encrypts bytes with AES-CBC. Peer public keys travel
 * as the raw encoded point without the X.509 prefix; the constructor computes that prefix into the
 * static P256_HEAD, which convertP256Key prepends and getPublicKeyBase64WithNoHead strips. Until a
 * PkiManager has been constructed the prefix is empty. The encrypt, decrypt and key-generation
 * methods catch every exception and return null, an empty string or an empty array instead.
 */
package com.obrolia.reactnativecommunication.manager;

import android.util.Base64;

import com.obrolia.reactnativecommunication.model.PkiKeyPair;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyAgreement;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.spongycastle.crypto.CipherParameters;
import org.spongycastle.crypto.engines.AESEngine;
import org.spongycastle.crypto.modes.CBCBlockCipher;
import org.spongycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.spongycastle.crypto.params.KeyParameter;
import org.spongycastle.crypto.params.ParametersWithIV;
import org.spongycastle.jce.ECNamedCurveTable;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.jce.spec.ECNamedCurveParameterSpec;

public class PkiManager {
    /**
     * Hex alphabet indexed by nibble value in bytesToHex, so produced hex is upper case;
     * hexToBytes accepts either case through Character.digit.
     */
    private static String digits = "0123456789ABCDEF";

    /**
     * Only the length of this array is read: it sizes the per-message GCM nonce and tells
     * getDecryptedString where the nonce ends in its input.
     */
    private byte[] iv;
    static {
        // Registers the SpongyCastle provider at top priority when the class loads, so the "SC"
        // provider named below exists and unnamed lookups such as KeyAgreement "ECDH" prefer it.
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
    }

    /**
     * X.509 prefix that precedes the encoded P-256 point in a public key; static, so every
     * instance shares the value the latest constructor computed.
     */
    private static byte[] P256_HEAD = new byte[0];

    public PkiManager() {
        SecureRandom random = new SecureRandom();
        // generateSeed(16) gives 16 bytes, which fixes the nonce length used by the text methods.
        iv = random.generateSeed(16);

        try {
            // If deriving the prefix throws, the exception is swallowed and P256_HEAD keeps its
            // earlier value, which starts empty.
            P256_HEAD = createHeadForNamedCurve("NIST P-256", 256);
        } catch (Exception ex) {}
    }

    public PkiKeyPair generateKeyPair() {
        try {
            PkiKeyPair result = new PkiKeyPair();

            ECNamedCurveParameterSpec ecSpec = ECNamedCurveTable.getParameterSpec("secp256r1");

            KeyPairGenerator g = KeyPairGenerator.getInstance("ECDSA", "SC");
            g.initialize(ecSpec, new SecureRandom());
            KeyPair keyPair = g.generateKeyPair();

            // The public key is the full X.509 encoding including the prefix, and the private key
            // is PKCS#8, the form getSecretKey decodes.
            String publicKey = Base64.encodeToString(keyPair.getPublic().getEncoded(), Base64.NO_WRAP);
            String privateKey = Base64.encodeToString(keyPair.getPrivate().getEncoded(), Base64.NO_WRAP);

            result.publicKey = publicKey;
            result.privateKey = privateKey;

            return result;
        } catch (Exception ex) {
        }

        // Reached only when key generation throws.
        return null;
    }

    /**
     * Decodes the local private key, rebuilds the peer public key from its headless form and runs
     * ECDH; returns null if any step throws, after which the callers fail inside their own try
     * blocks and return their empty results.
     */
    private SecretKey getSecretKey(String privateKey, String publicKey) {
        SecretKey secretKey = null;
        try {
            byte[] privateKeyBytes = Base64.decode(privateKey, Base64.NO_WRAP);

            KeyFactory kf = KeyFactory.getInstance("ECDSA", "SC");

            PKCS8EncodedKeySpec pkcsPrivateKeySpec = new PKCS8EncodedKeySpec(privateKeyBytes);
            PrivateKey ecPrivateKey = kf.generatePrivate(pkcsPrivateKeySpec);
            // publicKey must be the raw point without the X.509 prefix, as
            // getPublicKeyBase64WithNoHead produces; a full encoded key would be prefixed twice.
            PublicKey ecPublicKey = convertP256Key(publicKey, kf);

            secretKey = generateSharedSecret(ecPrivateKey, ecPublicKey);
        } catch (Exception ex) {}

        return secretKey;
    }

    /**
     * Returns the hex string built by getEncryptedString, or an empty string if key agreement or
     * encryption fails.
     */
    public String encryptText(String privateKey, String publicKey, String text) {
        String result = "";

        try {
            SecretKey secretKey = this.getSecretKey(privateKey, publicKey);
            result = this.getEncryptedString(secretKey, text);
        } catch (Exception ex) {
        }

        return result;
    }

    /**
     * ECDH gives both parties the same secret, so text encrypted with A's private key and B's
     * public key decrypts with B's private key and A's public key. Any failure, including a GCM
     * tag mismatch, yields an empty string.
     */
    public String decryptText(String privateKey, String publicKey, String cipherText) {
        String result = "";

        try {
            SecretKey secretKey = this.getSecretKey(privateKey, publicKey);
            result = this.getDecryptedString(secretKey, cipherText);
        } catch (Exception ex) {}

        return result;
    }

    /**
     * Encrypts with AES-CBC and PKCS7 padding under the SHA-256 of the ECDH secret, so the AES key
     * is 32 bytes. The caller's IV must match the 16-byte block size, and it is not included in
     * the returned bytes.
     */
    public byte[] encryptBytesWithIV(String privateKey, String publicKey, byte[] clearTextBytes, byte[] iv) {
        try {
            SecretKey secretKey = this.getSecretKey(privateKey, publicKey);
            byte[] sharedKey = MessageDigest.getInstance("SHA-256").digest(secretKey.getEncoded());

            CipherParameters cipherIv = new ParametersWithIV(new KeyParameter(sharedKey), iv);
            return this.getEncryptedBytes(clearTextBytes, cipherIv);
        } catch (Exception ex) {}

        return new byte[0];
    }

    public byte[] encryptBytesWithoutIV(String privateKey, String publicKey, byte[] clearTextBytes) {
        try {
            SecretKey secretKey = this.getSecretKey(privateKey, publicKey);
            byte[] sharedKey = MessageDigest.getInstance("SHA-256").digest(secretKey.getEncoded());

            // The IV is the first 16 bytes of the plaintext's SHA-256, so the same plaintext under
            // the same keys always gives the same ciphertext, and the IV is not returned.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(clearTextBytes);
            byte[] iv = Arrays.copyOfRange(hash, 0, 16);

            CipherParameters cipherIv = new ParametersWithIV(new KeyParameter(sharedKey), iv);
            return this.getEncryptedBytes(clearTextBytes, cipherIv);
        } catch (Exception ex) {}

        return new byte[0];
    }

    /**
     * Removes P256_HEAD.length bytes from the front of a Base64 X.509 public key, leaving the
     * encoded point that convertP256Key expects. It does not check that the prefix is really
     * there, and because it catches nothing, input shorter than the prefix makes copyOfRange throw
     * to the caller.
     */
    public String getPublicKeyBase64WithNoHead(String publicKey) {
        byte[] resultKeyBase64Bytes = Base64.decode(publicKey, Base64.NO_WRAP);
        byte[] cutKeyBase64Bytes = Arrays.copyOfRange(resultKeyBase64Bytes, P256_HEAD.length,
                resultKeyBase64Bytes.length);

        String resultPublicKey = Base64.encodeToString(cutKeyBase64Bytes, Base64.NO_WRAP);
        return resultPublicKey;
    }

    /**
     * Builds a fresh AES-CBC cipher with default PKCS7 padding on each call; the output is the
     * padded length, for example 20 input bytes give 32.
     */
    private static byte[] getEncryptedBytes(byte[] clearTextBytes, CipherParameters cipherIv) throws Exception {
        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(
                                                    new CBCBlockCipher(new AESEngine()));
        cipher.init(true, cipherIv);

        byte[] out = getCipherData(cipher, clearTextBytes);
        return out;
    }

    /**
     * Decrypting counterpart of getEncryptedBytes: the parameter named clearTextBytes carries
     * ciphertext here, and doFinal strips the padding.
     */
    private static byte[] getDecryptedBytes(byte[] clearTextBytes, CipherParameters cipherIv) throws Exception {
        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(
                new CBCBlockCipher(new AESEngine()));
        cipher.init(false, cipherIv);

        byte[] out = getCipherData(cipher, clearTextBytes);
        return out;
    }

    private static byte[] getCipherData(PaddedBufferedBlockCipher cipher, byte[] clearTextBytes) throws Exception {
        // getOutputSize is an upper bound; when decrypting, the padding removed by doFinal leaves
        // fewer bytes written (32 in, 20 out), so the result is trimmed to outputLength.
        byte[] out = new byte[cipher.getOutputSize(clearTextBytes.length)];
        int outputLength = cipher.processBytes(clearTextBytes, 0, clearTextBytes.length, out, 0);
        outputLength += cipher.doFinal(out, outputLength);

        byte[] result = new byte[outputLength];
        System.arraycopy(out, 0, result, 0, result.length);
        return result;
    }

    /**
     * Returns the certificate Head. This is a fixed ASN.1 encoded sequence with an object identifier.
     *
     * @param curveName the curve name
     * @param keySize the size of the key in bit
     * @return a byte array containing the header
     * @throws NoSuchAlgorithmException
     * @throws InvalidAlgorithmParameterException
     */
    private static byte[] createHeadForNamedCurve(String curveName, int keySize)
            throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(new ECGenParameterSpec(curveName));

        // A throwaway key pair is generated only to see how its public key is encoded.
        KeyPair keyPair = g.generateKeyPair();
        byte[] publicKeyEncoded = keyPair.getPublic().getEncoded();
        // An uncompressed point is one marker byte plus two coordinates of keySize/8 bytes, which
        // is 65 bytes for 256 bits; everything before it is the head, for example 26 bytes of a
        // 91-byte encoding.
        int lengthOfHead = publicKeyEncoded.length - keySize / 8 * 2 - 1;
        return Arrays.copyOf(publicKeyEncoded, lengthOfHead);
    }

    private PublicKey convertP256Key(String publicKeyBase64, KeyFactory kf) throws InvalidKeySpecException {
        //Android base64 encoded input needs to be converte to standard public key/ private key format
        byte [] publicKeyBytes = Base64.decode(publicKeyBase64, Base64.NO_WRAP);
        // Inverse of getPublicKeyBase64WithNoHead; with an empty head the bare point alone reaches
        // generatePublic.
        byte [] plainP256PublicKey = new byte[P256_HEAD.length + publicKeyBytes.length];

        System.arraycopy(P256_HEAD, 0, plainP256PublicKey, 0, P256_HEAD.length);//copy head to new array
        System.arraycopy(publicKeyBytes, 0, plainP256PublicKey, P256_HEAD.length, publicKeyBytes.length);//copy rest to new array
        X509EncodedKeySpec x509publicKey = new X509EncodedKeySpec(plainP256PublicKey);//string, not base64 string
        return kf.generatePublic(x509publicKey);
    }

    private SecretKey generateSharedSecret(PrivateKey privateKey, PublicKey publicKey)
            throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException {
        // Agrees on a secret from the local private key and the peer public key and wraps it as an
        // AES key. getEncryptedString uses it directly, while the byte methods hash it with
        // SHA-256 first.
        KeyAgreement keyAgreement = KeyAgreement.getInstance("ECDH");
        keyAgreement.init(privateKey);
        keyAgreement.doPhase(publicKey, true);
        SecretKey key = keyAgreement.generateSecret("AES");
        return key;
    }

    private String getEncryptedString(SecretKey key, String message)
            throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException,
            InvalidKeyException, InvalidAlgorithmParameterException,
            UnsupportedEncodingException, ShortBufferException,
            IllegalBlockSizeException, BadPaddingException {
        // A fresh random nonce for each message, as long as iv, so equal plaintexts give different
        // outputs.
        byte[] messageIv = new byte[iv.length];
        new SecureRandom().nextBytes(messageIv);
        IvParameterSpec ivParameterSpec = new IvParameterSpec(messageIv);

        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        byte[] encodedMessage = message.getBytes("UTF-8");
        c.init(Cipher.ENCRYPT_MODE, key, ivParameterSpec);
        byte[] encryptedMessage = new byte[c.getOutputSize(encodedMessage.length)];
        int ctLength = c.update(encodedMessage, 0, encodedMessage.length, encryptedMessage, 0);
        ctLength += c.doFinal(encryptedMessage, ctLength);
        // The layout is the nonce in hex followed by the ciphertext plus 16-byte GCM tag in hex;
        // for example, a 5-byte message gives 16+5+16 bytes, which is 74 hex characters with the
        // nonce in the first 32.
        String encryptedString = bytesToHex(messageIv) + bytesToHex(encryptedMessage);
        return encryptedString;
    }

    private String getDecryptedString(SecretKey key, String message)
            throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException,
            InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException,
            BadPaddingException, ShortBufferException, UnsupportedEncodingException {
        key = new SecretKeySpec(key.getEncoded(), key.getAlgorithm());

        byte[] decodedInput = hexToBytes(message);
        // Splits the input at iv.length bytes, the layout getEncryptedString writes: the nonce
        // first, then ciphertext with tag.
        byte[] messageIv = Arrays.copyOfRange(decodedInput, 0, iv.length);
        IvParameterSpec ivParameterSpec = new IvParameterSpec(messageIv);

        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        byte[] decodedMessage = Arrays.copyOfRange(decodedInput, iv.length, decodedInput.length);
        c.init(Cipher.DECRYPT_MODE, key, ivParameterSpec);
        // The whole buffer is decoded rather than its first ptLength bytes, which relies on
        // getOutputSize equalling the ciphertext length minus the 16-byte tag.
        byte[] decryptedMessage = new byte[c.getOutputSize(decodedMessage.length)];
        int ptLength = c.update(decodedMessage, 0, decodedMessage.length, decryptedMessage, 0);
        ptLength += c.doFinal(decryptedMessage, ptLength);
        String decrypted = new String(decryptedMessage, "UTF-8");
        return decrypted;
    }

    private String bytesToHex(byte[] bytes) {
        return bytesToHex(bytes, bytes.length);
    }

    /**
     * Each byte becomes two digits, high nibble first, for example 0x3A gives 3 (0x3A>>4) and then
     * A (0x3A&0xF = 10); masking with 0xff keeps negative bytes in 0..255 so both indexes stay
     * within 0..15.
     */
    private String bytesToHex(byte[] bytes, int length) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i != length; i++) {
            int v = bytes[i] & 0xff;
            buf.append(digits.charAt(v >> 4));
            buf.append(digits.charAt(v & 0xf));
        }

        return buf.toString();
    }

    /**
     * Reads two characters per byte. An odd-length string makes charAt(i+1) throw on the last
     * pair, and a non-hex character gives Character.digit a value of -1, which is added in without
     * any error.
     */
    private byte[] hexToBytes(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }
}
