package jp.calrarel.SecurityBrowserForCloud.API;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 による文字列ダイジェストを計算する
 * 
 */
public class MD5 {

	/**
	 * 文字列から MD5 ダイジェストを計算する
	 * 
	 * @param string 計算対象の文字列
	 * @return ダイジェスト
	 * @throws NoSuchAlgorithmException
	 */
	public static String digestMd5(String string) throws NoSuchAlgorithmException {

		// 引数がnullか文字列長を0の場合は例外を投げる

		if (string == null || string.length() == 0) {
			throw new IllegalArgumentException("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffdNull\ufffdA\ufffd\u0702\ufffd\ufffd\u034b\ufffd\u0142\ufffd\ufffdB");
		}

		// MessageDigestオブジェクトを生成する
		MessageDigest digest = MessageDigest.getInstance("MD5");

		// 文字列をbyte配列に落とし込む
		digest.update(string.getBytes());

		// 16進数の文字列の生成
		return BinaryHexConverter.bytesToHexString(digest.digest());
	}

}
