/*
 * Converts RSA keys to and from Base64 text, holds one public and one private key in static fields
 * for the whole process, and encrypts or decrypts strings with RSA-OAEP. Keys arrive through the
 * setters as Base64 of their standard encodings, X.509 for the public key and PKCS#8 for the
 * private one. The presence checks and string getters then read those stored keys. encrypt and
 * decrypt take their keys as arguments and do not read the stored ones.
 */
package com.prirero.android.utils;

import android.util.Base64;

import androidx.annotation.Nullable;

import com.google.common.base.Verify;

import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RSAEncryptionUtil {

	private static final String TAG = "RSAEncryptionUtil";

	public static final String ALGORITHM = "RSA";

	/**
	 * Null until setPublicKeyWithString succeeds; shared by every caller in the process.
	 */
	private static PublicKey publicKey;

	private static PrivateKey privateKey;

	/**
	 * Base64.DEFAULT breaks the output into lines, and the decoders here accept that form. A null
	 * key throws VerifyException.
	 */
	public static String getStringKeyRepresentation(Key key) {
		Verify.verifyNotNull(key, "Key is NULL!");

		return Base64.encodeToString(key.getEncoded(), Base64.DEFAULT);
	}

	public static String getPublicKeyStringRepresentation() {
		Verify.verifyNotNull(publicKey, "Public Key is NULL!");

		return Base64.encodeToString(publicKey.getEncoded(), Base64.DEFAULT);
	}

	public static String getPrivateKeyStringRepresentation() {
		Verify.verifyNotNull(privateKey, "Private Key is NULL!");

		return Base64.encodeToString(privateKey.getEncoded(), Base64.DEFAULT);
	}

	@Nullable
	@SuppressWarnings("ConstantConditions")
	public static PublicKey getPublicKeyFromString(String key) throws Exception {
		try {
			byte[] sigBytes = Base64.decode(key, Base64.DEFAULT);

			X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(sigBytes);
			KeyFactory keyFact = KeyFactory.getInstance(ALGORITHM);

			return keyFact.generatePublic(x509KeySpec);

		} catch (NoSuchAlgorithmException e) {
			PrireRoLog.e(TAG, e.toString());
			throw e;
		} catch (InvalidKeySpecException e) {
			PrireRoLog.e(TAG, e.toString());
			throw e;
		}
	}

	@Nullable
	@SuppressWarnings("ConstantConditions")
	public static PrivateKey getPrivateKeyFromString(String key) throws Exception {
		try {
			byte[] sigBytes = Base64.decode(key, Base64.DEFAULT);
			PKCS8EncodedKeySpec x509KeySpec = new PKCS8EncodedKeySpec(sigBytes);
			KeyFactory keyFact = KeyFactory.getInstance(ALGORITHM);
			return keyFact.generatePrivate(x509KeySpec);
		} catch (NoSuchAlgorithmException e) {
			PrireRoLog.e(TAG, e.toString());
			throw e;
		} catch (InvalidKeySpecException e) {
			PrireRoLog.e(TAG, e.toString());
			throw e;
		}
	}

	/**
	 * Errors are logged, not thrown; on failure the field keeps its earlier value, so check
	 * isPublicKeyPresent afterwards.
	 */
	public static void setPublicKeyWithString(String key) {
		try {
			publicKey = RSAEncryptionUtil.getPublicKeyFromString(key);
		} catch (Exception e) {
			PrireRoLog.e("EncryptionUtil", e.toString());
		}
	}

	/**
	 * Unlike the public-key setter, parse errors reach the caller and the stored key is left
	 * unchanged.
	 */
	public static void setPrivateKeyWithString(String key) throws Exception {
		RSAEncryptionUtil.privateKey = RSAEncryptionUtil.getPrivateKeyFromString(key);
	}

	public static boolean areKeysPresent() {
		return privateKey != null && publicKey != null;
	}

	public static boolean isPublicKeyPresent() {
		return publicKey != null;
	}

	public static boolean isPrivateKeyPresent() {
		return privateKey != null;
	}

	/**
	 * With OAEP and SHA-1, the plaintext may be at most the key size in bytes minus 42, e.g. 214
	 * bytes for a 2048-bit key; longer input fails in doFinal. The text is turned into bytes with
	 * the platform default charset.
	 */
	public static byte[] encrypt(String message, PublicKey key) throws Exception {
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA1AndMGF1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			return cipher.doFinal(message.getBytes());
		} catch (Exception e) {
			PrireRoLog.e(TAG, e.getMessage());
			throw e;
		}
	}

	/**
	 * Turns the bytes back into text with the platform default charset, matching the getBytes call
	 * in encrypt.
	 */
	public static String decrypt(byte[] message, PrivateKey key) throws Exception {
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA1AndMGF1Padding");
			cipher.init(Cipher.DECRYPT_MODE, key);
			return new String(cipher.doFinal(message));
		} catch (Exception e) {
			PrireRoLog.e(TAG, e.getMessage());
			throw e;
		}
	}

}
