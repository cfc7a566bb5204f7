/*
 * Builds the transaction string that is sent by SMS. The text "toAddress,amount,currentMillis" is
 * encrypted with AES-GCM, Base64-encoded and prefixed with the client ID. Each call draws a fresh
 * random IV, and SHAKD turns the secret, PIN and hex form of that IV into the key. The IV is
 * placed in front of the ciphertext, so a receiver holding the secret and PIN can rebuild the key.
 * generateEncryptedTxn registers the SpongyCastle provider before encrypting, because encrypt asks
 * for the "BC" provider by name.
 */
package com.teltavel.stealthtext;

import android.annotation.SuppressLint;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.Security;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.spongycastle.jce.provider.BouncyCastleProvider;

public class CryptoUtil {
	/**
	 * Uppercase hex digits, indexed by a 4-bit nibble value from 0 to 15.
	 */
	protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();
	/**
	 * Length in bytes of the random IV, which also makes the hex salt in SHAKD 32 characters long.
	 */
	public static int IV_SIZE = 16;

	public static String generateEncryptedTxn(String clientID, String toAddress, String amount,
							String secret, String pin) throws NoSuchAlgorithmException, UnsupportedEncodingException,
			InvalidKeyException, NoSuchProviderException, NoSuchPaddingException, InvalidAlgorithmParameterException,
			IllegalBlockSizeException, BadPaddingException {
		// Runs on every call; if a provider of that name is already installed, the JCA leaves the
		// list unchanged and returns -1.
		Security.insertProviderAt(new BouncyCastleProvider(), 1);

		// Fields are comma-joined with no escaping, so a comma inside the address or amount adds a
		// field.
		String messageToEncrypt = toAddress + "," + amount + "," + System.currentTimeMillis();
		byte[] encrypted = encrypt(messageToEncrypt, secret, pin);
		String enc64 = base64(encrypted);
		// Base64.DEFAULT wraps long output with line breaks and ends with a newline, and these
		// become part of the returned text.
		return clientID + "," + enc64;
	}

	private static byte[] sha256(String data) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		return digest.digest(data.getBytes("UTF-8"));
	}

	/**
	 * SHA-256 yields 32 bytes, so the resulting AES key is 256 bits; the same secret and PIN give
	 * a different key for every IV.
	 */
	public static byte[] SHAKD(String secret, String pin, byte[] iv) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		String b16Salt = base16(iv);
		return sha256(secret + pin + b16Salt);
	}

	private static String base64(byte[] bytes_data) {
		return Base64.encodeToString(bytes_data, Base64.DEFAULT);
	}

	/**
	 * Two chars per byte, e.g. 0xAB: v = 171, v >>> 4 = 10 gives 'A', v & 0x0F = 11 gives 'B'.
	 */
	private static String base16(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];
		for (int j = 0; j < bytes.length; j++) {
			// Masking with 0xFF turns signed bytes such as -85 into 171, so the index is never
			// negative.
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}

	@SuppressLint("TrulyRandom")
	private static byte[] encrypt(String text, String secret, String pin) throws NoSuchAlgorithmException,
			UnsupportedEncodingException, NoSuchProviderException, NoSuchPaddingException, InvalidKeyException,
			InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
		SecureRandom random = new SecureRandom();
		byte iv[] = new byte[IV_SIZE];
		random.nextBytes(iv);
		IvParameterSpec ivspec = new IvParameterSpec(iv);

		byte[] key_bytes = SHAKD(secret, pin, iv);
		SecretKeySpec skeySpec = new SecretKeySpec(key_bytes, "AES");
		// GCM adds an authentication tag to the ciphertext that doFinal returns.
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding","BC");
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivspec);
		// Reads back the IV that was passed to init, which is the same value used for key
		// derivation.
		byte curIV[] = cipher.getIV();
		byte[] ciphertext = cipher.doFinal(text.getBytes("UTF-8"));
		// output is IV followed by ciphertext
		byte [] output = new byte[curIV.length + ciphertext.length];
		// Layout: IV_SIZE bytes of IV, then the ciphertext with its tag.
		System.arraycopy(curIV, 0, output, 0, curIV.length);
		System.arraycopy(ciphertext, 0, output, curIV.length, ciphertext.length);

		return output;
	}
}
