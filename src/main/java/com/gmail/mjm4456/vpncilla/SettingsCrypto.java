/*
 * Static helpers that turn a password into a self-contained Base64 string and back; both
 * directions derive the same AES key from the key string through cipher.
 */
package com.gmail.mjm4456.vpncilla;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the stored passwords: AES-GCM under the SHA-256 of the key string, a random IV before
 * the ciphertext, as Base64 text. decrypt throws on anything that encrypt did not make.
 */
class SettingsCrypto {
	private static final int IV_LENGTH = 12;

	static String encrypt(String key, String text) throws Exception {
		byte[] iv = new byte[IV_LENGTH];
		// A fresh IV is drawn on every call, since GCM must never reuse an IV under one key.
		new SecureRandom().nextBytes(iv);
		byte[] sealed = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(text.getBytes("UTF-8"));
		// The layout is 12 IV bytes, then the ciphertext with its 16-byte tag; a 5-byte text gives
		// 12+5+16 = 33 bytes, which is 44 Base64 characters.
		byte[] data = Arrays.copyOf(iv, IV_LENGTH + sealed.length);
		System.arraycopy(sealed, 0, data, IV_LENGTH, sealed.length);
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	static String decrypt(String key, String data) throws Exception {
		byte[] bytes = Base64.decode(data, Base64.NO_WRAP);
		Cipher cipher = cipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(bytes, IV_LENGTH));
		return new String(cipher.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH), "UTF-8");
	}

	private static Cipher cipher(int mode, String key, byte[] iv) throws Exception {
		// SHA-256 yields 32 bytes, so the key is AES-256 whatever the key string's length.
		byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new GCMParameterSpec(128, iv));
		return cipher;
	}
}
