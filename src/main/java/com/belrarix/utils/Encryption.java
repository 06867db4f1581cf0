/*
 * Encrypts strings with a password: encrypt turns UTF-8 text into Base64 ciphertext and decrypt
 * reverses it. Both derive the key from the provider's password and salt with PBEWithMD5AndDES and
 * 20 iterations, so a value decrypts only with the same password and salt that encrypted it. A new
 * key and cipher are built on each call, so the methods share no state.
 */
package com.belrarix.utils;

import android.util.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class Encryption {

	private static String base64Encode(byte[] bytes) {
    	// DEFAULT wraps lines at 76 characters and adds a trailing newline; base64Decode accepts
    	// that form.
    	return Base64.encodeToString(bytes, Base64.DEFAULT);
	}

	private static byte[] base64Decode(String encoded) throws IOException {
		return Base64.decode(encoded.getBytes(), Base64.DEFAULT);
	}

	public static String encrypt(String property, EncryptionProvider encryptionProvider) throws GeneralSecurityException, UnsupportedEncodingException {
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
		PBEKeySpec keySpec = new PBEKeySpec(encryptionProvider.getPassword());
		SecretKey key = keyFactory.generateSecret(keySpec);
		Cipher pbeCipher = Cipher.getInstance("PBEWithMD5AndDES");
		// This algorithm expects an 8-byte salt, and the iteration count of 20 must match the one
		// in decrypt.
		pbeCipher.init(Cipher.ENCRYPT_MODE, key, new PBEParameterSpec(encryptionProvider.getSalt(), 20));
		byte[] results = pbeCipher.doFinal(property.getBytes("UTF-8"));
		return base64Encode(results);
	}

	public static String decrypt(String strToDecrypt , EncryptionProvider encryptionProvider) throws GeneralSecurityException, IOException {
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
		PBEKeySpec keySpec = new PBEKeySpec(encryptionProvider.getPassword());
		SecretKey key = keyFactory.generateSecret(keySpec);

		Cipher pbeCipher = Cipher.getInstance("PBEWithMD5AndDES");
		pbeCipher.init(Cipher.DECRYPT_MODE, key, new PBEParameterSpec(encryptionProvider.getSalt(), 20));

		// A wrong password or salt, or altered ciphertext, usually fails here with a
		// GeneralSecurityException, and malformed Base64 throws IllegalArgumentException from the
		// decode.
		byte[] results = pbeCipher.doFinal(base64Decode(strToDecrypt));
		return new String(results, "UTF-8");
	}

	/**
	 * Supplies the secret and salt on each call; both must stay the same between encrypt and
	 * decrypt.
	 */
	public interface EncryptionProvider{
		public char[] getPassword();
		public byte[] getSalt();
	}


}
