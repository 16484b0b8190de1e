/*
 * Encrypts and decrypts with AES in ECB mode with PKCS5 padding, under one fixed derived key. The
 * String methods convert text to UTF-8, run the byte methods, and Base64-encode the result as
 * ISO-8859-1 text, using java.util.Base64 on API 26+ and android.util.Base64 below; decrypt
 * reverses these steps. Every method returns its input unchanged when anything throws, so a failed
 * call and an unencrypted value look the same to the caller.
 */
package com.ralrefen.android.Helper;

import android.os.Build;

import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil {
    private static final String ALGORITHM = "AES/ECB/PKCS5Padding";
    private static final byte[] KEY_BYTES = new byte[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
        /**
         * Example: "hello" is 5 UTF-8 bytes, which padding fills to one 16-byte block, encoded as
         * 24 Base64 characters on API 26+.
         */
        public static String encrypt(String s) {
            try {
                if(android.os.Build.VERSION.SDK_INT>=26) {
                    return new String(java.util.Base64.getEncoder().encode(encrypt(s.getBytes("UTF-8"))), "ISO-8859-1");
                }
                else {
                    return new String(android.util.Base64.encode(encrypt(s.getBytes("UTF-8")), 0), "ISO-8859-1");
                }
            }
            catch (Exception e) {
            }
            return s;
        }

        /**
         * A new Cipher is created per call, so calls share no cipher state.
         */
        public static byte[] encrypt(byte[] input) {
            byte[] b = input;
            try {
                Cipher c = Cipher.getInstance(ALGORITHM);
                c.init(Cipher.ENCRYPT_MODE, getEncryptionKey());
                b = c.doFinal(input);
            }
            catch (Exception e) {
            }
            return b;
        }

        public static String decrypt(String s) {
            try {
                if(android.os.Build.VERSION.SDK_INT>=26) {
                    return new String(decrypt(java.util.Base64.getDecoder().decode(s.getBytes("ISO-8859-1"))), "UTF-8");
                }
                else {
                    return new String(decrypt(android.util.Base64.decode(s.getBytes("ISO-8859-1"), 0)), "UTF-8");
                }
            }
            catch (Exception e) {
            }
            return s;
        }

        /**
         * Input whose length is not a multiple of 16 bytes, or whose padding is wrong, makes
         * doFinal throw, and the input comes back as is.
         */
        public static byte[] decrypt(byte[] input) {
            byte[] b = input;
            try {
                Cipher c = Cipher.getInstance(ALGORITHM);
                c.init(Cipher.DECRYPT_MODE, getEncryptionKey());
                b = c.doFinal(input);
            }
            catch (Exception e) {
            }
            return b;
        }

        /**
         * MD5 digests KEY_BYTES into 16 bytes, which gives an AES-128 key; it is recomputed on
         * every call.
         */
        private static Key getEncryptionKey() {
            try {
                MessageDigest digest = MessageDigest.getInstance("MD5");
                byte[] key = digest.digest(KEY_BYTES);
                return new SecretKeySpec(key, "AES");
            } catch (NoSuchAlgorithmException nsae) {
                // shouldn't happen
                throw new Error("failed to get encryption key", nsae.getCause());
            }
        }

}
