/*
 * Encrypts and decrypts with AES in CBC mode with PKCS5 padding. The key, and the IV when one is
 * given, are cut from the first 16 bytes of the supplied strings. When no IV is given, the key
 * bytes serve as the IV as well. The byte-array methods declare the JCE checked exceptions. The
 * hex methods encode text in the configured charset and rethrow any failure as an undeclared
 * exception.
 */
package com.rallalin.meme.library4cloud.crypto;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;

public class AesCipher {

    private SecretKeySpec keySpec;
    private IvParameterSpec ivSpec;
    private String charset = "UTF-8";

    public AesCipher(String key) {
        this(key, null, "UTF-8");
    }

    public AesCipher(String key, String iv, String charset) {
        try {
            this.charset = charset;
            // Keeps the first 16 bytes of the key in the given charset, which gives a 128-bit key;
            // for example, "0123456789abcdefXYZ" becomes "0123456789abcdef". A key shorter than 16
            // bytes throws IndexOutOfBoundsException.
            String secretKey = new String(key.getBytes(this.charset), 0, 16, this.charset);
            this.keySpec = new SecretKeySpec(secretKey.getBytes("UTF-8"), "AES");
            if (iv == null) {
                // With no IV, the same 16 key bytes are reused as the IV.
                this.ivSpec = new IvParameterSpec(secretKey.getBytes("UTF-8"));
            } else {
                String ivKey = new String(iv.getBytes(this.charset), 0, 16, this.charset);
                this.ivSpec = new IvParameterSpec(ivKey.getBytes("UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // An unsupported charset leaves the constructor as an undeclared checked exception.
            throw sneakyThrow(e);
        }
    }
    public byte[] encrypt(byte[] bytes) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        try {
            // A new Cipher is created on each call, so no Cipher state is kept between calls.
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
            return cipher.doFinal(bytes);
        } catch (NoSuchPaddingException e) {
            throw e;
        } catch (NoSuchAlgorithmException e) {
            throw e;
        }
    }

    public String encryptHex(String text) {
        try {
            // Example: 5 bytes of text pad to one 16-byte block, which gives 32 lowercase hex
            // characters; 16 bytes pad to two blocks, which gives 64.
            byte[] encryptedByte = encrypt(text.getBytes(this.charset));
            return new String(Hex.encodeHex(encryptedByte));
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }


    public byte[] decrypt(byte[] bytes) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
            return cipher.doFinal(bytes);
        } catch (NoSuchPaddingException e) {
            throw e;
        } catch (NoSuchAlgorithmException e) {
            throw e;
        }
    }

    public String decryptHex(String text) {
        try {
            // Expects hex as produced by encryptHex; odd-length or non-hex input makes decodeHex
            // throw DecoderException, which is rethrown unchecked like any decryption failure.
            byte[] decryptedBytes = decrypt(Hex.decodeHex(text.toCharArray()));
            return new String(decryptedBytes, this.charset);
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Never returns normally; the cast only changes what the compiler checks, and the original
        // exception object is what gets thrown.
        throw (T) thrown;
    }
}
