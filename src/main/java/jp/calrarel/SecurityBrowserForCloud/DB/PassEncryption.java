/*
 * Turns passwords into Base64 text of their AES encryption and back, using the UTF-8 bytes of an
 * app string resource as the key. PassEncrypt pads the text through CommonFunction.fits16,
 * encrypts and encodes it, saves the given user through UserDB.update, and returns the encoded
 * text. PassDecrypt decodes, decrypts and strips the padding spaces. Both return their input
 * unchanged when it is null or empty.
 */
package jp.calrarel.SecurityBrowserForCloud.DB;

import android.content.Context;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import jp.calrarel.SecurityBrowserForCloud.AES;
import jp.calrarel.SecurityBrowserForCloud.CommonFunction;
import jp.calrarel.SecurityBrowserForCloud.R;

public class PassEncryption {
	/**
	 * Used only to read the key resource on each call.
	 */
	Context context;

	public PassEncryption(Context context) {
		super();
		this.context = context;
	}

	/**
	 * パスワード暗号化（AES）
	 */
	public String PassEncrypt(String pass, UserInformation user, UserDB db) {
		// A null or empty password is neither padded nor encrypted, but the user is still saved
		// before it is returned.
		if (("".equals(pass)) || (pass == null)) {
			db.update(user);
			return pass;
		}

		byte[] sAesKey = null;
		// 暗号化・復号化
		String sEncryptKey = context.getString(R.string.pass_aes_key);
		byte[] sEncryptPass = null;
		String sEncodeText = null;
		byte[] sEncodeText64 = null;

		// If any step below throws, the trace is printed and pass is returned as it stood at that
		// point, with no error reaching the caller.
		try {

			sAesKey = sEncryptKey.getBytes("UTF-8");
			// PassDecrypt removes the trailing spaces added here, so a password's own trailing
			// spaces do not survive a round trip.
			pass = CommonFunction.fits16(pass);
			sEncryptPass = pass.getBytes("UTF-8");
			sEncryptPass = AES.encrypt(sAesKey, sEncryptPass);
			// Base64.DEFAULT wraps long output and ends it with a line break; PassDecrypt decodes
			// with the same flag, which accepts these.
			sEncodeText64 = Base64.encode(sEncryptPass, Base64.DEFAULT);
			sEncodeText = new String(sEncodeText64);
			pass = sEncodeText;

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		}

		pass.trim();

		// The update writes the user's fields as they are; the encrypted text leaves this method
		// only as the return value.
		db.update(user);
		return pass;
	}

	/**
	 * パスワード復号化（AES）
	 */
	public String PassDecrypt(String pass) {
		if (("".equals(pass)) || (pass == null)) {
			return pass;
		}
		byte[] sAesKey = null;
		// 暗号化・復号化
		String sEncryptKey = context.getString(R.string.pass_aes_key);
		byte[] sByteText = null;
		byte[] sByteText64 = null;
		String sOutText = null;

		// pass is reassigned only after every step succeeds, so any caught exception returns the
		// input text unchanged.
		try {

			sAesKey = sEncryptKey.getBytes("UTF-8");

			sByteText64 = pass.getBytes("UTF-8");
			// Text that is not valid Base64 makes decode throw IllegalArgumentException, which is
			// caught below.
			sByteText = Base64.decode(sByteText64, Base64.DEFAULT);

			sByteText = AES.decrypt(sAesKey, sByteText);
			sOutText = new String(sByteText, "UTF-8");

			sOutText.trim();
			// Removes the trailing spaces that fits16 added; spaces inside the password stay.
			pass = sOutText.replaceAll(" +$", "");

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}

		return pass;
	}

	/**
	 * スペース削除
	 */
	public String supeceDelete(String str) {
		// Drops every ' ' character wherever it is and keeps tabs and other whitespace; a null str
		// throws NullPointerException at toCharArray.
		StringBuffer sb = new StringBuffer();
		char[] strc = str.toCharArray();

		for (int i = 0; i < strc.length; i++) {
			if (strc[i] != ' ')
				sb.append(strc[i]);
		}

		str = sb.toString();
		return str;
	}
}
