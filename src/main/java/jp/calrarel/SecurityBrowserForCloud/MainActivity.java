/*
 * Drives the app's start screen: it shows the default account from UserDB, hides the screen behind
 * an optional four-character lock code, and runs login, device-identifier registration,
 * client-certificate request and client-certificate install against server APIs. Each network call
 * runs off the UI thread, reading the shared s* fields as it starts, and posts its result back to
 * the UI thread, where numeric result codes choose the next dialog. GetPref fills those fields
 * from the account marked as default and clears cookies, and it runs on every resume and after
 * most results. A successful login in web-view mode hands the credentials and SSO data to
 * BrowserActivity, first asking for a lock code when BundleContents.LOCKOUTSECOND is non-zero and
 * none is stored.
 */
package jp.calrarel.SecurityBrowserForCloud;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.net.http.SslError;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.security.KeyChainException;
import android.text.Spannable;
import android.text.style.UnderlineSpan;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ClientCertRequest;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimerTask;

import jp.calrarel.SecurityBrowserForCloud.API.ClientCertChangeStatusAPI;
import jp.calrarel.SecurityBrowserForCloud.API.ClientCertRequestAPI;
import jp.calrarel.SecurityBrowserForCloud.API.ClientCertificateAPI;
import jp.calrarel.SecurityBrowserForCloud.API.LoginAPI;
import jp.calrarel.SecurityBrowserForCloud.API.MD5;
import jp.calrarel.SecurityBrowserForCloud.API.TerminalAPI;
import jp.calrarel.SecurityBrowserForCloud.CSI.BundleContents;
import jp.calrarel.SecurityBrowserForCloud.DB.PassEncryption;
import jp.calrarel.SecurityBrowserForCloud.DB.ProxyInformation;
import jp.calrarel.SecurityBrowserForCloud.DB.Proxydb;
import jp.calrarel.SecurityBrowserForCloud.DB.UserDB;
import jp.calrarel.SecurityBrowserForCloud.DB.UserInformation;
import jp.calrarel.SecurityBrowserForCloud.WEB.BrowserActivity;
import jp.calrarel.SecurityBrowserForCloud.WEB.RegisterID;
import jp.calrarel.SecurityBrowserForCloud.camera.CameraActivity;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the two buttons, as the location listener that takes one position
 * fix, and as the Runnable for the device-registration request that DeviceRegist starts on a new
 * Thread(this).
 */
