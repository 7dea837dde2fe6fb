/*
 * Turns a Message from the WebView's focused-link lookup into a call on longClickPage, passing its
 * "url" bundle entry.
 */
package jp.calrarel.SecurityBrowserForCloud.WEB;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

/**
 * WebView.requestFocusNodeHref の結果(長押しされたリンク)を受け取り、ブラウザへ渡す
 */
public class ClickHandler extends Handler {

	private Context mContext;

	/**
	 * context must implement BrowserController, or handleMessage fails with ClassCastException.
	 */
	public ClickHandler(Context context) {
		mContext = context;
	}

	@Override
	public void handleMessage(Message msg) {
		String url = msg.getData().getString("url");
		((BrowserController) mContext).longClickPage(url);
	}
}
