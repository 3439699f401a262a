package com.norvilix.security;

import com.norvilix.ualib.exceptions.InvalidParameterException;
import com.norvilix.ualib.syslib.uaLog;

import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class TripleDES_CBC {

	/**
	 * Generates a new random 3DES key.
	 */
	public static Key generateKey() throws NoSuchAlgorithmException {
		// Get a KeyGenerator (use triple-DES)
		KeyGenerator keyGen = javax.crypto.KeyGenerator.getInstance("DESede");

		// Generate the secret key
		Key key = keyGen.generateKey();

		return key;
	}

	/**
	 * Generates a 3DES Key from the supplied 24 byte key specification.
	 * 
	 * @param keyBytes
	 *            24 bytes constituting the 3DES key
	 */
	public static Key generateKey(byte[] keyBytes) throws NoSuchAlgorithmException, InvalidParameterException {
		try {
			DESedeKeySpec keySpec = new DESedeKeySpec(keyBytes);

			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DESede");

			Key key = keyFactory.generateSecret(keySpec);
			return key;
		} catch (NoSuchAlgorithmException e) {
			throw e;
		} catch (Exception e) {
			throw new InvalidParameterException(e);
		}
	}

	public static byte[] encrypt(byte[] keyBytes, byte[] input) throws InvalidParameterException,
			NoSuchAlgorithmException {
		Key key = generateKey(keyBytes);
		return encrypt(key, input);
	}

	/**
	 * Encrypts the input with 3DES in CBC mode. The result holds the IV length
	 * in the first byte, followed by the IV and the cipher text.
	 * 
	 * @param key
	 *            The key to use with the encryption engine.
	 * @param input
	 *            The data to encrypt
	 */
	public static byte[] encrypt(Key key, byte[] input) throws InvalidParameterException {
		try {
			// Instantiate the cipher
			Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");

			cipher.init(Cipher.ENCRYPT_MODE, key);

			byte[] iv = cipher.getIV();

			byte[] encryped = cipher.doFinal(input);

			byte[] ret = new byte[iv.length + encryped.length + 1];
			ret[0] = (byte) iv.length;
			System.arraycopy(iv, 0, ret, 1, iv.length);
			System.arraycopy(encryped, 0, ret, iv.length + 1, encryped.length);

			return ret;
		} catch (Exception e) {
			throw new InvalidParameterException(e);
		}
	}

	public static byte[] decrypt(byte[] keyBytes, byte[] input) throws InvalidParameterException,
			NoSuchAlgorithmException {
		Key key = generateKey(keyBytes);
		return decrypt(key, input);
	}

	public static byte[] decrypt(Key key, byte[] input) throws InvalidParameterException {
		try {
			// Instantiate the cipher

			Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");

			byte[] iv = new byte[(int) input[0]];
			System.arraycopy(input, 1, iv, 0, input[0]);

			IvParameterSpec ivSpec = new IvParameterSpec(iv);

			cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);

			return cipher.doFinal(input, 1 + iv.length, input.length - 1 - iv.length);
		} catch (Exception e) {
			uaLog.printStackTrace(e);
			throw new InvalidParameterException(e);
		}
	}
	
	public static void main(String[] args) throws NoSuchAlgorithmException, InvalidParameterException {
		Key key = TripleDES_CBC.generateKey();
		uaLog.info("key = %s", key.getEncoded());
		
		byte[] enc = TripleDES_CBC.encrypt(key, "hello world".getBytes());
		uaLog.info("enc = %s", enc);
		
		byte[] dec = TripleDES_CBC.decrypt(key, enc);
		uaLog.info("dec = %s", new String(dec));
	}
}
