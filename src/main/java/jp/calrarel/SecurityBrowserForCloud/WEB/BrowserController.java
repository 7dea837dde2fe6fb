/*
 * Declares the callbacks the browser screen offers to tabs (LightningView), ClickHandler and
 * download code: URL and progress display, tab creation, removal and selection, file choosing,
 * full-screen and action bar control, and a pending-reload state with the tab to return to.
 * ClickHandler reaches it by casting its Context, so the implementation is expected to be that
 * Activity. openFileChooser and OpenFileChooser differ only in letter case and in taking one Uri
 * or a Uri array, and the two CalrarelCheck overloads read and set the pending-reload state.
 */
package jp.calrarel.SecurityBrowserForCloud.WEB;

import android.app.Activity;
import android.net.Uri;
import android.os.Message;
import android.webkit.ValueCallback;

/**
 * ブラウザ画面(BrowserActivity)がタブ(LightningView)とダウンロード処理に提供する操作
 */
public interface BrowserController {

	/** アドレスバーのURLを更新 */
	public void updateUrl(String url);

	/** 読み込みの進捗を表示 */
	public void updateProgress(int n);

	/** タブ一覧(タイトル)を更新 */
	public void update();

	/** ファイル選択(API21未満) */
	public void openFileChooser(ValueCallback<Uri> uploadMsg);

	/** ファイル選択(API21以上) */
	public void OpenFileChooser(ValueCallback<Uri[]> filePathCallback);

	/** 長押し */
	public void onLongPress();

	/** 長押しされたリンクのURL */
	public void longClickPage(String url);

	/** フルスクリーン表示の終了 */
	public void onHideCustomView();

	/** 新規ウィンドウの作成 */
	public void onCreateWindow(boolean isUserGesture, Message resultMsg);

	/** 新規タブの作成 */
	public void createNewTabWeb(String url, boolean show, String post, boolean newWindow, boolean sso);

	/** タブの削除 */
	public void deletetab(LightningView tabview);

	/** タブの表示 */
	public void showTab(LightningView tabView);

	/** 表示中のタブを設定 */
	public void setBrowser(LightningView view);

	/** 表示中のタブか */
	public boolean CheckView(LightningView view);

	/** タブ一覧の選択位置を合わせる */
	public void cahngePosisionDrawerList(LightningView view);

	/** 再読み込み待ちの有無 */
	public boolean CalrarelCheck();

	/** 再読み込み待ちの設定 */
	public void CalrarelCheck(boolean calrarelReload, LightningView returnTab);

	public Activity getActivity();

	public void hideActionBar();

	public void showActionBar();

	public boolean isActionBarShowing();

	/** 新規タブに表示するページ(HTML) */
	public String getInitialURL();

	/** 添付ファイルプレビューの可否 */
	public boolean getIsAvailabeAttachFilePreview();

	/** クリップボードの可否 */
	public boolean getIsAvailableClipboard();
}
