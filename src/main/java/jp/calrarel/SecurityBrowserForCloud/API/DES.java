/*
 * Encrypts and decrypts strings with DES in CBC mode with PKCS5 padding. Text becomes UTF-8 bytes
 * and ciphertext becomes single-line Base64. The key and the IV are both taken from the UTF-8
 * bytes of the given strings.
 */
package jp.calrarel.SecurityBrowserForCloud.API;

import android.util.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES(CBC) によるパスワードの暗号化・復号化
 */
public class DES {

	private static final String TRANSFORMATION = "DES/CBC/PKCS5Padding";

	/**
	 * 暗号化
	 * 
	 * @param text 平文
	 * @param key 鍵(8バイト)
	 * @param iv 初期ベクトル(8バイト)
	 * @return Base64 の暗号文
	 */
	public static String cipherEncrypt(String text, String key, String iv) throws GeneralSecurityException,
			UnsupportedEncodingException {
		Cipher cipher = getCipher(Cipher.ENCRYPT_MODE, key, iv);
		byte[] encrypted = cipher.doFinal(text.getBytes("UTF-8"));
		// NO_WRAP keeps the Base64 output on one line, with no line breaks.
		return Base64.encodeToString(encrypted, Base64.NO_WRAP);
	}

	/**
	 * 復号化
	 * 
	 * @param text Base64 の暗号文
	 * @param key 鍵(8バイト)
	 * @param iv 初期ベクトル(8バイト)
	 * @return 平文
	 */
	public static String cipherDecode(String text, String key, String iv) throws IOException {
		// Every decode failure reaches the caller as IOException. That includes bad Base64, which
		// Base64.decode reports as IllegalArgumentException. UnsupportedEncodingException is
		// already an IOException.
		try {
			Cipher cipher = getCipher(Cipher.DECRYPT_MODE, key, iv);
			byte[] decrypted = cipher.doFinal(Base64.decode(text, Base64.NO_WRAP));
			return new String(decrypted, "UTF-8");
		} catch (GeneralSecurityException e) {
			throw new IOException(e.getMessage(), e);
		} catch (IllegalArgumentException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	private static Cipher getCipher(int mode, String key, String iv) throws GeneralSecurityException,
			UnsupportedEncodingException {
		SecretKeySpec keySpec = new SecretKeySpec(key.getBytes("UTF-8"), "DES");
		// init throws a GeneralSecurityException when the IV is not 8 bytes or the key does not
		// fit DES.
		IvParameterSpec ivSpec = new IvParameterSpec(iv.getBytes("UTF-8"));
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(mode, keySpec, ivSpec);
		return cipher;
	}
}
