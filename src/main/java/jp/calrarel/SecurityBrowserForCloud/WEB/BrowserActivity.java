/*
 * Runs a multi-tab in-app browser. Each tab is a LightningView kept in mWebViews and listed in a
 * side drawer through LightningViewAdapter, and showTab attaches only the tab in mCurrentView to
 * the content frame. onCreate clears cookies, copies session settings from BundleContents in
 * getBundle, builds the UI in initialize and then opens the first tab at the SSO address, so
 * getBundle must run before initialize and initialize before any newTab. LightningView reports
 * URL, progress, new windows and file choosers back through the BrowserController methods. Menu
 * items drive navigation, tab closing, bookmarks, address-bar visibility, a one-time token dialog
 * and a two-step password change that calls PassChangeAPI and re-encrypts the stored password.
 */
package jp.calrarel.SecurityBrowserForCloud.WEB;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebIconDatabase;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import jp.calrarel.SecurityBrowserForCloud.AES;
import jp.calrarel.SecurityBrowserForCloud.API.MD5;
import jp.calrarel.SecurityBrowserForCloud.API.PassChangeAPI;
import jp.calrarel.SecurityBrowserForCloud.CSI.BundleContents;
import jp.calrarel.SecurityBrowserForCloud.CommonFunction;
import jp.calrarel.SecurityBrowserForCloud.DB.PassEncryption;
import jp.calrarel.SecurityBrowserForCloud.DB.Path;
import jp.calrarel.SecurityBrowserForCloud.DB.PathDB;
import jp.calrarel.SecurityBrowserForCloud.DB.ProxyInformation;
import jp.calrarel.SecurityBrowserForCloud.DB.Proxydb;
import jp.calrarel.SecurityBrowserForCloud.DB.UserDB;
import jp.calrarel.SecurityBrowserForCloud.DB.UserInformation;
import jp.calrarel.SecurityBrowserForCloud.FAVO.FavoriteAddView;
import jp.calrarel.SecurityBrowserForCloud.FAVO.FavoriteFolderActivity;
import jp.calrarel.SecurityBrowserForCloud.FavoriteLoadURL;
import jp.calrarel.SecurityBrowserForCloud.R;

public class BrowserActivity extends Activity implements BrowserController 
{
	/**
	 * Default shared preferences, assigned in getBundle. onResume, onDestroy, UrlSet and the
	 * address-bar check in onCreate all read it, so getBundle has to run first.
	 */
	SharedPreferences pref;
	/**
	 * Path table whose listed files getBundle deletes one by one before emptying the table.
	 */
	PathDB helpers;
	Handler handler;
	Path path;
	/**
	 * Proxy settings loaded in getBundle and later handed to the password-change API request.
	 */
	private ProxyInformation proxy;
	/**
	 * Created in onCreate with the sign-out and lock-out seconds, cancelled in each onResume and
	 * finished in onDestroy.
	 */
	SignOutTask signouttask;
	/** クリップボード使用可否 **/
	boolean IsAvailableClipboard;
	/** ワンタイムトークン or SAMLの判定 **/
	boolean OneTimeAuth;
	/** パスワード再設定フォーム表示 **/
	boolean PasswordChange;
	/**
	 * Domain and user agent from BundleContents, both passed to PassChangeAPI when the password is
	 * changed.
	 */
	String sDomain;
	String sUserAgent;
	EditText editText;
	/**
	 * Row position string of the current user. PassSave parses it with Integer.parseInt, and it is
	 * passed to the bookmark screens.
	 */
	String iPosition;
	/**
	 * Password taken from the launching intent. It is replaced after a successful change and used
	 * in place of BundleContents.PASSWORD when the two differ.
	 */
	String Pass;
	FavoriteLoadURL appState;
	/**
	 * Base64 text of the last encrypted one-time token. The copy button of the token dialog reads
	 * it from here.
	 */
	String AuthTokenbase64Text;
	/**
	 * Address of the first tab, taken from BundleContents.SSODEVICE in getBundle.
	 */
	String InitialURL;
	/**
	 * POST body for the first tab. An empty string is turned into null before newTab is called.
	 */
	String getSSOPostData = null;

	/** 各種識別子 */
	public static final int MENU_SELECT_NEW_TAB = 0;
	/**
	 * Item ids used both in Menu.add and in the switch of onOptionsItemSelected. They must stay
	 * distinct from each other and from the literal 100 case in that switch.
	 */
	public static final int MENU_SELECT_NEXT = 1;
	public static final int MENU_SELECT_RELOAD = 2;
	public static final int MENU_SELECT_ADDRESSBAR_HIDDEN = 3;
	public static final int MENU_SELECT_BOOKMARK = 4;
	public static final int MENU_SELECT_BOOKMARK_ADD = 5;
	public static final int MENU_SELECT_SIGN_OUT = 6;
	public static final int MENU_SELECT_RETURN = 7;
	public static final int MENU_SELECT_ONE_TIME_TOKEN = 8;
	public static final int MENU_SELECT_PASSWORD_CHANGE = 9;
	public static final int MENU_SELECT_ADDRESSBAR_DISPLAY = 10;
	public static final int MENU_SELECT_CLOSE = 11;
	public static final int MENU_SELECT_TAB_LIST = 12;
	public static final int MENU_SELECT_TAB_LIST_CLOSE = 13;

	/** API レベル **/ 
	private static final int API = Build.VERSION.SDK_INT;
	/** プログレスバー */
	private static ProgressBar mProgress;
	/** 新規タブボタン */
	private static TextView mNewTab;
	/** 現在表示中のロードナンバー */
	private static List<Integer> mIdList = new ArrayList<Integer>();
	/** 表示中のWEBBrowser数 */
	private static int mIdGenerator;
	/**ブラウザフレーム */
	private static FrameLayout mBrowserFrame;
	/** ウィンドウのリスト */
	private static RelativeLayout mDrawer;
	/** ListView */
	private static ListView mDrawerList;
	/** this Activity */
	private static Activity mActivity;
	/** layout */
	private static DrawerLayout mDrawerLayout;
	/** toggle */
	private static ActionBarDrawerToggle mDrawerToggle;
	/** タイトル表示 */
	private static LightningViewAdapter mTitleAdapter;
	/** ActionBar */
	private static ActionBar mActionBar;
	/** ClickHandler */
	private static ClickHandler mClickHandler;
	/** context */
	private static Context mContext;
	/** ActionbarSize */
	private static int mActionBarSize, mActionBarSizeDp;
	/** EditText */
	private static AutoCompleteTextView mSearch;
	/** mDeleteIcon */
	private static Drawable mDeleteIcon, dRight  = null;
	/** numberColor */
	private static int mNumberIconColor;
	/** WebChromeClient */
	private static ValueCallback<Uri> mUploadMessage;
	//API21
	private static ValueCallback<Uri[]> filePathCallback;
	/** カスタムView */
	private static View mCustomView;
	/** フルスクリーンのView */
	private static FullscreenHolder mFullscreenContainer;
	/** newIntent確認 */
	private static boolean mIsNewIntent = false;
	/** 現在表示中のView */
	private LightningView mCurrentView;
	/** Viewの保持 */
	private List<LightningView> mWebViews = new ArrayList<LightningView>();
	/** 削除対象パスのリスト */
	private List<Path> userlist;
	/** 再認証テスト */
	LightningView returnTab;
	/**
	 * When true, deletetab shows returnTab instead of a neighbouring tab and then clears the flag.
	 * Both values are set through CalrarelCheck.
	 */
	boolean calrarelReload;
	/**
	 * URLBar is true while the address bar row is visible, and ActionBarCheck uses it to decide
	 * whether the action bar may hide. URLPattern is reset on every onResume.
	 */
	boolean URLBar, URLPattern;
	/**
	 * Builder of the most recent message dialog made by AlertMessage.
	 */
	AlertDialog.Builder ad;
	/**
	 * Input field of the latest token dialog. Each dialog reassigns it, so the button listeners
	 * read the newest field.
	 */
	EditText PassTokenText;
	
	/**
	 * 実行時
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The steps below depend on their order: cookies are cleared, session values are read,
		// then the layout is built, and only then can the first tab be added to the adapter.
		super.onCreate(savedInstanceState);

		// The application object carries state shared between screens. The lock flag is cleared
		// and the logged-in flag is set as this screen starts.
		appState = ((FavoriteLoadURL) getApplicationContext());
		appState.setLockCheack(false);
		appState.setLogin(true);
		// Removes all cookies before any tab loads, so the first request starts without cookies
		// from an earlier session.
		cookies();
		getBundle();
		initialize();
		// Created after initialize, so a timer already exists when onResume cancels it.
		signouttask = new SignOutTask(BundleContents.SIGNOUTSECOND, BundleContents.LOCKOUTSECOND, this, this);
		if("".equals(getSSOPostData)) getSSOPostData = null;
		try {
			// The first tab is shown at once and flagged as SSO. The other newTab calls in this
			// class pass false for that flag.
			newTab(InitialURL, true, getSSOPostData, true);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		calrarelReload = false;
		// アドレスバー: URLBar 
		URLBar  = false;
		// When the address bar is forced hidden, the row keeps its layout default and URLBar stays
		// false.
		if (!"HIDE".equals(BundleContents.HIDEADDRESSBAR)) {
			// The first entry of preference_ary_urlbar is the key. UrlSet stores "1" when hiding
			// the bar and "" when showing it, so any other value, including a missing one, shows
			// the bar.
			String[] URLSet = getResources().getStringArray(R.array.preference_ary_urlbar);
			String UrlSet = pref.getString(URLSet[0],"");
			Log.d("","UrlSet:"+UrlSet);
			if(!"1".equals(UrlSet)){
				URLBar = true;
				LinearLayout mSearchBackLAY = (LinearLayout) findViewById(R.id.searchLinear);
				mSearchBackLAY.setVisibility(View.VISIBLE);
			}else{
				URLBar = false;
				LinearLayout mSearchBackLAY = (LinearLayout) findViewById(R.id.searchLinear);
				mSearchBackLAY.setVisibility(View.INVISIBLE);
			}
		}
	}

	/* リロード時 アクティビティがリスタートされたか（ユーザーに見えなくなった状態から戻ってきた） */
	@Override
	protected void onRestart() {
		super.onRestart();
		// Reads the stored logout state. The check below has an empty body, so only the clipboard
		// call that follows has an effect.
		String[] str              = getResources().getStringArray(R.array.preference_ary_favorite_logout);
		String  favoriteget        = pref.getString(str[0],"");
		if("LOCKOUT".equals(favoriteget)) {
		}
		// Passes an empty string with the clipboard flag on each restart, as onStart, onStop and
		// onDestroy also do.
		CommonFunction.copyToClipboard("", BrowserActivity.this, IsAvailableClipboard);
	}

