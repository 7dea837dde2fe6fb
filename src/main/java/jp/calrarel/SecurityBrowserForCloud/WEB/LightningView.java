/*
 * Wraps one Android WebView as a browser tab and connects its page, chrome and download callbacks
 * to the hosting activity, which must implement BrowserController. The constructor loads the saved
 * proxy settings, sets up cookies and the user agent, copies policy flags from BundleContents, and
 * then loads a URL, posts data, or shows the controller's initial HTML. Navigations pass through
 * loadUrl or shouldOverrideUrlLoading. There, rules from LightningViewSetting can hand a URL to
 * another app or block it with a dialog. onPageStarted records the URL, query and start time, and
 * onPageFinished works out the elapsed time, may send an access-log record, closes the progress
 * dialog and injects page scripts. Most public methods check mWebView for null because onDestroy
 * sets it to null.
 */
package jp.calrarel.SecurityBrowserForCloud.WEB;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.support.v4.print.PrintHelper;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;
import java.util.regex.Pattern;

import jp.calrarel.SecurityBrowserForCloud.API.AccessLogAPI;
import jp.calrarel.SecurityBrowserForCloud.CSI.BundleContents;
import jp.calrarel.SecurityBrowserForCloud.CommonFunction;
import jp.calrarel.SecurityBrowserForCloud.DB.ProxyInformation;
import jp.calrarel.SecurityBrowserForCloud.DB.Proxydb;
import jp.calrarel.SecurityBrowserForCloud.FavoriteLoadURL;
import jp.calrarel.SecurityBrowserForCloud.R;

public class LightningView {

	private Activity mActivity;
	private LightningViewSetting mSetting;
	private WebView mWebView;
	private Title mTitle;
	/**
	 * Per-page access-log values: onPageStarted sets sAccessUrl and sQueryString, onPageFinished
	 * or onReceivedError sets sTimeTaken, and Api reads all of them.
	 */
	String sAccessUrl;
	String sQueryString;
	String sReferrer;
	String sHttpStatus;
	String sTimeTaken;
	String sAgent;
	String sMethod;
	private int tabNumber;
	/**
	 * Bound to the looper of the thread that builds this tab; DriveForbiddenAleart posts its
	 * dialog through it from a worker thread.
	 */
	final Handler handler = new Handler();
	private WebSettings mSettings;
	private BrowserController mBrowserController;
	ProgressDialog progressDialog;
	boolean redirect;
	/**
	 * Millisecond timestamp taken in onPageStarted; for example, a start of 1000 and a finish of
	 * 1850 gives sTimeTaken "850".
	 */
	long start;
	/**
	 * Policy strings copied once in the constructor and later compared with "ACTIVE" or
	 * "FORBIDDEN".
	 */
	String IsActiveAccesslog;
	boolean IsAvailabeAttachFilePreview;
	boolean IsAvailabeClipboard;
	String sOperatorUniqueID;
	String IsForbiddenPrint;
	String DriveForbidden;
	ConnectivityManager cm;
	NetworkInfo nInfo;
	/**
	 * Stays non-null while the drive-forbidden dialog is open, so a burst of blocked requests
	 * opens only one dialog.
	 */
	AlertDialog DriveForbiddenAlert;
	/**
	 * Alias of this, so inner and anonymous classes can pass the outer tab to the controller.
	 */
	LightningView tabView = this;
	/**
	 * Replaced in the constructor by the stored proxy record; used for proxy authentication and
	 * for the access-log request.
	 */
	ProxyInformation proxy = new ProxyInformation();
	private static int API = android.os.Build.VERSION.SDK_INT;
	/**
	 * Holds the tab label and favicon that the controller reads after update() is called.
	 */
	public class Title {
		private Bitmap mFavicon;
		private String mTitle;
		private Bitmap mDefaultIcon;

		public Title(Context context) {
			mFavicon = mDefaultIcon;
			// A new tab starts with the localized new-tab label until the page reports its own
			// title.
			mTitle = CommonFunction.getLanguae(mActivity, R.string.BROWSER_MENU_NEW_TAB, "BROWSER_MENU_NEW_TAB");
		}

		public void setFavicon(Bitmap bitmap) {
			mFavicon = bitmap;
			if (mFavicon == null) {
				mFavicon = mDefaultIcon;
			}
		}

		public void setTitle(String title) {
			// A null title becomes "", so onPageFinished can tell that it is missing and fall back
			// to the URL.
			mTitle = (title == null) ? "" : title;
		}

		public void setTitleAndFavicon(String title, Bitmap icon) {
			// Unlike setTitle, this stores a null title unchanged.
			mTitle = title;
			mFavicon = icon;
			if (mFavicon == null) {
				mFavicon = mDefaultIcon;
			}
		}

		public String getTitle() {
			return mTitle;
		}

		public Bitmap getFavicon() {
			return mFavicon;
		}
	}

