/*
 * String constants used by the browser screens: a folder suffix and markers saved under preference
 * keys. SignOutTask writes LOCKOUT or AUTOLOGOUT under the first key of
 * preference_ary_favorite_logout, and it will not restart its timer while either one is stored.
 * TextViewActivity appends FILENAME to the external directory and deletes the resulting folder.
 * The Javadoc on each marker gives the state it labels.
 */
package jp.calrarel.SecurityBrowserForCloud.WEB;

public class PreferenceConstants {
	/**
     * ファイル保存用フォルダ
     */
	public static final String FILENAME = "/SecurityBrowser";
	/**
	 * タスク停止時:ログアウトタイマー待機
	 */
	public final static String LOCKOUT = "LOCKOUT";

	/**
	 * ログアウトタイマー終了
	 */
	public final static String AUTOLOGOUT = "AUTOLOGOUT";
	/**
	 * 取り消しタイマー動作中
	 */
	public final static String USE = "USE";
	/**
	 * URLが検出されました。
	 */
	public final static String EXIST = "EXIST";
	/**
	 * Zip展開メッセージ
	 */
	public final static String PLEASE_WAIT = "Please wait....";
	/**
	 * Zipファイル解凍完了(進捗)待機用
	 */
	public final static String AVAILABLE = "AVAILABLE";
	/**
	 * IDプロバイダからのログアウト
	 */
	public final static String FORBIDDEN = "FORBIDDEN";
	public final static String DENY = "DENY";
	/**
	 * 自動ログイン設定
	 */
	public final static String SAMLP = "SAMLP";
	/**
	 * 自動ログイン設定
	 */
	public final static String WSFED = "WSFED";
	/**
	 * モーダルダイアログ操作用
	 */
	public final static String ACCEPT = "ACCEPT";

	public final static String ACTIVE = "ACTIVE";
	/**
	 * お気に入りメニュ非表示
	 */
	public final static String HIDE = "HIDE";
	/**
	 * 承認コード入力中判定用
	 */
	public final static String ENTRY = "ENTRY";
	/**
	 * 処理待ち登録、IDプロバイダからの利用解除
	 */
	public final static String APPROVAL = "APPROVAL";
	
}