public class MainActivity extends Activity implements OnClickListener,
		LocationListener, Runnable {

	/**
	 * Pass-check value of the default account. A value of 0 lets the stored encrypted password be
	 * used, and any other value requires a typed one.
	 */
	int PasswordCheck;

	/**
	 * Follow-up selectors passed to ProxySetting and SSLSetting. They decide which step resumes
	 * after the dialog's OK or continue button, so the interrupted request can be tried again.
	 */
	private final static int Login_Proxy_Setting = 0;

	private final static int Application_proxy_Setting = 1;

	private final static int Menu_Proxy_Setting = 2;

	/**
	 * Request code for the KeyChain install intent started by importCertificate. When that intent
	 * returns RESULT_OK, onActivityResult reports the INSTALL status to the server.
	 */
	private static int REQUESTCODE_CLIENTCERTINSTALL = 1200;

	/**
	 * Serves as both the camera request code and a flag. API sets it to 1001 before it starts
	 * CameraActivity, and GetPref, when it sees 1001, resets it to 1000 and skips one reload.
	 */
	private static int RESULT_CAMERA = 1000;

	/**
	 * Height in pixels given to the label TextViews in the dialog that ProxySetting builds.
	 */
	private static final int TextView_Height = 40;

	Button btnLogin;

	Button btnDetailRegist;

	TextView textVersion;
	TextView textMailAddress;
	TextView textDeviceRegist;
	TextView textError;

	/**
	 * Login and registration inputs shared with the worker threads. GetPref refills sUserID,
	 * sPassword, sDeviceId, sTenant and sAccessKey from the default account, and each API builder
	 * reads them when its worker starts.
	 */
	String sUserID;
	String sPassword;
	String sNewPassword;
	String sDeviceId;
	String sTenant;
	String sAccessKey;
	String sApplyComment;
	String sLatitude;
	String sLongitude;
	String sUserAgent;
	String sRequestCode;
	/**
	 * Set to AUTO when passCheck logs in with the stored password, and to an empty string when the
	 * user typed one. It is passed to LoginAPI.setAutoLogin.
	 */
	String sAuto_Login;
	/**
	 * Base64 PNG from the camera step, sent through LoginAPI.setFace. It is reset to empty on each
	 * press of the login button.
	 */
	String faceBase64String;

	/**
	 * Password typed in PassWordDialog. ApiSetting falls back to it when no stored password
	 * applies.
	 */
	String passWordStr;

	/**
	 * Set after login sub-code 2. ApiSetting then uses the typed password even when one is stored,
	 * and PassWordDialog shows the auto-login message.
	 */
	boolean sAuto_Login_Again;

	/**
	 * Set when the server forbids auto login, which makes PassWordDialog show the auto-login
	 * message. It is reset on each press of the login button.
	 */
	boolean PasswordMessage;

	/**
	 * Code typed in the TwoAuth dialog and sent with the next login. It is cleared on each press
	 * of the login button.
	 */
	String Two_Auth_Code;

	/**
	 * True when the default account's client flag is 1. passCheck then skips the password prompt
	 * even when no password is stored, and API turns PASSWORD_FAILED into sub-code 7.
	 */
	boolean clientCheck;

	/**
	 * Loop condition of the client-certificate polling thread. It is volatile so that the cancel
	 * button on the UI thread and the poller see each other's writes.
	 */
	private volatile boolean stopClientPoling = false;

	LocationManager locationManager;

	/**
	 * True once GetPref has found an account marked as default. The login button is enabled only
	 * in that case.
	 */
	boolean defaultcheck;
	int sDefault;
	/**
	 * Row number of the default account. It is written into user.setId before each helpers.update,
	 * so the update reaches the right row.
	 */
	int UserNumber;

	/**
	 * Set by login sub-code 7 so that passCheck asks for the password again even when one is
	 * stored.
	 */
	boolean clientPassCheck;

	/**
	 * Every account row from UserDB. GetPref reloads the list, and only the row marked as default
	 * is used.
	 */
	private List<UserInformation> userlist;

	TerminalAPI terminal;
	ClientCertChangeStatusAPI changeStatusClientCert;

	/**
	 * Comment dialog built by onCreateDialog(0). Callers replace its positive-button listener
	 * after showDialog.
	 */
	AlertDialog dlgComment;
	EditText editComment;

	LoginAPI login;

	UserInformation user;

	ClientCertRequestAPI requestClientCert;

	/**
	 * Request-code dialog built by onCreateDialog(1). It is wired the same way as the comment
	 * dialog.
	 */
	AlertDialog dlgRequestCode;
	EditText tbxRequestCode;

	/**
	 * Containers swapped by getClientCertificate. The top and footer hide while the certificate
	 * web view shows, and all three are restored once polling ends.
	 */
	LinearLayout topLinearLayout;

	LinearLayout clientWebViewLinearLayout;

	LinearLayout footerLinearLayout;

	ImageView _HeaderImageView;
	/**
	 * Lock code read from preferences. onCreate and onPrepareOptionsMenu load it, and
	 * SecurityCodeCheck compares entries against it.
	 */
	String securitycode;

	/**
	 * Rebuilt on each resume and after login result 1. onPause cancels the current one.
	 */
	StatusCheckTimer checkTimer;

	SharedPreferences pref;

	Context context;

	/**
	 * Proxy settings passed to each API request. ProxyRefresh loads them from Proxydb, and
	 * ProxySetting edits them.
	 */
	ProxyInformation proxy;

	Proxydb proxydb;

	Thread thread;

	/**
	 * Bound to the UI thread. Each caller creates it on the UI thread just before starting a
	 * worker, and the worker posts its results through it.
	 */
	Handler handler;

	/**
	 * Account database. onPause closes it and GetPref opens a new one.
	 */
	private UserDB helpers;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// An exception anywhere in this setup ends onCreate with nothing shown or logged.
		try {
			super.onCreate(savedInstanceState);

			Intent in = getIntent();
			int intentflags = in.getFlags();
			// A relaunch that only brings the task to the front skips all setup here, and onResume
			// then finishes that instance.
			if ((intentflags & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
				return;
			}
			pref = PreferenceManager.getDefaultSharedPreferences(this);

			RegisterID.getRegisterID(MainActivity.this);

			// The action-bar feature has to be requested before setContentView, which comes next.
			getWindow().requestFeature(Window.FEATURE_ACTION_BAR);

			setContentView(R.layout.main);

			Configuration config = getResources().getConfiguration();

			RelativeLayout topLayout = (RelativeLayout) findViewById(R.id.a1_top_main_layout);
			TextView versionTextView = (TextView) findViewById(R.id.a1_textVersion);
			TextView mailAddressTextView = (TextView) findViewById(R.id.a1_textMailAddress);
			TextView deviceRegistTextView = (TextView) findViewById(R.id.a1_textDeviceRegist);
			TextView errorTextVIew = (TextView) findViewById(R.id.a1_textError);
			TextView googleCopyRightTextView = (TextView) findViewById(R.id.text);

			// uiMode carries both the night bits and the device-type bits, so the plain NIGHT_YES
			// case matches only when the type bits are zero. A normal phone at night reports 0x21
			// (0x20 | 0x01) and takes the combined case. By day the same phone reports 0x11 and
			// reaches the default light branch.
			switch (config.uiMode) {
			case Configuration.UI_MODE_NIGHT_NO:
				// デイモード
				topLayout.setBackgroundColor(Color.WHITE);
				versionTextView.setTextColor(Color.BLACK);
				mailAddressTextView.setTextColor(Color.BLACK);
				googleCopyRightTextView.setTextColor(Color.BLACK);
				deviceRegistTextView.setTextColor(Color.BLACK);
				errorTextVIew.setTextColor(Color.BLACK);
				break;
			case Configuration.UI_MODE_NIGHT_YES:
				// ナイトモード
				topLayout.setBackgroundColor(Color.DKGRAY);
				versionTextView.setTextColor(Color.WHITE);
				mailAddressTextView.setTextColor(Color.WHITE);
				googleCopyRightTextView.setTextColor(Color.WHITE);
				deviceRegistTextView.setTextColor(Color.WHITE);
				errorTextVIew.setTextColor(Color.WHITE);
				break;
			case Configuration.UI_MODE_NIGHT_YES | Configuration.UI_MODE_TYPE_NORMAL:
				// ナイトモード（通常端末）
				topLayout.setBackgroundColor(Color.DKGRAY);
				versionTextView.setTextColor(Color.WHITE);
				mailAddressTextView.setTextColor(Color.WHITE);
				googleCopyRightTextView.setTextColor(Color.WHITE);
				deviceRegistTextView.setTextColor(Color.WHITE);
				errorTextVIew.setTextColor(Color.WHITE);
				break;
			default:
				topLayout.setBackgroundColor(Color.WHITE);
				versionTextView.setTextColor(Color.BLACK);
				mailAddressTextView.setTextColor(Color.BLACK);
				googleCopyRightTextView.setTextColor(Color.BLACK);
				deviceRegistTextView.setTextColor(Color.BLACK);
				errorTextVIew.setTextColor(Color.BLACK);
				break;
			}

			Intent intent = getIntent();
			Uri intenturl = intent.getData();

			// Kept for building the camera intent in API.
			context = this;

			deleteDatabase("PathDB.db");

			// Index 0 of the security-code key array holds the lock code. Index 1 holds the unlock
			// marker RELEASE, which SecurityCodeCheck writes and onPause clears.
			securitycode = pref
					.getString(
							getResources().getStringArray(
									R.array.preference_ary_security_code)[0],
							"");

			String securitycode_lock = pref
					.getString(
							getResources().getStringArray(
									R.array.preference_ary_security_code)[1],
							"");

			SharedPreferences.Editor editor;
			editor = pref.edit();

			// Clears the proxy preference at index 2. SSLSetting sets that preference to 1 when
			// the user continues, so the choice lasts only until the next time the activity is
			// created.
			editor.putString(
					getResources().getStringArray(
							R.array.preference_ary_proxy)[2], "");
			editor.commit();

			btnLogin = (Button) findViewById(R.id.a1_btnLogin);

			btnDetailRegist = (Button) findViewById(R.id.a1_btnDetailRegist);

			// Stays hidden until GetPref finds an approval comment worth showing.
			btnDetailRegist.setVisibility(View.GONE);

			String regist_name = CommonFunction.getLanguae(MainActivity.this,
					R.string.MAIN_BTN_DETAIL_REGIST, "MAIN_BTN_DETAIL_REGIST");
			Spannable UnderlineText = Spannable.Factory.getInstance()
					.newSpannable(regist_name);
			UnderlineSpan us = new UnderlineSpan();
			// The span covers the label from offset 0 to its full length, so the whole label is
			// underlined.
			UnderlineText.setSpan(us, 0, regist_name.length(),
					UnderlineText.getSpanFlags(us));
			// BufferType.SPANNABLE keeps the underline span on the button text.
			btnDetailRegist.setText(UnderlineText, TextView.BufferType.SPANNABLE);

			textVersion = (TextView) findViewById(R.id.a1_textVersion);

			textMailAddress = (TextView) findViewById(R.id.a1_textMailAddress);
			textDeviceRegist = (TextView) findViewById(R.id.a1_textDeviceRegist);
			textError = (TextView) findViewById(R.id.a1_textError);

			_HeaderImageView = (ImageView) findViewById(R.id.a1_imageHeader);

			topLinearLayout = (LinearLayout) findViewById(R.id.a1_top_linearlayout);

			clientWebViewLinearLayout = (LinearLayout) findViewById(R.id.a1_client_webview_linearlayout);

			footerLinearLayout = (LinearLayout) findViewById(R.id.a1_footer_linearlayout);

			// The screen counts as unlocked when no code is stored or when RELEASE shows the code
			// was entered since the last pause. Otherwise the login controls stay hidden until
			// SecurityCodeCheck accepts the code.
			if ("".equals(securitycode) || securitycode.length() == 0
					|| "RELEASE".equals(securitycode_lock)) {
				// 未ロック
				btnLogin.setVisibility(View.VISIBLE);
				textMailAddress.setVisibility(View.VISIBLE);
				textDeviceRegist.setVisibility(View.VISIBLE);
				textError.setVisibility(View.VISIBLE);

			} else {
				// ロック中
				SecurityCodeAlertDialog();
				btnLogin.setVisibility(View.GONE);
				textMailAddress.setVisibility(View.GONE);
				textDeviceRegist.setVisibility(View.GONE);
				textError.setVisibility(View.GONE);
			}

			// イベントの設定
			btnLogin.setOnClickListener(this);
			btnDetailRegist.setOnClickListener(this);

			PackageManager packageManager = getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(
					getPackageName(), PackageManager.GET_ACTIVITIES);
			String versionName = packageInfo.versionName;

			// Shows the installed versionName after the localized label.
			textVersion.setText(CommonFunction.getLanguae(MainActivity.this,
					R.string.app_version, "app_version")
					+ " " + versionName);

			// Coordinates stay empty until onLocationChanged receives a fix, so requests sent
			// before that carry empty latitude and longitude.
			sLatitude = "";
			sLongitude = "";

			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

			// Takes the platform WebView's default user agent once and appends the app suffix only
			// when it is missing, so repeated setup never doubles the suffix.
			sUserAgent = (new WebView(this)).getSettings().getUserAgentString();

			if (sUserAgent.endsWith("/CalrarelSecurityBrowser") == false) {
				sUserAgent += "/CalrarelSecurityBrowser";
			}

			if ("".equals(CommonFunction.getMacAddress(MainActivity.this)) == true) {
				// Macアドレスが取得出来ない場合はWi-Fiを一度オンにしてからオフに戻す
				if (android.os.Build.VERSION_CODES.N > android.os.Build.VERSION.SDK_INT) {
					WifiManager wifi_manager = (WifiManager) getApplicationContext()
							.getSystemService(
									Context.WIFI_SERVICE);
					// Only a radio that is not already enabled gets toggled, and the enclosing
					// check limits this step to releases below API level 24.
					if (wifi_manager.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
						wifi_manager.setWifiEnabled(true);
						wifi_manager.setWifiEnabled(false);
					}
				}
			}

			// UserDB初期化
			helpers = new UserDB(MainActivity.this);

			// User情報をリストに格納
			userlist = new ArrayList<>();
			userlist.clear();
			// First load of every account row. GetPref repeats the load on each resume.
			userlist.addAll(helpers.selectAll(MainActivity.this));

			new PassEncryption(MainActivity.this);

			// The application object carries a forced-termination flag, and its notice is shown
			// once, at creation.
			if (((FavoriteLoadURL) getApplicationContext()).getForced()) {
				ForcedTerminalDialog();
			}

			// Loads the saved proxy row from Proxydb into proxy.
			ProxyRefresh();

		} catch (Exception e) {

		}
	}

	@Override
	public void onResume() {

		super.onResume();

		Intent in = getIntent();
		int intentflags = in.getFlags();

		// Instances brought to the front close at once, matching the early return in onCreate.
		if ((intentflags & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
			finish();
			return;
		}

		try {
			// Deletes the app's SecurityBrowser folder under external storage on each resume.
			CommonFunction.PathDelete(new File(CommonFunction
					.getExternalDirectory(this) + "/SecurityBrowser"));

			// Replaces proxy with a new ProxyInformation on every resume. ProxySetting reloads the
			// saved row from Proxydb when it opens.
			proxy = new ProxyInformation();

			NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// Cancels every notification this app has posted.
			mNotificationManager.cancelAll();

			// Requests network-provider updates with no time or distance limit. onLocationChanged
			// stops them after the first fix, and onPause removes them as well.
			if (locationManager != null) {
				locationManager.requestLocationUpdates(
						LocationManager.NETWORK_PROVIDER, 0L, 0.0f, this);
			}
		} catch (SecurityException ex) {
			// A missing location permission throws SecurityException, which is logged so the rest
			// of onResume still runs.
			CommonFunction.GenerateLog(ex.getMessage());
		} catch (Exception ex) {
			CommonFunction.GenerateLog(ex.getMessage());
		}

		// Reloads the default account before the timer below is built, since the timer is given
		// UserNumber and user from that reload.
		GetPref();

		checkTimer = new StatusCheckTimer(MainActivity.this, UserNumber,
				sUserAgent, btnDetailRegist, textDeviceRegist, helpers, user);

		Configuration config = getResources().getConfiguration();

		// Sizes the header image for the current orientation.
		setLayout(config);

	}

	@Override
	protected void onPause() {
		super.onPause();

		Intent in = getIntent();
		int intentflags = in.getFlags();
		// Matches the early exits in onCreate and onResume, so a brought-to-front instance never
		// reaches pref or helpers here.
		if ((intentflags & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
			return;
		}

		if (locationManager != null) {
			locationManager.removeUpdates(MainActivity.this);
		}
		// 既に存在するタイマーを消す処理を入れる
		if (checkTimer != null) {
			// Cancelled here because onResume and login result 1 each build a new
			// StatusCheckTimer.
			checkTimer.CancelTimer();
		}

		SharedPreferences.Editor editor;
		editor = pref.edit();

		// Clears the unlock marker so that onCreate asks for the lock code again the next time the
		// activity is created.
		editor.putString(
				getResources().getStringArray(
						R.array.preference_ary_security_code)[1], "");
		editor.commit();

		// Closed here and opened again by GetPref on the next resume.
		helpers.close();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	// Menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// メニュー　作成
		super.onCreateOptionsMenu(menu);

		MenuInflater menuInfl = getMenuInflater();
		menuInfl.inflate(R.menu.menu, menu);

		return true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		// The layout follows the new orientation before the superclass handles the change.
		setLayout(newConfig); // set the layout based on the newConfig

		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Gives the header image a third of the display height in portrait and a fifth in landscape,
	 * where the footer is also hidden. On a screen 1920 pixels high in portrait the header is 640
	 * pixels, and on one 1080 pixels high in landscape it is 216. Any other orientation leaves the
	 * layout as it is.
	 */
	private void setLayout(Configuration newConfig) {
		Log.d("", "setLayout");
		DisplayMetrics dm = new DisplayMetrics();

		ViewGroup.LayoutParams lp = _HeaderImageView.getLayoutParams();

		switch (newConfig.orientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			Log.d("", "ORIENTATION_PORTRAIT");
			getWindowManager().getDefaultDisplay().getMetrics(dm);

			lp.height = (dm.heightPixels) / 3;
			_HeaderImageView.setLayoutParams(lp);
			footerLinearLayout.setVisibility(View.VISIBLE);

			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			Log.d("", "ORIENTATION_LANDSCAPE");
			getWindowManager().getDefaultDisplay().getMetrics(dm);

			lp.height = (dm.heightPixels) / 5;
			_HeaderImageView.setLayoutParams(lp);
			footerLinearLayout.setVisibility(View.GONE);

			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// メニュー表示前処理

		securitycode = pref
				.getString(
						getResources().getStringArray(
								R.array.preference_ary_security_code)[0], "");

		// Reads the code again so that a lock created during this session enables the lock items.
		// With no code stored, only lock-delete is hidden and every other item keeps its inflated
		// state.
		if (!("".equals(securitycode) || securitycode == null || securitycode.length() == 0)) {
			menu.findItem(R.id.a1_menu_account_list).setEnabled(true);
			menu.findItem(R.id.a1_menu_device_regist).setEnabled(true);
			menu.findItem(R.id.a1_menu_request_clientcert).setEnabled(true);
			menu.findItem(R.id.a1_menu_install_clientcert).setEnabled(true);
			menu.findItem(R.id.a1_menu_account_mac).setEnabled(true);
			menu.findItem(R.id.a1_menu_lock).setEnabled(true);
			menu.findItem(R.id.a1_menu_lock_delete).setVisible(true);
			menu.findItem(R.id.a1_menu_lock_delete).setEnabled(true);
			menu.findItem(R.id.a1_menu_proxy_auth).setVisible(true);
			menu.findItem(R.id.a1_menu_proxy_auth).setEnabled(true);
			menu.findItem(R.id.a1_menu_app_setting_transition).setVisible(true);
			menu.findItem(R.id.a1_menu_app_setting_transition).setEnabled(true);

		} else {
			menu.findItem(R.id.a1_menu_lock_delete).setVisible(false);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Dispatches each menu item to its handler, and the superclass result is still returned.
		switch (item.getItemId()) {
		case R.id.a1_menu_account_list:
			AccountListClicked();
			break;
		case R.id.a1_menu_account_mac:
			MacAddress();
			break;
		case R.id.a1_menu_app_setting_transition:
			AppSettingTransition();
			break;
		case R.id.a1_menu_device_regist:
			DeviceRegistClicked();
			break;
		case R.id.a1_menu_request_clientcert:
			RequestClientCertClicked();
			break;
		case R.id.a1_menu_install_clientcert:
			InstallClientCertClicked();
			break;
		case R.id.a1_menu_lock:
			createLockCode();
			break;
		case R.id.a1_menu_lock_delete:
			deleteLockCode();
			break;
		case R.id.a1_menu_proxy_auth:
			ProxySetting(Menu_Proxy_Setting);
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * preferenceからデータを取得
	 */
	private void GetPref() {
		// The camera result reaches onActivityResult before onResume, and that handler has already
		// started a login with the current fields. This call therefore skips the reload and the
		// cookie wipe once and restores the normal request code.
		if (RESULT_CAMERA == 1001) {
			RESULT_CAMERA = 1000;
			return;
		}

		// Cookies are wiped on every reload, so each login starts without server session cookies.
		cookies();

		// The old handle is closed before a new UserDB opens, keeping one connection at a time.
		if (helpers != null) {
			helpers.close();
		}

		helpers = new UserDB(MainActivity.this);
		userlist = new ArrayList<>();
		userlist.clear();
		userlist.addAll(helpers.selectAll(MainActivity.this));

		pref = PreferenceManager.getDefaultSharedPreferences(this);

		// Every account field starts empty. With no account marked as default, the screen then
		// shows the empty-mail text and the login button stays disabled.
		sUserID = "";
		sPassword = "";
		sDeviceId = "";
		sTenant = "";
		sAccessKey = "";
		sAuto_Login_Again = false;
		defaultcheck = false;
		clientCheck = false;
		String applyStatus = "";
		int AppleyKeyStatus = 0;

		// Takes the first row whose check value is 1, and uses its stored password only when its
		// pass-check value is 0. When no row matches, user ends as the blank UserInformation from
		// the last pass, or stays unchanged when the list is empty.
		for (int i = 0; i < userlist.size(); i++) {
			user = new UserInformation(this);

			sDefault = userlist.get(i).getCheack();

			if (sDefault == 1) {
				user = userlist.get(i);
				sUserID = user.getAddress();
				sTenant = user.getTenant();
				PasswordCheck = user.getPasscheack();
				if (PasswordCheck == 0) {
					sPassword = user.getEncryptionPassword();
				}
				sDeviceId = user.getsDeviceId();
				sAccessKey = user.getAccessKey();
				UserNumber = user.getNumber();
				defaultcheck = true;
				AppleyKeyStatus = user.getApprovalStatus();
				applyStatus = user.getClientCertApprovalStatus();
				String approvalComment = user.getApprovalComment();
				String CertApprovalComment = user.getClientCertApprovalComment();
				// The detail button appears when either the device approval comment or the
				// certificate approval comment is non-empty. btnDetail joins the two comments.
				if ((approvalComment != null && !"".equals(approvalComment))
						|| (CertApprovalComment != null && !""
								.equals(CertApprovalComment))) {
					btnDetailRegist.setVisibility(View.VISIBLE);
				} else {
					btnDetailRegist.setVisibility(View.GONE);
				}
				if (user.getClientCheack() == 1) {
					clientCheck = true;
				}

				break;
			}
		}

		btnLogin.setEnabled(defaultcheck);

		if ("".equals(sUserID)) {
			textMailAddress.setText(CommonFunction.getLanguae(
					MainActivity.this, R.string.MAIL_ENPTY, "MAIL_ENPTY"));
			textDeviceRegist.setText("");
		} else {
			textMailAddress.setText(sUserID);

			// 機種判別IDがセットされていない場合の判定メッセージ
			if ("".equals(sDeviceId) == true || "".equals(sAccessKey) == true) {
				textDeviceRegist.setText("");
			} else {
				String sStatus = null;
				if ("".equals(sAccessKey)) {
					AppleyKeyStatus = -1;
				}
				// Builds the status text from the stored approval status number together with the
				// certificate approval status.
				sStatus = CommonFunction.getApprovalStatusMessage(
						AppleyKeyStatus, applyStatus, MainActivity.this);

				textDeviceRegist.setText(sStatus);
			}
		}

		textError.setText("");

		((FavoriteLoadURL) getApplicationContext()).setLogin(false);
	}

	/**
	 * Device-registration request, run on the thread that DeviceRegist starts. It sends the shared
	 * account, comment and location fields through TerminalAPI and posts the outcome through
	 * handler. Result 0 stores the new identifier, keys and approval status. 407 and 1565 open the
	 * proxy and SSL dialogs. 1, 9 and any other code reload the account and show an error.
	 */
	@Override
	public void run() {
		String[] strResult;

		try {

			terminal = new TerminalAPI(MainActivity.this);

			terminal.setUid(sUserID, sTenant, sUserAgent);
			terminal.setPassword(sPassword);
			terminal.setApplyComment(sApplyComment);
			terminal.setDeviceDistinguishId(sDeviceId);
			terminal.setLatitude(sLatitude);
			terminal.setLongitude(sLongitude);
			terminal.setUserAgent(sUserAgent);

			// Blocks this worker until the server answers. strResult[0] holds the result code and
			// strResult[1] the detail text.
			strResult = terminal.ApiRequest(proxy);

			if ("1".equals(strResult[0])) {
				// エラー表示
				handler.post(new Runnable() {
					public void run() {
						GetPref();
						// エラーメッセージ表示
						textErrorMessage(
								CommonFunction
										.getLanguae(MainActivity.this,
												R.string.MAIN_MENU_DEVICE_RESIST,
												"MAIN_MENU_DEVICE_RESIST"),
								terminal.getErrorMessage());

						AlertMessage("Result:" + strResult[0], strResult[1]);
					}
				});
			} else if ("9".equals(strResult[0])) {
				// エラー表示
				handler.post(new Runnable() {
					public void run() {
						GetPref();
						// エラーメッセージ表示
						textErrorMessage(
								CommonFunction
										.getLanguae(MainActivity.this,
												R.string.MAIN_MENU_DEVICE_RESIST,
												"MAIN_MENU_DEVICE_RESIST"),
								CommonFunction.getLanguae(MainActivity.this,
										R.string.ERROR_DEVICE_RESIST,
										"ERROR_DEVICE_RESIST"));

						AlertMessage("Result:" + strResult[0], strResult[1]);
					}
				});
			} else if ("0".equals(strResult[0])) {
				// 正常終了
				handler.post(new Runnable() {
					public void run() {
						user.setsDeviceId(terminal.getDeviceDistinguishId());
						user.setAccessKey(terminal.getAccessKey());
						user.setApplyKey(terminal.getAppleyKey());
						user.setApprovalComment("");
						user.setId(UserNumber);

						int applycount = 0;
						String message = terminal.getresultApprovalStatus();
						String msg = CommonFunction.getLanguae(
								MainActivity.this, R.string.API_OK, "API_OK");

						// ENTRY, APPROVAL and DENY are stored as 1, 2 and 3, and any other status
						// is stored as 0. For example, APPROVAL appends the approval popup text to
						// the OK message and saves 2.
						if ("ENTRY".equals(message)) {

							msg += "\n"
									+ CommonFunction
											.getLanguae(
													MainActivity.this,
													R.string.DEVICE_REGISTERED_POPUP_ENTRY,
													"DEVICE_REGISTERED_POPUP_ENTRY");
							applycount = 1;

						} else if ("APPROVAL".equals(message)) {
							msg += "\n"
									+ CommonFunction
											.getLanguae(
													MainActivity.this,
													R.string.DEVICE_REGISTERED_POPUP_APPROVAL,
													"DEVICE_REGISTERED_POPUP_APPROVAL");
							applycount = 2;
						} else if ("DENY".equals(message)) {
							msg += "\n"
									+ CommonFunction
											.getLanguae(
													MainActivity.this,
													R.string.DEVICE_REGISTERED_POPUP_DENY,
													"DEVICE_REGISTERED_POPUP_DENY");
							applycount = 3;
						}
						user.setApprovalStatus(applycount);

						// Saved before GetPref so that the reload reads the new device identifier
						// and status.
						helpers.update(user);

						GetPref();
						// エラーメッセージ表示
						textErrorMessage(
								CommonFunction
										.getLanguae(MainActivity.this,
												R.string.MAIN_MENU_DEVICE_RESIST,
												"MAIN_MENU_DEVICE_RESIST"),
								msg);

						AlertMessage("Result:" + strResult[0], strResult[1]);
					}
				});
			} else {
				// エラー表示
				handler.post(new Runnable() {
					public void run() {
						// 407 asks for proxy credentials and then resumes registration through
						// setPassWord. 1565 shows the SSL prompt with strResult[1] as its message.
						if ("407".equals(strResult[0])) {
							ProxySetting(Application_proxy_Setting);
						} else if ("1565".equals(strResult[0])) {
							SSLSetting(strResult[1], Application_proxy_Setting);
						} else {
							GetPref();
							// エラーメッセージ表示
							textErrorMessage(
									CommonFunction.getLanguae(
											MainActivity.this,
											R.string.MAIN_MENU_DEVICE_RESIST,
											"MAIN_MENU_DEVICE_RESIST"),
									CommonFunction.getErrStatusCode(
											strResult[0], getBaseContext()));

							AlertMessage("Result:" + strResult[0], strResult[1]);
						}
					}
				});
			}
		} catch (final Exception ex) {
			CommonFunction.GenerateLog(ex.getMessage());
		}

		// Runs on the worker after every outcome, including an exception thrown before anything
		// was posted.
		CommonFunction.DeleteProgressDialog();
	}

	/**
	 * Keeps the first fix as decimal strings and then stops updates. Later requests reuse that
	 * single position until the next resume asks for updates again.
	 */
	@Override
	public void onLocationChanged(Location location) {
		// 緯度
		sLatitude = String.valueOf(location.getLatitude());
		// 経度
		sLongitude = String.valueOf(location.getLongitude());

		// 位置情報の取得を停止
		locationManager.removeUpdates(this);
	}

	@Override
	public void onProviderDisabled(String arg0) {
	}

	@Override
	public void onProviderEnabled(String arg0) {
	}

	@Override
	public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
	}

	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()) {
			case R.id.a1_btnLogin:
				// ログイン
				btnLogin.setEnabled(false);
				clientPassCheck = false;
				// Reloads the account, then clears every step-specific value. Each press therefore
				// starts a fresh login without earlier two-factor codes, certificate data or face
				// image.
				GetPref();
				sAuto_Login_Again = false;
				PasswordMessage = false;

				Two_Auth_Code = "";
				passWordStr = "";

				sCommonName = "";
				sSubject = "";
				sSubjectKey = "";
				sThumbprint = "";
				sClientAuthCheck = "";
				faceBase64String = "";

				passCheck();
				btnLogin.setEnabled(true);
				break;
			case R.id.a1_btnDetailRegist:
				btnDetail();
				break;
			default:
				break;
			}
		} catch (final Exception ex) {
			CommonFunction.GenerateLog(ex.getMessage());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// API starts the camera with request code 1001, so both 1000 and 1001 are accepted here.
		if (requestCode == 1000 || requestCode == 1001) {
			if (resultCode == RESULT_OK) {
				try {
					// Re-encodes the returned bitmap as PNG at quality 100, then as Base64 with
					// default flags, and retries the login with the face image attached. Any
					// failure in this block is dropped silently.
					Bitmap userCameraBitmap = data
							.getParcelableExtra("BitmapImage");

					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					userCameraBitmap.compress(Bitmap.CompressFormat.PNG, 100,
							baos);
					byte[] byteArray = baos.toByteArray();
					faceBase64String = Base64.encodeToString(byteArray,
							Base64.DEFAULT);
					ApiSetting();
				} catch (Exception e) {
				}
			}
		} else if (requestCode == REQUESTCODE_CLIENTCERTINSTALL) {
			// A completed KeyChain install is reported to the server with status INSTALL and the
			// unique ID saved from the install response. Only failures come back to the UI.
			if (resultCode == Activity.RESULT_OK) {
				CommonFunction.CreateProgressDialog(CommonFunction
						.getLanguae(MainActivity.this,
								R.string.PROGRESS_BER_AUTH,
								"PROGRESS_BER_AUTH"), MainActivity.this);

				// Created on the UI thread so the worker below can post to it.
				handler = new Handler();
				Thread thread = new Thread(new Runnable() {
					public void run() {
						String[] strResult;
						try {

							changeStatusClientCert = new ClientCertChangeStatusAPI(
									MainActivity.this);

							changeStatusClientCert.setUid(sUserID, sTenant,
									sUserAgent);
							changeStatusClientCert.setStatus("INSTALL");
							changeStatusClientCert.setUniqueID(user
									.getClientCertUniqueID());
							changeStatusClientCert.setLatitude(sLatitude);
							changeStatusClientCert.setLongitude(sLongitude);
							changeStatusClientCert.setUserAgent(sUserAgent);

							strResult = changeStatusClientCert
									.ApiRequest(proxy);

							// Result 0 produces no message. Every other code is handled on the UI
							// thread with the same 407 and 1565 branches as the other requests.
							if ("0".equals(strResult[0]) == false) {
								handler.post(new Runnable() {
									public void run() {
										Log.d("", "ApiRequest:strResult[0]:"
												+ strResult[0]);
										if ("407".equals(strResult[0])) {
											ProxySetting(Application_proxy_Setting);
										} else if ("1565".equals(strResult[0])) {
											SSLSetting(
													strResult[1],
													Application_proxy_Setting);
										} else {
											GetPref();

											// エラーメッセージ表示
											textErrorMessage(
													CommonFunction
															.getLanguae(
																	MainActivity.this,
																	R.string.MAIN_MENU_INSTALL_CLIENTCERT,
																	"MAIN_MENU_INSTALL_CLIENTCERT"),
													CommonFunction
															.getLanguae(
																	MainActivity.this,
																	R.string.CHANGESTATUS_CLIENTCERT_API_FAILED,
																	"CHANGESTATUS_CLIENTCERT_API_FAILED")
															+ " "
															+ changeStatusClientCert
																	.getErrorMessage());
											AlertMessage("Result:"
													+ strResult[0],
													strResult[1]);
										}
									}
								});
							}
						} catch (final Exception ex) {
							CommonFunction.GenerateLog(ex.getMessage());
						}
						CommonFunction.DeleteProgressDialog();
					}
				});
				thread.start();
			}
		}
	}

	/**
	 * Shows the device approval comment and the certificate comment on separate lines, or
	 * whichever one is present. Nothing opens when both are empty or null.
	 */
	private void btnDetail() {
		String detailMessage = user.getApprovalComment();
		String certComment = user.getClientCertApprovalComment();
		if (certComment != null && !"".equals(certComment)) {
			if (detailMessage != null && !"".equals(detailMessage)) {
				detailMessage += System.getProperty("line.separator") + certComment;
			} else {
				detailMessage = certComment;
			}
		}

		if ("".equals(detailMessage) || detailMessage == null) {

		} else {

			AlertDialog.Builder alertDlg = new AlertDialog.Builder(
					MainActivity.this);
			alertDlg.setTitle(CommonFunction.getLanguae(MainActivity.this,
					R.string.DEVICE_REGISTERED_DETAIL_MESSAGE_TITLE,
					"DEVICE_REGISTERED_DETAIL_MESSAGE_TITLE"));
			alertDlg.setMessage(detailMessage);
			alertDlg.setNegativeButton(CommonFunction.getLanguae(
					MainActivity.this, R.string.DIALOG_BUTTON_CLOSE,
					"DAIALOG_BUTTON_CLOSE"), null);

			alertDlg.show();
		}
	}

	/**
	 * Shows a non-cancelable dialog with a single close button. Most result paths use it for both
	 * error text and success text.
	 */
	private void textErrorMessage(String title, String message) {
		new AlertDialog.Builder(MainActivity.this).setTitle(title)
				.setMessage(message)
				.setPositiveButton(CommonFunction.getLanguae(MainActivity.this, R.string.DIALOG_BUTTON_CLOSE,
                                "DAIALOG_BUTTON_CLOSE"), null).setCancelable(false)
				.show();
	}

	/**
	 * Chooses between asking for a password and logging in at once. An empty stored password
	 * without client authentication, or a retry after sub-code 7, opens PassWordDialog. Otherwise
	 * ApiSetting runs with sAuto_Login set to AUTO and no new password.
	 */
	private void passCheck() {
		if (("".equals(sPassword)) && clientCheck == false) {
			// パスワード空白
			PassWordDialog();
		} else {
			if (clientPassCheck) {
				//　クライアント認証上　パスワード確認
				PassWordDialog();
			} else {
				sNewPassword = "";
				sAuto_Login = "AUTO";
				ApiSetting();
			}
		}
	}

	private void AppSettingTransition() {

		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		// Opens the system app-details screen for the package name written here.
		intent.setData(Uri.parse("package:"
				+ "jp.calrarel.SecurityBrowserForCloud"));
		startActivity(intent);

	}

	/**
	 * Prompts for the account password. An empty entry reopens the prompt, and OK starts
	 * ApiSetting with sAuto_Login cleared. The auto-login message appears only after sub-code 2 or
	 * after the server refused auto login.
	 */
	private void PassWordDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

		builder.setTitle(CommonFunction.getLanguae(MainActivity.this,
				R.string.PASSWORD_IMPUT_TITLE, "PASSWORD_IMPUT_TITLE"));

		String message = CommonFunction
				.getLanguae(MainActivity.this, R.string.AUTO_LOGIN_MESSAGE,
						"AUTO_LOGIN_MESSAGE");

		if (sAuto_Login_Again || PasswordMessage) {
			builder.setMessage(message);
		}

		LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
		View v = inflater.inflate(R.layout.input_dialog, null);
		final EditText editText = (EditText) v.findViewById(R.id.editText);
		editText.setInputType(0x81);
		builder.setView(v);

		builder.setPositiveButton(CommonFunction.getLanguae(MainActivity.this,
				R.string.DIALOG_BUTTON_OK, "OK"),
				new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog,
							int whichButton) {

						passWordStr = editText.getText().toString();
						// A typed password marks the login as manual and never as a password
						// change.
						sAuto_Login = "";
						sNewPassword = "";

						if ("".equals(passWordStr)) {
							PassWordDialog();
						} else {
							ApiSetting();
						}

					}
				});

		builder.setNegativeButton(CommonFunction.getLanguae(MainActivity.this,
				R.string.DIALOG_BUTTON_CANCEL, "DAIALOG_BUTTON_CANCEL"), null);

		builder.setCancelable(false);
		builder.show();
	}

	/**
	 * Shows the progress dialog, using the password-change text when sNewPassword is set. It then
	 * resolves the password on a worker and calls API on that same worker.
	 */
	private void ApiSetting() {

		String msg = "";

		if ("".equals(sNewPassword)) {
			msg = CommonFunction.getLanguae(MainActivity.this,
					R.string.PROGRESS_BER_LOGIN, "PROGRESS_BER_LOGIN");
		} else {
			msg = CommonFunction.getLanguae(MainActivity.this,
					R.string.PROGRESS_BER_PASSWORD, "PROGRESS_BER_PASSWORD");
		}

		CommonFunction.CreateProgressDialog(msg, MainActivity.this);

		// Created on the UI thread so that API, running on the worker, can post its results back.
		handler = new Handler();
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < userlist.size(); i++) {
					// Each pass of this loop reads the same user field, so the values are taken on
					// the first pass or on none.
					sDefault = user.getCheack();

					if (sDefault == 1) {
						PasswordCheck = user.getPasscheack();
						// A stored password is used only when the account allows it and no
						// re-entry was requested, and an empty stored value falls back to the
						// typed one. After sub-code 2, sAuto_Login_Again is true, so the typed
						// password wins.
						if (PasswordCheck == 0 && !sAuto_Login_Again) {
							sPassword = user.getEncryptionPassword();
							if ("".equals(sPassword)) {
								sPassword = passWordStr;
							}
						} else {
							sPassword = passWordStr;
						}
						sDeviceId = user.getsDeviceId();
						sAccessKey = user.getAccessKey();
						UserNumber = user.getNumber();
						break;
					}
				}
				API();
			}
		});
		thread.start();
	}

	/**
	 * LoginAPI
	 */
	private void API() {
		String[] strResult;

		try {
			Log.d("", "LognAPI");

			// Runs on the worker started by ApiSetting. Every value set here is read from shared
			// state at this moment, including the certificate data from getClientCertificate and
			// the face image from the camera.
			login = new LoginAPI(MainActivity.this);

			login.setUid(sUserID, sTenant, sUserAgent);
			login.setPassword(sPassword);
			login.setDeviceDistinguishId(sDeviceId);
			login.setLatitude(sLatitude);
			login.setLongitude(sLongitude);
			login.setUserAgent(sUserAgent);
			login.setAccessKey(sAccessKey);
			login.setNewPassword(sNewPassword);
			login.setAutoLogin(sAuto_Login);
			login.setTwoAuthCode(Two_Auth_Code);
			login.setCommonName(sCommonName);
			login.setSubject(sSubject);
			login.setSubjectKey(sSubjectKey);
			login.setsThumbprint(sThumbprint);
			login.setFace(faceBase64String);
			Log.d("", "sClientAuthCheck:" + sClientAuthCheck);
			login.setClientCertificate(sClientAuthCheck);

			// Outcome codes: 1 carries a sub-code in getErrorMessage that picks the next step, 9
			// shows the registration error and 0 means success. 407 and 1565 lead to the proxy and
			// SSL dialogs, and any other code shows its status text.
			strResult = login.ApiRequest(proxy);

			Log.d("", "strResult:" + strResult[0]);
			if ("1".equals(strResult[0])) {
				// ログイン失敗
				handler.post(new Runnable() {
					public void run() {

						// With neither a MAC address nor a UUID, only that error is shown, and
						// neither the timer nor the account is reloaded.
						if ("".equals(CommonFunction.getMacAddress(MainActivity.this)) && "".equals(CommonFunction.getUUID(MainActivity.this))) {
							// エラーメッセージ表示
							textErrorMessage(
									CommonFunction.getLanguae(
											MainActivity.this,
											R.string.SIGN_IN_INFO,
											"SIGN_IN_INFO"),
									CommonFunction.getLanguae(
											MainActivity.this,
											R.string.MAC_ADDRESS_MESSAGE_ERROR,
											"MAC_ADDRESS_MESSAGE_ERROR"));
							return;
						}

						checkTimer = new StatusCheckTimer(MainActivity.this,
								UserNumber, sUserAgent, btnDetailRegist,
								textDeviceRegist, helpers, user);

						GetPref();

						String res = login.getErrorMessage();

						// With client authentication on, a wrong password becomes sub-code 7,
						// which asks for the password again through passCheck.
						if (clientCheck) {
							if ("PASSWORD_FAILED".equals(login
									.IsResultErrorCode())) {
								res = "7";
							}
						}

						// Sub-codes 0 and 1 both open the new-password dialog, and 1 adds the
						// server's reason under the prompt.
						if ("0".equals(res) == true) {

							ErrorMassage = "";
							PasswordExpire();

						} else if ("1".equals(res) == true) {

							ErrorMassage = login.PassChangeerror();
							PasswordExpire();

						} else if ("2".equals(res) == true) {

							// Clears the password used and sets the re-entry flag, so the next
							// attempt sends the typed password with the auto-login message shown.
							sPassword = "";
							sAuto_Login_Again = true;
							PassWordDialog();

						} else if ("3".equals(res) == true) {

							// Sub-code 3 asks for the two-factor code with no error text, and
							// sub-code 4 repeats the prompt with the failure text.
							TwoAuth("");

						} else if ("4".equals(res) == true) {

							TwoAuth(CommonFunction.getLanguae(MainActivity.this,
									R.string.API_ERR_TWO_AUTH_ERROE_MESSAGE,
									"API_ERR_TWO_AUTH_ERROE_MESSAGE"));

						} else if ("5".equals(res) == true) {
							// クライアント認証
							if ("".equals(sCommonName)) {
								// The first 5 or 6 in a login press opens the certificate web
								// flow, and 6 also marks the later request ACTIVE. If certificate
								// data was already sent during this press and the server asks
								// again, ClientCertificateError is shown instead of repeating the
								// flow.
								getClientCertificate("0",
										login.TenantName());
							} else {
								ClientCertificateError();
							}
						} else if ("6".equals(res) == true) {
							if ("".equals(sCommonName)) {
								getClientCertificate("1",
										login.TenantName());
							} else {
								ClientCertificateError();
							}
						} else if ("7".equals(res) == true) {

							clientPassCheck = true;
							passCheck();

						} else if ("8".equals(res) == true) {

							// Marks the camera round trip so that the next GetPref skips its
							// reload. Without a front camera, only a toast appears.
							RESULT_CAMERA = 1001;

							if(getFrontCameraId() == -1){

								Toast.makeText(getApplicationContext(),"Front Camera Not Detected", Toast.LENGTH_SHORT).show();

							} else {
								Intent intent = new Intent();
								intent.setClass(context, CameraActivity.class);
								startActivityForResult(intent, RESULT_CAMERA);
							}
						} else {
							// エラーメッセージ表示
							textErrorMessage(
									CommonFunction.getLanguae(
											MainActivity.this,
											R.string.SIGN_IN_INFO,
											"SIGN_IN_INFO"), res);

							AlertMessage("Result:" + strResult[0], strResult[1]);
						}
					}
				});
			} else if ("9".equals(strResult[0])) {
				// エラー表示
				handler.post(new Runnable() {
					public void run() {
						GetPref();
						if (!"".equals(strResult[0])) {

							// エラーメッセージ表示
							textErrorMessage(
									CommonFunction.getLanguae(
											MainActivity.this,
											R.string.SIGN_IN_INFO,
											"SIGN_IN_INFO"),
									CommonFunction.getLanguae(
											MainActivity.this,
											R.string.ERROR_DEVICE_RESIST,
											"ERROR_DEVICE_RESIST"));

							AlertMessage("Result:" + strResult[0], strResult[1]);
						}
					}
				});
			} else if ("0".equals(strResult[0])) {
				// ログイン成功
				handler.post(new Runnable() {
					public void run() {
						// pass_Word keeps the password used for this login, because GetPref below
						// resets sPassword. An empty value first falls back to passWordStr.
						if ("".equals(sPassword)) {
							sPassword = passWordStr;
						}
						String pass_Word = sPassword;
						GetPref();

						AlertMessage("Result:" + strResult[0], strResult[1]);

						String USEWEBVIEW = login.IsUseWebViewMode();

						CommonFunction.DeleteProgressDialog();

						// When the server forbids auto login, the stored password is cleared and
						// pass-check is set to 1, so the next login asks for a password. Otherwise
						// a changed password is encrypted and stored, and pass_Word becomes that
						// new password for the browser.
						if ("FORBIDDEN".equals(login.IsForbiddenAutoLogin())) {
							PasswordMessage = true;

							user.setId(UserNumber);
							user.setAutoLogin(1);
							user.setPassword("");
							user.setPasscheack(1);

						} else {
							if ("".equals(sNewPassword) == false) {
								PassEncryption passEncrytion = new PassEncryption(
										MainActivity.this);
								pass_Word = sNewPassword;
								sNewPassword = passEncrytion.PassEncrypt(
										sNewPassword, user, helpers);

								user.setPassword(sNewPassword);
							}

							user.setId(UserNumber);
							user.setAutoLogin(0);
						}

						String ApprovedKey = login
								.getApprovedAccessApplyKey();
						// A newly approved key is stored only when it differs from the current
						// access key.
						if ("".equals(ApprovedKey) == false
								&& user.getAccessKey().equals(ApprovedKey) == false) {
							user.setApplyKey(ApprovedKey);
						}

						// An empty password in the login result stops here with an error, before
						// helpers.update, so none of the changes made to user above are saved.
						if ("".equals(login.Password())) {
							SSO_PassWord_NULL();
							return;
						}

						helpers.update(user);

						// WebViewモードを使う場合はブラウザへ遷移
						if (USEWEBVIEW == null) {
							// A null mode ends the success path right after saving. Only USE opens
							// the browser, and any other value shows the not-supported message.
							return;
						} else if ("USE".equals(USEWEBVIEW)) {

							// キャッシュ系初期化
							WebViewDatabase.getInstance(context)
									.clearHttpAuthUsernamePassword();
							WebViewDatabase.getInstance(context)
									.clearUsernamePassword();
							WebViewDatabase.getInstance(context).clearFormData();

							// Hands the login result and password to the application object and
							// marks the session as logged in before the browser starts.
							FavoriteLoadURL favo = (FavoriteLoadURL) getApplicationContext();
							favo.setLodinAPIValue(login, pass_Word);
							favo.setsDomain(sTenant);
							favo.setLogin(true);

							String ssodevice = login
									.getSSOUrl(MainActivity.this);
							String ssopostdata = "";
							// If building the SSO post data throws, the data stays empty and the
							// browser still starts.
							try {
								ssopostdata = CommonFunction
										.getPostData(login
												.getSSOPostData(
														MainActivity.this,
														pass_Word));
							} catch (UnsupportedEncodingException
									| GeneralSecurityException e) {
								e.printStackTrace();
							}

							// The row number travels as text in BundleContents.USERPOSITION.
							String userposition = UserNumber + "";

							SharedPreferences.Editor editor;
							editor = pref.edit();
							// Stores the tenant and its display name for later screens.
							editor.putString(
									getResources().getStringArray(
											R.array.preference_ary_acount)[0],
									sTenant);
							editor.putString(
									getResources().getStringArray(
											R.array.preference_ary_acount)[1],
									login.TenantName());
							editor.commit();

							Intent intent = new Intent(MainActivity.this,
									BrowserActivity.class);
							Bundle extras = new Bundle();
							extras.putString("Pass", pass_Word);
							// Connection details go into static BundleContents fields, and only
							// the password travels in the intent extras.
							BundleContents.DOMAIN = sTenant;
							BundleContents.USERAGENT = sUserAgent;
							BundleContents.USERPOSITION = userposition;
							BundleContents.SSODEVICE = ssodevice;
							BundleContents.SSOPOSTDATA = ssopostdata;
							intent.putExtras(extras);

							SharedPreferences.Editor editor1;
							editor1 = pref.edit();

							// With LOCKOUTSECOND at 0 the browser starts at once. Otherwise a lock
							// code has to exist, and LockPasssSet asks for one first when none is
							// stored.
							if (BundleContents.LOCKOUTSECOND == 0) {
								startActivity(intent);
							} else {
								securitycode = pref
										.getString(
												getResources().getStringArray(
														R.array.preference_ary_security_code)[0],
												"");

								if (!("".equals(securitycode) || securitycode.length() == 0)) {
									// アプリロック登録済み
									editor1.putString(
											getResources().getStringArray(
													R.array.preference_ary_security_code)[0],
											securitycode);
									editor1.commit();

									startActivity(intent);

								} else {
									// アプリロック設定
									LockPasssSet(intent, "");
								}
							}

						} else {
							new AlertDialog.Builder(MainActivity.this)
									.setMessage(
											CommonFunction.getLanguae(
													MainActivity.this,
													R.string.ERROR_NOT_SECURITYBROWSER,
													"ERROR_NOT_SECURITYBROWSER"))
									.setPositiveButton(CommonFunction.getLanguae(MainActivity.this, R.string.DIALOG_BUTTON_CLOSE,
                                                    "DAIALOG_BUTTON_CLOSE"), null)
									.setCancelable(false).show();
						}
					}
				});
			} else {
				// エラー表示
				handler.post(new Runnable() {
					public void run() {
						// Proxy credentials entered after a 407 resume by retrying the login
						// through passCheck.
						if ("407".equals(strResult[0])) {
							ProxySetting(Login_Proxy_Setting);
						} else if ("1565".equals(strResult[0])) {
							SSLSetting(strResult[1], Application_proxy_Setting);
						} else {

							GetPref();
							// エラーメッセージ表示
							textErrorMessage(
									CommonFunction.getLanguae(
											MainActivity.this,
											R.string.SIGN_IN_INFO,
											"SIGN_IN_INFO"),
									CommonFunction.getErrStatusCode(
											strResult[0], getBaseContext()));

							AlertMessage("Result:" + strResult[0], strResult[1]);
						}
					}
				});
			}
		} catch (final Exception ex) {
			CommonFunction.GenerateLog(ex.getMessage());
		}

		// Dismissed on the worker after every outcome. The success branch also dismisses it on the
		// UI thread.
		CommonFunction.DeleteProgressDialog();
	}


	/**
	 * Returns the index of the first front-facing camera, or -1 when there is none. With a back
	 * camera at index 0 and a front one at index 1, it returns 1.
	 */
	int getFrontCameraId(){

		Camera.CameraInfo ci = new Camera.CameraInfo();

		for (int i = 0 ; i < Camera.getNumberOfCameras(); i++) {

			Camera.getCameraInfo(i, ci);

			if (ci.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) return i;

		}

		return -1; // No front-facing camera found
	}

	/**
	 * Shows the server's SSL message between two localized parts. Continue sets the proxy
	 * preference at index 2 to 1 and resumes: Application_proxy_Setting goes to passCheck and
	 * Login_Proxy_Setting to setPassWord. Every caller in this class passes
	 * Application_proxy_Setting, so continuing always retries the login. Cancel does nothing.
	 */
	private void SSLSetting(String message, int setting) {

		String msg = "";

		msg = CommonFunction.getLanguae(MainActivity.this,
				R.string.ERROR_SSL_MESSAGE_FRONT, "ERROR_SSL_MESSAGE_FRONT")
				+ message
				+ CommonFunction.getLanguae(MainActivity.this,
						R.string.ERROR_SSL_MESSAGE_BEHIND,
						"ERROR_SSL_MESSAGE_BEHIND");

		final AlertDialog.Builder alertDlg = new AlertDialog.Builder(
				MainActivity.this);
		alertDlg.setTitle(CommonFunction.getLanguae(MainActivity.this,
				R.string.ERROR_SSL_TITLE, "ERROR_SSL_TITLE"));
		alertDlg.setMessage(msg);
		alertDlg.setPositiveButton(CommonFunction.getLanguae(MainActivity.this,
				R.string.DIALOG_BUTTON_CONTINUE, "DAIALOG_BUTTON_CONTINUE"),
				new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog,
							final int which) {

						SharedPreferences.Editor editor;
						editor = pref.edit();

						editor.putString(
								getResources().getStringArray(
										R.array.preference_ary_proxy)[2], "1");
						editor.commit();

						if (setting == Application_proxy_Setting) {
							passCheck();
						} else if (setting == Login_Proxy_Setting) {
							setPassWord();
						}

					}
				});

		alertDlg.setNegativeButton(CommonFunction.getLanguae(MainActivity.this,
				R.string.DIALOG_BUTTON_CANCEL, "DAIALOG_BUTTON_CANCEL"),
				new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog,
							final int which) {
					}
				});

		alertDlg.setCancelable(false);
		alertDlg.create();
		alertDlg.show();
	}

	/**
	 * First step of setting the lock code before the browser opens. An entry that is not exactly
	 * four characters reopens the dialog with the error added under a star, and cancel leaves the
	 * browser unopened.
	 */
	private void LockPasssSet(final Intent intent, String errmsg) {

		String message = CommonFunction.getLanguae(MainActivity.this,
				R.string.LOCK_MESSAGE_LOGIN, "LOCK_MESSAGE_LOGIN");

		if (!"".equals(errmsg)) {
			message = message + "\n\n*" + errmsg;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

		builder.setTitle(CommonFunction.getLanguae(MainActivity.this,
				R.string.LOCK_TITLE, "LOCK_TITLE"));

		builder.setMessage(message);

		LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
		View v = inflater.inflate(R.layout.input_dialog, null);
		final EditText editText = (EditText) v.findViewById(R.id.editText);
		editText.setInputType(0x81);
		builder.setView(v);

		builder.setPositiveButton(CommonFunction.getLanguae(MainActivity.this,
				R.string.DIALOG_BUTTON_OK, "OK"),
				new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog,
							int whichButton) {

						final String inputStr = editText.getText().toString();

						// Only the length is checked, so any four characters move on to
						// confirmation.
						if (inputStr.length() != 4) {

							String msg = CommonFunction.getLanguae(
									MainActivity.this, R.string.ERROR_LOCK,
									"ERROR_LOCK");

							LockPasssSet(intent, msg);

						} else {

							dialog.dismiss();
							LockPasssSetMore(intent, inputStr);
						}
					}
				});

		builder.setNegativeButton(CommonFunction.getLanguae(MainActivity.this,
				R.string.DIALOG_BUTTON_CANCEL, "DAIALOG_BUTTON_CANCEL"), null);

		builder.setCancelable(false);
		builder.show();
	}

	/**
	 * Confirmation step for the lock code. A mismatch restarts from LockPasssSet with the mismatch
	 * error, so both entries are asked for again. A match stores the code at index 0 and starts
	 * the browser intent.
	 */
	private void LockPasssSetMore(final Intent intent, final String OK_STR) {

		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

		builder.setTitle(CommonFunction.getLanguae(MainActivity.this,
				R.string.LOCK_TITLE, "LOCK_TITLE"));

		String msg = CommonFunction.getLanguae(MainActivity.this,
				R.string.LOCK_MESSAGE_MORE, "LOCK_MESSAGE_MORE");

		builder.setMessage(msg);

		LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
		View v = inflater.inflate(R.layout.input_dialog, null);
		final EditText editText = (EditText) v.findViewById(R.id.editText);
		editText.setInputType(0x81);
		builder.setView(v);

		builder.setPositiveButton(CommonFunction.getLanguae(MainActivity.this,
				R.string.DIALOG_BUTTON_OK, "OK"),
				new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog,
							int whichButton) {

						final String inputStr = editText.getText().toString();

						if (OK_STR.equals(inputStr) == false) {

							String msg = CommonFunction.getLanguae(
									MainActivity.this,
									R.string.ERROR_LOCK_MORE,
									"ERROR_LOCK_MORE");

							LockPasssSet(intent, msg);

						} else {

							dialog.dismiss();

							SharedPreferences.Editor editor1;
							editor1 = pref.edit();

							editor1.putString(
									getResources().getStringArray(
											R.array.preference_ary_security_code)[0],
									inputStr);
							editor1.commit();

							startActivity(intent);
						}
					}
				});

		builder.setNegativeButton(CommonFunction.getLanguae(MainActivity.this,
				R.string.DIALOG_BUTTON_CANCEL, "DAIALOG_BUTTON_CANCEL"), null);

		builder.setCancelable(false);
		builder.show();
	}

	/**
	 * Holds the start screen behind the stored lock code. The dialog has only OK and cannot be
	 * cancelled, so the only way on is for SecurityCodeCheck to accept the entry.
	 */
	private void SecurityCodeAlertDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

		builder.setTitle(CommonFunction.getLanguae(MainActivity.this,
				R.string.LOCK_IMPUT, "LOCK_IMPUT"));

		LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
		View v = inflater.inflate(R.layout.input_dialog, null);
		final EditText editText = (EditText) v.findViewById(R.id.editText);
		editText.setInputType(0x81);
		builder.setView(v);

		builder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog,
							int whichButton) {
						SecurityCodeCheck(editText.getText().toString());
					}
				});

		builder.setCancelable(false);
		builder.show();

		// Asks for the soft keyboard to show together with the prompt.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}

	/**
	 * Shows a fixed error dialog with a single close button.
	 */
	private void FederationType_Error() {

		new AlertDialog.Builder(MainActivity.this)
				.setTitle(
						CommonFunction.getLanguae(MainActivity.this,
								R.string.LOGIN_ERR_403, "LOGIN_ERR_403"))
				.setMessage(
						CommonFunction
								.getLanguae(
										MainActivity.this,
										R.string.ERROR_MESSAGE_FEDRERATIONYPE,
										"ERROR_MESSAGE_FEDRERATIONYPE"))
				.setPositiveButton(CommonFunction.getLanguae(MainActivity.this, R.string.DIALOG_BUTTON_CLOSE,
                                "DAIALOG_BUTTON_CLOSE"), null).setNegativeButton(null, null)
				.setCancelable(false).show();
	}

	/**
	 * Shown when login succeeds but the result carries an empty password.
	 */
	private void SSO_PassWord_NULL() {
		new AlertDialog.Builder(MainActivity.this)
				.setTitle(
						CommonFunction.getLanguae(MainActivity.this,
								R.string.LOGIN_ERR_403, "LOGIN_ERR_403"))
				.setMessage(
						CommonFunction.getLanguae(MainActivity.this,
								R.string.ERROR_SSO_PASSWORD_NULL,
								"ERROR_SSO_PASSWORD_NULL"))
				.setPositiveButton(CommonFunction.getLanguae(MainActivity.this, R.string.DIALOG_BUTTON_CLOSE,
                                "DAIALOG_BUTTON_CLOSE"), null).setNegativeButton(null, null)
				.setCancelable(false).show();
	}

	/**
	 * Starts cookie sync and keeps cookies accepted, then removes expired cookies, session cookies
	 * and finally all cookies, leaving the store empty.
	 */
	private void cookies() {
		CookieSyncManager.createInstance(MainActivity.this);
		CookieSyncManager.getInstance().startSync();
		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance().removeExpiredCookie();
		CookieManager.getInstance().removeSessionCookie();
		CookieManager.getInstance().removeAllCookie();
	}

	/**
	 * Compares the entry with securitycode. A match shows the login controls and stores RELEASE at
	 * index 1, which stays until onPause clears it. A mismatch opens the same kind of prompt with
	 * the error text, and that prompt calls back here, so the user retries until the code matches.
	 */
	private void SecurityCodeCheck(String checkcode) {

		if (checkcode.equals(securitycode)) {
			// パスコード正解
			btnLogin.setVisibility(View.VISIBLE);
			textMailAddress.setVisibility(View.VISIBLE);
			textDeviceRegist.setVisibility(View.VISIBLE);
			textError.setVisibility(View.VISIBLE);

			SharedPreferences.Editor editor;
			editor = pref.edit();

			editor.putString(
					getResources().getStringArray(
							R.array.preference_ary_security_code)[1], "RELEASE");
			editor.commit();

			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		} else {
			// パスコード不正解
			AlertDialog.Builder builder = new AlertDialog.Builder(
					MainActivity.this);

			builder.setTitle(CommonFunction.getLanguae(MainActivity.this,
					R.string.LOCK_IMPUT, "LOCK_IMPUT"));

			String msg = CommonFunction.getLanguae(MainActivity.this,
					R.string.ERROR_LOCK_MORE, "ERROR_LOCK_MORE");

			builder.setMessage(msg);

			LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
			View v = inflater.inflate(R.layout.input_dialog, null);
			final EditText editText = (EditText) v.findViewById(R.id.editText);
			editText.setInputType(0x81);
			builder.setView(v);

			builder.setPositiveButton(CommonFunction.getLanguae(
					MainActivity.this, R.string.DIALOG_BUTTON_OK, "OK"),
					new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog,
								int whichButton) {
							SecurityCodeCheck(editText.getText().toString());
						}
					});

			builder.setCancelable(false);
			builder.show();

			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}
	}

	/**
	 * クライアント証明書申請
	 */
	private void RequestClientCertClicked() {

		try {

			// A default account is required, otherwise a notice about the empty mail address
			// appears.
			if ("".equals(sUserID)) {
				new AlertDialog.Builder(MainActivity.this)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(
								CommonFunction.getLanguae(
										MainActivity.this,
										R.string.MAIN_MENU_REQUEST_CLIENTCERT,
										"MAIN_MENU_REQUEST_CLIENTCERT"))
						.setMessage(
								CommonFunction.getLanguae(MainActivity.this,
										R.string.MAIL_ENPTY, "MAIL_ENPTY"))
						.setPositiveButton(CommonFunction.getLanguae(MainActivity.this, R.string.DIALOG_BUTTON_CLOSE,
                                "DIALOG_BUTTON_CLOSE"), null)
						.setNegativeButton(null, null).setCancelable(false)
						.show();
			} else {
				String macAddress = CommonFunction
						.getMacAddress(MainActivity.this);

				String uuid = CommonFunction.getUUID(MainActivity.this);

                // A device with neither a MAC address nor a UUID cannot apply.
                if ("".equals(macAddress) && "".equals(uuid)) {
					MacAddressErrorMessage();
					return;
				}

				// showDialog builds dialog 0 through onCreateDialog and shows it, so its positive
				// button exists and can take the listener below, which keeps the dialog open while
				// the comment is empty.
				showDialog(0);

				// 申請コメント入力ダイアログ
				Button btn = dlgComment.getButton(DialogInterface.BUTTON_POSITIVE);
				btn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (!"".equals(editComment.getText().toString())) {
							sApplyComment = editComment.getText().toString();
							// removeDialog discards the dialog so that the next showDialog(0)
							// rebuilds it with an empty comment field.
							removeDialog(0);
							// API起動
							RequestClientCert();
						}
					}
				});
			}
		} catch (Exception ex) {

			CommonFunction.GenerateLog(ex.getMessage());
		}
	}

	/**
	 * Saves user, reloads the account and sends the certificate request on a worker. Result 0
	 * stores the certificate apply key and approval status and clears the old comment, and result
	 * 1 shows the request's error message. 9, 407, 1565 and other codes follow the same handling
	 * as the other requests.
	 */
	private void RequestClientCert() {

		try {
			// Saved before GetPref so that the reload reads the current row.
			user.setId(UserNumber);
			helpers.update(user);
			GetPref();

			CommonFunction.CreateProgressDialog(CommonFunction
					.getLanguae(MainActivity.this,
							R.string.PROGRESS_BER_AUTH, "PROGRESS_BER_AUTH"),
					MainActivity.this);

			handler = new Handler();
			Thread thread = new Thread(new Runnable() {
				public void run() {
					String[] strResult;
					try {

						requestClientCert = new ClientCertRequestAPI(
								MainActivity.this);

						requestClientCert.setUid(sUserID, sTenant, sUserAgent);
						requestClientCert.setApplyComment(sApplyComment);
						requestClientCert.setLatitude(sLatitude);
						requestClientCert.setLongitude(sLongitude);
						requestClientCert.setUserAgent(sUserAgent);

						strResult = requestClientCert.ApiRequest(proxy);

						if ("1".equals(strResult[0])) {
							// リクエスト失敗
							handler.post(new Runnable() {
								public void run() {
									GetPref();
									new AlertDialog.Builder(MainActivity.this)
											.setTitle(
													CommonFunction
															.getLanguae(
																	MainActivity.this,
																	R.string.MAIN_MENU_REQUEST_CLIENTCERT,
																	"MAIN_MENU_REQUEST_CLIENTCERT"))
											.setMessage(
													requestClientCert
															.getErrorMessage())
											.setPositiveButton(
													CommonFunction
															.getLanguae(
																	MainActivity.this,
																	R.string.DIALOG_BUTTON_CLOSE,
                                                                    "DAIALOG_BUTTON_CLOSE"),
													new DialogInterface.OnClickListener() {
														public void onClick(
																final DialogInterface dialog,
																final int which) {
														}
													}).setCancelable(false)
											.show();

									AlertMessage("Result:" + strResult[0],
											strResult[1]);
								}
							});
						} else if ("9".equals(strResult[0])) {
							// エラー表示
							handler.post(new Runnable() {
								public void run() {
									GetPref();
									// エラーメッセージ表示
									textErrorMessage(
											CommonFunction
													.getLanguae(
															MainActivity.this,
															R.string.MAIN_MENU_REQUEST_CLIENTCERT,
															"MAIN_MENU_REQUEST_CLIENTCERT"),
											CommonFunction
													.getLanguae(
															MainActivity.this,
															R.string.ERROR_DEVICE_RESIST,
															"ERROR_DEVICE_RESIST"));

									AlertMessage("Result:" + strResult[0],
											strResult[1]);
								}
							});
						} else if ("0".equals(strResult[0])) {
							// 正常終了
							handler.post(new Runnable() {
								public void run() {
									user.setId(UserNumber);
									user.setClientCertApplyKey(requestClientCert
											.getClientCertApplyKey());
									String message = CommonFunction
											.getLanguae(
													MainActivity.this,
													R.string.REQUEST_CLIENTCERT_API_OK,
													"REQUEST_CLIENTCERT_API_OK");
									user.setClientCertApprovalStatus(requestClientCert
											.getClientCertApprovalStatus());
									user.setClientCertApprovalComment("");
									helpers.update(user);
									GetPref();
									// エラーメッセージ表示
									textErrorMessage(
											CommonFunction
													.getLanguae(
															MainActivity.this,
															R.string.MAIN_MENU_REQUEST_CLIENTCERT,
															"MAIN_MENU_REQUEST_CLIENTCERT"),
											message);

									AlertMessage("Result:" + strResult[0],
											strResult[1]);
								}
							});
						} else {
							// エラー表示
							handler.post(new Runnable() {
								public void run() {
									Log.d("", "ApiRequest:strResult[0]:"
											+ strResult[0]);
									if ("407".equals(strResult[0])) {
										ProxySetting(Application_proxy_Setting);
									} else if ("1565".equals(strResult[0])) {
										SSLSetting(strResult[1],
												Application_proxy_Setting);
									} else {
										GetPref();
										// エラーメッセージ表示
										textErrorMessage(
												CommonFunction
														.getLanguae(
																MainActivity.this,
																R.string.MAIN_MENU_REQUEST_CLIENTCERT,
																"MAIN_MENU_REQUEST_CLIENTCERT"),
												CommonFunction
														.getErrStatusCode(
																strResult[0],
																getBaseContext()));

										AlertMessage("Result:" + strResult[0],
												strResult[1]);
									}
								}
							});
						}
					} catch (Exception ex) {
						CommonFunction.GenerateLog(ex.getMessage());
					}
					CommonFunction.DeleteProgressDialog();
				}
			});
			thread.start();
		} catch (Exception e) {
			CommonFunction.GenerateLog(e.getMessage());
			textErrorMessage(CommonFunction.getLanguae(MainActivity.this,
					R.string.MAIN_MENU_REQUEST_CLIENTCERT,
					"MAIN_MENU_REQUEST_CLIENTCERT"), e.getMessage());
		}
	}

	/**
	 * クライアント証明書インストール
	 */
	private void InstallClientCertClicked() {
		if ("".equals(sUserID)) {
			new AlertDialog.Builder(MainActivity.this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(
							CommonFunction.getLanguae(MainActivity.this,
									R.string.MAIN_MENU_REQUEST_CLIENTCERT,
									"MAIN_MENU_REQUEST_CLIENTCERT"))
					.setMessage(
							CommonFunction.getLanguae(MainActivity.this,
									R.string.MAIL_ENPTY, "MAIL_ENPTY"))
					.setPositiveButton(CommonFunction.getLanguae(MainActivity.this, R.string.DIALOG_BUTTON_CLOSE,
                                    "DIALOG_BUTTON_CLOSE"), null)
					.setNegativeButton(null, null).setCancelable(false).show();
		} else {
			// Dialog 1 asks for the request code, and the listener set below keeps it open until a
			// code is entered.
			showDialog(1);
			// リクエストコード入力ダイアログ
			Button btn = dlgRequestCode.getButton(DialogInterface.BUTTON_POSITIVE);
			btn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// An empty request code leaves the dialog open, because this listener replaces
					// the default dismiss.
					if (!"".equals(tbxRequestCode.getText().toString())) {
						sRequestCode = tbxRequestCode.getText().toString();
						removeDialog(1);
						// API起動
						try {

							// Joins the identifiers with a comma. A MAC address M and a UUID U
							// give M,U. Without a MAC address only U is sent, and without a UUID
							// only M.
							String macAddress = CommonFunction
									.getMacAddress(MainActivity.this);
							String uuid = CommonFunction
									.getUUID(MainActivity.this);
							if (!"".equals(uuid)) {
								if (!"".equals(macAddress)) {
									macAddress += ",";
								}
								macAddress += uuid;
							}

							// Re-applies the user-agent suffix check in case setup did not run.
							if (sUserAgent.endsWith("/CalrarelSecurityBrowser") == false) {
								sUserAgent += "/CalrarelSecurityBrowser";
							}

							String myUID = sUserID;
							String rootUrl = MainActivity.this
									.getString(R.string.root_url);
							String installCertApiUrl = MainActivity.this
									.getString(R.string.install_clientcert_api_url);
							Context cont = MainActivity.this;
							String gmtDatetimeStr;
							String md5KeyStr;
							String md5Str;
							String ck;

							// ck is the MD5 of the user ID, the date-time from
							// CommonFunction.getGMTDateTime for the root URL, and the app key,
							// concatenated in that order.
							gmtDatetimeStr = CommonFunction.getGMTDateTime(
									cont, rootUrl, sUserAgent, 0);
							md5KeyStr = MainActivity.this
									.getString(R.string.md5_key);
							md5Str = MD5.digestMd5(myUID + gmtDatetimeStr
									+ md5KeyStr);
							ck = md5Str;

							// The tenant replaces @TENANT@ in the install path, which is then
							// appended to the root URL.
							String requestUrl = rootUrl
									+ installCertApiUrl.replaceAll("@TENANT@",
											sTenant);

							// Sets the process-wide default Authenticator. It answers only proxy
							// challenges, using the stored proxy user and password, and declines
							// all others.
							if (proxy != null
									&& !"".equals(proxy.getHost())
									&& !"".equals(proxy.getUser())) {
								Authenticator.setDefault(
										new java.net.Authenticator() {
											protected PasswordAuthentication getPasswordAuthentication() {
												if (getRequestorType() != RequestorType.PROXY) {
													return null;
												}
												return new PasswordAuthentication(
														proxy.getUser(),
														proxy.getPass()
																.toCharArray());
											}
										});
							}
							OkHttpClient httpClient = new OkHttpClient.Builder().build();
							FormBody requestBody = new FormBody.Builder()
									.add("uid", myUID)
									.add("appid", MainActivity.this
											.getString(R.string.application_id))
									.add("ck", ck)
									.add("request_code", sRequestCode)
									.add("device_distinguish_ids", macAddress)
									.add("app_version",
											CommonFunction
													.getVersionCode(MainActivity.this))
									.add("target_type", "android")
									.add("output_format", "JSON")
									.add("latitude", sLatitude)
									.add("longitude", sLongitude).build();

							Request request = new Request.Builder().url(requestUrl)
									.post(requestBody)
									.header("User-Agent", sUserAgent)
									.build();

							// enqueue returns at once and both callbacks run on an OkHttp
							// background thread, so every dialog goes through a Handler on the
							// main looper.
							Call call = httpClient.newCall(request);
							// 非同期通信
							call.enqueue(new Callback() {
								@Override
								public void onFailure(Call call, final IOException e) {
									final Context context = MainActivity.this;
									final String msg = e.getMessage()
											.toString();
									Log.d("failure", msg);
									Handler h = new Handler(context.getMainLooper());
									h.post(new RunnableWithMessage(msg) {
										@Override
										public void run() {
											// エラー表示
											textErrorMessage(
													CommonFunction
															.getLanguae(
																	context,
																	R.string.MAIN_MENU_INSTALL_CLIENTCERT,
																	"MAIN_MENU_INSTALL_CLIENTCERT"),
													CommonFunction
															.getLanguae(
																	context,
																	R.string.INSTALL_CLIENTCERT_API_FAILED,
																	"INSTALL_CLIENTCERT_API_FAILED")
															+ " "
															+ message);
										}
									});
								}

								@Override
								public void onResponse(Call call, Response httpResponse) throws IOException {
									// The body is read in full as text. Code 0 stores the unique
									// ID and starts the KeyChain install, and any other code shows
									// the server's msg field.
									final String jsonBody = httpResponse.body()
											.string();
									Log.d("", "onResponse");

									try {
										JSONObject resultobjects = new JSONObject(
												jsonBody);
										int code = resultobjects
												.getInt("code");
										// The ID is saved before the install intent starts, so
										// onActivityResult can report it with the INSTALL status.
										if (code == 0) {
											// 取り込み
											user.setId(UserNumber);
											user.setClientCertUniqueID(resultobjects
													.getString("unique_id"));
											helpers.update(user);

											importCertificate(resultobjects);
										} else {
											final Context context = MainActivity.this;
											final String msg = resultobjects
													.getString("msg");
											Handler h = new Handler(
													context.getMainLooper());
											h.post(new RunnableWithMessage(msg) {
												@Override
												public void run() {
													// エラー表示
													textErrorMessage(
															CommonFunction
																	.getLanguae(
																			context,
																			R.string.MAIN_MENU_INSTALL_CLIENTCERT,
																			"MAIN_MENU_INSTALL_CLIENTCERT"),
															CommonFunction
																	.getLanguae(
																			context,
																			R.string.INSTALL_CLIENTCERT_API_FAILED,
																			"INSTALL_CLIENTCERT_API_FAILED")
																	+ " "
																	+ message);
												}
											});

										}
									} catch (Exception e) {
										// A JSON or install failure is logged, and its message is
										// shown the same way as a server error.
										CommonFunction.GenerateLog(e
												.getMessage());

										final Context context = MainActivity.this;
										final String msg = e.getMessage();
										Handler h = new Handler(
												context.getMainLooper());
										h.post(new RunnableWithMessage(msg) {
											@Override
											public void run() {
												// エラー表示
												textErrorMessage(
														CommonFunction
																.getLanguae(
																		context,
																		R.string.MAIN_MENU_INSTALL_CLIENTCERT,
																		"MAIN_MENU_INSTALL_CLIENTCERT"),
														CommonFunction
																.getLanguae(
																		context,
																		R.string.INSTALL_CLIENTCERT_API_FAILED,
																		"INSTALL_CLIENTCERT_API_FAILED")
																+ " "
																+ message);
											}
										});
									}
								}
							});
						} catch (Exception ex) {
							CommonFunction.GenerateLog(ex.getMessage());
							textErrorMessage(
									CommonFunction.getLanguae(MainActivity.this,
											R.string.MAIN_MENU_INSTALL_CLIENTCERT,
											"MAIN_MENU_INSTALL_CLIENTCERT"),
									ex.getMessage());
						}
					}
				}
			});
		}
	}

	/**
	 * クライアント証明書取り込み
	 * 
	 * @param resultobjects
	 * @throws JSONException
	 */
	private void importCertificate(JSONObject resultobjects)
			throws JSONException {
		// クライアント証明書の取り込み
		try {
			// For kind cer the decoded bytes go to the installer as a single certificate, and any
			// other kind is sent as a PKCS#12 bundle.
			String kind = resultobjects.getString("certificate_kind");
			String cn = "";
			// Builds a suggested name from the subject. Spaces around commas and equals signs are
			// removed, everything from DC= or OU= onward is cut together with the comma before it,
			// CN= is dropped, ,O= becomes an underscore and dots become underscores. For example,
			// CN = a.b, O = Org, OU = Unit gives a_b_Org.
			if (resultobjects.has("certificate_subject") 
					&& !"".equals(resultobjects.getString("certificate_subject"))) {
				cn = resultobjects.getString("certificate_subject");
				cn = cn.replaceAll(", ", ",");
				cn = cn.replace(" =", "=");
				cn = cn.replace("= ", "=");
				int indexDC = cn.indexOf("DC=");
				// A DC= or OU= at position 0 is not cut, because the check needs an index above 0.
				if (indexDC > 0) {
					cn = cn.substring(0, indexDC - 1);
				}
				int indexOU = cn.indexOf("OU=");
				if (indexOU > 0) {
					cn = cn.substring(0, indexOU - 1);
				}
				cn = cn.replace("CN=", "");
				cn = cn.replace(",O=", "_");
				cn = cn.replace(".", "_");
			}

			String client = resultobjects.getString("certificate");

			byte[] der = Base64.decode(client, Base64.DEFAULT);
			Intent certificateSelectionIntent = KeyChain.createInstallIntent();
			if ("cer".equals(kind)) {
				certificateSelectionIntent.putExtra(KeyChain.EXTRA_CERTIFICATE,
						der);
			} else {
				certificateSelectionIntent.putExtra(
						KeyChain.EXTRA_PKCS12, der);
			}
			// Without a usable subject, the installer proposes its own name.
			if ("".equals(cn) == false) {
				certificateSelectionIntent.putExtra(KeyChain.EXTRA_NAME, cn);
			}

			// The result returns through onActivityResult with REQUESTCODE_CLIENTCERTINSTALL.
			startActivityForResult(certificateSelectionIntent,
					REQUESTCODE_CLIENTCERTINSTALL);
		} catch (JSONException e) {
			throw e;
		}
	}

	/**
	 * 機種判別ID登録
	 */
	private void DeviceRegistClicked() {
		try {

			// Needs a default account and some device identifier. It then chains a confirmation,
			// comment dialog 0 and setPassWord, which leads to DeviceRegist.
			if ("".equals(sUserID)) {
				new AlertDialog.Builder(MainActivity.this)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(
								CommonFunction.getLanguae(
										MainActivity.this,
										R.string.MAIN_MENU_DEVICE_RESIST,
										"MAIN_MENU_DEVICE_RESIST"))
						.setMessage(
								CommonFunction.getLanguae(MainActivity.this,
										R.string.MAIL_ENPTY, "MAIL_ENPTY"))
						.setPositiveButton(CommonFunction.getLanguae(MainActivity.this, R.string.DIALOG_BUTTON_CLOSE,
                                        "DAIALOG_BUTTON_CLOSE"), null)
						.setNegativeButton(null, null).show();
			} else {

				String macAddress = CommonFunction
						.getMacAddress(MainActivity.this);

				String uuid = CommonFunction.getUUID(MainActivity.this);

				if ("".equals(macAddress) && "".equals(uuid)) {
					MacAddressErrorMessage();
					return;
				}

				new AlertDialog.Builder(MainActivity.this)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(
								CommonFunction.getLanguae(
										MainActivity.this,
										R.string.MAIN_MENU_DEVICE_RESIST,
										"MAIN_MENU_DEVICE_RESIST"))
						.setMessage(
								CommonFunction.getLanguae(
										MainActivity.this,
										R.string.DEVICE_RESIST_MESSAGE,
										"DEVICE_RESIST_MESSAGE"))
						.setPositiveButton(
								CommonFunction.getLanguae(MainActivity.this,
										R.string.DIALOG_BUTTON_REGIST,
										"DAIALOG_BUTTON_REGIST"),
								new DialogInterface.OnClickListener() {
									public void onClick(
											final DialogInterface dialog,
											final int which) {
										// The comment dialog is shown before its button is
										// rewired, for the same reason as in
										// RequestClientCertClicked.
										showDialog(0);
										// 申請コメント入力ダイアログ
										Button btn = dlgComment
												.getButton(DialogInterface.BUTTON_POSITIVE);
										btn.setOnClickListener(new OnClickListener() {
											@Override
											public void onClick(View v) {
												if (!"".equals(editComment
														.getText().toString())) {
													sApplyComment = editComment
															.getText()
															.toString();
													removeDialog(0);
													// PassWord入力ダイアログ
													setPassWord();
												}
											}
										});
									}
								})
						.setNegativeButton(
								CommonFunction.getLanguae(MainActivity.this,
										R.string.DIALOG_BUTTON_CANCEL,
										"DAIALOG_BUTTON_CANCEL"),
								new DialogInterface.OnClickListener() {
									public void onClick(
											final DialogInterface dialog,
											final int which) {
									}
								}).setCancelable(false).show();
			}

		} catch (Exception ex) {
			CommonFunction.GenerateLog(ex.getMessage());
		}
	}

	/**
	 * アカウント一覧
	 */
	private void AccountListClicked() {
		// Opens the account list. Any failure is only logged.
		try {
			Intent intent = new Intent(this, AccountListActivity.class);
			startActivity(intent);
		} catch (Exception ex) {
			CommonFunction.GenerateLog(ex.getMessage());
		}
	}

	/**
	 * Shows the MAC address and the UUID on separate lines in a text field with an OK button that
	 * does nothing, or shows an error when both are empty.
	 */
	private void MacAddress() {
		String macAddress = CommonFunction.getMacAddress(MainActivity.this);
		String uuid = CommonFunction.getUUID(MainActivity.this);
		if ("".equals(macAddress) && "".equals(uuid)) {
			MacAddressErrorMessage();
		} else {
			if (!"".equals(uuid)) {
				if (!"".equals(macAddress)) {
					macAddress += "\n";
				}
				macAddress += uuid;
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(
					MainActivity.this);
			builder.setTitle(CommonFunction.getLanguae(MainActivity.this,
					R.string.DEVICE_DISTINGUISH_ID_TITLE,
					"DEVICE_DISTINGUISH_ID_TITLE"));
			LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
			View v = inflater.inflate(R.layout.input_dialog, null);
			EditText editText = (EditText) v.findViewById(R.id.editText);
			editText.setText(macAddress);
			builder.setView(v);
			builder.setPositiveButton(CommonFunction.getLanguae(
					MainActivity.this, R.string.DIALOG_BUTTON_OK, "OK"),
					new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog,
								int whichButton) {
						}
					});
			builder.setCancelable(false);
			builder.show();
		}
	}

	/**
	 * 機種判別パスワード入力ダイアログ
	 */
	private void setPassWord() {
		// A stored password is reused directly. Otherwise the typed password is passed on, even
		// when it is empty.
		if ("".equals(sPassword)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					MainActivity.this);
			builder.setTitle(CommonFunction.getLanguae(MainActivity.this,
					R.string.PASSWORD_IMPUT_TITLE, "PASSWORD_IMPUT_TITLE"));
			LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
			View v = inflater.inflate(R.layout.input_dialog, null);
			final EditText editText = (EditText) v.findViewById(R.id.editText);
			editText.setInputType(0x81);
			builder.setView(v);

			builder.setPositiveButton(CommonFunction.getLanguae(
					MainActivity.this, R.string.DIALOG_BUTTON_OK, "OK"),
					new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog,
								int whichButton) {
							DeviceRegist(editText.getText().toString());
						}
					});

			builder.setNegativeButton(CommonFunction.getLanguae(
					MainActivity.this, R.string.DIALOG_BUTTON_CANCEL,
					"DAIALOG_BUTTON_CANCEL"), null);

			builder.setCancelable(false);
			builder.show();
		} else {
			DeviceRegist(sPassword);
		}
	}

	/**
	 * DeviceRegistAPI
	 * 
	 * @param pass
	 */
	private void DeviceRegist(String pass) {
		// Saves user and reloads the account so that sPassword holds the stored password. The
		// argument fills it only when that value is empty.
		try {
			user.setId(UserNumber);
			helpers.update(user);
			GetPref();

			if ("".equals(sPassword)) {
				sPassword = pass;
			}

			CommonFunction.CreateProgressDialog(CommonFunction
					.getLanguae(MainActivity.this,
							R.string.PROGRESS_BER_AUTH, "PROGRESS_BER_AUTH"),
					MainActivity.this);

			handler = new Handler();

			// The worker runs this activity's own run method, which sends the registration
			// request.
			thread = new Thread(this);
			thread.start();
		} catch (Exception ex) {

			CommonFunction.GenerateLog(ex.getMessage());

		}
	}

	/**
	 * Menu path for setting the lock code. Exactly four characters lead to a confirmation, and
	 * anything else shows an input error and ends. The keyboard is forced visible whenever the
	 * field gains focus.
	 */
	private void createLockCode() {

		final EditText editText = new EditText(MainActivity.this);
		editText.setInputType(0x81);
		final AlertDialog dlg = new AlertDialog.Builder(MainActivity.this)
				.setTitle(
						CommonFunction.getLanguae(MainActivity.this,
								R.string.MAIN_MENU_LOCK, "MAIN_MENU_LOCK"))
				.setMessage(
						CommonFunction.getLanguae(MainActivity.this,
								R.string.PASS_NEW_MESSAGE, "PASS_NEW_MESSAGE"))
				.setView(editText)
				.setCancelable(false)
				.setPositiveButton(
						CommonFunction.getLanguae(MainActivity.this,
								R.string.DIALOG_BUTTON_OK, "OK"),
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									final int which) {
								if (editText.getText().toString().length() == 4) {

									createLockCodeConfirmation(editText.getText()
											.toString());
								} else {
									new AlertDialog.Builder(MainActivity.this)
											.setTitle(
													CommonFunction
															.getLanguae(
																	MainActivity.this,
																	R.string.INPUT_ERR,
																	"INPUT_ERR"))
											.setMessage(
													CommonFunction
															.getLanguae(
																	MainActivity.this,
																	R.string.ERROR_LOCK,
																	"ERROR_LOCK"))
											.setPositiveButton(
													CommonFunction
															.getLanguae(
																	MainActivity.this,
																	R.string.DIALOG_BUTTON_CLOSE,
                                                                    "DAIALOG_BUTTON_CLOSE"),
													new DialogInterface.OnClickListener() {
														public void onClick(
																final DialogInterface dialog,
																final int which) {
														}
													}).setCancelable(false)
											.show();

								}
							}
						})
				.setNegativeButton(
						CommonFunction.getLanguae(MainActivity.this,
								R.string.DIALOG_BUTTON_CANCEL,
								"DAIALOG_BUTTON_CANCEL"),
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									final int which) {

							}
						}).create();
		editText.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					dlg.getWindow().setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});

		dlg.show();
	}

	/**
	 * Second step of the menu path. A matching entry stores the code at index 0 along with the
	 * root URL under SaveString. A mismatch shows the error and ends, so setting the code starts
	 * over from the menu.
	 */
	private void createLockCodeConfirmation(final String OK_STR) {

		final EditText editText = new EditText(MainActivity.this);
		editText.setInputType(0x81);
		final AlertDialog dlg = new AlertDialog.Builder(MainActivity.this)
				.setTitle(
						CommonFunction.getLanguae(MainActivity.this,
								R.string.MAIN_MENU_LOCK, "MAIN_MENU_LOCK"))
				.setMessage(
						CommonFunction.getLanguae(MainActivity.this,
								R.string.PASS_MESSAGE_MORE, "PASS_MESSAGE_MORE"))
				.setView(editText)
				.setPositiveButton(
						CommonFunction.getLanguae(MainActivity.this,
								R.string.DIALOG_BUTTON_OK, "OK"),
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									final int which) {

								if (editText.getText().toString().equals(OK_STR)) {

									new AlertDialog.Builder(MainActivity.this)
											.setTitle(
													CommonFunction
															.getLanguae(
																	MainActivity.this,
																	R.string.LOCK_COMPLETE,
                                                                    "LOCK_COMPLETE"))
											.setPositiveButton(
													CommonFunction
															.getLanguae(
																	MainActivity.this,
																	R.string.DIALOG_BUTTON_CLOSE,
                                                                    "DAIALOG_BUTTON_CLOSE"),
													new DialogInterface.OnClickListener() {
														public void onClick(
																final DialogInterface dialog,
																final int which) {
														}
													}).setCancelable(false)
											.show();

									SharedPreferences.Editor editor;
									editor = pref.edit();

									editor.putString(
											getResources().getStringArray(
													R.array.preference_ary_security_code)[0],
											editText.getText().toString());
									editor.putString(
											"SaveString",
											MainActivity.this
													.getString(R.string.root_url))
											.commit();
									editor.commit();
								} else {
									new AlertDialog.Builder(MainActivity.this)
											.setTitle(
													CommonFunction
															.getLanguae(
																	MainActivity.this,
																	R.string.INPUT_ERR,
																	"INPUT_ERR"))
											.setMessage(
													CommonFunction
															.getLanguae(
																	MainActivity.this,
																	R.string.ERROR_LOCK_MORE,
                                                                    "ERROR_LOCK_MORE"))
											.setPositiveButton(
													CommonFunction
															.getLanguae(
																	MainActivity.this,
																	R.string.DIALOG_BUTTON_CLOSE,
                                                                    "DAIALOG_BUTTON_CLOSE"),
													new DialogInterface.OnClickListener() {
														public void onClick(
																final DialogInterface dialog,
																final int which) {
														}
													}).setCancelable(false)
											.show();
								}

							}
						})
				.setNegativeButton(
						CommonFunction.getLanguae(MainActivity.this,
								R.string.DIALOG_BUTTON_CANCEL,
								"DAIALOG_BUTTON_CANCEL"),
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									final int which) {
							}
						}).setCancelable(false).create();
		editText.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					dlg.getWindow().setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});
		dlg.show();
	}

	/**
	 * After confirmation, the code at index 0 becomes empty, which onCreate and
	 * onPrepareOptionsMenu treat as unlocked. The root URL is also written under SaveString.
	 */
	private void deleteLockCode() {
		new AlertDialog.Builder(MainActivity.this)
				.setTitle(
						CommonFunction.getLanguae(MainActivity.this,
								R.string.MAIN_MENU_LOCK_DELETE,
								"MAIN_MENU_LOCK_DELETE"))
				.setMessage(
						CommonFunction.getLanguae(MainActivity.this,
								R.string.LOCK_DELETE_MESSAGE,
								"LOCK_DELETE_MESSAGE"))
				.setCancelable(false)
				.setPositiveButton(
						CommonFunction.getLanguae(MainActivity.this,
								R.string.DIALOG_BUTTON_OK, "OK"),
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									final int which) {

								new AlertDialog.Builder(MainActivity.this)
										.setTitle(
												CommonFunction
														.getLanguae(
																MainActivity.this,
																R.string.LOCK_DELETE_TITLE,
                                                                "LOCK_DELETE_TITLE"))
										.setPositiveButton(
												CommonFunction
														.getLanguae(
																MainActivity.this,
																R.string.DIALOG_BUTTON_CLOSE,
                                                                "DAIALOG_BUTTON_CLOSE"),
												new DialogInterface.OnClickListener() {
													public void onClick(
															final DialogInterface dialog,
															final int which) {
													}
												}).setCancelable(false).show();

								SharedPreferences.Editor editor;
								editor = pref.edit();

								editor.putString(
										getResources().getStringArray(
												R.array.preference_ary_security_code)[0],
										"");
								editor.putString(
										"SaveString",
										MainActivity.this
												.getString(R.string.root_url))
										.commit();
								editor.commit();
							}
						})
				.setNegativeButton(
						CommonFunction.getLanguae(MainActivity.this,
								R.string.DIALOG_BUTTON_CANCEL,
								"DAIALOG_BUTTON_CANCEL"),
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									final int which) {
							}
						}).setCancelable(false).show();
	}

	/**
	 * Macアドレスがない場合のエラーメッセージ
	 */
	private void MacAddressErrorMessage() {
		// Shared notice for any action that needs a device identifier when neither a MAC address
		// nor a UUID is available.
		new AlertDialog.Builder(MainActivity.this)
				.setTitle(
						CommonFunction.getLanguae(MainActivity.this,
								R.string.MAC_ADDRESS_TITLE, "MAC_ADDRESS_TITLE"))
				.setMessage(
						CommonFunction.getLanguae(MainActivity.this,
								R.string.ERROR_MAC_ADDRESS, "ERROR_MAC_ADDRESS"))
				.setPositiveButton(
						CommonFunction.getLanguae(MainActivity.this,
								R.string.DIALOG_BUTTON_OK, "OK"),
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									final int which) {
							}
						}).setCancelable(false).create().show();
	}

	/**
	 * Server reason shown under the new-password prompt. It is set before each call to
	 * PasswordExpire.
	 */
	String ErrorMassage;

	/**
	 * First of two prompts for a new password. A non-empty entry becomes sNewPassword and opens
	 * PasswordExpireConf, and an empty one clears it and shows an error. Cancel clears
	 * sNewPassword so that the next login is not treated as a password change.
	 */
	private void PasswordExpire() {
		String message = CommonFunction.getLanguae(MainActivity.this,
				R.string.API_ERR_PASSWORD_NEW, "API_ERR_PASSWORD_NEW");

		if (!"".equals(ErrorMassage)) {
			message = message + "\n\n＊" + ErrorMassage;
		}

		final EditText editText = new EditText(MainActivity.this);
		editText.setInputType(0x81);
		final AlertDialog dlg = new AlertDialog.Builder(
				MainActivity.this)
				.setTitle(
						CommonFunction.getLanguae(MainActivity.this,
								R.string.API_ERR_PASSWORD_EXPIRE,
                                "API_ERR_PASSWORD_EXPIRE"))
				.setMessage(message)
				.setView(editText)
				.setPositiveButton(
						CommonFunction.getLanguae(MainActivity.this,
								R.string.DIALOG_BUTTON_OK, "OK"),
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									final int which) {

								if ("".equals(editText.getText().toString()) == false) {
									sNewPassword = editText.getText().toString();
									PasswordExpireConf();
								} else {

									sNewPassword = "";

									new AlertDialog.Builder(MainActivity.this)
											.setTitle(
													CommonFunction
															.getLanguae(
																	MainActivity.this,
																	R.string.INPUT_ERR,
                                                                    "INPUT_ERR"))
											.setMessage(
													CommonFunction
															.getLanguae(
																	MainActivity.this,
																	R.string.INPUT_ERR_PASSWORD_EMPTY,
                                                                    "INPUT_ERR_PASSWORD_EMPTY"))
											.setPositiveButton(
													CommonFunction
															.getLanguae(
																	MainActivity.this,
																	R.string.DIALOG_BUTTON_CLOSE,
                                                                    "DAIALOG_BUTTON_CLOSE"),
													new DialogInterface.OnClickListener() {
														public void onClick(
																final DialogInterface dialog,
																final int which) {
														}
													}).setCancelable(false)
											.show();
								}

							}
						})
				.setNegativeButton(
						CommonFunction.getLanguae(MainActivity.this,
								R.string.DIALOG_BUTTON_CANCEL,
								"DAIALOG_BUTTON_CANCEL"),
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									final int which) {
								sNewPassword = "";
							}
						}).setCancelable(false).create();
		editText.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					dlg.getWindow().setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});
		dlg.show();
	}

	/**
	 * A matching second entry retries the login through ApiSetting, which shows the
	 * password-change progress text and sends sNewPassword. A mismatch clears it and shows an
	 * error without reopening either prompt.
	 */
	private void PasswordExpireConf() {

		final EditText editText = new EditText(MainActivity.this);
		editText.setInputType(0x81);

		final AlertDialog dlg = new AlertDialog.Builder(
				MainActivity.this)
				.setTitle(
						CommonFunction.getLanguae(MainActivity.this,
								R.string.API_ERR_PASSWORD_EXPIRE,
                                "API_ERR_PASSWORD_EXPIRE"))
				.setMessage(
						CommonFunction.getLanguae(MainActivity.this,
								R.string.API_ERR_PASSWORD_NEW_MORE,
								"API_ERR_PASSWORD_NEW_MORE"))
				.setView(editText)
				.setPositiveButton(
						CommonFunction.getLanguae(MainActivity.this,
								R.string.DIALOG_BUTTON_OK, "OK"),
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									final int which) {

								if (sNewPassword
										.equals(editText.getText().toString())) {
									ApiSetting();
								} else {

									sNewPassword = "";

									new AlertDialog.Builder(MainActivity.this)
											.setTitle(
													CommonFunction
															.getLanguae(
																	MainActivity.this,
																	R.string.INPUT_ERR,
                                                                    "INPUT_ERR"))
											.setMessage(
													CommonFunction
															.getLanguae(
																	MainActivity.this,
																	R.string.API_ERR_PASSWORD_FAILED_title,
																	"API_ERR_PASSWORD_FAILED_title"))
											.setCancelable(false)
											.setPositiveButton(
													CommonFunction
															.getLanguae(
																	MainActivity.this,
																	R.string.DIALOG_BUTTON_CLOSE,
                                                                    "DAIALOG_BUTTON_CLOSE"),
													new DialogInterface.OnClickListener() {
														public void onClick(
																final DialogInterface dialog,
																final int which) {
														}
													}).show();
								}

							}
						})
				.setNegativeButton(
						CommonFunction.getLanguae(MainActivity.this,
								R.string.DIALOG_BUTTON_CANCEL,
								"DAIALOG_BUTTON_CANCEL"),
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									final int which) {
								sNewPassword = "";
							}
						}).setCancelable(false).create();
		editText.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					dlg.getWindow().setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});
		dlg.show();
	}

	/**
	 * Asks for the second-factor code, with the error text under the prompt after sub-code 4. OK
	 * sends whatever was typed, including an empty entry, through ApiSetting.
	 */
	private void TwoAuth(String ErrMessage) {

		String message = CommonFunction.getLanguae(MainActivity.this,
				R.string.API_ERR_TWO_AUTH_MESSAGE,
				"API_ERR_TWO_AUTH_MESSAGE");

		if (!"".equals(ErrMessage)) {
			message = message + "\n\n＊" + ErrMessage;
		}

		final EditText editText = new EditText(MainActivity.this);
		editText.setInputType(0x81);

		final AlertDialog dlg = new AlertDialog.Builder(
				MainActivity.this)
				.setTitle(
						CommonFunction.getLanguae(MainActivity.this,
								R.string.API_ERR_TWO_AUTH_TITLE,
								"API_ERR_TWO_AUTH_TITLE"))
				.setMessage(message)
				.setView(editText)
				.setPositiveButton(
						CommonFunction.getLanguae(MainActivity.this,
								R.string.DIALOG_BUTTON_OK, "OK"),
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									final int which) {

								Two_Auth_Code = editText.getText().toString();
								ApiSetting();
							}
						})
				.setNegativeButton(
						CommonFunction.getLanguae(MainActivity.this,
								R.string.DIALOG_BUTTON_CANCEL,
								"DAIALOG_BUTTON_CANCEL"),
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									final int which) {
							}
						}).setCancelable(false).create();
		editText.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					dlg.getWindow().setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});
		dlg.show();
	}

	/**
	 * Builds dialog 0 for the apply comment and dialog 1 for the request code. Both have a null
	 * positive listener so callers can attach their own after showDialog, and their edit fields
	 * are kept in editComment and tbxRequestCode. Any other ID returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		View view;
		AlertDialog.Builder builder = null;
		switch (id) {
		case 0:
			// 申請コメント入力
			view = LayoutInflater.from(MainActivity.this).inflate(
					R.layout.input_comment, null);
			editComment = (EditText) view.findViewById(R.id.a1_edit_comment);
			builder = new AlertDialog.Builder(MainActivity.this);
			builder.setIcon(android.R.drawable.ic_dialog_info);
			builder.setTitle(CommonFunction.getLanguae(MainActivity.this,
					R.string.DEVICE_RESIST_COMMENT_TITLE,
					"DEVICE_RESIST_COMMENT_TITLE"));
			builder.setView(view);
			builder.setPositiveButton(CommonFunction.getLanguae(
					MainActivity.this, R.string.DIALOG_BUTTON_REGIST,
					"DAIALOG_BUTTON_REGIST"), null);
			builder.setNegativeButton(CommonFunction.getLanguae(
					MainActivity.this, R.string.DIALOG_BUTTON_CANCEL,
					"DAIALOG_BUTTON_CANCEL"), null);
			builder.setCancelable(false);
			dlgComment = builder.create();
			return dlgComment;
		case 1:
			// リクエストコード入力
			view = LayoutInflater.from(MainActivity.this).inflate(
					R.layout.input_requestcode, null);
			tbxRequestCode = (EditText) view.findViewById(R.id.a1_request_code);
			builder = new AlertDialog.Builder(MainActivity.this);
			builder.setIcon(android.R.drawable.ic_dialog_info);
			builder.setTitle(CommonFunction.getLanguae(MainActivity.this,
					R.string.INPUT_REQUEST_CODE_TITLE,
					"INPUT_REQUEST_CODE_TITLE"));
			builder.setView(view);
			builder.setPositiveButton(CommonFunction.getLanguae(
					MainActivity.this, R.string.DIALOG_BUTTON_INSTALL,
					"DIALOG_BUTTON_INSTALL"), null);
			builder.setNegativeButton(CommonFunction.getLanguae(
					MainActivity.this, R.string.DIALOG_BUTTON_CANCEL,
					"DAIALOG_BUTTON_CANCEL"), null);
			builder.setCancelable(false);
			dlgRequestCode = builder.create();
			return dlgRequestCode;
		default:
			break;
		}
		return null;
	}

	/**
	 * Reloads the saved proxy and asks for its user and password, with a clear icon on each field.
	 * OK saves them through Proxydb, reloads, and resumes: Login_Proxy_Setting with passCheck,
	 * Application_proxy_Setting with setPassWord, and Menu_Proxy_Setting with CompletionDialog.
	 * Cancel does nothing.
	 */
	private void ProxySetting(final int SettingCheck) {

		ProxyRefresh();

		String ProxyMessage = "";

		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		LinearLayout all_layout = new LinearLayout(MainActivity.this);
		all_layout.setOrientation(LinearLayout.VERTICAL);

		final Drawable clearIcon;
		// The theme-aware getDrawable overload exists from API level 21, and earlier releases use
		// the older one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			clearIcon = getResources().getDrawable(R.drawable.ic_action_delete, getTheme());
		} else {
			clearIcon = getResources().getDrawable(R.drawable.ic_action_delete);
		}

		LinearLayout User_layout = new LinearLayout(MainActivity.this);
		User_layout.setOrientation(LinearLayout.VERTICAL);
		TextView UserTextView = new TextView(MainActivity.this);
		UserTextView.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
		UserTextView.setHeight(TextView_Height);
		UserTextView.setText(CommonFunction.getLanguae(MainActivity.this,
				R.string.PROXY_USER, "PROXY_USER"));
		final EditText UserEditText = new EditText(MainActivity.this);
		UserEditText.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
		UserEditText.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
		UserEditText.setCompoundDrawablesWithIntrinsicBounds(null, null,
				clearIcon, null);

		LinearLayout Pass_layout = new LinearLayout(MainActivity.this);
		Pass_layout.setOrientation(LinearLayout.VERTICAL);
		TextView PassTextView = new TextView(MainActivity.this);
		PassTextView.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
		PassTextView.setHeight(TextView_Height);
		PassTextView.setText(CommonFunction.getLanguae(MainActivity.this,
				R.string.PROXY_PASSWORD, "PROXY_PASSWORD"));
		final EditText PassWordEditText = new EditText(MainActivity.this);
		PassWordEditText.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
		PassWordEditText.setInputType(0x81);
		PassWordEditText.setCompoundDrawablesWithIntrinsicBounds(null, null,
				clearIcon, null);

		// When proxyCheck() is false, the saved user and password prefill the fields.
		if (!proxy.proxyCheck()) {
			UserEditText.setText(proxy.getUser());
			PassWordEditText.setText(proxy.getPass());
		}

		// Opened from the menu with proxyCheck() true, both fields stay disabled. Only editable
		// fields get the clear-on-touch handler.
		if (SettingCheck == Menu_Proxy_Setting && proxy.proxyCheck()) {
			UserEditText.setEnabled(false);
			PassWordEditText.setEnabled(false);
		} else {
			UserEditText.setEnabled(true);
			PassWordEditText.setEnabled(true);
			setEditTextClean(UserEditText, clearIcon);
			setEditTextClean(PassWordEditText, clearIcon);
		}

		User_layout.addView(UserTextView);
		User_layout.addView(UserEditText);
		Pass_layout.addView(PassTextView);
		Pass_layout.addView(PassWordEditText);
		all_layout.addView(User_layout);
		all_layout.addView(Pass_layout);

		builder.setTitle(CommonFunction.getLanguae(MainActivity.this,
				R.string.PROXY_TITLE, "PROXY_TITLE"));

		// The menu path shows the not-set message when proxyCheck() is true. Every other case
		// names the host and port.
		if (SettingCheck == Menu_Proxy_Setting) {

			if (proxy.proxyCheck()) {

				ProxyMessage = CommonFunction.getLanguae(MainActivity.this,
						R.string.PROXY_MENU_MESSAGE_NOT_SETTING,
						"PROXY_MENU_MESSAGE_NOT_SETTING");

			} else {
				ProxyMessage = CommonFunction.getLanguae(MainActivity.this,
						R.string.PROXY_HOST, "PROXY_HOST")
						+ proxy.getHost()
						+ CommonFunction.getLanguae(MainActivity.this,
								R.string.PROXY_PORT, "PROXY_PORT")
						+ proxy.getPort()
						+ CommonFunction.getLanguae(MainActivity.this,
								R.string.PROXY_MENU_MESSAGE,
								"PROXY_MENU_MESSAGE");
			}

		} else {

			ProxyMessage = CommonFunction.getLanguae(MainActivity.this,
					R.string.PROXY_HOST, "PROXY_HOST")
					+ proxy.getHost()
					+ CommonFunction.getLanguae(MainActivity.this,
							R.string.PROXY_PORT, "PROXY_PORT")
					+ proxy.getPort()
					+ CommonFunction.getLanguae(MainActivity.this,
							R.string.PROXY_MENU_MESSAGE, "PROXY_MENU_MESSAGE");

		}

		builder.setMessage(ProxyMessage);

		builder.setView(all_layout);

		builder.setPositiveButton(
				CommonFunction.getLanguae(MainActivity.this,
						R.string.DIALOG_BUTTON_OK, "DAIALOG_BUTTON_OK"),
				new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog,
							int whichButton) {

						// The entered credentials are set on the proxy loaded at the top, so host
						// and port are saved unchanged.
						proxy.setUser(UserEditText.getText().toString());
						proxy.setPass(PassWordEditText.getText().toString());

						proxydb = new Proxydb(MainActivity.this);
						proxydb.insertorUpdate(proxy);
						proxydb.close();

						ProxyRefresh();

						if (SettingCheck == Login_Proxy_Setting) {
							passCheck();
						} else if (SettingCheck == Application_proxy_Setting) {
							setPassWord();
						} else if (SettingCheck == Menu_Proxy_Setting) {
							CompletionDialog();
						}
					}
				});

		builder.setNegativeButton(
				CommonFunction.getLanguae(MainActivity.this,
						R.string.DIALOG_BUTTON_CANCEL,
                        "DAIALOG_BUTTON_CANCEL"),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});

		builder.setCancelable(false);
		builder.show();
	}

	/**
	 * Confirms that the proxy credentials were saved from the menu.
	 */
	public void CompletionDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

		builder.setTitle(CommonFunction.getLanguae(MainActivity.this,
				R.string.PROXY_TITLE, "PROXY_TITLE"));

		builder.setMessage(CommonFunction.getLanguae(MainActivity.this,
				R.string.PROXY_COMPLETE_MESSAGE, "PROXY_COMPLETE_MESSAGE"));

		builder.setPositiveButton(
				CommonFunction.getLanguae(MainActivity.this,
						R.string.DIALOG_BUTTON_OK, "DAIALOG_BUTTON_OK"),
				new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog,
							int whichButton) {

					}
				});

		builder.setCancelable(false);
		builder.create();
		builder.show();
	}

	/**
	 * Clears the field when a touch ends over the right-hand icon and turns the event into a
	 * cancel. Returning false lets the field handle the touch as well. The hit area runs from the
	 * right edge minus the icon width to the right edge minus the right padding: right 600, icon
	 * 48 and padding 16 give x from 552 to 584.
	 */
	public void setEditTextClean(final EditText edit, final Drawable dRight) {
		edit.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (dRight != null) {
						Rect bounds = dRight.getBounds();
						final int x = (int) event.getX();
						int y = (int) event.getY();
						if (x >= (edit.getRight() - bounds.width())
								&& x <= (edit.getRight() - edit
										.getPaddingRight())
								&& y >= edit.getPaddingTop()
								&& y <= (edit.getHeight() - edit
										.getPaddingBottom())) {
							edit.setText("");
							event.setAction(MotionEvent.ACTION_CANCEL);
						}
					}
				}
				return false;
			}
		});
	}

	/**
	 * Replaces proxy with the row that Proxydb returns and closes the database at once.
	 */
	private void ProxyRefresh() {
		proxy = new ProxyInformation();

		proxydb = new Proxydb(MainActivity.this);
		proxy = proxydb.selectAll();
		proxydb.close();
	}

	/**
	 * Shows the forced-termination notice with a close button that does nothing else.
	 */
	public void ForcedTerminalDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		builder.setTitle(CommonFunction.getLanguae(MainActivity.this, R.string.ERROR_FORCED_TERMINATION,
                        "ERROR_FORCED_TERMINATION"));
		builder.setMessage(CommonFunction.getLanguae(MainActivity.this, R.string.ERROR_FORCED_TERMINATION_MESSAGE,
                        "ERROR_FORCED_TERMINATION_MESSAGE"));

		builder.setPositiveButton(CommonFunction.getLanguae(MainActivity.this, R.string.DIALOG_BUTTON_CLOSE,
                        "DAIALOG_BUTTON_CLOSE"),
				new DialogInterface.OnClickListener() {

					public void onClick(final DialogInterface dialog,
							int whichButton) {

					}
				});

		builder.setCancelable(false);
		builder.create();
		builder.show();
	}

	/**
	 * Certificate data from getClientCertificate, sent with the next login. onClick clears these
	 * fields so each press starts without certificate data, and sClientAuthCheck becomes ACTIVE
	 * only after the sub-code 6 flow.
	 */
	String sCommonName;
	String sSubject;
	String sSubjectKey;
	String sThumbprint;
	String sClientAuthCheck;

	/**
	 * Web view client for the certificate page. Most callbacks only log, while a
	 * client-certificate request lets the user pick a KeyChain alias and answers with that key and
	 * its chain.
	 */
	private class ClientCertificateWebClient extends WebViewClient {
		/**
		 * リンククリックされたときに呼び出される
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view,
				WebResourceRequest request) {
			// Forwards to the string overload, which returns the superclass result, so the web
			// view loads links itself.
			return this.shouldOverrideUrlLoading(view, request.getUrl()
					.toString());
		}

		/**
		 * リンククリックされたときに呼び出される
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			Log.d("", "shouldOverrideUrlLoading");

			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);

			Log.d("", "onPageStarted");
		}

		/**
		 * Webview読み込み終了
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			Log.d("", "onPageFinished");
		}

		/**
		 * ページ読み込み時
		 */
		@Override
		public void onLoadResource(WebView view, String url) {
			Log.d("", "onLoadResource");
		}

		@Override
		public void onReceivedError(WebView view, WebResourceRequest request,
				WebResourceError error) {
			// Forwards the newer error callback to the older one, which only logs.
			onReceivedError(view, error.getErrorCode(), error.getDescription()
					.toString(), request.getUrl().toString());
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			Log.d("", "onReceivedError");
		}

		/**
		 * アクセス
		 */
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view,
				String url) {
			Log.d("", "shouldInterceptRequest");
			return super.shouldInterceptRequest(view, url);
		}

		/**
		 * アクセス
		 */
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view,
				WebResourceRequest request) {
			Log.d("", "shouldInterceptRequest");
			return super.shouldInterceptRequest(view, request);
		}

		@Override
		public void onReceivedHttpAuthRequest(WebView view,
				HttpAuthHandler handler, String host, String realm) {
			Log.d("", "onReceivedHttpAuthRequest");
		}

		@Override
		public void onScaleChanged(WebView view, float oldScale, float newScale) {
			Log.d("", "onScaleChanged");
		}

		/**
		 * SSLエラー
		 */
		@Override
		public void onReceivedSslError(WebView view,
				SslErrorHandler sslErrorHandler, SslError sslError) {
			Log.d("", "onReceivedSslError");
		}

		@Override
		public void onReceivedClientCertRequest(final WebView view,
				final ClientCertRequest request) {

			Log.e("ClientCertRequest", "===> certificate required!");

			// Offers aliases for RSA keys only, with no host, no port and no preselected alias.
			KeyChain.choosePrivateKeyAlias(MainActivity.this,
					new KeyChainAliasCallback() {
						@Override
						public void alias(String alias) {
							Log.v(this.getClass().getSimpleName(),
									"===>Key alias is: " + alias);
							try {
								PrivateKey privateKey = KeyChain.getPrivateKey(
										MainActivity.this, alias);
								X509Certificate[] certificates = KeyChain
										.getCertificateChain(MainActivity.this,
												alias);

								Log.v(this.getClass().getSimpleName(),
										"===>Getting Private Key Success!");
								// Proceeds with the chosen private key and its full certificate
								// chain.
								request.proceed(privateKey, certificates);

							} catch (KeyChainException e) {
								Log.e(this.getClass().getSimpleName(), "" + e);
							} catch (InterruptedException e) {
								Log.e(this.getClass().getSimpleName(), "" + e);
							}
						}
					}, new String[] { "RSA" }, null, null, -1, null);
		}
	}

	/**
	 * Empty page loaded once polling ends, to clear the certificate page.
	 */
	private String getInitialURL() {
		return "<html><head><p></p></head><body></body></html>";
	}

	/**
	 * Shows the certificate web page in place of the start screen and polls ClientCertificateAPI
	 * on a worker until polling ends. The one-element arrays carry title and message from the
	 * worker and the cancel button to the final UI step. An empty title means success, CANCEL
	 * means the user aborted, and anything else is an error to show. On success, the certificate
	 * fields are copied and the login is retried.
	 */
	private void getClientCertificate(final String authCheck, String setTenantName) {
		final String[] title = new String[1];
		final String[] message = new String[1];

		final ClientCertificateAPI clientCertificate = new ClientCertificateAPI(MainActivity.this, proxy);
		clientCertificate.setUid(sUserID, sTenant, setTenantName, sUserAgent);
		final String webURL = clientCertificate.getClientCertificateUrl();
		topLinearLayout.setVisibility(View.GONE);
		footerLinearLayout.setVisibility(View.GONE);
		clientWebViewLinearLayout.setVisibility(View.VISIBLE);
		final WebView webview = (WebView) findViewById(R.id.client_webview);
		CookieManager.getInstance().setAcceptCookie(true);
		// History, cache and SSL choices are cleared so each certificate flow starts fresh.
		webview.clearHistory();
		webview.clearCache(true);
		webview.clearSslPreferences();

		Button cancelButton = (Button) findViewById(R.id.button_cancel);
		cancelButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// ポーリング中止

				stopClientPoling = false;

				// Clearing the flag ends the loop once the current request returns, and the CANCEL
				// title makes the final step reload without a message.
				title[0] = "CANCEL";
			}
		});
		Log.d("", "webURL:" + webURL);
		webview.setWebViewClient(new ClientCertificateWebClient());
		webview.loadUrl(webURL);
		// Set before the worker starts so its loop runs at least once.
		stopClientPoling = true;
		handler = new Handler();

		new Thread(new Runnable() {
			@Override
			public void run() {
				while (stopClientPoling) {
					// ポーリング実行
					String[] strResult = clientCertificate.ApiRequest();
					// A cancel during the request ends the loop here without overwriting the
					// CANCEL title.
					if (!stopClientPoling) {
						// 応答待ちの間に中止された
						continue;
					}
					// Results 1, 9 and unknown codes stop polling with an error title and message.
					// Result 0 stops with an empty title and message, which the final step reads
					// as success, and result 2 keeps polling.
					if ("1".equals(strResult[0])) {
						// エラー
						stopClientPoling = false;

						title[0] = CommonFunction.getLanguae(
								MainActivity.this,
								R.string.CLIENT_CERTIFICATE_TITLE,
								"CLIENT_CERTIFICATE_TITLE");
						message[0] = clientCertificate.getErrorMessage();

						continue;
					} else if ("2".equals(strResult[0])) {
						// 保留（秒が変わるまで待ってから再ポーリング）
						if (stopClientPoling) {
							// Spins until the clock's second field changes, so the next poll waits
							// at most one second. Starting at 07.9 s, polling resumes at 08.0 s.
							SimpleDateFormat sdf1 = new SimpleDateFormat("ss");
							String startSecond = sdf1.format(new Date());
							while (true) {
								SimpleDateFormat sdf2 = new SimpleDateFormat(
										"ss");
								String currentSecond = sdf2.format(new Date());
								if (startSecond.equals(currentSecond) == false) {
									break;
								}
							}
						}
						continue;
					} else if ("9".equals(strResult[0])) {
						stopClientPoling = false;

						title[0] = CommonFunction.getLanguae(
								MainActivity.this,
								R.string.CLIENT_CERTIFICATE_TITLE,
								"CLIENT_CERTIFICATE_TITLE");
						message[0] = strResult[1];

						continue;
					} else if ("0".equals(strResult[0])) {
						// 正常終了
						stopClientPoling = false;
						title[0] = "";
						message[0] = "";
						continue;
					} else {
						// エラー
						stopClientPoling = false;

						title[0] = CommonFunction.getLanguae(
								MainActivity.this,
								R.string.CLIENT_CERTIFICATE_TITLE,
								"CLIENT_CERTIFICATE_TITLE");
						message[0] = CommonFunction.getErrStatusCode(
								strResult[0], getBaseContext());
					}

				}

				// Runs once after polling stops, whatever the cause.
				handler.post(new Runnable() {
					@Override
					public void run() {

						webview.loadDataWithBaseURL("file:///android_asset/",
								getInitialURL(), "text/html", "utf-8", null);

						topLinearLayout.setVisibility(View.VISIBLE);
						footerLinearLayout.setVisibility(View.VISIBLE);
						clientWebViewLinearLayout.setVisibility(View.GONE);

						// A CANCEL title only reloads the account, and any other title also shows
						// the error.
						if (!"".equals(title[0])) {
							// エラーメッセージ表示
							GetPref();
							if (!"CANCEL".equals(title[0])) {

								textErrorMessage(title[0], message[0]);
							}
						} else {

							sCommonName = clientCertificate.getCommonName();
							sSubject = clientCertificate.getSubject();
							sSubjectKey = clientCertificate.getSubjectKey();
							sThumbprint = clientCertificate.getThumbprint();
							Log.d("", "sClientAuthCheck:" + authCheck);
							// Only the flow started for sub-code 6 marks the request ACTIVE.
							if ("1".equals(authCheck)) {
								sClientAuthCheck = "ACTIVE";
							}

							ApiSetting();
						}
					}
				});

			}
		}).start();
	}

	private void AlertMessage(String status, String msg) {
	}

	/**
	 * Shown when the server still asks for a client certificate after one was already sent in the
	 * same login.
	 */
	private void ClientCertificateError() {
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

		builder.setTitle(CommonFunction.getLanguae(MainActivity.this,
				R.string.LOGIN_ERR_403, "LOGIN_ERR_403"));
		builder.setMessage(CommonFunction.getLanguae(MainActivity.this,
				R.string.API_ERR_OTHER_CLIENT, "API_ERR_OTHER_CLIENT"));

		builder.setPositiveButton(CommonFunction.getLanguae(MainActivity.this,
				R.string.DIALOG_BUTTON_CLOSE, "DAIALOG_BUTTON_CLOSE"),
				new DialogInterface.OnClickListener() {

					public void onClick(final DialogInterface dialog,
										int whichButton) {

					}
				});

		builder.setCancelable(false);
		builder.create();
		builder.show();
	}

	/**
	 * Posts to handler, so handler has to exist before the task runs. The posted step reads the
	 * class name of the top activity in the most recent running task.
	 */
	public class CheckTimerTask extends TimerTask {
		@Override
		public void run() {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// 最前面のアクティビティ名を取得
					ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
					activityManager.getRunningTasks(1).get(0).topActivity.getClassName();
				}
			});
		}
	}
}
