/*
 * Sets up a tab's WebView and answers three URL questions from lists held in BundleContents:
 * whether the URL opens in a new window, whether link control forbids it, and whether an auto
 * sign-in config matches it. The list checks run each non-empty pattern as a regular expression
 * with find, so a match anywhere in the URL counts. DeputizeConfigCheck picks the first matching
 * DeputizeConfig, and SignInScript turns it into one javascript: URL, with Append, ClickScript and
 * SignInJS supplying the fragments.
 */
package jp.calrarel.SecurityBrowserForCloud.WEB;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.regex.Pattern;

import jp.calrarel.SecurityBrowserForCloud.API.Login.DeputizeConfig;
import jp.calrarel.SecurityBrowserForCloud.API.Login.Params;
import jp.calrarel.SecurityBrowserForCloud.API.SignInJS;
import jp.calrarel.SecurityBrowserForCloud.CSI.BundleContents;

/**
 * タブ(LightningView)のWebView設定と、サービスから受け取ったURL制御・代行ログインの判定
 * URLパターンは正規表現で、URLの一部に一致すれば該当(LoginAPI.NewPatternと同じ)。空のパターンは無視する。
 */
public class LightningViewSetting {

	/** リンク制御: 一覧のURLを禁止 */
	private static final String LINKCONTROL_FORBIDDEN = "1";

	private WebView mWebView;
	private WebSettings mSettings;

	public LightningViewSetting(WebView webView, Activity activity, WebSettings settings) {
		mWebView = webView;
		mSettings = settings;
	}

	/**
	 * WebViewの設定
	 */
	@SuppressWarnings("deprecation")
	public void initializePreferences(Context context) {
		// javascript: による印刷・代行ログイン・表示制御に使用
		mSettings.setJavaScriptEnabled(true);
		// 新規ウィンドウは onCreateWindow でタブとして開く
		mSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		// With this on, window.open and target=_blank links make the WebView call onCreateWindow
		// instead of loading in the same view.
		mSettings.setSupportMultipleWindows(true);
		mSettings.setDomStorageEnabled(true);
		mSettings.setDatabaseEnabled(true);
		mSettings.setSupportZoom(true);
		mSettings.setBuiltInZoomControls(true);
		mSettings.setDisplayZoomControls(false);
		// These two lay the page out at its viewport width, or at a wide default when it has none,
		// zoomed out to fit the screen.
		mSettings.setUseWideViewPort(true);
		mSettings.setLoadWithOverviewMode(true);
		// フォームの入力内容は端末に残さない
		mSettings.setSaveFormData(false);
		mWebView.setFocusable(true);
		mWebView.setFocusableInTouchMode(true);
	}

	/**
	 * 新規ウィンドウ(外部アプリ)で開くURLか
	 */
	public boolean NewPattern(String url) {
		return Matched(url, BundleContents.NEWWINDOWURL);
	}

	/**
	 * リンク制御で禁止されたURLか
	 * @param url URL
	 * @param type リンク制御の種別 "1": 一覧のURLを禁止 それ以外: 制御なし
	 */
	public boolean Pattern(String url, String type) {
		// Any type other than "1", null included, returns false before the pattern list is read.
		return LINKCONTROL_FORBIDDEN.equals(type) && Matched(url, BundleContents.URLPATTERNURL);
	}

	/**
	 * 代行ログイン: URLが一致する設定があれば、入力してログインするjavascriptを返す。なければ ""
	 * action_url はURLの一部(そのまま、または正規表現)として照合する。
	 */
	public String DeputizeConfigCheck(String url) {
		ArrayList<DeputizeConfig> configs = BundleContents.DEPUTIZECONFIGARRAY;
		if (url == null || configs == null) {
			return "";
		}
		for (DeputizeConfig config : configs) {
			String action = config.getActionURL();
			if (action == null || "".equals(action)) {
				continue;
			}
			// The substring test comes first, so an action URL holding characters such as ? still
			// matches literally.
			boolean isMatched = url.contains(action);
			if (!isMatched) {
				// An action URL that is not a valid regular expression counts as no match, and the
				// loop goes on to the next config.
				try {
					isMatched = Pattern.compile(action).matcher(url).find();
				} catch (RuntimeException e) {
					isMatched = false;
				}
			}
			if (isMatched) {
				return SignInScript(config);
			}
		}
		return "";
	}