	/* Start 時 アクティビティを表示状態にした */
	@Override
	protected void onStart() {
		super.onStart();
		CommonFunction.copyToClipboard("", BrowserActivity.this, IsAvailableClipboard);
	}

	/* Stop 時 アクティビティを非表示すべき */
	@Override
	protected void onStop() {
		super.onStop();
		CommonFunction.copyToClipboard("", BrowserActivity.this, IsAvailableClipboard);
	}

	/* アクティビティ再開時 */
	@Override
	protected void onResume() {
		super.onResume();
		// 有効期限のチェック
		String[] str = getResources().getStringArray(R.array.preference_ary_favorite_logout);
		String favoriteget = pref.getString(str[0], "");
		CommonFunction.SignOutCheck(favoriteget, BrowserActivity.this, pref, this);
		if (signouttask != null) {
			// The sign-out timer is cancelled while the screen is in the foreground.
			signouttask.CancelTimer();
		}
		URLPattern = false;
		ActionBarCheck();
		if (mCurrentView != null) {
			mCurrentView.resumeTimers();
			mCurrentView.onResume();
			// A non-empty state string on the application object is loaded into the current tab
			// once and then cleared, so later resumes do not load it again.
			String workpalaceSet = appState.getState();
			if (!"".equals(workpalaceSet)) {
				mCurrentView.loadUrl(workpalaceSet);
				appState.setState("");
			}
		} else {
			// With no current tab, the layout is rebuilt. initialize also empties mWebViews and
			// the static id list.
			initialize();
		}
		initializePreferences();
		if (mWebViews != null) {
			// Reapplies preferences to every tab, and null entries are removed from the list.
			for (int n = 0; n < mWebViews.size(); n++) {
				if (mWebViews.get(n) != null) {
					mWebViews.get(n).initializePreferences(this);
				}else
					mWebViews.remove(n);
			}
		} else {
			initialize();
		}
	}

	/* アクティビティが表示状態 */
	@Override
	protected void onPause() {
		super.onPause();
		if (mCurrentView != null) {
			// WebView.pauseTimers acts on every WebView in the process, not only on this tab.
			// onResume resumes them through the current tab.
			mCurrentView.pauseTimers();
			mCurrentView.onPause();
		}
	}

	/**
	 * Activity の終了時
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// クリップボード破棄
		CommonFunction.copyToClipboard("", BrowserActivity.this, IsAvailableClipboard);
		// Cookieのクリア
		cookies();
		// ログアウト処理
		SharedPreferences.Editor editor = pref.edit();
		String[] favorite = getResources().getStringArray(R.array.preference_ary_favorite_logout);
		// Stores AUTOLOGOUT under the first logout key. SignOutCheck receives this value on a
		// later onResume, and getBundle clears it on the next launch.
		editor.putString(favorite[0], "AUTOLOGOUT");
		editor.commit();
		
		if (signouttask != null) {
			signouttask.FinishTimer();
		}
		// With no current tab, the method returns here, before the caches and the WebView database
		// are cleared.
		if (mCurrentView == null) {
			return;
		}
		mCurrentView.clearCache(true);
		mCurrentView.clearHistory();
		mCurrentView.clearSslPreferences();
		mCurrentView.stopLoading();
		mCurrentView.setWebViewClient(null);
		mCurrentView.setWebViewClient(null);
		mCurrentView.removeAllViews();
		mCurrentView.destroyDrawingCache();
		mCurrentView.onDestroy();
		mCurrentView = null;
		// Removes stored HTTP auth credentials, saved usernames and passwords, and form data from
		// the WebView database.
		WebViewDatabase.getInstance(this).clearHttpAuthUsernamePassword();
		WebViewDatabase.getInstance(this).clearUsernamePassword();
		WebViewDatabase.getInstance(this).clearFormData();
	}

	/**
	 * App起動時の値の取得
	 */
	private synchronized void getBundle() {
		// The logout state is reset at launch, so an AUTOLOGOUT written by an earlier onDestroy
		// does not reach this session's onResume.
		pref = PreferenceManager.getDefaultSharedPreferences(BrowserActivity.this);
		Editor editor = pref.edit();
		String[] str = getResources().getStringArray(R.array.preference_ary_favorite_logout);
		editor.putString(str[0], "");
		RegisterID.getRegisterID(this);
		editor.commit();
		// The intent must carry extras. A null bundle makes the getString call below throw
		// NullPointerException.
		Bundle bundle = this.getIntent().getExtras();
		Pass = bundle.getString("Pass");
		// iPosition
		iPosition = BundleContents.USERPOSITION;
		/** sUserAgent **/
		sUserAgent = BundleContents.USERAGENT;
		/** sDomain **/
		sDomain = BundleContents.DOMAIN;
		/**  SSODEVICE **/
		String SSODevice = BundleContents.SSODEVICE;
		/** SSO POST データ **/
		getSSOPostData = BundleContents.SSOPOSTDATA;
		/** クリップボード使用可否 **/
		IsAvailableClipboard = false;
		// The clipboard is allowed only when the value is exactly "AVAILABLE". Otherwise
		// FLAG_SECURE is set, which blocks screenshots of the window and showing it on non-secure
		// displays.
		if ("AVAILABLE".equals(BundleContents.CLIPBOARD))
			IsAvailableClipboard = true;
		else 
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		InitialURL = SSODevice;
		/** ワンタイムトークン or SAMLの判定 **/
		OneTimeAuth = true;
		// OneTimeAuth is false only for the WSFED federation type, and onCreateOptionsMenu adds
		// the one-time token item only in that case.
		if ("WSFED".equals(BundleContents.FEDTYPE)) {
			OneTimeAuth = false;
		}
		/** パスワード再設定フォーム表示 **/
		PasswordChange = false;
		// PASSCHANGE equal to "FORBIDDEN" sets PasswordChange, which keeps the password-change
		// item out of the menu.
		if ("FORBIDDEN".equals(BundleContents.PASSCHANGE)) {
			PasswordChange = true;
		}
		helpers = new PathDB(this);
		path = new Path();
		userlist = new ArrayList<Path>();
		if(userlist != null) userlist.clear();
		userlist.addAll(helpers.selectAll());
		// Deletes every file recorded in the path table. The table is then emptied with deleteall,
		// so each file is tried only once.
		for(int n = 0; n < userlist.size(); n++) {
			path = new Path();
			if(userlist.size() <= n) break;
			path = userlist.get(n);
			File file = new File(path.getPath());
			PathDelete(file);
		}
		helpers.deleteall();
		// Proxy settings are read once here and kept for the password-change request.
		proxy = new ProxyInformation();
		Proxydb proxy_db = new Proxydb(this);
		proxy = proxy_db.selectAll();
		proxy_db.close();
		// Clears the fourth key of the logout preference array as well as the first one reset
		// above.
		editor.putString(getResources().getStringArray(R.array.preference_ary_favorite_logout)[3], "");
		editor.commit();
		helpers.close();
	}
	
	/**
	 * UI 初期化処理
	 */
	@SuppressWarnings({ "deprecation", "unused" })
	private synchronized void initialize() {
		// レイアウト設定
		setContentView(R.layout.newtab_activity_main);
		// numbercolor
		final TypedValue mTextColor = new TypedValue();
		// Theme colour for the numbers drawn by writeOnDrawable.
		getTheme().resolveAttribute(R.attr.numberColor, mTextColor, true);
		mNumberIconColor = mTextColor.data;
		// context 保持
		mContext = this;
		// IDリストの初期化
		if (mIdList != null) {
			// The id list is static and shared by all instances, so it is emptied whenever the
			// layout is rebuilt.
			mIdList.clear();
		} else {
			mIdList = new ArrayList<Integer>();
		}
		// WebView の保持クリアをする
		if (mWebViews != null) {
			// Only the list is emptied. The tabs it held are dropped from the list without
			// onDestroy being called on them here.
			mWebViews.clear();
		} else {
			mWebViews = new ArrayList<LightningView>();
		}
		// アクティビティの保持
		mActivity = this;
		// クリックリスナー
		mClickHandler = new ClickHandler(this);
		// フレーム
		mBrowserFrame = (FrameLayout) findViewById(R.id.content_frame);
		// プログレスバーの初期化
		mProgress = (ProgressBar) findViewById(R.id.activity_bar);
			// The progress bar stays hidden until updateProgress reports a value below 100.
			mProgress.setVisibility(View.GONE);
		// 新規タブボタン
		mNewTab = (TextView) findViewById(R.id.new_tab_button);
		// ドロワー
		mDrawer = (RelativeLayout) findViewById(R.id.drawer);
		// TabList ListView
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.left_drawer);
		// ActionBarSize
		mActionBar = getActionBar();
		// Reads the theme's action bar height. Example at density 2.0 with a height of 84 px:
		// pixelsToDp gives 41, which is below 48, so the size becomes getDp(48) = 96 px and
		// mActionBarSizeDp becomes (96 - 0.5) / 2 = 47.
		TypedArray styledAttributes = mContext.getTheme()
				.obtainStyledAttributes(new int[] { android.R.attr.actionBarSize });
		mActionBarSize = (int) styledAttributes.getDimension(0, 0);
		if (pixelsToDp(mActionBarSize) < 48)
			mActionBarSize = getDp(48);
		mActionBarSizeDp = pixelsToDp(mActionBarSize);
		styledAttributes.recycle();

		// Adapter
		mTitleAdapter = new LightningViewAdapter(this, R.layout.new_tab_list_item, mWebViews);
		// The adapter wraps mWebViews itself, so tab changes appear in the drawer after
		// notifyDataSetChanged.
		mDrawerList.setAdapter(mTitleAdapter);

		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
		mDrawerList.setOnItemLongClickListener(new DrawerItemLongClickListener());

