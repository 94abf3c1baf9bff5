package com.prirero.android.utils;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.spongycastle.crypto.digests.SHA256Digest;
import org.spongycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.spongycastle.crypto.params.KeyParameter;
import org.spongycastle.util.encoders.Base64;

public class AESEncryption {
    private static final String IV = "aabbccddeeff1122";
    private static final String SALT = "";
    private static final String KEY_ALGORITHM = "AES";

    private final SecretKey secret;
    private final Cipher cipher;
    private final IvParameterSpec ips;

    /**
     * Creates an instance of AESEncryption class
     *
     * @param secret String shared secret
     * @throws NoSuchProviderException
     * @throws UnsupportedEncodingException
     * @throws NoSuchPaddingException
     * @throws NoSuchAlgorithmException
     */
    public AESEncryption(String secret) throws
            NoSuchProviderException, UnsupportedEncodingException, NoSuchPaddingException, NoSuchAlgorithmException {

        // PBKDF2 with SHA-256 and 200 iterations
        final PKCS5S2ParametersGenerator pbkdf2Generator =
                new PKCS5S2ParametersGenerator(new SHA256Digest());

        pbkdf2Generator.init(secret.getBytes("UTF-8"), SALT.getBytes(), 200);
        // 128 == 16 bytes, this is used as a key length by AES
        byte[] keyBytes = ((KeyParameter) pbkdf2Generator.generateDerivedParameters(128)).getKey();

        // generate secret key from the hash
        this.secret = new SecretKeySpec(keyBytes, KEY_ALGORITHM);

        this.cipher = Cipher.getInstance("AES/CCM/NoPadding", "BC");

        byte[] ivBytes = Base64.decode(IV.getBytes());
        this.ips = new IvParameterSpec(ivBytes);
    }

    /**
     * Removes padding from encoded string
     * if padding is missing, leaves plain
     *
     * @param encoded String
     * @return String
     */
    private String removePadding(String encoded) {
        if (encoded.substring(encoded.length() - 2).equals("==")) {
            return encoded.substring(0, encoded.length() - 2);
        } else {
            if (encoded.substring(encoded.length() - 1).equals("=")) {
                return encoded.substring(0, encoded.length() - 1);
            } else {
                return encoded;
            }
        }
    }

    /**
     * Adds padding for decrypt method
     * <p>
     * Doing this because not sending the padding in our encrypt routines
     *
     * @param preEncoded String
     * @return String
     */
    private String addPadding(String preEncoded) {
        String encoded = preEncoded;
        int rem = preEncoded.length() % 4;

        if (rem > 0) {
            for (int i = 0; i < 4 - rem; i++) {
                encoded += "=";
            }
        }
        return encoded;
    }

    /**
     * Encrypts the value
     *
     * @param valueToEncrypt String
     * @return String
     * @throws InvalidAlgorithmParameterException
     * @throws InvalidKeyException
     * @throws UnsupportedEncodingException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     */
    public String encrypt(String valueToEncrypt) throws
            InvalidAlgorithmParameterException, InvalidKeyException, UnsupportedEncodingException, BadPaddingException, IllegalBlockSizeException {

        cipher.init(Cipher.ENCRYPT_MODE, secret, ips);

        byte[] encryptedBytes = cipher.doFinal(valueToEncrypt.getBytes("UTF-8"));

        return removePadding(new String(Base64.encode(encryptedBytes)));
    }

    /**
     * Decrypts the value
     *
     * @param encrypted String
     * @return String
     * @throws InvalidAlgorithmParameterException
     * @throws InvalidKeyException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     * @throws UnsupportedEncodingException
     */
    public String decrypt(String encrypted) throws
            InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException, UnsupportedEncodingException {
        cipher.init(Cipher.DECRYPT_MODE, secret, ips);

        byte[] encBytes = Base64.decode(addPadding(encrypted).getBytes());
        byte[] decryptedBytes = cipher.doFinal(encBytes);
        return new String(decryptedBytes, "UTF-8");
    }
}
