/*
 * Fetches the service's GMT time on a background thread and lets the caller wait for it. execute
 * must be called before getCurrentTime, which blocks until doInBackground ends.
 */
package jp.calrarel.SecurityBrowserForCloud.API;

import android.content.Context;
import android.os.AsyncTask;

import jp.calrarel.SecurityBrowserForCloud.CommonFunction;

/**
 * 認証キー(ck)用のサービス日時を取得する
 * execute(ルートURL, ユーザーエージェント)
 */
public class CheckKeyAsync extends AsyncTask<String, Void, String> {

	Context context;

	public CheckKeyAsync(Context context) {
		this.context = context;
	}

	@Override
	protected String doInBackground(String... params) {
		// params[0] is the root URL and params[1] the user agent. getGMTDateTime already returns
		// "" on failure.
		return CommonFunction.getGMTDateTime(context, params[0], params[1], 0);
	}

	/**
	 * 日時の取得が終わるまで待って返す
	 * 
	 * @return 日時("yyyyMMddHHmm")、失敗時は ""
	 */
	public String getCurrentTime() {
		String time = "";
		try {
			// If the wait is interrupted or the task throws, the error is logged and the result
			// stays "".
			time = get();
		} catch (Exception e) {
			CommonFunction.GenerateLog(e.getMessage());
		}
		if (time == null) {
			time = "";
		}
		return time;
	}
}
