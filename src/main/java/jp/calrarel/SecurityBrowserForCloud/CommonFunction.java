/*
 * Static helpers shared across the app: JSON field access, URL-encoded form bodies, one shared
 * progress dialog, device data, the service time for check keys, error and status messages,
 * padding, files, the clipboard, and the sign-out and lock check run when a screen comes back. The
 * progress dialog and the lock dialog live in static fields, so every screen shares one of each.
 * CreateProgressDialog and DeleteProgressDialog work as a pair, and SignOutCheck relies on
 * LockCodeDialog to clear the stored lock state.
 */
package jp.calrarel.SecurityBrowserForCloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import jp.calrarel.SecurityBrowserForCloud.API.HttpRequestManager;
import jp.calrarel.SecurityBrowserForCloud.CSI.BundleContents;
import jp.calrarel.SecurityBrowserForCloud.DB.ProxyInformation;
import jp.calrarel.SecurityBrowserForCloud.DB.Proxydb;
import jp.calrarel.SecurityBrowserForCloud.WEB.PreferenceConstants;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 共通処理（すべて static）
 */
public class CommonFunction {

	/**
	 * Tag used for every GenerateLog entry.
	 */
	private static final String LOG_TAG = "SecurityBrowser";

	/** 端末固有ID（インストール毎）の保存キー */
	private static final String PREF_KEY_UUID = "device_uuid";

	/** 共通プログレスダイアログ */
	private static ProgressDialog progressDialog;

	/** ロック解除ダイアログ（同じ画面に二重に出さない） */
	private static AlertDialog lockDialog;
	/**
	 * The activity that owns lockDialog. Together they stop a second lock dialog on the same
	 * screen while still letting another screen show its own.
	 */
	private static Activity lockDialogActivity;

	/**
	 * 文字列リソースを取得（name はリソース名）
	 */
	public static String getLanguae(Context context, int resId, String name) {
		// Only resId is used; name has no effect on the result.
		return context.getString(resId);
	}

	/**
	 * ログ出力
	 */
	public static void GenerateLog(String message) {
		// String.valueOf turns a null message, which getMessage may return, into "null" before
		// logging.
		Log.d(LOG_TAG, String.valueOf(message));
	}

	// ------------------------------------------------------------------
	// JSON
	// ------------------------------------------------------------------

	/**
	 * key の値を文字列で取得（無い場合・null の場合は ""）
	 */
	public static String JsonParserToString(JSONObject object, String key) {
		// isNull is checked because optString would give "null" for a JSON null. So {"code":null}
		// and a missing key both give "".
		if (object == null || !object.has(key) || object.isNull(key)) {
			return "";
		}
		// Non-string values come back as text, for example the number 0 as "0".
		return object.optString(key, "");
	}

	/**
	 * key の JSONObject を取得（無い場合は null）
	 */
	public static JSONObject JsonParserToJsonObject(JSONObject object, String key) {
		if (object == null) {
			return null;
		}
		// optJSONObject also returns null when the value exists but is not an object.
		return object.optJSONObject(key);
	}

	/**
	 * key の JSONArray を取得（無い場合は null）
	 */
	public static JSONArray JsonParserToJsonArray(JSONObject object, String key) {
		if (object == null) {
			return null;
		}
		return object.optJSONArray(key);
	}

	/**
	 * index 番目の JSONObject を取得（無い場合は null）
	 */
	public static JSONObject JsonArrayToJsonObject(JSONArray array, int index) {
		if (array == null) {
			return null;
		}
		// An index outside the array, or an entry that is not an object, also gives null.
		return array.optJSONObject(index);
	}

	// ------------------------------------------------------------------
	// POST データ
	// ------------------------------------------------------------------

	/**
	 * URL エンコード（null は ""）
	 */
	public static String URLEncode(String value, String enc) {
		if (value == null) {
			return "";
		}
		try {
			return URLEncoder.encode(value, enc);
		} catch (UnsupportedEncodingException e) {
			// On an unsupported encoding the value is logged and replaced by "".
			GenerateLog(e.getMessage());
			return "";
		}
	}

