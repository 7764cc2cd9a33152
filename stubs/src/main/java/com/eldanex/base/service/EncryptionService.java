/* Stand-in for the Eldanex platform class com.eldanex.base.service.EncryptionService, written from this project's calls. */
package com.eldanex.base.service;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding. The AES key is the first 16 bytes of SHA-256 of the key string (UTF-8);
 * a random 16-byte IV is prepended to the cipher text. Texts are UTF-8.
 */
public final class EncryptionService {
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;
	private static final SecureRandom RANDOM = new SecureRandom();

	private EncryptionService() {
	}

	private static SecretKeySpec keySpec(String key) {
		if (key == null) {
			throw new IllegalArgumentException("no encryption key");
		}
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
			return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("SHA-256 unavailable", e);
		}
	}

	/** @return IV followed by the AES cipher text of the UTF-8 plain text */
	public static byte[] enCrypt(String plain, String key) {
		if (plain == null) {
			throw new IllegalArgumentException("nothing to encrypt");
		}
		try {
			byte[] iv = new byte[IV_LENGTH];
			RANDOM.nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, keySpec(key), new IvParameterSpec(iv));
			byte[] body = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
			byte[] out = new byte[IV_LENGTH + body.length];
			System.arraycopy(iv, 0, out, 0, IV_LENGTH);
			System.arraycopy(body, 0, out, IV_LENGTH, body.length);
			return out;
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("encryption failed: " + e.getMessage(), e);
		}
	}

	/**
	 * @return the plain text of data made by enCrypt with the same key
	 * @throws IllegalArgumentException when the data is not such a cipher text or the key is wrong
	 */
	public static String deCrypt(byte[] data, String key) {
		if (data == null || data.length < 2 * IV_LENGTH || (data.length - IV_LENGTH) % 16 != 0) {
			throw new IllegalArgumentException("not an encrypted block (" + (data == null ? 0 : data.length) + " bytes)");
		}
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, keySpec(key), new IvParameterSpec(data, 0, IV_LENGTH));
			byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
			return new String(plain, StandardCharsets.UTF_8);
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException("decryption failed: " + e.getMessage(), e);
		}
	}

	/** Reads length bytes (fewer if the stream ends first) and decrypts them; no bytes give "". */
	public static String readEnc(InputStream in, String key, int length) {
		if (length < 0) {
			return readEnc(in, key);
		}
		try {
			byte[] data = in.readNBytes(length);
			return data.length == 0 ? "" : deCrypt(data, key);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Reads the stream to its end and decrypts it; an empty stream gives "". */
	public static String readEnc(InputStream in, String key) {
		try {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			in.transferTo(buf);
			byte[] data = buf.toByteArray();
			return data.length == 0 ? "" : deCrypt(data, key);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * @return Base64 of the encrypted text "k=v,k=v" (key IEnc.SK2 + IEnc.SK4 + IEnc.SK3); the URL-safe
	 *         alphabet without padding when urlSafe, else the standard alphabet
	 */
	public static String encryptMap(Map<String, String> map, boolean urlSafe) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : map.entrySet()) {
			if (e.getKey() == null || e.getValue() == null) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(e.getKey()).append('=').append(e.getValue());
		}
		byte[] enc = enCrypt(sb.toString(), IEnc.SK2 + IEnc.SK4 + IEnc.SK3);
		return urlSafe ? Base64.getUrlEncoder().withoutPadding().encodeToString(enc) : Base64.getEncoder().encodeToString(enc);
	}
}
