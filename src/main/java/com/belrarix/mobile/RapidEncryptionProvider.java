package com.belrarix.mobile;

import com.belrarix.utils.Encryption;

/**
 * The key and 8-byte salt that RapidSettings encrypts the stored username and password with.
 */
public class RapidEncryptionProvider implements Encryption.EncryptionProvider {

	private static final char[] PASSWORD = "RapidMobileSettings".toCharArray();

	private static final byte[] SALT = { (byte) 0x52, (byte) 0x4d, (byte) 0x17, (byte) 0xa3, (byte) 0x6e, (byte) 0x09, (byte) 0xc4, (byte) 0x3b };

	@Override
	public char[] getPassword() {
		return PASSWORD;
	}

	@Override
	public byte[] getSalt() {
		return SALT;
	}

}