	/**
	 * フォーム送信用の本文 "k=v&k2=v2"（URL エンコード済み）
	 */
	public static String getPostData(Map<String, String> postData) {
		StringBuilder sb = new StringBuilder();
		Iterator<Map.Entry<String, String>> it = postData.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, String> entry = it.next();
			// The separator goes before every pair but the first, so an empty map gives "".
			// Example: {"uid":"a@b","x":"1 2"} gives "uid=a%40b&x=1+2", in whatever order the map
			// iterates. A null value gives "key=".
			if (sb.length() > 0) {
				sb.append("&");
			}
			sb.append(URLEncode(entry.getKey(), "UTF-8"));
			sb.append("=");
			sb.append(URLEncode(entry.getValue(), "UTF-8"));
		}
		return sb.toString();
	}

	// ------------------------------------------------------------------
	// プログレスダイアログ
	// ------------------------------------------------------------------

	/**
	 * 共通プログレスダイアログを表示（UI スレッドから呼ぶ）
	 */
	public static synchronized void CreateProgressDialog(String message, Context context) {
		// Any earlier dialog is closed first, so only one dialog is ever tracked.
		if (progressDialog != null) {
			dismissDialog(progressDialog);
			progressDialog = null;
		}
		try {
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage(message);
			progressDialog.setCancelable(false);
			progressDialog.show();
		} catch (Exception e) {
			GenerateLog(e.getMessage());
			// If show fails, the field is cleared so that a later DeleteProgressDialog does
			// nothing.
			progressDialog = null;
		}
	}

	/**
	 * 共通プログレスダイアログを閉じる（どのスレッドからでも可）
	 */
	public static synchronized void DeleteProgressDialog() {
		// The field is read and cleared inside the lock, and the posted task closes only the
		// captured dialog. A dialog created afterwards is therefore not closed by it.
		final ProgressDialog dialog = progressDialog;
		progressDialog = null;
		if (dialog == null) {
			return;
		}
		// Dialogs must be closed on the main thread, so calls from other threads post the
		// dismissal there.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			dismissDialog(dialog);
		} else {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					dismissDialog(dialog);
				}
			});
		}
	}

	private static void dismissDialog(ProgressDialog dialog) {
		try {
			// A dialog that is already closed is skipped, and errors from a destroyed window are
			// only logged.
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		} catch (Exception e) {
			// 画面が既に閉じている
			GenerateLog(e.getMessage());
		}
	}

	// ------------------------------------------------------------------
	// 端末情報
	// ------------------------------------------------------------------

	/**
	 * アプリのバージョン（versionName）
	 */
	public static String getVersionCode(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			// Returns versionName, or "" when it is null or the package lookup fails.
			if (packageInfo.versionName != null) {
				return packageInfo.versionName;
			}
		} catch (Exception e) {
			GenerateLog(e.getMessage());
		}
		return "";
	}

	/**
	 * Wi-Fi の MAC アドレス（取得できない場合は ""）
	 */
	public static String getMacAddress(Context context) {
		try {
			// The service is looked up through the application context. The result is "" when
			// there is no Wi-Fi service, no connection info or no address.
			WifiManager wifiManager = (WifiManager) context.getApplicationContext()
					.getSystemService(Context.WIFI_SERVICE);
			if (wifiManager != null) {
				WifiInfo info = wifiManager.getConnectionInfo();
				if (info != null && info.getMacAddress() != null) {
					return info.getMacAddress();
				}
			}
		} catch (Exception e) {
			GenerateLog(e.getMessage());
		}
		return "";
	}

	/**
	 * このインストールの固有 ID（初回に作成して保存する）
	 */
	public static synchronized String getUUID(Context context) {
		// synchronized so that two first calls in this process cannot store different IDs. commit
		// writes before returning, and the same ID comes back until preferences are cleared.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		String uuid = pref.getString(PREF_KEY_UUID, "");
		if ("".equals(uuid)) {
			uuid = UUID.randomUUID().toString();
			SharedPreferences.Editor editor = pref.edit();
			editor.putString(PREF_KEY_UUID, uuid);
			editor.commit();
		}
		return uuid;
	}

	/**
	 * サービスの日時（認証キー ck 用）
	 * rootUrl に GET し、応答の Date ヘッダーを GMT の "yyyyMMddHHmm" で返す。失敗時は ""。
	 * 通信を行うので UI スレッドからは呼ばない。
	 *
	 * @param unused 呼び出し元はすべて 0（使わない）
	 */
	public static String getGMTDateTime(Context context, String rootUrl, String userAgent, int unused) {
		HttpURLConnection conn = null;
		try {
			// プロキシ認証
			Proxydb proxydb = new Proxydb(context);
			// Proxy settings come from the local database. The Authenticator below is set only
			// when both host and user are non-empty.
			final ProxyInformation proxy = proxydb.selectAll();
			proxydb.close();
			if (proxy != null && !"".equals(proxy.getHost()) && !"".equals(proxy.getUser())) {
				// setDefault is process-wide, so this handler stays in place for later connections
				// too. It answers only proxy challenges and returns null to servers.
				Authenticator.setDefault(new Authenticator() {
					@Override
					protected PasswordAuthentication getPasswordAuthentication() {
						if (getRequestorType() != RequestorType.PROXY) {
							return null;
						}
						return new PasswordAuthentication(proxy.getUser(), proxy.getPass().toCharArray());
					}
				});
			}

			// 自己証明書を信用する設定
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			String[] values = context.getResources().getStringArray(R.array.preference_ary_proxy);
			// The same self-signed setting that ServiceAPI.post reads: the third key of
			// preference_ary_proxy, on only for "1".
			boolean trustSelfSigned = "1".equals(pref.getString(values[2], ""));

			conn = (HttpURLConnection) new URL(rootUrl).openConnection();
			// Only HTTPS connections get the custom socket factory and hostname check. If
			// setSSLContext returns null, the defaults stay.
			if (trustSelfSigned && conn instanceof HttpsURLConnection) {
				SSLContext sslContext = HttpRequestManager.setSSLContext(true);
				if (sslContext != null) {
					((HttpsURLConnection) conn).setSSLSocketFactory(sslContext.getSocketFactory());
					HttpRequestManager.setHostnameVerifier((HttpsURLConnection) conn, true);
				}
			}
			conn.setUseCaches(false);
			// Connect and read each time out after 40 seconds.
			conn.setConnectTimeout(40 * 1000);
			conn.setReadTimeout(40 * 1000);
			conn.setRequestMethod("GET");
			if (userAgent != null) {
				conn.setRequestProperty("User-Agent", userAgent);
			}
			conn.connect();
			// Forces the response headers to be read before getDate. The status code is ignored,
			// so an error page that carries a Date header still gives a time.
			conn.getResponseCode();

			long date = conn.getDate();
			// getDate returns 0 when the reply has no Date header.
			if (date == 0) {
				return "";
			}
			// Twelve characters in GMT with seconds dropped, so calls within the same GMT minute
			// give the same text and the same check key.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm", Locale.US);
			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
			return sdf.format(new Date(date));
		} catch (Exception e) {
			GenerateLog(e.getMessage());
			return "";
		} finally {
			if (conn != null) {
				// Runs on every path, including the early "" return.
				conn.disconnect();
			}
		}
	}

	// ------------------------------------------------------------------
	// メッセージ
	// ------------------------------------------------------------------

	/**
	 * API のエラー内容
	 * kind 0（サインイン）: 次の auth_error_code は MainActivity が処理する制御コードを返す。
	 *   PASSWORD_EXPIRED "0", PASSWORD_CHANGE_FAILED "1", PASSWORD_FAILED "2",
	 *   TWO_FACTOR_AUTH_REQUIRED "3", TWO_FACTOR_AUTH_FAILED "4",
	 *   CLIENT_CERTIFICATE_REQUIRED "5", CLIENT_CERTIFICATE_AUTH_REQUIRED "6", FACE_REQUIRED "8"
	 * それ以外・他の kind は表示するメッセージを返す。
	 */
	public static String getErrorCode(String authErrorCode, String returnCode, int kind, Context context) {
		// A null code counts as "". Example: kind 0 with "PASSWORD_FAILED" returns "2", while kind
		// 2 with the same code returns the LOGIN_ERR_403 text plus " (PASSWORD_FAILED)".
		String code = (authErrorCode == null) ? "" : authErrorCode;
		if (kind == 0) {
			if ("PASSWORD_EXPIRED".equals(code)) {
				return "0";
			} else if ("PASSWORD_CHANGE_FAILED".equals(code)) {
				return "1";
			} else if ("PASSWORD_FAILED".equals(code)) {
				return "2";
			} else if ("TWO_FACTOR_AUTH_REQUIRED".equals(code)) {
				return "3";
			} else if ("TWO_FACTOR_AUTH_FAILED".equals(code)) {
				return "4";
			} else if ("CLIENT_CERTIFICATE_REQUIRED".equals(code)) {
				return "5";
			} else if ("CLIENT_CERTIFICATE_AUTH_REQUIRED".equals(code)) {
				return "6";
			} else if ("FACE_REQUIRED".equals(code)) {
				return "8";
			}
		}
		// Non-empty codes that matched nothing above, for any kind, also end up here.
		if (!"".equals(code)) {
			return getLanguae(context, R.string.LOGIN_ERR_403, "LOGIN_ERR_403") + " (" + code + ")";
		}
		// With no error code, the return code is shown instead: error "" and return "1" give the
		// ERROR_UNKNOWN text plus " (1)".
		return getLanguae(context, R.string.ERROR_UNKNOWN, "ERROR_UNKNOWN")
				+ " (" + (returnCode == null ? "" : returnCode) + ")";
	}

	/**
	 * パスワード変更エラーのメッセージ（コードが無い場合は ""）
	 */
	public static String getPassErrorMessage(String code, Context context) {
		if (code == null || "".equals(code)) {
			return "";
		}
		// Example: code "X" gives the INPUT_ERR_TITLE_PASSWORD text followed by " (X)".
		return getLanguae(context, R.string.INPUT_ERR_TITLE_PASSWORD, "INPUT_ERR_TITLE_PASSWORD")
				+ " (" + code + ")";
	}

	/**
	 * HTTP ステータスのエラーメッセージ
	 */
	public static String getErrStatusCode(String httpStatus, Context context) {
		// "408" and "504" share the timeout text, and "-1" gives the connection error text.
		// Anything unmatched, such as "500", gives the ERROR_UNKNOWN text plus " (500)".
		if ("401".equals(httpStatus)) {
			return getLanguae(context, R.string.ERROR_AUTHENTICATION, "ERROR_AUTHENTICATION");
		} else if ("403".equals(httpStatus)) {
			return getLanguae(context, R.string.LOGIN_ERR_403, "LOGIN_ERR_403");
		} else if ("404".equals(httpStatus)) {
			return getLanguae(context, R.string.ERROR_FILE_NOT_FOUND, "ERROR_FILE_NOT_FOUND");
		} else if ("407".equals(httpStatus)) {
			return getLanguae(context, R.string.ERROR_PROXY_AUTHENTICATION, "ERROR_PROXY_AUTHENTICATION");
		} else if ("408".equals(httpStatus) || "504".equals(httpStatus)) {
			return getLanguae(context, R.string.ERROR_TIMEOUT, "ERROR_TIMEOUT");
		} else if ("429".equals(httpStatus)) {
			return getLanguae(context, R.string.ERROR_TOO_MANY_REQUESTS, "ERROR_TOO_MANY_REQUESTS");
		} else if ("-1".equals(httpStatus)) {
			return getLanguae(context, R.string.ERROR_CONNECT, "ERROR_CONNECT");
		}
		return getLanguae(context, R.string.ERROR_UNKNOWN, "ERROR_UNKNOWN") + " (" + httpStatus + ")";
	}

	/**
	 * アカウントの承認状況の表示文
	 * status: -1 / 0 なし、1,6 申請中、2,7 承認、3,8 却下、4 期限切れ、5 永久ロック
	 * clientCertStatus: クライアント証明書申請の状況（ENTRY / APPROVAL / DENY / EXPIRE / DELETE）
	 */
	public static String getApprovalStatusMessage(int status, String clientCertStatus, Context context) {
		String message = "";
		// Statuses 4 and 5 share the DENY text with 3 and 8. Any other value, including -1 and 0,
		// leaves this part "".
		switch (status) {
		case 1:
		case 6:
			message = getLanguae(context, R.string.DEVICE_REGISTERED_POPUP_ENTRY, "DEVICE_REGISTERED_POPUP_ENTRY");
			break;
		case 2:
		case 7:
			message = getLanguae(context, R.string.DEVICE_REGISTERED_POPUP_APPROVAL, "DEVICE_REGISTERED_POPUP_APPROVAL");
			break;
		case 3:
		case 4:
		case 5:
		case 8:
			message = getLanguae(context, R.string.DEVICE_REGISTERED_POPUP_DENY, "DEVICE_REGISTERED_POPUP_DENY");
			break;
		default:
			break;
		}

		String certMessage = "";
		if ("ENTRY".equals(clientCertStatus)) {
			certMessage = getLanguae(context, R.string.DEVICE_REGISTERED_POPUP_ENTRY, "DEVICE_REGISTERED_POPUP_ENTRY");
		} else if ("APPROVAL".equals(clientCertStatus)) {
			certMessage = getLanguae(context, R.string.DEVICE_REGISTERED_POPUP_APPROVAL, "DEVICE_REGISTERED_POPUP_APPROVAL");
		} else if ("DENY".equals(clientCertStatus) || "EXPIRE".equals(clientCertStatus)
				|| "DELETE".equals(clientCertStatus)) {
			certMessage = getLanguae(context, R.string.DEVICE_REGISTERED_POPUP_DENY, "DEVICE_REGISTERED_POPUP_DENY");
		}
		// The certificate part starts a new line only when the account part is non-empty. Example:
		// status 2 with "DENY" gives the APPROVAL text, a newline, the
		// MAIN_MENU_REQUEST_CLIENTCERT text, ": " and the DENY text. Status 0 with "" gives "".
		if (!"".equals(certMessage)) {
			if (!"".equals(message)) {
				message += "\n";
			}
			message += getLanguae(context, R.string.MAIN_MENU_REQUEST_CLIENTCERT, "MAIN_MENU_REQUEST_CLIENTCERT")
					+ ": " + certMessage;
		}
		return message;
	}

	// ------------------------------------------------------------------
	// 文字列
	// ------------------------------------------------------------------

	/**
	 * UTF-8 のバイト数が 16 の倍数になるよう末尾を空白で埋める
	 */
	public static String fits16(String text) {
		// A null text throws NullPointerException here, before the try.
		StringBuilder sb = new StringBuilder(text);
		try {
			// Bytes are counted, not characters. Example: "abc" is 3 bytes, so rest is 3 and 13
			// spaces make 16. "あ" is also 3 bytes and also gets 13 spaces. "" or any 16-byte text
			// stays as it is, because rest is 0.
			int length = text.getBytes("UTF-8").length;
			int rest = length % 16;
			if (rest != 0) {
				for (int i = rest; i < 16; i++) {
					sb.append(' ');
				}
			}
		} catch (UnsupportedEncodingException e) {
			GenerateLog(e.getMessage());
		}
		return sb.toString();
	}

	// ------------------------------------------------------------------
	// ファイル
	// ------------------------------------------------------------------

	/**
	 * アプリの外部ファイル用フォルダのパス（末尾の "/" なし、使えない場合は null）
	 */
	public static String getExternalDirectory(Context context) {
		// getExternalFilesDir gives null when external storage is not available. The result of
		// mkdirs is not checked.
		File dir = context.getExternalFilesDir(null);
		if (dir == null) {
			return null;
		}
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir.getAbsolutePath();
	}

	/**
	 * ファイル・フォルダを中身ごと削除
	 */
	public static void PathDelete(File file) {
		if (file == null || !file.exists()) {
			return;
		}
		// Children are removed first because delete fails on a non-empty directory. If listFiles
		// returns null, the delete below fails and is only logged.
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					PathDelete(child);
				}
			}
		}
		if (!file.delete()) {
			GenerateLog("PathDelete failed:" + file.getPath());
		}
	}

	/**
	 * 選択された Uri のファイルパス（得られない場合は null）
	 */
	public static String getPath(Context context, Uri uri) {
		// The scheme is compared without regard to case. Any scheme other than file or content
		// gives null.
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		if ("content".equalsIgnoreCase(uri.getScheme())) {
			Cursor cursor = null;
			try {
				cursor = context.getContentResolver().query(uri,
						new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
				// Uses the DATA column of the first row. No row, or no such column, gives null,
				// and finally closes the cursor in every case.
				if (cursor != null && cursor.moveToFirst()) {
					int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
					if (index >= 0) {
						return cursor.getString(index);
					}
				}
			} catch (Exception e) {
				GenerateLog(e.getMessage());
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return null;
	}

	// ------------------------------------------------------------------
	// クリップボード
	// ------------------------------------------------------------------

	/**
	 * クリップボードが使用不可の場合、クリップボードを text で上書きする
	 */
	public static void copyToClipboard(String text, Context context, boolean available) {
		if (available) {
			return;
		}
		try {
			ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			// When available is true the method returns at once. A missing clipboard service or
			// any error is only logged.
			if (clipboard != null) {
				clipboard.setPrimaryClip(ClipData.newPlainText("", text));
			}
		} catch (Exception e) {
			GenerateLog(e.getMessage());
		}
	}

	// ------------------------------------------------------------------
	// サインアウト・ロック
	// ------------------------------------------------------------------

	/**
	 * 画面復帰時のサインアウト状態の確認
	 * AUTOLOGOUT: 画面を閉じる
	 * LOCKOUT: アプリロックコードを入力させ、正しければ状態を消して続ける
	 * "11"（タイマー動作中）: FavoriteLoadURL.getCalendar() からの経過秒を
	 *   BundleContents.SIGNOUTSECOND / LOCKOUTSECOND と比べ、過ぎていれば AUTOLOGOUT / LOCKOUT、
	 *   過ぎていなければ状態を消す
	 */
	public static void SignOutCheck(String state, Context context, SharedPreferences pref, Activity activity) {
		// The first key of preference_ary_favorite_logout holds the stored state.
		String key = context.getResources().getStringArray(R.array.preference_ary_favorite_logout)[0];

		if ("11".equals(state)) {
			// Assumes the application object is a FavoriteLoadURL; otherwise the cast throws.
			Calendar start = ((FavoriteLoadURL) context.getApplicationContext()).getCalendar();
			long elapsed = -1;
			if (start != null) {
				elapsed = (Calendar.getInstance().getTimeInMillis() - start.getTimeInMillis()) / 1000;
			}
			// Sign-out is tested before lock, and a value of 0 disables either one. Example: with
			// SIGNOUTSECOND 600 and LOCKOUTSECOND 300, 400 elapsed seconds give LOCKOUT and 700
			// give AUTOLOGOUT. No start time leaves elapsed at -1, which clears the state.
			if (elapsed >= 0 && BundleContents.SIGNOUTSECOND != 0 && BundleContents.SIGNOUTSECOND <= elapsed) {
				state = PreferenceConstants.AUTOLOGOUT;
			} else if (elapsed >= 0 && BundleContents.LOCKOUTSECOND != 0 && BundleContents.LOCKOUTSECOND <= elapsed) {
				state = PreferenceConstants.LOCKOUT;
			} else {
				state = "";
			}
			// The resolved state is saved, so the branches below and later checks see it.
			SharedPreferences.Editor editor = pref.edit();
			editor.putString(key, state);
			editor.commit();
		}

		if (PreferenceConstants.AUTOLOGOUT.equals(state)) {
			activity.finish();
		} else if (PreferenceConstants.LOCKOUT.equals(state)) {
			String securityCode = pref.getString(
					context.getResources().getStringArray(R.array.preference_ary_security_code)[0], "");
			// With no lock code set, the lock is cleared without asking.
			if ("".equals(securityCode)) {
				SharedPreferences.Editor editor = pref.edit();
				editor.putString(key, "");
				editor.commit();
				return;
			}
			// Does not stack a second dialog on the same screen; a different activity gets a new
			// one.
			if (lockDialog != null && lockDialog.isShowing() && lockDialogActivity == activity) {
				return;
			}
			LockCodeDialog(activity, pref, key, securityCode, null);
		}
	}

	/**
	 * アプリロックコード入力（間違えた場合は再入力）
	 */
	private static void LockCodeDialog(final Activity activity, final SharedPreferences pref,
			final String key, final String securityCode, String errorMessage) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(getLanguae(activity, R.string.LOCK_IMPUT, "LOCK_IMPUT"));
		if (errorMessage != null) {
			builder.setMessage(errorMessage);
		}

		View v = LayoutInflater.from(activity).inflate(R.layout.input_dialog, null);
		final EditText editText = (EditText) v.findViewById(R.id.editText);
		editText.setInputType(0x81);
		builder.setView(v);

		builder.setPositiveButton(getLanguae(activity, R.string.DIALOG_BUTTON_OK, "OK"),
				new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, int whichButton) {
						// Exact, case-sensitive comparison with the stored code.
						if (securityCode.equals(editText.getText().toString())) {
							// 正解: ロック状態を解除
							SharedPreferences.Editor editor = pref.edit();
							editor.putString(key, "");
							editor.commit();
							// Cleared so that a later LOCKOUT can open a fresh dialog.
							lockDialog = null;
							lockDialogActivity = null;
						} else {
							// Each wrong entry opens a new dialog carrying the ERROR_LOCK_MORE
							// message, and that dialog becomes the tracked lockDialog.
							LockCodeDialog(activity, pref, key, securityCode,
									getLanguae(activity, R.string.ERROR_LOCK_MORE, "ERROR_LOCK_MORE"));
						}
					}
				});
		// The dialog cannot be cancelled, so entering the right code is the only way out.
		builder.setCancelable(false);
		lockDialog = builder.show();
		lockDialogActivity = activity;
	}
}
