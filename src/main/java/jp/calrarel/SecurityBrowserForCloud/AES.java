/*
 * Wraps the JCE Cipher for AES. encrypt and decrypt use CBC mode with PKCS5 padding and an IV
 * built from the static iv field. encryptNoPadding and decryptNoPadding ask for the bare "AES"
 * transformation with no IV, so the provider picks the mode and padding. Each call builds a fresh
 * Cipher, so iv is the only shared state. Data decrypts only with the method paired to the one
 * that encrypted it and the same key.
 */
package jp.calrarel.SecurityBrowserForCloud;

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

/**
 * AESによる暗号化・復号
 */
public class AES {

	// ＡＥＳの１６バイトのＩＶ初期ベクターのパディング文字
	private static String iv = "\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0";

	/**
	 * 暗号化（AES/CBC/PKCS5Padding）
	 * @param key　暗号鍵のバイト配列
	 * @param val  暗号化するデータのバイト配列
	 * @return  暗号化したデータ
	 * @throws UnsupportedEncodingException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws InvalidKeyException
	 * @throws InvalidAlgorithmParameterException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 */
		public static byte[] encrypt(byte[] key, byte [] val) throws UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
			// The IV must be exactly 16 bytes, the AES block size, or init throws
			// InvalidAlgorithmParameterException. decrypt derives the IV the same way, which is
			// what lets it reverse this output.
			byte [] byte_Data = iv.getBytes("UTF-8");
			IvParameterSpec ivc = new IvParameterSpec(byte_Data);
			// The key must be 16, 24 or 32 bytes long; any other length makes init throw
			// InvalidKeyException.
			SecretKeySpec key_c = new SecretKeySpec(key, "AES");
			Cipher cipher_c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher_c.init(Cipher.ENCRYPT_MODE, key_c,ivc);
			// PKCS5 padding always adds 1 to 16 bytes, so the output is the next multiple of 16
			// above the input length: 20 bytes become 32, and exactly 16 bytes also become 32.
			return cipher_c.doFinal(val);
	}

	/**
	 * 暗号解読（AES/CBC/PKCS5Padding）
	 * @param key　暗号鍵のバイト配列
	 * @param val  復号する暗号データのバイト配列
	 * @return  暗号解読したデータ
	 * @throws UnsupportedEncodingException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws InvalidKeyException
	 * @throws InvalidAlgorithmParameterException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 */
	public static byte[] decrypt(byte[] key, byte [] val) throws UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException  {
			byte [] byte_Data = iv.getBytes("UTF-8");
			IvParameterSpec ivc = new IvParameterSpec(byte_Data);
			SecretKeySpec key_c = new SecretKeySpec(key, "AES");
			Cipher cipher_c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher_c.init(Cipher.DECRYPT_MODE, key_c, ivc);
			// The input must be a multiple of 16 bytes or doFinal throws
			// IllegalBlockSizeException. A wrong key, a wrong IV or altered data usually shows up
			// as BadPaddingException.
			return cipher_c.doFinal(val);
	}

	public static byte[] encryptNoPadding(byte[] key, byte[] val) throws UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
			// 変換鍵指定でAES設定
			SecretKeySpec key_c = new SecretKeySpec(key, "AES");
			// No mode, padding or IV is given, so init uses the provider's defaults;
			// decryptNoPadding must request the same transformation to read this output.
			Cipher cipher_c = Cipher.getInstance("AES");
			cipher_c.init(Cipher.ENCRYPT_MODE, key_c);
			return cipher_c.doFinal(val);
	}
	public static byte[] decryptNoPadding(byte[] key, byte[] val) throws UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
			// 変換鍵指定でAES設定
			SecretKeySpec key_c = new SecretKeySpec(key, "AES");
			Cipher cipher_c = Cipher.getInstance("AES");
			cipher_c.init(Cipher.DECRYPT_MODE, key_c);
			return cipher_c.doFinal(val);
	}
}