	@SuppressWarnings("deprecation")
	public LightningView(Activity activity, String url, String post, boolean isIncognito) throws UnsupportedEncodingException {
		// Loaded first so that the HTTP auth handler and Api see the saved proxy from the first
		// page on.
		Proxydb dbproxy = new Proxydb(activity);
		proxy = dbproxy.selectAll();
		dbproxy.close();
		// The sync manager is created before CookieManager is used, which older platform versions
		// require.
		CookieSyncManager.createInstance(activity);
		CookieManager.getInstance().setAcceptCookie(true);
		mActivity = activity;
		mWebView = new WebView(activity);
		Random rn = new Random();
		// A random id from 0 to 99999; nothing here checks that it is unique across tabs.
		tabNumber = rn.nextInt(100000);
		// Read from the new WebView's default settings, so the suffix on the next line is appended
		// to the platform default exactly once.
		String Ua = getUserAgent();
		if (isIncognito) {
			// For incognito tabs, clears history, the cache including disk files, and any stored
			// SSL decisions for this WebView.
			mWebView.clearHistory();
			mWebView.clearCache(true);
			mWebView.clearSslPreferences();
		}

		mWebView.getSettings().setUserAgentString(Ua + "/CalrarelSecurityBrowser");
		mTitle = new Title(activity);
		try {
			// Fails fast with a readable message when the activity does not implement
			// BrowserController.
			mBrowserController = (BrowserController) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()+" must implement BrowserController");
		}
		mBrowserController.setBrowser(this);
		progressDialog = new ProgressDialog(mActivity);
		// These policy values are copied now, so later changes to them do not reach this tab;
		// WORKCHAT, FILEWORKPLACE and LINKCONTROL are read live where they are used.
		IsActiveAccesslog = BundleContents.ACCESSLOG;
		IsAvailabeAttachFilePreview = mBrowserController.getIsAvailabeAttachFilePreview();
		IsAvailabeClipboard = mBrowserController.getIsAvailableClipboard();
		sOperatorUniqueID = BundleContents.UNIQUID;
		IsForbiddenPrint = BundleContents.PRINT;
		DriveForbidden = BundleContents.DRIVEFORBIDDEN;
		mWebView.setWebChromeClient(new LightningChromeClient(activity));
		mWebView.setWebViewClient(new LightningWebClient(activity));
		// The download listener shares this tab's progress dialog and controller.
		mWebView.setDownloadListener(new LightningDownloadListener(activity, this, IsAvailabeAttachFilePreview, progressDialog, mBrowserController));
		cm = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		nInfo = cm.getActiveNetworkInfo();
		mSettings = mWebView.getSettings();
		initializePreferences(activity);
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
			CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView, true);
		}
		// A null url shows the controller's initial HTML with the asset folder as base, an empty
		// url loads nothing, and a non-null post turns the load into a POST of the post string's
		// bytes.
		if (url != null) {
			if (!"".equals(url)) {
				if (post == null) {
					loadUrl(url);
				} else {
					postUrl(url, decodeBase64(post));
				}
			}
		} else {
			mWebView.loadDataWithBaseURL("file:///android_asset/", mBrowserController.getInitialURL(), "text/html", "utf-8", null);
		}
		mWebView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				CommonFunction.copyToClipboard("", mActivity, IsAvailabeClipboard);
				// Asks the WebView for the href of the focused node; the result arrives in the
				// message data under "url".
				Message msg = mWebView.getHandler().obtainMessage();
				mWebView.requestFocusNodeHref(msg);
				String url = msg.getData().getString("url");
				if (mWebView != null) {
					if (mWebView.getHitTestResult() != null) {
						url = msg.getData().getString("url");
						// For javascript: links the hit-test extra is used instead of the href.
						if (URLUtil.isJavaScriptUrl(url)) {
							url = mWebView.getHitTestResult().getExtra();
						}
					}
					// When a link is found, the user is asked whether to open it in a new tab, and
					// false lets the default long-press handling go on.
					if (!("".equals(url)) && url != null) {
						new AlertDialog.Builder(mActivity).setTitle(url).setMessage(CommonFunction.getLanguae(mActivity, R.string.NEW_URL_TITLE, "NEW_URL_TITLE"))
								.setPositiveButton(CommonFunction.getLanguae(mActivity, R.string.DIALOG_BUTTON_YES, "DAIALOG_BUTTON_YES"), // はい
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
												// The href is read again when the button is clicked
												// instead of reusing the earlier value.
												Message msg = mWebView.getHandler().obtainMessage();
												mWebView.requestFocusNodeHref(msg);
												String url = msg.getData().getString("url");
												if (URLUtil.isJavaScriptUrl(url)) {
													url = mWebView.getHitTestResult().getExtra();
												}
												if (url != null) {
													mBrowserController.createNewTabWeb(url, true, null, true, false);
												}
											}
										}).setNegativeButton(CommonFunction.getLanguae(mActivity, R.string.DIALOG_BUTTON_NO, "DAIALOG_BUTTON_NO"), // いいえ
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
									}
								}).setCancelable(false).show();
						return false;
					}
				}
				// With no link, the press is consumed only when clipboard use is not allowed,
				// which stops the default selection handling.
				return !IsAvailabeClipboard;
			}
		});
		mWebView.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					WebView webView = (WebView) v;
					switch (keyCode) {
						case KeyEvent.KEYCODE_BACK:
							Log.d("", "onKey");
							// Back steps through this WebView's history, unless workpalaceCheck
							// objects; then false passes the key on to the activity.
							if (webView.canGoBack()) {
								if (workpalaceCheck()) {
									return false;
								}
								webView.goBack();
							return true;
							}
							break;
					}
				}
				return false;
			}
		});
	}

	/**
	 * Returns true when the current URL matches the first pattern and the previous history entry
	 * matches the second. It reads the entry at currentIndex - 1, so there must be a previous
	 * entry; the key listener only calls it after canGoBack.
	 */
	public boolean workpalaceCheck() {
		String url = getUrl();
		WebBackForwardList mWebBackForwardList = mWebView.copyBackForwardList();
		String historyUrl = mWebBackForwardList.getItemAtIndex(mWebBackForwardList.getCurrentIndex() - 1).getUrl();
		Log.d("", "onKey:historyAddress:" + historyUrl);
		Log.d("", "onKey:address:" + url);
		if (Pattern.compile("https://.*.m.facebook.com/.*").matcher(url).find()) {
			if (Pattern.compile("https://sso.vendor.example/a/.*/sso/login?.*").matcher(historyUrl).find()) {
				return true;
			}
		}
		return false;
	}

	public static byte[] decodeBase64(String str) {
		byte[] parsedBytes = null;
		try {
			parsedBytes = str.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return parsedBytes;
	}

	/**
	 * Synchronized and safe to call before mSettings is set, because it fetches the settings
	 * lazily and returns if there are none.
	 */
	public synchronized void initializePreferences(Context context) {
		if (mSettings == null) {
			if (mWebView != null) {
				mSettings = mWebView.getSettings();
			}
		}
		if (mSettings == null) {
			return;
		}
		// Lets page script call print() under the name CalrarelSecurityBrowser; onPageFinished
		// redirects window.print to this bridge.
		mWebView.addJavascriptInterface(new Object() {
			@JavascriptInterface
			public void print() {
				createWebPrintJob();
			}
		}, "CalrarelSecurityBrowser");
		// Each call builds a new LightningViewSetting, replacing the one that loadUrl and the web
		// client consult.
		mSetting = new LightningViewSetting(mWebView, mActivity, mSettings);
		mSetting.initializePreferences(context);
	}

	public boolean isShown() {
		if (mWebView != null) {
			return mWebView.isShown();
		} else {
			return false;
		}

	}

	public synchronized void onPause() {
		if (mWebView != null) {
			mWebView.onPause();
		}
	}

	public synchronized void onResume() {
		if (mWebView != null) {
			mWebView.onResume();
		}
		// The controller flag is raised by onCreateWindow; on resume this tab reloads once and
		// then clears the flag for itself.
		if (mBrowserController.CalrarelCheck()) {
			reload();
			mBrowserController.CalrarelCheck(false, tabView);
		}
	}


	/**
	 * Reports 100 after onDestroy, so progress displays treat a destroyed tab as finished.
	 */
	public int getProgress() {
		if (mWebView != null) {
			return mWebView.getProgress();
		} else {
		return 100;
		}
	}

	public synchronized void stopLoading() {
		if (mWebView != null) {
			mWebView.stopLoading();
		}
	}

	public synchronized void pauseTimers() {
		if (mWebView != null) {
			mWebView.pauseTimers();
		}
	}

	public synchronized void resumeTimers() {
		if (mWebView != null) {
			mWebView.resumeTimers();
		}
	}

	public void requestFocus() {
		if (mWebView != null) {
			if (!mWebView.hasFocus()) {
				mWebView.requestFocus();
			}
		}
	}

	public void setVisibility(int visible) {
		if (mWebView != null) {
			mWebView.setVisibility(visible);
		}
	}

	public void clearSslPreferences() {
		if (mWebView != null) {
			mWebView.clearSslPreferences();
		}
	}

	@SuppressWarnings("deprecation")
	public void clearCache(boolean b) {
		if (mWebView != null) {
			mWebView.clearCache(b);
		}
	}

	public synchronized void reload() {
		if (mWebView != null) {
			mWebView.reload();
		}
	}

	public synchronized void find(String text) {
		if (mWebView != null) {
			// Uses findAll up to Jelly Bean and findAllAsync on later versions.
			if (API <= Build.VERSION_CODES.JELLY_BEAN) {
				mWebView.findAll(text);
			} else {
				mWebView.findAllAsync(text);
			}
		}
	}

	/**
	 * Each wrapper called here checks mWebView itself, so all of them must run before the field is
	 * set to null; after that every wrapper does nothing.
	 */
	public synchronized void onDestroy() {
		Log.d("", "onDestroy():" + mWebView);
		if (mWebView != null) {
			stopLoading();
			mWebView.setVisibility(View.GONE);
			clearHistory();
			removeAllViews();
			destroyDrawingCache();
			mWebView.destroy();
			mWebView = null;
		}
	}

	public synchronized void goBack() {
		Log.d("", "goBack():" + mWebView);
			if (mWebView != null) {
				mWebView.goBack();
			}
	}

	/**
	 * Returns "" once the tab is destroyed.
	 */
	public String getUserAgent() {
		if (mWebView != null) {
			return mWebView.getSettings().getUserAgentString();
		} else {
		return "";
		}
	}

	public synchronized void goForward() {
		if (mWebView != null) {
			mWebView.goForward();
		}
	}

	public boolean canGoBack() {
		if (mWebView != null) {
			return mWebView.canGoBack();
		} else {
		return false;
		}
	}

	public boolean canGoForward() {
		if (mWebView != null) {
			return mWebView.canGoForward();
		} else {
		return false;
		}
	}

	public WebView getWebView() {
		return mWebView;
	}

	public Bitmap getFavicon() {
		return mTitle.getFavicon();
	}

	/**
	 * WebView.loadUrl does not pass through shouldOverrideUrlLoading, so the external-protocol and
	 * link-control rules are repeated here for loads the app starts itself.
	 */
	public synchronized void loadUrl(String sUrl) {
		if (mWebView != null) {
			// Externalprotocolの制御//
			if (mSetting.NewPattern(sUrl)) {
				Uri uri = Uri.parse(sUrl);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				mActivity.startActivity(intent);
				redirect = false;
				return;
			}
			// リンク制御//
			boolean isLinkControl = mSetting.Pattern(sUrl, BundleContents.LINKCONTROL);
			if (isLinkControl) {
				new AlertDialog.Builder(mActivity).setIcon(android.R.drawable.ic_dialog_alert).setTitle(CommonFunction.getLanguae(mActivity, R.string.FORBIDDEN_URL, "FORBIDDEN_URL")).setPositiveButton(
						CommonFunction.getLanguae(mActivity, R.string.DIALOG_BUTTON_CLOSE, "DAIALOG_BUTTON_CLOSE"), null).setCancelable(false).show();
				redirect = false;
				return;
			}
			mWebView.loadUrl(sUrl);
		}
	}

	/**
	 * Posts without the external-protocol or link-control checks that loadUrl applies.
	 */
	public synchronized void postUrl(String sUrl, byte[] bytes) {
		if (mWebView != null) {
			mWebView.postUrl(sUrl, bytes);
		}
	}

	public synchronized void invalidate() {
		if (mWebView != null) {
			mWebView.invalidate();
		}
	}

	public String getTitle() {
		return mTitle.getTitle();
	}

	/**
	 * Sends progress, title, icon, window and file-chooser events from the WebView to the
	 * controller.
	 */
	public class LightningChromeClient extends WebChromeClient {

		Context mActivity;

		LightningChromeClient(Context activity) {
			mActivity = activity;
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {

			// Only the visible tab drives the controller's progress display.
			if (isShown()) {
				mBrowserController.updateProgress(newProgress);
			}
		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message, android.webkit.JsResult result) {
			if (super.onJsAlert(view, url, message, result)) {
				return true;
			} else {
			return false;
			}
		}

		@Override
		public void onReceivedIcon(WebView view, Bitmap icon) {
			// Each icon or title change updates the Title holder and then asks the controller to
			// refresh.
			mTitle.setFavicon(icon);
			mBrowserController.update();
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			mTitle.setTitle(title);
			mBrowserController.update();
		}

		/**
		 * Marks this tab for reload on its next onResume. It then reads the focused href: an http
		 * or https link opens a new tab, and false tells the WebView that no window was made from
		 * resultMsg. Other hrefs, javascript: links included, go to the controller's
		 * onCreateWindow with resultMsg, and true is returned.
		 */
		@Override
		public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
			Log.d("", "onCreateWindow:");
			mBrowserController.CalrarelCheck(true, tabView);
			Message msg = view.getHandler().obtainMessage();
			mWebView.requestFocusNodeHref(msg);
			String url = msg.getData().getString("url");
			if (URLUtil.isJavaScriptUrl(url)) {
				mBrowserController.onCreateWindow(userGesture, resultMsg);
				return true;
			} else if (URLUtil.isHttpsUrl(url) || URLUtil.isHttpUrl(url)) {
				mBrowserController.createNewTabWeb(url, true, null, true, false);
				return false;
			} else {
				mBrowserController.onCreateWindow(userGesture, resultMsg);
				return true;
			}
		}

		@Override
		public void onCloseWindow(WebView window) {
			super.onCloseWindow(window);
			// A page that closes its window removes this tab from the controller.
			mBrowserController.deletetab(tabView);
		}

		public void openFileChooser(ValueCallback<Uri> uploadMsg) {
			mBrowserController.openFileChooser(uploadMsg);
		}

		@SuppressWarnings("unused")
		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
			mBrowserController.openFileChooser(uploadMsg);
		}

		@SuppressWarnings("unused")
		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
			mBrowserController.openFileChooser(uploadMsg);
		}

		/**
		 * Returning true means the controller now owns filePathCallback and must answer it.
		 */
		@Override
		public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
			mBrowserController.OpenFileChooser(filePathCallback);
			return true;
		}

		@Override
		public void onHideCustomView() {
			mBrowserController.onHideCustomView();
			super.onHideCustomView();
		}

	}

	public class LightningWebClient extends WebViewClient {

		Context mActivity;
		private String errorMessage;

		LightningWebClient(Context activity) {
			mActivity = activity;
		}

		/**
		 * Converts the request to a string so that the string overload alone applies the rules.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			Log.d("", "shouldOverrideUrlLoading:" + request.getUrl().toString());
			return shouldOverrideUrlLoading(view, request.getUrl().toString());
		}
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.d("", "shouldOverrideUrlLoading:" + url);
			if (url.startsWith("market://")) {
				stopLoading();
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				mActivity.startActivity(intent);
				return true;
			}
			if (url.indexOf("googleads") != -1 || url.indexOf("tel:") != -1) {
				view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				stopLoading();
				return true;
			}
			if("FORBIDDEN".equals(IsForbiddenPrint) && url.indexOf("www.google.com/cloudprint") != -1){
				new AlertDialog.Builder(mActivity).setIcon(android.R.drawable.ic_dialog_alert).setTitle(CommonFunction.getLanguae(mActivity, R.string.FORBIDDEN_URL, "FORBIDDEN_URL"))
				.setPositiveButton(CommonFunction.getLanguae(mActivity, R.string.DIALOG_BUTTON_CLOSE, "DAIALOG_BUTTON_CLOSE"), null).setCancelable(false).show();
				return true;
			}
			if(url.indexOf(mActivity.getString(R.string.workchat_url)) != -1)
			{
				if("FORBIDDEN".equals(BundleContents.WORKCHAT)){
					new AlertDialog.Builder(mActivity).setIcon(android.R.drawable.ic_dialog_alert).setTitle(CommonFunction.getLanguae(mActivity, R.string.WORKCHAT_FORBIDDEN, "WORKCHAT_FORBIDDEN"))
					.setPositiveButton(CommonFunction.getLanguae(mActivity, R.string.DIALOG_BUTTON_CLOSE, "DAIALOG_BUTTON_CLOSE"), null).setCancelable(false).show();
					redirect = false;
					return true;
				}
			}
			// Externalprotocolの制御//
			if (mSetting.NewPattern(url)) {
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				mActivity.startActivity(intent);
				redirect = false;
				return true;
			}
			// リンク制御//
			boolean isLinkControl = mSetting.Pattern(url, BundleContents.LINKCONTROL);
			if (isLinkControl) {
				new AlertDialog.Builder(mActivity).setIcon(android.R.drawable.ic_dialog_alert).setTitle(CommonFunction.getLanguae(mActivity, R.string.FORBIDDEN_URL, "FORBIDDEN_URL")).setPositiveButton(
						CommonFunction.getLanguae(mActivity, R.string.DIALOG_BUTTON_CLOSE, "DAIALOG_BUTTON_CLOSE"), null).setCancelable(false).show();
				redirect = false;
				return true;
			}
			// When no rule matches, the WebView loads the URL itself.
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String uri, Bitmap favicon) {
			Log.d("", "onPageStarted:" + uri);
			super.onPageStarted(view, uri, favicon);
			// The tab is brought to the front only above Lollipop; the drawer position is updated
			// on every version.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
				mBrowserController.showTab(tabView);
			}
			mBrowserController.cahngePosisionDrawerList(tabView);
			Uri parseUri = Uri.parse(uri.toString());
			String query = parseUri.getQuery();
			sQueryString = query;
			
			String[] GetParam = uri.split("\\?");
			sAccessUrl = GetParam[0];
			if (isShown()) {
				mBrowserController.updateUrl(GetParam[0]);
			}
			mBrowserController.update();
			start = System.currentTimeMillis();
			// The progress dialog is skipped for about:blank and for the asset base URL of the
			// initial page.
			if (!"about:blank".equals(uri) && !"file:///android_asset/".equals(uri)) {
				ProgressShow();
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			Log.d("", "onPageFinished:" + url);
			CommonFunction.copyToClipboard("", mActivity, IsAvailabeClipboard);
			long finished = System.currentTimeMillis();
			// Elapsed time from the matching onPageStarted; it is stored as a string for the
			// access log.
			long compTime = finished - start;
			sTimeTaken = String.valueOf(compTime);
			// With the access log active, only http and https pages are logged. Api closes the
			// progress dialog itself, and the catch closes it if the request throws.
			if ("ACTIVE".equals(IsActiveAccesslog)) {
				if((!url.startsWith("http://")) && (!url.startsWith("https://"))){
					progressDialogdismiss();
					
				}else{
					try {
						Api();
					} catch (IOException e) {
						e.printStackTrace();
						progressDialogdismiss();
					}
				}
			} else {
				progressDialogdismiss();
			}
			// getTitle returns this tab's stored title, not the WebView's. If that title is empty,
			// the URL is shown, and if the URL is also empty, the new-tab label.
			String title = getTitle();
			String Url = getUrl();
			if (title != null && !"".equals(title)) {
				mTitle.setTitle(title);
			} else if (Url != null && !"".equals(Url)) {
				mTitle.setTitle(Url);
			} else {
				mTitle.setTitle(CommonFunction.getLanguae(mActivity, R.string.BROWSER_MENU_NEW_TAB, "BROWSER_MENU_NEW_TAB"));
			}

			redirect = false;
			if(mWebView != null){
				// Replaces the page's window.print with a call to the bridge added in
				// initializePreferences, so page printing goes through createWebPrintJob and its
				// print policy.
				mWebView.loadUrl("javascript:window.print = function () {window.CalrarelSecurityBrowser.print();};");
			}else{
			    view.loadUrl("javascript:window.print = function () {window.CalrarelSecurityBrowser.print();};");
			}
			// javascript_DeputizeConfig用
			String _DeputizeConfigJavascript = mSetting.DeputizeConfigCheck(url);
			Log.d("", "js:" + _DeputizeConfigJavascript);
			// An empty string from DeputizeConfigCheck means there is no script to run for this
			// URL.
			if (!"".equals(_DeputizeConfigJavascript)) {
				view.loadUrl(_DeputizeConfigJavascript);
			}
			// ワークプレースでの禁止設定に応じて、写真関連機能とチャットを非表示にする。
			if(url.indexOf(mActivity.getString(R.string.workplace_url)) != -1)
			{
				if("FORBIDDEN".equals(BundleContents.FILEWORKPLACE)){
				    // Each script runs through a separate loadUrl call, so if one throws in the
				    // page because its element is missing, the rest still run.
				    view.loadUrl("javascript:document.querySelectorAll('button[name=\"view_photo\"]')[0].remove();");
				    view.loadUrl("javascript:document.querySelectorAll('a[data-sigil=\"photo-icon\"]')[0].remove();");
				    String Script = "";
				    Script += "javascript:var elements = document.getElementsByName('photo');";
				    Script += "for (var i = 0; i < elements.length; ++i) {";
				    Script += "elements[i].remove();";
				    Script += "}";
				    view.loadUrl(Script);
				    String hidePhotoStyle = "";
					// The stylesheet keeps the photo controls hidden even when they are added
					// after this script runs.
					hidePhotoStyle += "javascript:style=document.createElement('Style');\n";
					hidePhotoStyle += "style.innerHTML ='button[name=\"view_photo\"],a[data-sigil~=\"appendPhotosStoryButton\"]{display:none;}';\n";
					hidePhotoStyle += "document.head.appendChild(style);";
					view.loadUrl(hidePhotoStyle);
				}
				if("FORBIDDEN".equals(BundleContents.WORKCHAT)){
				    String hideMessageLinkStyle = "";
					// These three style blocks hide the message thread links, the messages icon
					// and the chat flyout when workchat is forbidden.
					hideMessageLinkStyle += "javascript:var style = document.createElement('Style');\n";
					hideMessageLinkStyle += "style.innerHTML ='#m-timeline-cover-section a[href^=\"/messages/thread/\"]{display:none;}';\n";
					hideMessageLinkStyle += "document.head.appendChild(style);";
					view.loadUrl(hideMessageLinkStyle);
				    String hideMessagesIconStyle = "";
				    hideMessagesIconStyle += "javascript:style=document.createElement('Style');\n";
				    hideMessagesIconStyle += "style.innerHTML ='div[id=\"messages_jewel\"]{display:none;}';\n";
				    hideMessagesIconStyle += "document.head.appendChild(style);";
				    view.loadUrl(hideMessagesIconStyle);
				    String hideChatStyle = "";
				    hideChatStyle += "javascript:var styleChat = document.createElement('Style');\n";
				    hideChatStyle += "styleChat.innerHTML = 'div[class=\"fbNubFlyoutInner\"]{display:none;}';\n";
				    hideChatStyle += "document.head.appendChild(styleChat);";
				    view.loadUrl(hideChatStyle);
				}
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Log.d("", "onReceivedError:" + failingUrl);
			errorMessage = getErrorMessage(errorCode);
			new AlertDialog.Builder(mActivity).setTitle(CommonFunction.getLanguae(mActivity, R.string.ERROR_TITLE, "ERROR_TITLE")).setMessage(errorMessage).setPositiveButton(
					CommonFunction.getLanguae(mActivity, R.string.DIALOG_BUTTON_CLOSE, "DAIALOG_BUTTON_CLOSE"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).setCancelable(false).show();
			long finished = System.currentTimeMillis();
			long compTime = finished - start;
			sTimeTaken = String.valueOf(compTime);
		}

		/**
		 * Turns WebView error codes into localized messages and also keeps the result in
		 * errorMessage; unlisted codes such as -3 get the unknown-error text.
		 */
		public String getErrorMessage(int errorCode) {
			errorMessage = "";
			if (errorCode == -1) {
				errorMessage = CommonFunction.getLanguae(mActivity, R.string.ERROR_UNKNOWN, "ERROR_UNKNOWN");
			} else if (errorCode == -2) {
				errorMessage = CommonFunction.getLanguae(mActivity, R.string.ERROR_HOST_LOOKUP, "ERROR_HOST_LOOKUP");
			} else if (errorCode == -4) {
				errorMessage = CommonFunction.getLanguae(mActivity, R.string.ERROR_AUTHENTICATION, "ERROR_AUTHENTICATION");
			} else if (errorCode == -5) {
				errorMessage = CommonFunction.getLanguae(mActivity, R.string.ERROR_PROXY_AUTHENTICATION, "ERROR_PROXY_AUTHENTICATION");
			} else if (errorCode == -6) {
				errorMessage = CommonFunction.getLanguae(mActivity, R.string.ERROR_CONNECT, "ERROR_CONNECT");
			} else if (errorCode == -7) {
				errorMessage = CommonFunction.getLanguae(mActivity, R.string.ERROR_IO, "ERROR_IO");
			} else if (errorCode == -8) {
				errorMessage = CommonFunction.getLanguae(mActivity, R.string.ERROR_TIMEOUT, "ERROR_TIMEOUT");
			} else if (errorCode == -9) {
				errorMessage = CommonFunction.getLanguae(mActivity, R.string.ERROR_REDIRECT_LOOP, "ERROR_REDIRECT_LOOP");
			} else if (errorCode == -10) {
				errorMessage = CommonFunction.getLanguae(mActivity, R.string.ERROR_UNSUPPORTED_SCHEME, "ERROR_UNSUPPORTED_SCHEME");
			} else if (errorCode == -11) {
				errorMessage = CommonFunction.getLanguae(mActivity, R.string.ERROR_FAILED_SSL_HANDSHAKE, "ERROR_FAILED_SSL_HANDSHAKE");
			} else if (errorCode == -12) {
				errorMessage = CommonFunction.getLanguae(mActivity, R.string.ERROR_BAD_URL, "ERROR_BAD_URL");
			} else if (errorCode == -13) {
				errorMessage = CommonFunction.getLanguae(mActivity, R.string.ERROR_FILE, "ERROR_FILE");
			} else if (errorCode == -14) {
				errorMessage = CommonFunction.getLanguae(mActivity, R.string.ERROR_FILE_NOT_FOUND, "ERROR_FILE_NOT_FOUND");
			} else if (errorCode == -15) {
				errorMessage = CommonFunction.getLanguae(mActivity, R.string.ERROR_TOO_MANY_REQUESTS, "ERROR_TOO_MANY_REQUESTS");
			} else {
				errorMessage = CommonFunction.getLanguae(mActivity, R.string.ERROR_UNKNOWN, "ERROR_UNKNOWN");
			}
			return errorMessage;
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(final WebView view, String uri) {
			if ("FORBIDDEN".equals(DriveForbidden)) {
				try {
					if (uri.contains(mActivity.getString(R.string.drive_url))) {
						DriveForbiddenAleart();
						return getResponseData();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return super.shouldInterceptRequest(view, uri);
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
			String url = request.getUrl().toString();
			if ("FORBIDDEN".equals(DriveForbidden)) {
				try {
					if (url.contains(mActivity.getString(R.string.drive_url))) {
						DriveForbiddenAleart();
						return getResponseData();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return super.shouldInterceptRequest(view, request);
		}

		@Override
		public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
			// 保存したプロキシ認証はプロキシ自身の認証要求にだけ渡す
			if (!("".equals(proxy.getUser())) && proxy.getHost().equals(host)) {
				handler.proceed(proxy.getUser(), proxy.getPass());
			} else {
				// Any other host, or a proxy without a saved user, gets a login dialog.
				showHttpAuthDialog(handler, host, realm, null, null, null);
			}
		}

		@Override
		public void onScaleChanged(WebView view, float oldScale, float newScale) {
			// Redraws only when the WebView is visible.
			if (view.isShown()) {
				invalidate();
			}
		}

		@Override
		public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
			URL errorUrl = null;
			try {
				errorUrl = new URL(error.getUrl());
			} catch (MalformedURLException ex) {
				ex.printStackTrace();
			}
			// The host shown in the dialog comes from the error URL, or from the current page URL
			// when the error URL cannot be parsed.
			String host = "";
			if (errorUrl != null) {
				host = errorUrl.getHost();
				URL url;
				try {
					url = new URL(view.getUrl());
					// 表示中のページと別ホストの証明書エラーは確認せずに拒否する
					if (!host.equals(url.getHost())) {
						handler.cancel();
						return;
					}
				} catch (MalformedURLException ex) {
					ex.printStackTrace();
				}
			} else {
				try {
					host = new URL(view.getUrl()).getHost();
				} catch (MalformedURLException ex) {
					ex.printStackTrace();
				}
			}
			String alertMessage = CommonFunction.getLanguae(mActivity, R.string.ERROR_SSL_MESSAGE_FRONT, "ERROR_SSL_MESSAGE_FRONT") + host
					+ CommonFunction.getLanguae(mActivity, R.string.ERROR_SSL_MESSAGE_BEHIND, "ERROR_SSL_MESSAGE_BEHIND");
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder.setTitle(CommonFunction.getLanguae(mActivity, R.string.ERROR_SSL_TITLE, "ERROR_SSL_TITLE"));
			builder.setMessage(alertMessage).setCancelable(true).setPositiveButton(CommonFunction.getLanguae(mActivity, R.string.DIALOG_BUTTON_CONTINUE, "DAIALOG_BUTTON_CONTINUE"),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							handler.proceed();
						}
					}).setNegativeButton(CommonFunction.getLanguae(mActivity, R.string.DIALOG_BUTTON_CANCEL, "DAIALOG_BUTTON_CANCEL"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					handler.cancel();
				}
			});
			// The back key on this dialog also answers the handler, so the pending request is not
			// left waiting.
			builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (event.getAction() == KeyEvent.ACTION_UP) {
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							handler.cancel();
							dialog.dismiss();
							return true;
						}
					}
					return false;
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
		@Override
		public void onLoadResource(WebView view, String url) {
		}

		/**
		 * Builds the dialog on the handler's thread. The null check keeps at most one dialog open,
		 * and the close button clears the field so a later block can show it again.
		 */
		private void DriveForbiddenAleart() {
			new Thread(new Runnable() {
				@Override
				public void run() {
					handler.post(new Runnable() {
						public void run() {
							if (DriveForbiddenAlert != null) {
								return;
							}
							AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
							builder.setTitle(CommonFunction.getLanguae(mActivity, R.string.DRIVE_SAVE_FORBIDDEN_TITLE, "DRIVE_SAVE_FORBIDDEN_TITLE"));
							builder.setMessage(CommonFunction.getLanguae(mActivity, R.string.DRIVE_SAVE_FORBIDDEN_MESSAGE, "DRIVE_SAVE_FORBIDDEN_MESSAGE")).setCancelable(true)
									.setNegativeButton(CommonFunction.getLanguae(mActivity, R.string.DIALOG_BUTTON_CLOSE, "DAIALOG_BUTTON_CLOSE"), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											DriveForbiddenAlert = null;
										}
									});
							DriveForbiddenAlert = builder.create();
							DriveForbiddenAlert.show();
						}
					});
				}
			}).start();
		}

		/**
		 * Returns the replacement body for blocked requests. A null result, possible only if UTF-8
		 * encoding fails, lets the WebView load normally.
		 */
		private WebResourceResponse getResponseData() {
			WebResourceResponse response = null;
			try {
				final String text = "Access Denied";
				final String mimeType = "text/css";
				final String encoding = "UTF-8";
				ByteArrayInputStream data = new ByteArrayInputStream(text.getBytes("UTF-8"));
				response = new WebResourceResponse(mimeType, encoding, data);
			} catch (IOException e) {
			}
			return response;
		}

		/**
		 * The form is read when Login is clicked. The dialog cannot be cancelled, so the user must
		 * pick a button, and each button answers the handler.
		 */
		private void showHttpAuthDialog(final HttpAuthHandler handler, final String host, final String realm, final String title, final String name, final String password) {
			LayoutInflater factory = LayoutInflater.from(mActivity);
			final View textEntryView = factory.inflate(R.layout.basic_dialog, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder.setTitle(CommonFunction.getLanguae(mActivity, R.string.BASIC_AUTH_TITLE, "BASIC_AUTH_TITLE")).setMessage(
					CommonFunction.getLanguae(mActivity, R.string.BASIC_AUTH_MESSAGE, "BASIC_AUTH_MESSAGE")).setView(textEntryView).setCancelable(false);
			builder.setPositiveButton(CommonFunction.getLanguae(mActivity, R.string.DIALOG_BUTTON_LOGIN, "DIALOG_BUTTON_LOGIN"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					EditText userText = (EditText) textEntryView.findViewById(R.id.username_edit);
					String user = userText.getText().toString();
					EditText passText = (EditText) textEntryView.findViewById(R.id.password_edit);
					passText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
					String pass = passText.getText().toString();
					handler.proceed(user, pass);
				}
			});
			builder.setNegativeButton(CommonFunction.getLanguae(mActivity, R.string.DIALOG_BUTTON_CANCEL, "DIALOG_BUTTON_CANCEL"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					handler.cancel();
				}
			});
			builder.create().show();
		}
	}

	/**
	 * Null-safe wrappers like this one let onDestroy call them in a fixed order.
	 */
	public void clearHistory() {
		if (mWebView != null) {
			mWebView.clearHistory();
		}
	}

	public void setWebViewClient(Object mClient) {
		if (mWebView != null) {
			mWebView.setWebViewClient(null);
		}
	}

	public void removeAllViews() {
		if (mWebView != null) {
			mWebView.removeAllViews();
		}
	}

	public void destroyDrawingCache() {
		if (mWebView != null) {
			mWebView.destroyDrawingCache();
		}
	}

	/**
	 * Does nothing while the activity is finishing, and shows the dialog only when the controller
	 * says this tab is the current view.
	 */
	public void ProgressShow() {
		boolean Display = false;
		if (mActivity.isFinishing()) {
			return;
		}
		Display = mBrowserController.CheckView(tabView);
		if (Display) {
			progressDialog.setMessage("Please wait....");
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
		}
	}

	public synchronized void progressDialogdismiss() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Fills an AccessLogAPI from this tab's page fields, the user agent, the mail address and the
	 * domain, then sends it through the stored proxy. After sending it clears sHttpStatus and
	 * closes the progress dialog. An IOException reaches onPageFinished, which closes the dialog.
	 */
	public void Api() throws IOException {
		if (mWebView != null) {
			FavoriteLoadURL globalVariable = (FavoriteLoadURL) mActivity.getApplicationContext();
			AccessLogAPI accesslogapi = new AccessLogAPI(mActivity);
			String user_agent = mWebView.getSettings().getUserAgentString();
			if (user_agent != null) {
				accesslogapi.setUserAgent(user_agent);
			}
			String sEmail = BundleContents.MAILADDRESS;
			String sDomain = globalVariable.getsDomain();
			accesslogapi.setUid(sEmail, sDomain, user_agent);
			accesslogapi.setOperatorUniqueId(sOperatorUniqueID);
			accesslogapi.setAccessUrl(sAccessUrl);
			accesslogapi.setQueryString(sQueryString);
			accesslogapi.setReferrer(sReferrer);
			accesslogapi.setHttpStatus(sHttpStatus);
			accesslogapi.setTimeTaken(sTimeTaken);
			accesslogapi.setAgent(sAgent);
			accesslogapi.setMethod(sMethod);
			accesslogapi.ApiRequest(proxy);
			progressDialogdismiss();
			sHttpStatus = "";
		}
		// Also closes the dialog when the tab is already destroyed and nothing was sent.
		progressDialogdismiss();
	}

	/**
	 * Returns "" after onDestroy; while the tab is live the WebView's own value is returned.
	 */
	public String getUrl() {
		if (mWebView != null) {
			return mWebView.getUrl();
		} else {
		return "";
		}
	}

	/**
	 * Called through the JavaScript bridge, whose methods do not run on the UI thread, so the work
	 * is moved to the UI thread. Below KitKat nothing happens. When printing is forbidden a
	 * blocking dialog is shown; otherwise the page is printed with its title as the job name.
	 */
	private void createWebPrintJob() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			return;
		}
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!("FORBIDDEN".equals(IsForbiddenPrint))) {
					if (PrintHelper.systemSupportsPrint()) {
						// Get a PrintManager instance
						PrintManager printManager = (PrintManager) mActivity.getSystemService(Context.PRINT_SERVICE);
						PrintDocumentAdapter printAdapter = mWebView.createPrintDocumentAdapter();
						String jobName = mWebView.getTitle();
						printManager.print(jobName, printAdapter, null);
					}
				} else {
					new AlertDialog.Builder(mActivity).setIcon(android.R.drawable.ic_dialog_alert).setTitle(CommonFunction.getLanguae(mActivity, R.string.FORBIDDEN_URL, "FORBIDDEN_URL"))
					.setPositiveButton(CommonFunction.getLanguae(mActivity, R.string.DIALOG_BUTTON_CLOSE, "DAIALOG_BUTTON_CLOSE"), null).setCancelable(false).show();
					return;
				}
			}
		});
	}

	public int gettabNumber() {
		return tabNumber;
	}
}