	// 入力項目の設定とログインボタン押下(なければフォーム送信)を1つのjavascriptにする
	private String SignInScript(DeputizeConfig config) {
		StringBuilder script = new StringBuilder("javascript:");
		for (Params params : config.getParamsArr()) {
			String value = params.getInputValue();
			// A field is found by id, else by name, else by class, taking the first element found;
			// a Params with all three empty adds nothing.
			if (!"".equals(params.getInputID())) {
				Append(script, SignInJS.getSetMailAddressJS(params.getInputID(), value));
			} else if (!"".equals(params.getInputName())) {
				Append(script, "document.getElementsByName('" + SignInJS.escapeJS(params.getInputName()) + "')[0].value = '" + SignInJS.escapeJS(value) + "'");
			} else if (!"".equals(params.getInputClass())) {
				Append(script, "document.getElementsByClassName('" + SignInJS.escapeJS(params.getInputClass()) + "')[0].value = '" + SignInJS.escapeJS(value) + "'");
			}
		}
		// Only the first non-empty locator is used, in the order button id, name, class, then form
		// id, name, class with submit(); when none is set, the fields are filled but nothing is
		// sent.
		if (!"".equals(config.getLoginBtnID())) {
			Append(script, SignInJS.getSignInBtnJS(config.getLoginBtnID()));
		} else if (!"".equals(config.getLoginBtnName())) {
			Append(script, ClickScript("document.getElementsByName('" + SignInJS.escapeJS(config.getLoginBtnName()) + "')[0]"));
		} else if (!"".equals(config.getLoginBtnClass())) {
			Append(script, ClickScript("document.getElementsByClassName('" + SignInJS.escapeJS(config.getLoginBtnClass()) + "')[0]"));
		} else if (!"".equals(config.getLoginFormID())) {
			Append(script, "document.getElementById('" + SignInJS.escapeJS(config.getLoginFormID()) + "').submit()");
		} else if (!"".equals(config.getLoginFormName())) {
			Append(script, "document.getElementsByName('" + SignInJS.escapeJS(config.getLoginFormName()) + "')[0].submit()");
		} else if (!"".equals(config.getLoginFormClass())) {
			Append(script, "document.getElementsByClassName('" + SignInJS.escapeJS(config.getLoginFormClass()) + "')[0].submit()");
		}
		// 結果の文字列でページが置き換わらないように
		Append(script, "void(0)");
		return script.toString();
	}

	/**
	 * Strips a leading javascript: so the combined URL keeps only the prefix set in SignInScript,
	 * then adds a semicolon: javascript:a() becomes a(), and a whole script reads
	 * javascript:a();b();void(0);.
	 */
	private static void Append(StringBuilder script, String js) {
		if (js.startsWith("javascript:")) {
			js = js.substring("javascript:".length());
		}
		script.append(js).append(";");
	}

	private static String ClickScript(String element) {
		// The click event is created with bubbling off and cancelable on, then dispatched to the
		// first matching element.
		return "var clickMe = " + element + ";var event = document.createEvent( \"MouseEvents\" );event.initEvent(\"click\", false, true);clickMe.dispatchEvent(event)";
	}

	private static boolean Matched(String url, ArrayList<String> patterns) {
		if (url == null || patterns == null) {
			return false;
		}
		for (String pattern : patterns) {
			if (pattern != null && !"".equals(pattern) && Pattern.compile(pattern).matcher(url).find()) {
				return true;
			}
		}
		return false;
	}
}
