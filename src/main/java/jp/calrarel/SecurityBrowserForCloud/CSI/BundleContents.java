package jp.calrarel.SecurityBrowserForCloud.CSI;

import java.util.ArrayList;

import jp.calrarel.SecurityBrowserForCloud.API.Login.DeputizeConfig;

/**
 * サインイン結果などを画面間で共有する値
 * （MainActivity / FavoriteLoadURL が設定し、ブラウザ側の画面が読む）
 */
public class BundleContents {
	/** テナント */
	public static String DOMAIN = "";
	/** ユーザーエージェント */
	public static String USERAGENT = "";
	/** アカウント番号 */
	public static String USERPOSITION = "";
	/** SSO の URL */
	public static String SSODEVICE = "";
	/** SSO の POST データ */
	public static String SSOPOSTDATA = "";
	/** 個人ブックマーク禁止 */
	public static String FORBIDDENBOOKMARK = "";
	/** 業務チャット禁止 */
	public static String WORKCHAT = "";
	/** アドレスバー非表示 */
	public static String HIDEADDRESSBAR = "";
	/** 添付ファイルプレビュー可否 */
	public static String FILEPREVIEW = "";
	/** クリップボード可否 */
	public static String CLIPBOARD = "";
	/** 印刷禁止 */
	public static String PRINT = "";
	/** オペレーターユニークID */
	public static String UNIQUID = "";
	/** アクセスログ */
	public static String ACCESSLOG = "";
	/** リンク制限 */
	public static String LINKCONTROL = "";
	/** パスワード */
	public static String PASSWORD = "";
	/** ユーザーID */
	public static String USERID = "";
	/** メールアドレス */
	public static String MAILADDRESS = "";
	/** 自動リダイレクト URL */
	public static String AUTOREDIRECTURL = "";
	/** パスワード変更禁止 */
	public static String PASSCHANGE = "";
	/** ワークプレイスへのファイル連携禁止 */
	public static String FILEWORKPLACE = "";
	/** フェデレーション種別 */
	public static String FEDTYPE = "";
	/** 承認済みアクセス申請キー */
	public static String ACCESSKEY = "";
	/** 一時トークン用サフィックス */
	public static String ONETIMETOKEN = "";
	/** 承認済みアクセス申請の有無 */
	public static String ACCESSAPPLY = "";
	/** ドライブ禁止 */
	public static String DRIVEFORBIDDEN = "";
	/** テナント名 */
	public static String TENANT = "";

	/** 自動ログアウト秒（0: なし） */
	public static int SIGNOUTSECOND = 0;
	/** 自動ロック秒（0: なし） */
	public static int LOCKOUTSECOND = 0;

	/** URL パターン（リンク制限） */
	public static ArrayList<String> URLPATTERNURL = new ArrayList<String>();
	/** 新規ウィンドウ URL パターン */
	public static ArrayList<String> NEWWINDOWURL = new ArrayList<String>();
	/** 共有ブックマーク URL */
	public static ArrayList<String> SHAREDBMURL = new ArrayList<String>();
	/** 共有ブックマーク名 */
	public static ArrayList<String> SHAREDBMNAME = new ArrayList<String>();
	/** 代行ログインの設定 */
	public static ArrayList<DeputizeConfig> DEPUTIZECONFIGARRAY = new ArrayList<DeputizeConfig>();
}
