package com.kd.kineticSurvey.impl;

import java.nio.charset.StandardCharsets;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;
import java.util.Base64;

/**
 * Encrypts and decrypts strings with DES or DESede, keyed from the given string; the encrypted
 * text is Base64.
 */
public class StringEncrypter {

    public static final String DESEDE_ENCRYPTION_SCHEME = "DESede";
    public static final String DES_ENCRYPTION_SCHEME = "DES";

    private final SecretKey key;
    private final Cipher cipher;

    /**
     * The key is the key string's UTF-8 bytes. DESede reads the first 24 bytes and DES the first
     * 8, so a shorter key fails and comes back as an EncryptionException. A scheme other than the
     * two constants is rejected with IllegalArgumentException.
     */
    public StringEncrypter(String encryptionScheme, String encryptionKey) throws EncryptionException {
        try {
            byte[] keyBytes = encryptionKey.getBytes(StandardCharsets.UTF_8);
            KeySpec keySpec;
            if (DESEDE_ENCRYPTION_SCHEME.equals(encryptionScheme)) {
                keySpec = new DESedeKeySpec(keyBytes);
            } else if (DES_ENCRYPTION_SCHEME.equals(encryptionScheme)) {
                keySpec = new DESKeySpec(keyBytes);
            } else {
                throw new IllegalArgumentException("Encryption scheme not supported: " + encryptionScheme);
            }
            key = SecretKeyFactory.getInstance(encryptionScheme).generateSecret(keySpec);
            cipher = Cipher.getInstance(encryptionScheme);
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new EncryptionException(e);
        }
    }

    /**
     * Synchronized because every call shares one Cipher and re-initializes it. A null, empty or
     * whitespace-only string is rejected before encryption.
     */
    public synchronized String encrypt(String unencryptedString) throws EncryptionException {
        if (unencryptedString == null || unencryptedString.trim().length() == 0) {
            throw new IllegalArgumentException("unencrypted string was null or empty");
        }
        try {
            // Initialized on every call because the same cipher object also decrypts, so its mode
            // must be set again each time.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return Base64.getEncoder().encodeToString(cipher.doFinal(unencryptedString.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new EncryptionException(e);
        }
    }

    public synchronized String decrypt(String encryptedString) throws EncryptionException {
        if (encryptedString == null || encryptedString.trim().length() <= 0) {
            throw new IllegalArgumentException("encrypted string was null or empty");
        }
        try {
            cipher.init(Cipher.DECRYPT_MODE, key);
            // The input is trimmed before decoding because the Base64 decoder rejects surrounding
            // whitespace.
            return new String(cipher.doFinal(Base64.getDecoder().decode(encryptedString.trim())), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new EncryptionException(e);
        }
    }

    public static class EncryptionException extends Exception {
        public EncryptionException(Throwable t) {
            super(t);
        }
    }
}