		// ABカスタマイズ
		mActionBar.setDisplayShowTitleEnabled(false);
		mActionBar.setDisplayShowCustomEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(true);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setCustomView(R.layout.new_tab_search);
		mActionBar.setDisplayUseLogoEnabled(false);
		// A transparent icon keeps the home-as-up area, which carries the drawer toggle, but shows
		// no logo.
		mActionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		RelativeLayout back = (RelativeLayout) findViewById(R.id.action_back);
		RelativeLayout forward = (RelativeLayout) findViewById(R.id.action_forward);
		// When the current tab has no history, the back button shows a toast instead of closing
		// the tab.
		if (back != null) {
			back.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mCurrentView != null) {
						if (mCurrentView.canGoBack()) {
							mCurrentView.goBack();
						} else {
							NotDeleteTab();
						}
					}
				}
			});
		}
		if (forward != null) {
			forward.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mCurrentView != null) {
						if (mCurrentView.canGoForward()) {
							mCurrentView.goForward();
						}
					}
				}
			});
		}

		// The search field lives inside the custom view that setCustomView inflated above.
		mSearch = (AutoCompleteTextView) mActionBar.getCustomView().findViewById(R.id.search);
		mDeleteIcon = getResources().getDrawable(R.drawable.ic_action_delete);
		// The theme-aware getDrawable overload exists only from API 21.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			dRight = getResources().getDrawable(R.drawable.ic_action_delete, getTheme());
		} else {
			dRight = getResources().getDrawable(R.drawable.ic_action_delete);
		}
		// EditTextにactionBar設定
		mSearch.setCompoundDrawablesWithIntrinsicBounds(null, null, dRight, null);
		// アドレスバー表示の制御
		ActionBarCheck();

		mSearch.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View tv, int keyCode, KeyEvent event) {
				switch (keyCode) {
				case KeyEvent.KEYCODE_ENTER:
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mSearch.getWindowToken(), 0);
					String url = mSearch.getText().toString();
					if (!url.startsWith("https://") && !url.startsWith("http://") && !url.startsWith("market://")) {
						url = "http://" + url;
					}
					if (mCurrentView != null) {
						mCurrentView.loadUrl(url);
						mCurrentView.requestFocus();
					}
					return true;
				default:
					break;
				}
				return false;
			}
		});
		
		// Losing focus puts the current tab's URL back into the field, dropping any unsubmitted
		// text, and refreshes the icon state from the tab's progress.
		mSearch.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus && mCurrentView != null) {
					if (mCurrentView.getProgress() < 100)
						setIsLoading();
					else
						setIsFinishedLoading();
					updateUrl(mCurrentView.getUrl());
				}
			}
		});
		
		mSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if ((actionId == EditorInfo.IME_ACTION_NEXT) || (event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					String url = v.getText().toString();
					if (!url.startsWith("https://") && !url.startsWith("http://")) {
						url = "http://" + url;
					}
					if (mCurrentView != null) {
						mCurrentView.loadUrl(url);
						mCurrentView.requestFocus();
					}
					return true;
				}
				return false;
			}
		});
		// Consumes long presses, so the field's default long-press handling does not run.
		mSearch.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});
		mSearch.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Hit test for the clear icon: a release between the field's right edge minus the
				// icon width and the right padding, inside the vertical padding, empties the text
				// and turns the event into a cancel.
				if (event.getAction() == MotionEvent.ACTION_UP && dRight != null) {
					Rect bounds = dRight.getBounds();
					int x = (int) event.getX();
					int y = (int) event.getY();
					if (x >= (mSearch.getRight() - bounds.width()) && x <= (mSearch.getRight() - mSearch.getPaddingRight())
							&& y >= mSearch.getPaddingTop() && y <= (mSearch.getHeight() - mSearch.getPaddingBottom())) {
						mSearch.setText("");
						event.setAction(MotionEvent.ACTION_CANCEL);
					}
				}
				// Index 1 is the top compound drawable. When one is set, a tap past the right
				// padding is consumed, and on release it reloads or stops the unfocused tab.
				if (mSearch.getCompoundDrawables()[1] != null) {
					boolean tappedX = event.getX() > (mSearch.getWidth() - mSearch.getPaddingRight());
					if (tappedX){
						if (event.getAction() == MotionEvent.ACTION_UP) {
							if (!mSearch.hasFocus()) {
								refreshOrStop();
							}
						}
						return true;
					}
				}
				return false;
			}
		});

		// actionBar 開閉
		mDrawerToggle = new ActionBarDrawerToggle(
				this, 
				mDrawerLayout, 
				R.drawable.ic_drawer_2,
				R.string.DIALOG_BUTTON_OPEN,   /* "open drawer" description */
				R.string.DIALOG_BUTTON_CLOSE  /* "close drawer" description */
		) {

			// Any drawer other than the tab list is closed and locked as soon as it slides, so
			// only mDrawer can be shown.
			public void onDrawerSlide(View drawerView, float slideOffset) {
				super.onDrawerSlide(drawerView, slideOffset);
				if (!drawerView.equals(mDrawer)) {
					mDrawerLayout.closeDrawer(drawerView);
					mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED,drawerView);
				}
			}
		};

		// タブ新規作成
		mNewTab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					newTab(null, true, null, false);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		});
		// ドロワーの背景をクリックしたときの動作
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		// All drawers start locked closed. The tab list is opened through the menu with
		// openDrawer.
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		initializePreferences();
		// 古いAPIではアイコンDBを開く
		if (API < Build.VERSION_CODES.KITKAT) {
			WebIconDatabase.getInstance().open(getDir("icons", MODE_PRIVATE).getPath());
		}
	}

	/**
	 * Multiplies by the screen density and rounds. For 48 at density 3.0: 48 * 3.0 + 0.5 = 144.5,
	 * giving 144.
	 */
	private int getDp(final int px) {
		return (int) (px * getResources().getDisplayMetrics().density + 0.5f);
	}
	/**
	 * Deletes the file only if it exists. If the delete fails, two fixed file names in the cache
	 * and app storage are also removed, and the IllegalArgumentException that deleteFile raises
	 * for names containing a separator is ignored.
	 */
	private void PathDelete(File file) {
		 //ファイルが存在するかどうかをチェック
		 if (file.exists()) {
		   //ファイルを削除
		   if (file.delete()) {
		     //成功したらメッセージを表示
		     System.out.println("ファイルを削除しました");
		   } else {
		     //失敗したとき
		     System.out.println("ファイルの削除に失敗しました");
		     try {
		    	 new File(getCacheDir(), "textFilesToExcel.xls").delete();
		    	 deleteFile("blank.pdf");
		     }catch(IllegalArgumentException e) {
		     }
		   }
		 } else {
		   //なかったときの処理
		   System.out.println("ファイルが見つかりません");
		 }
	}
	/**
	 * Clears the fullscreen window flag. Called from initialize and from each onResume, so the
	 * status bar returns after fullscreen content.
	 */
	public void initializePreferences() {
		final int flag = WindowManager.LayoutParams.FLAG_FULLSCREEN;
			getWindow().clearFlags(flag);
	}

	@SuppressWarnings("deprecation")
	private void cookies() {
		// Removes expired and session cookies, then all cookies. On API 21 and later
		// removeAllCookies runs asynchronously with no callback.
		CookieSyncManager.createInstance(this);
		CookieSyncManager.getInstance().startSync();
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		CookieManager.getInstance().removeExpiredCookie();
		CookieManager.getInstance().removeSessionCookie();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { 
			CookieManager.getInstance().removeAllCookies(null);
        } else { 
        	CookieManager.getInstance().removeAllCookie();
        }
	}

	/**
	 * Subtracts half a pixel, then divides by the density and truncates. For 144 px at density
	 * 3.0: 143.5 / 3 = 47.8, giving 47.
	 */
	private int pixelsToDp(int pixels) {
		final float DENSITY = getResources().getDisplayMetrics().density;
		return (int) ((pixels - 0.5f) / DENSITY);
	}

	@Override
	public void updateUrl(String url) {
		if (url == null) {
			return;
		}
		url = url.replaceFirst("http://", "");
		if (url.startsWith("file:///")) {
			url = "";
		}
		mSearch.setText(url);
	}

	@Override
	public void updateProgress(int n) {
		mProgress.setVisibility(View.VISIBLE);
		mProgress.setProgress(n);
		if (n == 100) {
			mProgress.setVisibility(View.GONE);
			setIsFinishedLoading();
		} else {
			setIsLoading();
		}
	}

	@Override
	public void openFileChooser(ValueCallback<Uri> uploadMsg) {
		mUploadMessage = uploadMsg;
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.addCategory(Intent.CATEGORY_OPENABLE);
		i.setType("*/*");
		startActivityForResult(Intent.createChooser(i, "File Chooser"), 1);
	}

	@Override
	public void update() {
		// Redraws the drawer rows so tab titles reflect the latest page.
		mTitleAdapter.notifyDataSetChanged();
		mTitleAdapter.notifyDataSetInvalidated();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent results) {
		// Only request code 1 is handled, and the single-Uri callback is served before the array
		// callback when both are set.
		if (requestCode == 1) {
			if (null == mUploadMessage && null == filePathCallback)
				return;
			Log.d("","onActivityResult");
			if (mUploadMessage != null) {
				// A cancelled pick or missing data gives null, which is still delivered below so
				// the page's pending file request is completed.
				Uri result = results == null || resultCode != RESULT_OK ? null : results.getData();
				if (result != null) {
					// ファイルパスを取得
					String path = CommonFunction.getPath(getActivity(), result);
					Uri uri = Uri.fromFile(new File(path));
					if (uri != null) {
						mUploadMessage.onReceiveValue(uri);
					} else {
						mUploadMessage.onReceiveValue(result);
					}
				} else {
					mUploadMessage.onReceiveValue(null);
				}
				mUploadMessage = null;
			} else if (filePathCallback != null) {
				//API 21
				Uri[] resultUris = WebChromeClient.FileChooserParams.parseResult(resultCode, results);
				filePathCallback.onReceiveValue(resultUris);
				filePathCallback = null;
			}
		}
	}

	@Override
	public void onLongPress() {
		// The handler is recreated if it is missing, because requestFocusNodeHref fills this
		// message with the link data and sends it to its target.
		if (mClickHandler == null) {
			mClickHandler = new ClickHandler(mContext);
		}
		Message click = mClickHandler.obtainMessage();
		if (click != null) {
			click.setTarget(mClickHandler);
		}
		mCurrentView.getWebView().requestFocusNodeHref(click);
	}

	@Override
	public void onHideCustomView() {
		
		// Does nothing unless both a custom view and a current tab exist. Otherwise the tab is
		// shown again and the black fullscreen container is removed from the decor view.
		if (mCustomView == null || mCurrentView == null)
			return;
			
		mCurrentView.setVisibility(View.VISIBLE);
		mCustomView.setKeepScreenOn(false);
		FrameLayout decor = (FrameLayout) getWindow().getDecorView();
		if (decor != null)
			decor.removeView(mFullscreenContainer);
		mFullscreenContainer = null;
		mCustomView = null;
	}

	@Override
	public void onCreateWindow(boolean isUserGesture, Message resultMsg) {
		// A new empty tab becomes current, and its WebView is handed back through the
		// WebViewTransport. sendToTarget completes the window the page asked for.
		if (resultMsg == null) {
			return;
		}
		try {
			newTab("", true, null, false);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
		transport.setWebView(mCurrentView.getWebView());
		resultMsg.sendToTarget();
	}

	@Override
	public Activity getActivity() {
		return mActivity;
	}

	@Override
	public void hideActionBar() {
		// Each call changes visibility only when needed, so repeated calls from ActionBarCheck
		// have no further effect.
		if(mActionBar.isShowing()){
			mActionBar.hide();
		}
	}

	@Override
	public void showActionBar() {
		if(!mActionBar.isShowing()){
			mActionBar.show();
		}
	}
	@Override
	public boolean isActionBarShowing() {
		if(mActionBar != null)
			return mActionBar.isShowing();
		else
			return false;
	}

	@Override
	public String getInitialURL() {
		// Builds a small HTML page whose only content is the localized new-page text.
		String html = "<html><head><p>" + CommonFunction.getLanguae(this , R.string.BROWSER_NEW_PAGE, "BROWSER_NEW_PAGE") + "</p></head><body></body></html>";
		return html;
	}

	@Override
	public boolean getIsAvailabeAttachFilePreview() {
		// File preview is allowed only when FILEPREVIEW is exactly "AVAILABLE".
		return "AVAILABLE".equals(BundleContents.FILEPREVIEW);
	}

	@Override
	public boolean getIsAvailableClipboard() {
		return IsAvailableClipboard;
	}

	@Override
	public void OpenFileChooser(ValueCallback<Uri[]> filePathCallback) {
		// API 21 array callback, stored statically until onActivityResult delivers the result and
		// clears it.
		BrowserActivity.filePathCallback = filePathCallback;
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.addCategory(Intent.CATEGORY_OPENABLE);
		i.setType("*/*");
		startActivityForResult(Intent.createChooser(i, "File Chooser"), 1);
	}

	@Override
	public boolean CheckView(LightningView view) {
		// Identity comparison, true only for the very object shown as the current tab.
		return view == mCurrentView;
	}

	@Override
	public boolean CalrarelCheck() {
		return calrarelReload;
	}

	@Override
	public void CalrarelCheck(boolean calrarelReload, LightningView returnTab) {
		this.calrarelReload = calrarelReload;
		this.returnTab = returnTab;
	}

	@Override
	public void setBrowser(LightningView view) {
		mCurrentView = view;
	}

	@Override
	public void longClickPage(String url) {

	}

	/**
	 * Called from a row's close icon with that row's index. An index past the list or a single
	 * remaining tab stops here, and the actual removal is done by deletetab.
	 */
	private synchronized void deleteTab(int position) {
		Log.d("", "onDestroy():deletetab():position");
		if (position >= mWebViews.size())
			return;
		if (mWebViews.size() == 1)
		{
			Toast.makeText(this, CommonFunction.getLanguae(this , R.string.BROWSER_NOT_DELETE_TAB, "BROWSER_NOT_DELETE_TAB"),Toast.LENGTH_LONG).show();
			return;
		}
		mDrawerList.getCheckedItemPosition();
		LightningView tabView = mWebViews.get(position);
		if (tabView == null)
		{
			return;
		}
		deletetab(tabView);
	}

	@Override
	public void deletetab(LightningView tabview) 
	{
		Log.d("", "onDestroy():deletetab():" + tabview);
		// The checked row must lie inside the list before anything is removed. The last tab cannot
		// be closed and only a toast is shown.
		int current = mDrawerList.getCheckedItemPosition();
		if (current >= mWebViews.size())
			return;
		if (mWebViews.size() == 1)
		{
			Toast.makeText(this, CommonFunction.getLanguae(this , R.string.BROWSER_NOT_DELETE_TAB, "BROWSER_NOT_DELETE_TAB"),Toast.LENGTH_LONG).show();
			return;
		}
		// The list index is found by tab number, so a tab that is not the current one can still be
		// closed.
		int position = CheckListTagView(tabview);
		current = position;
		LightningView tabView = mWebViews.get(position);
		if (tabView == null) 
		{
			return;
		}
		// When closing WebView, remove it from the array, and switch to the
		// previous one if possible.
		boolean current_tab = tabView.isShown();
		if (current > position) 
		{
			Log.d("", "onDestroy():deletetab():current > position");
			// currently viewed tab is after the one being closed
			mIdList.remove(position);
			mDrawerList.setItemChecked(current - 1, true);
			mWebViews.remove(position);
			mDrawerList.invalidateViews();
			tabView.onDestroy();
		} 
		else if (mWebViews.size() > position + 1) 
		{
			Log.d("", "onDestroy():deletetab():mWebViews.size() > position + 1)");
			mIdList.remove(position);
			if(calrarelReload)
			{
				showTab(returnTab);
				calrarelReload = false;
			} 
			else 
			{
				showTab(mWebViews.get(position + 1));
			}
			mDrawerList.setItemChecked(position, true);
			mDrawerList.invalidateViews();
			mWebViews.remove(position);
			tabView.onDestroy();
		} 
		else if (mWebViews.size() > 1) 
		{
			Log.d("", "onDestroy():deletetab():mWebViews.size() > 1)");
			mIdList.remove(position);
			if(calrarelReload)
			{
				showTab(returnTab);
				calrarelReload = false;
			} 
			else 
			{
				showTab(mWebViews.get(position - 1));
			}
			mDrawerList.setItemChecked(position - 1, true);
			mDrawerList.invalidateViews();
			mWebViews.remove(position);
			tabView.onDestroy();
		} 
		else 
		{
			Log.d("", "onDestroy():deletetab():else");
			mIdList.remove(position);
			mWebViews.remove(position);
			if (tabView != null) 
			{
				tabView.pauseTimers();
				tabView.onDestroy();
			}
			mCurrentView = null;
			mTitleAdapter.notifyDataSetChanged();
			mTitleAdapter.notifyDataSetInvalidated();
			finish();
		}
		mTitleAdapter.notifyDataSetChanged();
		mTitleAdapter.notifyDataSetInvalidated();
		mDrawerList.deferNotifyDataSetChanged();
		// When mIsNewIntent is set and the closed tab was on screen, the whole task is sent to the
		// background.
		if(mIsNewIntent && current_tab){
			mIsNewIntent = false;
			moveTaskToBack(true);
		}
		ActionBarCheck();
	}
	/**
	 * Puts the delete icon at the right of the field, but only while the field is not being
	 * edited.
	 */
	public void setIsLoading(){
		if (!mSearch.hasFocus()) {
			mSearch.setCompoundDrawables(null, null, mDeleteIcon, null);
		}
	}

	public void setIsFinishedLoading(){
		if (!mSearch.hasFocus()) {
		}
	}
	/**
	 * create a new tab
	 * 
	 */
	private synchronized void newTab(String url, boolean show, String post, boolean sso) throws UnsupportedEncodingException {
		// Adds a new tab and optionally shows it. Ids come from a static counter that only grows,
		// so ids are not reused after a tab is closed.
		mIsNewIntent = false;
		LightningView tab = new LightningView(mActivity, url, post, sso);
		// The counter is zero only for the first tab made since the class loaded. That tab resumes
		// the process-wide WebView timers.
		if (mIdGenerator == 0) {
			tab.resumeTimers();
		}
		mIdList.add(mIdGenerator);
		mIdGenerator++;
		mWebViews.add(tab);
		mTitleAdapter.notifyDataSetChanged();
		mTitleAdapter.notifyDataSetInvalidated();
		if (show) {
			// The last drawer row is checked before showTab, so the highlight matches the tab just
			// appended.
			mDrawerList.setItemChecked(mWebViews.size()-1, true);
			showTab(tab);
		}
		ActionBarCheck();
	}
	
	@Override
	public void createNewTabWeb(String url, boolean show, String post, boolean newWindow, boolean sso) 
	{
		mIsNewIntent = false;
		LightningView tab = null;
		try {
			tab = new LightningView(mActivity, url, post, sso);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		if (mIdGenerator == 0) {
			tab.resumeTimers();
		}
		mIdList.add(mIdGenerator);
		mIdGenerator++;
		mWebViews.add(tab);
		mTitleAdapter.notifyDataSetChanged();
		mTitleAdapter.notifyDataSetInvalidated();
		if (show) {
			mDrawerList.setItemChecked(mWebViews.size()-1, true);
			showTab(tab);
		}
		ActionBarCheck();
	}

	/**
	 * Drawer adapter that shows each tab's title with a close icon, bound to the live mWebViews
	 * list.
	 */
	public class LightningViewAdapter extends ArrayAdapter<LightningView> {

		Context context;
		int layoutResourceId;
		List<LightningView> data = null;

		public LightningViewAdapter(Context context, int layoutResourceId, List<LightningView> data) {
			super(context, layoutResourceId, data);
			this.layoutResourceId = layoutResourceId;
			this.context = context;
			this.data = data;
		}

		@Override
		public View getView(int position, View row, ViewGroup parent) {
			LightningViewHolder holder = null;
			final int num = position;
			if (row == null) {
				LayoutInflater inflater = ((Activity) context).getLayoutInflater();
				row = inflater.inflate(layoutResourceId, parent, false);

				holder = new LightningViewHolder();
				holder.txtTitle = (TextView) row.findViewById(R.id.text1);
				holder.exit = (ImageView) row.findViewById(R.id.delete1);
				row.setTag(holder);
			} else {
				holder = (LightningViewHolder) row.getTag();
			}
			holder.exit.setTag(num);
			holder.exit.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Integer deletetabnum = (Integer) v.getTag();
					deleteTab(deletetabnum);
				}
			});
			LightningView tab = data.get(position);
			holder.txtTitle.setText(tab.getTitle());

			return row;
		}

		class LightningViewHolder {
			TextView txtTitle;
			ImageView exit;
		}
	}

	@Override
	public void showTab(LightningView tabView) {
		// Ignores null. Otherwise every view in the frame is removed and only this tab's WebView
		// is attached, after the address field and the tab's resume state are updated.
		if (tabView == null) {
			return;
		}
		mCurrentView = tabView;
		mBrowserFrame.removeAllViews();
		updateUrl(mCurrentView.getUrl());
		mCurrentView.onResume();
		// addView throws IllegalStateException when the WebView already has a parent, and that
		// case is ignored here.
		try{
			mBrowserFrame.addView(tabView.getWebView());
		}catch (IllegalStateException e) {
			
		}
	}

	/**
	 * Stops a page still loading (progress below 100), otherwise reloads it. Without a current
	 * tab, the first tab is used.
	 */
	public void refreshOrStop() {
		if (mCurrentView != null) {
			if(mCurrentView.getProgress() < 100) {
				mCurrentView.stopLoading();
			}else {
				mCurrentView.reload();
			}
		} else {
			LightningView view = mWebViewsFirstView();
			if(view.getProgress() < 100) {
				view.stopLoading();
			}else {
				view.reload();
			}
		}
	}

	/**
	 * Throws IndexOutOfBoundsException when there are no tabs.
	 */
	private LightningView mWebViewsFirstView() {
		return mWebViews.get(0);
	}
	private void NotDeleteTab() {
			Toast.makeText(this, CommonFunction.getLanguae(this , R.string.BROWSER_NOT_GO_BACK, "BROWSER_NOT_GO_BACK"),Toast.LENGTH_LONG).show();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode){
		case KeyEvent.KEYCODE_BACK:
			goBack();
			break;
        default:
            break;
		}
		return super.onKeyDown(keyCode, event);
	}

	// ListView
	private class DrawerItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Picking a row clears the new-intent flag, so closing that tab later does not send
			// the task to the background.
			mIsNewIntent = false;
			selectItem(position);
		}
	}

	private class DrawerItemLongClickListener implements ListView.OnItemLongClickListener {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			// Returns false, so long presses on drawer rows are not consumed.
			return false;
		}
	}
	
	/**
	 * Checks the row, shows its tab and closes the drawer.
	 */
	private void selectItem(int position) {
			mDrawerList.setItemChecked(position, true);
		showTab(mWebViews.get(position));
		mCurrentView = mWebViews.get(position);
		// ListView
		mDrawerLayout.closeDrawer(mDrawer);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		// Matches the toggle icon to the drawer state once the activity's state has been restored.
		super.onPostCreate(savedInstanceState);
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	// タブ番号が一致する位置を返す。見つからなければ現在の選択位置
	private int CheckListTagView(LightningView entryview) {
		int position = mDrawerList.getCheckedItemPosition();
		for(int i = 0; mWebViews.size() > i; i++) {
			if(mWebViews.get(i).gettabNumber() == entryview.gettabNumber()) {
				position = i;
				break;
			}
		}
		return position;
	}

	@Override
	public void cahngePosisionDrawerList(LightningView view) {
		int position = CheckListTagView(view);
		mDrawerList.setItemChecked(position, true);
		mDrawerList.invalidateViews();
	}

	/**
	 * Draws the number centred on a square bitmap of the action bar size. Numbers above 99 only
	 * affect the text size, because the text itself comes from the unclamped value.
	 */
	public BitmapDrawable writeOnDrawable(final int drawableId) {
		final Bitmap bm = Bitmap.createBitmap(mActionBarSize, mActionBarSize, Bitmap.Config.ARGB_8888);
		String count = "" + drawableId;
		final Paint paint = new Paint();
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(mNumberIconColor);
		int number = drawableId;
		if (number > 99) number = 99;
		// Text is three quarters of the bitmap when the bar is 50 dp or more, or the number has
		// two digits, otherwise nine tenths. At 96 px and 47 dp, 5 is drawn at 86 px and 12 at 72
		// px.
		if (!(mActionBarSizeDp < 50)) {
			paint.setTextSize((mActionBarSize * 3) / 4);
		} else if (number > 9) {
			paint.setTextSize((mActionBarSize * 3) / 4);
		} else {
			paint.setTextSize((mActionBarSize * 9) / 10);
		}
		final Canvas canvas = new Canvas(bm);
		// The baseline is the vertical centre minus half of ascent plus descent, which centres the
		// glyphs vertically.
		canvas.drawText(count, canvas.getWidth() / 2, (int) ((canvas.getHeight() / 2) - (((paint.descent() + paint.ascent()) / 2))), paint);
		return new BitmapDrawable(getResources(), bm);
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.d("", "onCreateOptionsMenu");
		menu.add(Menu.NONE, MENU_SELECT_NEW_TAB, Menu.NONE, CommonFunction.getLanguae(this , R.string.BROWSER_MENU_NEW_TAB, "BROWSER_MENU_NEW_TAB"));
		menu.add(Menu.NONE, MENU_SELECT_CLOSE, Menu.NONE, CommonFunction.getLanguae(this , R.string.BROWSER_MENU_CLOSE, "BROWSER_MENU_CLOSE"));
		menu.add(Menu.NONE, MENU_SELECT_TAB_LIST, Menu.NONE, CommonFunction.getLanguae(this , R.string.BROWSER_MENU_TAB_LIST, "BROWSER_MENU_TAB_LIST"));
		menu.add(Menu.NONE, MENU_SELECT_TAB_LIST_CLOSE, Menu.NONE, CommonFunction.getLanguae(this , R.string.BROWSER_MENU_TAB_LIST_CLOSE, "BROWSER_MENU_TAB_LIST_CLOSE"));
		menu.add(Menu.NONE, MENU_SELECT_RETURN, Menu.NONE, CommonFunction.getLanguae(this , R.string.BROWSER_MENU_RETURN, "BROWSER_MENU_RETURN"));
		menu.add(Menu.NONE, MENU_SELECT_NEXT, Menu.NONE, CommonFunction.getLanguae(this , R.string.BROWSER_MENU_NEXT, "BROWSER_MENU_NEXT"));
		menu.add(Menu.NONE, MENU_SELECT_RELOAD, Menu.NONE, CommonFunction.getLanguae(this , R.string.BROWSER_MENU_RELOAD, "BROWSER_MENU_RELOAD"));
		if (!"HIDE".equals(BundleContents.HIDEADDRESSBAR)) {
			menu.add(Menu.NONE, MENU_SELECT_ADDRESSBAR_HIDDEN, Menu.NONE, CommonFunction.getLanguae(this, R.string.BROWSER_MENU_ADDRESSBAR_HIDDEN, "BROWSER_MENU_ADDRESSBAR_HIDDEN"));
			menu.add(Menu.NONE, MENU_SELECT_ADDRESSBAR_DISPLAY, Menu.NONE, CommonFunction.getLanguae(this, R.string.BROWSER_MENU_ADDRESSBAR_DISPLAY, "BROWSER_MENU_ADDRESSBAR_DISPLAY"));
		}
		menu.add(Menu.NONE, MENU_SELECT_BOOKMARK, Menu.NONE, CommonFunction.getLanguae(this , R.string.BROWSER_MENU_BOOKMARK, "BROWSER_MENU_BOOKMARK"));
		if (!"FORBIDDEN".equals(BundleContents.FORBIDDENBOOKMARK))
			menu.add(Menu.NONE, MENU_SELECT_BOOKMARK_ADD, Menu.NONE, CommonFunction.getLanguae(this , R.string.BROWSER_MENU_BOOKMARK_ADD, "BROWSER_MENU_BOOKMARK_ADD"));
		// パスワード変更メニュー
		if (!PasswordChange) 
		{
			menu.add(Menu.NONE, MENU_SELECT_PASSWORD_CHANGE, Menu.NONE, CommonFunction.getLanguae(this, R.string.BROWSER_MENU_PASSWORD_CHANGE, "BROWSER_MENU_PASSWORD_CHANGE"));
		}
		// ワンタイムトークン対応の判定
		if (!OneTimeAuth) 
		{
			menu.add(Menu.NONE, MENU_SELECT_ONE_TIME_TOKEN, Menu.NONE, CommonFunction.getLanguae(this , R.string.BROWSER_MENU_ONE_TIME_TOKEN, "BROWSER_MENU_ONE_TIME_TOKEN"));
		}
		menu.add(Menu.NONE, MENU_SELECT_SIGN_OUT, Menu.NONE, CommonFunction.getLanguae(this, R.string.BROWSER_MENU_SIGN_OUT, "BROWSER_MENU_SIGN_OUT"));
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Log.d("", "onPrepareOptionsMenu");

		// findViewById here needs the layout from initialize. The address-bar items exist only
		// under the same condition used in onCreateOptionsMenu.
		if (!"HIDE".equals(BundleContents.HIDEADDRESSBAR)) {
			LinearLayout lay = (LinearLayout) findViewById(R.id.searchLinear);
			MenuItem menuAddressBarHidden	= menu.findItem(MENU_SELECT_ADDRESSBAR_HIDDEN);
			MenuItem menuAddressBarDisplay = menu.findItem(MENU_SELECT_ADDRESSBAR_DISPLAY);
			if (lay.getVisibility() != View.VISIBLE) 
			{
				menuAddressBarHidden.setVisible(false);
				menuAddressBarDisplay.setVisible(true);
			} 
			else 
			{
				menuAddressBarHidden.setVisible(true);
				menuAddressBarDisplay.setVisible(false);
			}
		}
		MenuItem menuTabList = menu.findItem(MENU_SELECT_TAB_LIST);
		MenuItem menuTabListClose = menu.findItem(MENU_SELECT_TAB_LIST_CLOSE);
		if (mDrawerLayout.isDrawerOpen(mDrawer)) 
		{
			menuTabList.setVisible(false);
			menuTabListClose.setVisible(true);
		} 
		else 
		{
			menuTabList.setVisible(true);
			menuTabListClose.setVisible(false);
		}

		MenuItem menuClose = menu.findItem(MENU_SELECT_CLOSE);
		// The close item is hidden when only one tab remains, matching the refusal in deletetab.
		if(mWebViews.size() == 1){
			menuClose.setVisible(false);
		}else{
			menuClose.setVisible(true);
		}
		
		MenuItem menuReturn = menu.findItem(MENU_SELECT_RETURN);
		// Back and forward are disabled unless the current tab has history in that direction.
		menuReturn.setEnabled(false);
		if (mCurrentView != null) {
			if (mCurrentView.canGoBack()) {
				menuReturn.setEnabled(true);
			}
		}
		MenuItem menuNext = menu.findItem(MENU_SELECT_NEXT);
		menuNext.setEnabled(false);
		if (mCurrentView != null) {
			if (mCurrentView.canGoForward()) {
				menuNext.setEnabled(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The drawer toggle handles the home button first.
		if (mDrawerToggle.onOptionsItemSelected(item))
			return true;
		switch (item.getItemId()) {
		case MENU_SELECT_NEW_TAB:
			try {
				newTab(null, true, null, false);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return true;
		case MENU_SELECT_NEXT:
			if (mCurrentView != null) {
				if (mCurrentView.canGoForward()) {
					mCurrentView.goForward();
					mCurrentView.ProgressShow();
				}
			} else {
				// Without a current tab, menu actions fall back to the first tab in the list.
				LightningView view = mWebViewsFirstView();
				if (view.canGoForward()) {
					view.goForward();
					view.ProgressShow();
				} 
			}
			return true;
		case MENU_SELECT_RELOAD:
			if (mCurrentView != null) {
				mCurrentView.reload();
				mCurrentView.ProgressShow();
			} else {
				LightningView view = mWebViewsFirstView();
				view.reload();
				view.ProgressShow();
			}
			return true;
		case MENU_SELECT_ADDRESSBAR_HIDDEN:
			// Both address-bar items call UrlSet, which toggles the bar based on its current
			// visibility.
			UrlSet(true);
			return true;
		case MENU_SELECT_BOOKMARK:
			openBookmarks();
			return true;
		case MENU_SELECT_BOOKMARK_ADD:
			try {
				String title = "";
				String url = "";
				if (mCurrentView != null) {
					title = mCurrentView.getTitle();
					url = mCurrentView.getUrl();
				} else {
					LightningView view = mWebViewsFirstView();
					title = view.getTitle();
					url = view.getUrl();
				}
				// Passes the page title and URL to the favorite editor with type New and the user
				// position.
				Intent intent = new Intent(mActivity,FavoriteAddView.class);
				Bundle extras = new Bundle();
				extras.putString("TITLE", title);
				extras.putString("URL", url);
				extras.putString("TYPE", "New");
				extras.putString("iPosition", iPosition);
				intent.putExtras(extras);
				startActivity(intent);
			} catch(Exception e){
				CommonFunction.GenerateLog(e.getMessage());
			}
			return true;
		case MENU_SELECT_SIGN_OUT:
			// Signing out only finishes the activity. onDestroy then clears cookies, cached data
			// and stored form data.
			finish();
			return true;
		case MENU_SELECT_RETURN:
			goBack();
			return true;
		case MENU_SELECT_ONE_TIME_TOKEN:
			OneTimeTokenManualCreate();
			return true;
		case MENU_SELECT_PASSWORD_CHANGE:
			ChangeNewPassWord("");
			return true;
		case MENU_SELECT_ADDRESSBAR_DISPLAY:
			UrlSet(true);
			return true;
		case MENU_SELECT_CLOSE:
			deletetab(mCurrentView);
			return true;
		case MENU_SELECT_TAB_LIST:
			mDrawerLayout.openDrawer(Gravity.LEFT); 
			return true;
		case MENU_SELECT_TAB_LIST_CLOSE:
			mDrawerLayout.closeDrawer(mDrawer);
			return true;
		// Id 100 runs three scripts in the current tab. They fill inputs named login_email and
		// login_password of the matching types, then dispatch a synthetic click on the login
		// button of the credentials form.
		case 100:
			if(mCurrentView != null)
			{
				mCurrentView.loadUrl("javascript:var login_email = document.getElementsByName('login_email');" + 
						"login_email.forEach(function(value) {" + 
						"if(value.type == 'email'){" + 
						"value.value = 'user@mail.example';" + 
						"}});");
				mCurrentView.loadUrl("javascript:var login_password = document.getElementsByName('login_password');" + 
						"login_password.forEach(function(value) {" + 
						"if(value.type == 'password'){" + 
						"value.value = 'YOUR_PASSWORD';" + 
						"}});");
				mCurrentView.loadUrl("javascript:var loginForm = document.getElementsByClassName('clearfix credentials-form login-form')[0];" + 
						"var clickMe = loginForm.getElementsByClassName('login-button button-primary')[0];" + 
						"if( /*@cc_on ! @*/ false ){" + 
						"    clickMe.fireEvent('onclick');" + 
						"}else{\n" + 
						"    var event = document.createEvent( 'MouseEvents' );" + 
						"    event.initEvent('click', false, true);" + 
						"window.dispatchEvent(event);" + 
						"    clickMe.dispatchEvent(event);" + 
						"}");
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * workpalaceCheck returning true stops the step back. A tab without history only shows a
	 * toast.
	 */
	private void goBack() 
	{
		if (mCurrentView != null) 
		{
			if (mCurrentView.canGoBack()) 
			{
				if(mCurrentView.workpalaceCheck()) return;
				mCurrentView.goBack();
			} 
			else 
			{
				NotDeleteTab();
			}
		} else {
			LightningView view = mWebViewsFirstView();
			if (view.canGoBack()) 
			{
				if(view.workpalaceCheck()) return;
				view.goBack();
			}
		}
	}
	
	// ワンタイムパスマニューセット
	private void OneTimeTokenManualCreate() {
		// ワンタイムトークンメッセージセット
		String OneTimeTokenMessage = CommonFunction.getLanguae(this,R.string.ONE_TIME_TOKEN_MANUAL_MESSAGE, "ONE_TIME_TOKEN_MANUAL_MESSAGE");
		// Dialog作成
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(CommonFunction.getLanguae(this,R.string.ONE_TIME_TOKEN_MANUAL_TITLE, "ONE_TIME_TOKEN_MANUAL_TITLE"));
		builder.setMessage(OneTimeTokenMessage);
		// The token dialog reuses the input_dialog layout. Its field is kept in PassTokenText so
		// the OK listener can read it.
		final View dialogView = LayoutInflater.from(BrowserActivity.this).inflate(R.layout.input_dialog, null);
		PassTokenText = (EditText) dialogView.findViewById(R.id.editText);
		PassTokenText.setInputType(8323);
		builder.setView(dialogView);
		builder.setPositiveButton(CommonFunction.getLanguae(this,R.string.DIALOG_BUTTON_OK, "OK"),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String inputToken = PassTokenText.getText().toString();
						// A non-empty token builds and shows the encrypted token. An empty one
						// shows an error dialog instead.
						if (inputToken.length() != 0) {
							try {
								CreateAuthPassWord(inputToken);
							} catch (NoSuchAlgorithmException | InvalidKeyException
									| NoSuchPaddingException
									| UnsupportedEncodingException
									| IllegalBlockSizeException
									| InvalidAlgorithmParameterException
									| BadPaddingException e) {
								e.printStackTrace();
							}
						} else {
							new AlertDialog.Builder(BrowserActivity.this)
							.setTitle(CommonFunction.getLanguae(BrowserActivity.this, R.string.ONE_TIME_TOKEN_TITLE, "ONE_TIME_TOKEN_TITLE"))
							.setMessage(CommonFunction.getLanguae(BrowserActivity.this, R.string.ERROR_ONE_TIME_TOKEN, "ERROR_ONE_TIME_TOKEN"))
							.setNegativeButton(CommonFunction.getLanguae(BrowserActivity.this, R.string.DIALOG_BUTTON_CLOSE, "DAIALOG_BUTTON_CLOSE"),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,int which) {
										}
									}).show();
						}
					}
				});
		builder.setNegativeButton(CommonFunction.getLanguae(this,R.string.DIALOG_BUTTON_CANCEL, "DAIALOG_BUTTON_CANCEL"),null);
		builder.setCancelable(false);
		builder.show();

	}
	// ワンタイムパス作成
	private void CreateAuthPassWord(String inputToken) 
			throws NoSuchAlgorithmException, InvalidKeyException, UnsupportedEncodingException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
		// ワンタイムトークンの生成
		String DeSign = inputToken + BundleContents.UNIQUID + BundleContents.ONETIMETOKEN
				+ getString(R.string.fixed_suffix);
		// The MD5 digest of the entered token joined with the device id, the token setting and a
		// fixed suffix resource becomes the last part of a colon-joined string.
		String HushDeSign = MD5.digestMd5(DeSign);
		String Secretkey = getString(R.string.aes_key);
		byte[] Secretkey_Bytes = Secretkey.getBytes("UTF-8");
		String Authinfo;
		String CryptInfo;
		// When ACCESSAPPLY is EXIST, the access key is the credential. Otherwise the password is
		// used, and Pass replaces it when the two differ.
		if ("EXIST".equals(BundleContents.ACCESSAPPLY)) {
			Authinfo = getString(R.string.class_acsk);
			CryptInfo = BundleContents.ACCESSKEY;
		} else {
			Authinfo = getString(R.string.class_pass);
			CryptInfo = BundleContents.PASSWORD;
			if(!Pass.equals(CryptInfo))
				CryptInfo = Pass;		}
		String AppId = getString(R.string.application_id);
		String TokenClass = getString(R.string.class_token);
		// AppId:Authinfo:CryptInfo:TokenClass:hash is encoded as UTF-8, encrypted by AES with the
		// key resource's bytes, and Base64 encoded. DEFAULT flags insert line breaks into long
		// output.
		String Target = AppId + ":" + Authinfo + ":" + CryptInfo + ":"
				+ TokenClass + ":" + HushDeSign;
		byte[] Target_Bytes = Target.getBytes("UTF-8");
		byte[] encrypt = AES.encrypt(Secretkey_Bytes, Target_Bytes);
		AuthTokenbase64Text = Base64.encodeToString(encrypt, Base64.DEFAULT);
		FavoriteLoadURL appState             = ((FavoriteLoadURL)getApplicationContext());
		// Stored on the application object as well, so other screens can read the latest token.
		appState.setAuthTokenbase64Text((AuthTokenbase64Text));

		// ワンタイムトークンダイアログ作成
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle(CommonFunction.getLanguae(this,R.string.ONE_TIME_TOKEN_TITLE, "ONE_TIME_TOKEN_TITLE"));
		ad.setMessage(CommonFunction.getLanguae(this,R.string.ONE_TIME_TOKEN_MANUAL_MESSAGE, "ONE_TIME_TOKEN_MESSAGE"));
		final View dialogViewpass = LayoutInflater.from(BrowserActivity.this).inflate(R.layout.input_dialog, null);
		PassTokenText = (EditText) dialogViewpass.findViewById(R.id.editText);
		// InputType:Password -> Text
		 PassTokenText.setInputType(InputType.TYPE_CLASS_TEXT);
		PassTokenText.setText(AuthTokenbase64Text);
		ad.setView(dialogViewpass);
		ad.setPositiveButton(CommonFunction.getLanguae(this,R.string.DIALOG_BUTTON_COPY, "DAIALOG_BUTTON_COPY"),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ClipboardManager Clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
						// The copy button puts the token text on the clipboard with a
						// text/uri-list description.
						ClipData.Item citem = new ClipData.Item(AuthTokenbase64Text);
						String[] mimeType = { "text/uri-list" };
						ClipData cdata = new ClipData(new ClipDescription("text_data", mimeType), citem);
						Clipboard.setPrimaryClip(cdata);
					}

				});
		ad.setNegativeButton(CommonFunction.getLanguae(this,R.string.DIALOG_BUTTON_CLOSE, "DAIALOG_BUTTON_CLOSE"),null);
		ad.setCancelable(false);
		ad.show();

	}
	
	/**
	 * Toggles the address bar and saves the choice, "" for shown and "1" for hidden, so onCreate
	 * restores it on the next launch. ActionBarCheck then re-evaluates the action bar.
	 */
	private void UrlSet(boolean UrlSetCheck) {
		try {
			if (UrlSetCheck) {
				LinearLayout mSearchBackLAY = (LinearLayout) findViewById(R.id.searchLinear);
				if (mSearchBackLAY.getVisibility() != View.VISIBLE) {
					URLBar = true;
					mSearchBackLAY.setVisibility(View.VISIBLE);
					Editor editor = pref.edit();
					String[] str = getResources().getStringArray(R.array.preference_ary_urlbar);
					editor.putString(str[0], "");
					editor.commit();
				} else {
					URLBar = false;
					mSearchBackLAY.setVisibility(View.INVISIBLE);
					Editor editor = pref.edit();
					String[] str = getResources().getStringArray(R.array.preference_ary_urlbar);
					editor.putString(str[0], "1");
					editor.commit();
				}
			}
			ActionBarCheck();
		} catch (Exception e) {
			CommonFunction.GenerateLog(e.getMessage());
		}
	}
	/**
	 * Opens the bookmark folders and passes whether adding bookmarks is forbidden, along with the
	 * user position.
	 */
	private void openBookmarks() {
		try {
			Intent intent = new Intent(mActivity, FavoriteFolderActivity.class);
			Bundle extras = new Bundle();
			if ("FORBIDDEN".equals(BundleContents.FORBIDDENBOOKMARK)) {
				extras.putString("FORBIDDEN", "FORBIDDEN");
			} else {
				extras.putString("FORBIDDEN", "");
			}
			extras.putString("iPosition", iPosition);
			intent.putExtras(extras);
			startActivity(intent);
		} catch (Exception e) {
			CommonFunction.GenerateLog(e.getMessage());
		}
	}
	
	/**
	 * Back closes the drawer when it is open. Otherwise the activity is left only when no tab is
	 * current.
	 */
	@Override
	public void onBackPressed() {
		Log.d("", "onBackPressed");
		ActionBarCheck();
		if (mDrawerLayout.isDrawerOpen(mDrawer)) 
			mDrawerLayout.closeDrawer(mDrawer);
		else if (mCurrentView == null)
			super.onBackPressed();
	}
	/**
	 * Black container for fullscreen custom views. onTouchEvent returns true, so touches do not
	 * reach the views beneath it.
	 */
	static class FullscreenHolder extends FrameLayout 
	{
		public FullscreenHolder(Context ctx) 
		{
			super(ctx);
			setBackgroundColor(ctx.getResources().getColor(android.R.color.black));
		}
		@Override
		public boolean onTouchEvent(MotionEvent evt) 
		{
			return true;
		}
	}
	
	private void ActionBarCheck() 
	{
		try 
		{
			// The action bar is hidden only when the device has a hardware menu key, exactly one
			// tab is open and the address bar is hidden. Any other combination shows it.
			if (ViewConfiguration.get(this).hasPermanentMenuKey() && mWebViews.size() == 1 && !URLBar) {
				hideActionBar();
			} else {
				showActionBar();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * First step of the password change, with a password-type field prefilled with pass. An empty
	 * entry shows an error whose close button reopens this dialog.
	 */
	private void ChangeNewPassWord(String pass) {
		editText = new EditText(this);
		//inputType を password に変更する
		editText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD| InputType.TYPE_CLASS_TEXT);
        editText.setText(pass);
        final AlertDialog alertDialog = new AlertDialog.Builder(this)
		.setTitle(CommonFunction.getLanguae(this,R.string.PASSWORD_CHANGE_TITLE, "PASSWORD_CHANGE_TITLE"))
		.setMessage(CommonFunction.getLanguae(this,R.string.NEW_PASSWORD_CHANGE_MESSAGE, "NEW_PASSWORD_CHANGE_MESSAGE"))
		.setView(editText)
		.setPositiveButton(CommonFunction.getLanguae(this,R.string.DIALOG_BUTTON_OK, "OK"),
				new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				if(!"".equals(editText.getText().toString())) 
				{
					String newPass = editText.getText().toString();
					// The entered password goes to the confirmation dialog with an empty second
					// value.
					ChangeNewPassWordMore(newPass, "");
				} 
				else 
				{
					new AlertDialog.Builder(BrowserActivity.this)
					.setTitle(CommonFunction.getLanguae(BrowserActivity.this, R.string.INPUT_ERR, "INPUT_ERR"))
					.setMessage(CommonFunction.getLanguae(BrowserActivity.this, R.string.INPUT_ERR_PASSWORD_EMPTY, "INPUT_ERR_PASSWORD_EMPTY"))
					.setPositiveButton(CommonFunction.getLanguae(BrowserActivity.this, R.string.DIALOG_BUTTON_CLOSE, "DAIALOG_BUTTON_CLOSE"), 
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							// 再帰ループ
							ChangeNewPassWord(editText.getText().toString());
						}
					}).setCancelable(false).show();
				}
			}
		}).setNegativeButton(CommonFunction.getLanguae(this,R.string.DIALOG_BUTTON_CANCEL, "DAIALOG_BUTTON_CANCEL"),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}).setCancelable(false)
		.create();
		// When the field gains focus, the dialog window is told to keep the soft keyboard visible.
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		    @Override
		    public void onFocusChange(View v, boolean hasFocus) {
		        if (hasFocus) {
		            alertDialog.getWindow().setSoftInputMode(
		                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		        }
		    }
		});
		alertDialog.show();

	}

	/**
	 * Confirmation step. The entry must equal pass exactly before the API is called. A mismatch
	 * shows an error and restarts from the first dialog with pass prefilled.
	 */
	private void ChangeNewPassWordMore(String pass, String pass2) {
		editText = new EditText(this);
		//inputType を password に変更する
		editText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD| InputType.TYPE_CLASS_TEXT);
        // A non-empty pass2 is prefilled, with the cursor placed at its end.
        if (!"".equals(pass2)) {
	        editText.setText(pass2);
	        editText.requestFocus();
	        editText.setSelection(pass2.length());
        }
        final AlertDialog alertDialog = new AlertDialog.Builder(this)
		.setTitle(CommonFunction.getLanguae(this,R.string.PASSWORD_CHANGE_TITLE, "PASSWORD_CHANGE_TITLE"))
		.setMessage(CommonFunction.getLanguae(this,R.string.NEW_PASSWORD_MORE_CHANGE_MESSAGE, "NEW_PASSWORD_MORE_CHANGE_MESSAGE"))
		.setView(editText) // setViewにてレイアウトをセットする
		.setPositiveButton(CommonFunction.getLanguae(this,R.string.DIALOG_BUTTON_OK, "OK"),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) 
					{
				if(pass.equals(editText.getText().toString())) {
					String newPass = editText.getText().toString();
					try {
						// Runs from the dialog's click listener, so the API request below is made
						// on the main thread.
						PasswordChangeApi(newPass);
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					new AlertDialog.Builder(BrowserActivity.this)
					.setTitle(CommonFunction.getLanguae(BrowserActivity.this, R.string.INPUT_ERR, "INPUT_ERR"))
					.setMessage(CommonFunction.getLanguae(BrowserActivity.this, R.string.API_ERR_PASSWORD_FAILED_title, "API_ERR_PASSWORD_FAILED_title"))
					.setPositiveButton(CommonFunction.getLanguae(BrowserActivity.this, R.string.DIALOG_BUTTON_CLOSE, "DAIALOG_BUTTON_CLOSE"),
							new DialogInterface.OnClickListener() 
					{
						@Override
						public void onClick(DialogInterface dialog,	int which) 
						{
							// 再帰ループ
							ChangeNewPassWord(pass);
						}
					}).setCancelable(false).show();
				}
			}
		}).setNegativeButton(CommonFunction.getLanguae(this,R.string.DIALOG_BUTTON_CANCEL, "DAIALOG_BUTTON_CANCEL"),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}).setCancelable(false).create();
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		    @Override
		    public void onFocusChange(View v, boolean hasFocus) {
		        if (hasFocus) {
		            alertDialog.getWindow().setSoftInputMode(
		                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		        }
		    }
		});
		alertDialog.show();
		
	}

	private void PasswordChangeApi(final String API_NewPassword) throws IOException{
		// The progress dialog is shown only when the activity is not finishing and a tab exists to
		// own it.
		if (!isFinishing()) 
		{
			if(mCurrentView != null) 
			{
				mCurrentView.progressDialog.setMessage("Please wait....");
				mCurrentView.progressDialog.setCanceledOnTouchOutside(false);
				mCurrentView.progressDialog.show();
			}
		}
		PassChangeAPI pass = new PassChangeAPI(this);
		pass.setUid(BundleContents.MAILADDRESS, sDomain, BundleContents.UNIQUID, sUserAgent);
		pass.setPassWord(API_NewPassword);
		pass.setUserAgent(sUserAgent);
		// Result codes: "1" shows the API's error message, "9" shows the second element, "0" saves
		// the new password, and anything else is mapped by CommonFunction.getErrStatusCode.
		String ErrCode[] = pass.ApiRequest(proxy);
		if (!isFinishing()) 
		{
			if(mCurrentView != null) 
			{
				mCurrentView.progressDialog.dismiss();
			}
		}
		String PassChangeTitle = CommonFunction.getLanguae(this, R.string.BROWSER_MENU_PASSWORD_CHANGE, "BROWSER_MENU_PASSWORD_CHANGE");
		if (ErrCode[0] == "1") {
			AlertMessage(PassChangeTitle, pass.getErrorMessage(), false);
		} else if (ErrCode[0] == "9") {
			AlertMessage(PassChangeTitle, ErrCode[1], false);
		} else if (ErrCode[0] == "0") {
			PassSave(API_NewPassword);
		} else {
			AlertMessage(PassChangeTitle, CommonFunction.getErrStatusCode(ErrCode[0], this), false);
		}
		
	}
	
	/**
	 * Updates Pass first, so the posted task encrypts the new password. The success dialog uses
	 * login set to true, so closing it does not reopen the change dialog.
	 */
	private void PassSave(String API_NewPassword) {
		Pass = API_NewPassword;
		// The handler is created on the calling thread, so the database update runs later on that
		// thread's looper.
		handler = new Handler();
		handler.post(new Runnable() {
			@Override
			public void run() {
				UserDB helper = new UserDB(BrowserActivity.this);
				List<UserInformation> userlist = new ArrayList<UserInformation>();
				if (userlist != null)
					userlist.clear();
				userlist.addAll(helper.selectAll(BrowserActivity.this));
				for (int i = 0; i < userlist.size(); i++) {
					new UserInformation(BrowserActivity.this);
					UserInformation info;
					// Only the first user with the check flag set is handled. Its password is
					// re-encrypted and saved only when its pass flag is zero, and the loop stops
					// at that user either way.
					if (userlist.get(i).getCheack() == 1) {
						info = userlist.get(i);
						try {
							if (info.getPasscheack() == 0) {
								info.setId(Integer.parseInt(iPosition));
								PassEncryption encry = new PassEncryption(BrowserActivity.this);
								info.setPassword(encry.PassEncrypt(Pass, info, helper));
								helper.update(info);
							}
						} catch (Exception e) {
							CommonFunction.GenerateLog(e.getMessage());
						}
						break;
					}
				}
				helper.close();
			}
		});
		AlertMessage(CommonFunction.getLanguae(this, R.string.BROWSER_MENU_PASSWORD_CHANGE, "BROWSER_MENU_PASSWORD_CHANGE"),
				CommonFunction.getLanguae(this, R.string.PASSWORD_CHANGE_SUCCESS,"PASSWORD_CHANGE_SUCCESS"), true);
	}

	/**
	 * Any progress dialog is dismissed before the message is shown. With login false, closing the
	 * message reopens the first password dialog prefilled with the latest editText.
	 */
	private void AlertMessage(String title, String message, final boolean login) {
		try {
			if (mCurrentView != null) {
				if (mCurrentView.progressDialog != null) {
					mCurrentView.progressDialog.dismiss();
				}
			}
			if (ad != null) {
				ad = null;
			}
			ad = new AlertDialog.Builder(this);
			ad.setTitle(title);
			ad.setMessage(message);
			ad.setPositiveButton(CommonFunction.getLanguae(this, R.string.DIALOG_BUTTON_CLOSE,"DAIALOG_BUTTON_CLOSE"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (!login) {
						// 再帰ループ
						ChangeNewPassWord(editText.getText().toString());
					}
				}
			});
			ad.setCancelable(false);
			ad.show();
		} catch (Exception e) {
			CommonFunction.GenerateLog(e.getMessage());
		}
	}
	
	/**
	 * Copies every static BundleContents value into the saved state, so the session settings
	 * survive the process being recreated.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putString("SSODEVICE", BundleContents.SSODEVICE);
		outState.putString("SSOPOSTDATA", BundleContents.SSOPOSTDATA);
		outState.putString("USERPOSITION", BundleContents.USERPOSITION);
		outState.putString("FORBIDDENBOOKMARK", BundleContents.FORBIDDENBOOKMARK);
		outState.putString("HIDEADDRESSBAR", BundleContents.HIDEADDRESSBAR);
		outState.putString("CLIPBOARD", BundleContents.CLIPBOARD);
		outState.putString("PRINT", BundleContents.PRINT);
		outState.putString("USERAGENT", BundleContents.USERAGENT);
		outState.putString("LINKCONTROL", BundleContents.LINKCONTROL);
		outState.putString("UNIQUID", BundleContents.UNIQUID);
		outState.putString("MAILADDRESS", BundleContents.MAILADDRESS);
		outState.putString("FILEPREVIEW", BundleContents.FILEPREVIEW);
		outState.putString("ACCESSLOG", BundleContents.ACCESSLOG);
		outState.putString("DOMAIN", BundleContents.DOMAIN);
		outState.putString("DRIVEFORBIDDEN", BundleContents.DRIVEFORBIDDEN);
		outState.putString("FEDTYPE", BundleContents.FEDTYPE);
		outState.putString("ACCESSKEY", BundleContents.ACCESSKEY);
		outState.putString("ACCESSAPPLY", BundleContents.ACCESSAPPLY);
		outState.putString("ONETIMETOKEN", BundleContents.ONETIMETOKEN);
		outState.putString("PASSWORD", BundleContents.PASSWORD);
		outState.putString("USERID", BundleContents.USERID);
		outState.putString("AUTOREDIRECTURL", BundleContents.AUTOREDIRECTURL);
		outState.putString("PASSCHANGE", BundleContents.PASSCHANGE);
		
		outState.putInt("SIGNOUTSECOND", BundleContents.SIGNOUTSECOND);
		outState.putInt("LOCKOUTSECOND", BundleContents.LOCKOUTSECOND);
		
		outState.putStringArrayList("NEWWINDOWURL", BundleContents.NEWWINDOWURL);
		outState.putStringArrayList("URLPATTERNURL", BundleContents.URLPATTERNURL);
		
		outState.putStringArrayList("SHAREDBMNAME", BundleContents.SHAREDBMNAME);
		outState.putStringArrayList("SHAREDBMURL", BundleContents.SHAREDBMURL);
	}

	/**
	 * Writes the saved values back into BundleContents before getBundle reads them.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		BundleContents.SSODEVICE = savedInstanceState.getString("SSODEVICE");
		BundleContents.SSOPOSTDATA = savedInstanceState.getString("SSOPOSTDATA");
		BundleContents.USERPOSITION = savedInstanceState.getString("USERPOSITION");
		BundleContents.FORBIDDENBOOKMARK = savedInstanceState.getString("FORBIDDENBOOKMARK");
		BundleContents.HIDEADDRESSBAR = savedInstanceState.getString("HIDEADDRESSBAR");
		BundleContents.CLIPBOARD = savedInstanceState.getString("CLIPBOARD");
		BundleContents.PRINT = savedInstanceState.getString("PRINT");
		BundleContents.USERAGENT = savedInstanceState.getString("USERAGENT");
		BundleContents.LINKCONTROL = savedInstanceState.getString("LINKCONTROL");
		BundleContents.UNIQUID = savedInstanceState.getString("UNIQUID");
		BundleContents.MAILADDRESS = savedInstanceState.getString("MAILADDRESS");
		BundleContents.FILEPREVIEW = savedInstanceState.getString("FILEPREVIEW");
		BundleContents.ACCESSLOG = savedInstanceState.getString("ACCESSLOG");
		BundleContents.DOMAIN = savedInstanceState.getString("DOMAIN");
		BundleContents.DRIVEFORBIDDEN = savedInstanceState.getString("DRIVEFORBIDDEN");
		BundleContents.FEDTYPE = savedInstanceState.getString("FEDTYPE");
		BundleContents.ACCESSKEY = savedInstanceState.getString("ACCESSKEY");
		BundleContents.ACCESSAPPLY = savedInstanceState.getString("ACCESSAPPLY");
		BundleContents.ONETIMETOKEN = savedInstanceState.getString("ONETIMETOKEN");
		BundleContents.PASSWORD = savedInstanceState.getString("PASSWORD");
		BundleContents.USERID = savedInstanceState.getString("USERID");
		BundleContents.AUTOREDIRECTURL = savedInstanceState.getString("AUTOREDIRECTURL");
		BundleContents.PASSCHANGE = savedInstanceState.getString("PASSCHANGE");
		
		BundleContents.SIGNOUTSECOND = savedInstanceState.getInt("SIGNOUTSECOND");
		BundleContents.LOCKOUTSECOND = savedInstanceState.getInt("LOCKOUTSECOND");
		
		BundleContents.NEWWINDOWURL = savedInstanceState.getStringArrayList("NEWWINDOWURL");
		BundleContents.URLPATTERNURL = savedInstanceState.getStringArrayList("URLPATTERNURL");
		BundleContents.SHAREDBMNAME = savedInstanceState.getStringArrayList("SHAREDBMNAME");
		BundleContents.SHAREDBMURL = savedInstanceState.getStringArrayList("SHAREDBMURL");
		
		// Rebuilds the session and the first tab the same way onCreate does, but with the SSO flag
		// false.
		getBundle();
		initialize();
		if("".equals(getSSOPostData)) getSSOPostData = null;
		try {
			newTab(InitialURL, true, getSSOPostData, false);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		FavoriteLoadURL appState  = ((FavoriteLoadURL)getApplicationContext());
		appState.setForced(true);
		// After setting the forced flag on the application object, the restored activity finishes
		// itself. mActivity is this instance once initialize has run.
		mActivity.finish();
	}

}
