/*
 * Turns bytes into lowercase hex text, two characters per byte.
 */
package jp.calrarel.SecurityBrowserForCloud.API;

/**
 * バイト配列と16進数文字列の変換
 */
public class BinaryHexConverter {

	/**
	 * バイト配列を16進数の文字列(小文字)に変換する
	 * 
	 * @param bytes バイト配列
	 * @return 16進数の文字列
	 */
	public static String bytesToHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// Masking gives a value from 0 to 255, so byte -1 becomes "ff" and byte 10 becomes
			// "0a".
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
