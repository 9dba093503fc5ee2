// Stand-in for the haitsoft framework, which no registry serves: only what this project calls.
package com.haitsoft.framework.core.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Deterministic authenticated cipher: AES-CTR under a synthetic IV, the first 16 bytes of an
 * HMAC-SHA256 of the text, so equal texts give equal lower-case hex, and anything that is not
 * such a cipher text fails the HMAC check on decryption. Both keys derive from the key string
 * through SHA-512.
 */
public class EnDeUtil {

	private static final int IV_LENGTH = 16;

	private final SecretKeySpec aesKey;
	private final SecretKeySpec macKey;

	public EnDeUtil(String key) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-512").digest(
					key.getBytes(StandardCharsets.UTF_8));
			this.aesKey = new SecretKeySpec(digest, 0, 16, "AES");
			this.macKey = new SecretKeySpec(digest, 32, 32, "HmacSHA256");
		} catch (GeneralSecurityException ex) {
			throw new IllegalStateException(ex);
		}
	}

	public String encrypt(String text) {
		byte[] plain = text.getBytes(StandardCharsets.UTF_8);
		byte[] iv = syntheticIv(plain);
		return toHex(iv) + toHex(crypt(Cipher.ENCRYPT_MODE, iv, plain));
	}

	public String decrypt(String hex) {
		byte[] data = fromHex(hex);
		if (data.length <= IV_LENGTH) {
			throw new IllegalArgumentException("不是密文: " + hex);
		}
		byte[] iv = Arrays.copyOf(data, IV_LENGTH);
		byte[] plain = crypt(Cipher.DECRYPT_MODE, iv,
				Arrays.copyOfRange(data, IV_LENGTH, data.length));
		if (!MessageDigest.isEqual(iv, syntheticIv(plain))) {
			throw new IllegalArgumentException("不是密文: " + hex);
		}
		return new String(plain, StandardCharsets.UTF_8);
	}

	private byte[] syntheticIv(byte[] plain) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(macKey);
			return Arrays.copyOf(mac.doFinal(plain), IV_LENGTH);
		} catch (GeneralSecurityException ex) {
			throw new IllegalStateException(ex);
		}
	}

	private byte[] crypt(int mode, byte[] iv, byte[] input) {
		try {
			Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
			cipher.init(mode, aesKey, new IvParameterSpec(iv));
			return cipher.doFinal(input);
		} catch (GeneralSecurityException ex) {
			throw new IllegalStateException(ex);
		}
	}

	private static String toHex(byte[] bytes) {
		StringBuilder builder = new StringBuilder();
		for (byte b : bytes) {
			builder.append(Character.forDigit((b >> 4) & 0xf, 16));
			builder.append(Character.forDigit(b & 0xf, 16));
		}
		return builder.toString();
	}

	private static byte[] fromHex(String hex) {
		if (hex.length() % 2 != 0) {
			throw new IllegalArgumentException("不是密文: " + hex);
		}
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			int high = Character.digit(hex.charAt(2 * i), 16);
			int low = Character.digit(hex.charAt(2 * i + 1), 16);
			if (high < 0 || low < 0) {
				throw new IllegalArgumentException("不是密文: " + hex);
			}
			bytes[i] = (byte) ((high << 4) | low);
		}
		return bytes;
	}
}
