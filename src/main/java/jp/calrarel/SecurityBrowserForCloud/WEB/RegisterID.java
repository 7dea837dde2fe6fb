package jp.calrarel.SecurityBrowserForCloud.WEB;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;

import jp.calrarel.SecurityBrowserForCloud.CommonFunction;
import jp.calrarel.SecurityBrowserForCloud.R;

/**
 * Registers the device for GCM and listens for the "GCM_RECEIVED_ACTION" broadcast. All state is
 * static, so each call replaces the receiver and filter fields; only the first receiver is
 * registered, on the application context, once per process.
 */
public class RegisterID {
	private static IntentFilter gcmFilter;
	private static BroadcastReceiver gcmReceiver;
	private static String broadcastMessage;
	/** プリファレンス */
	static SharedPreferences pref;
	private static String registerId;
	public static void getRegisterID(Context context) {

		pref = PreferenceManager.getDefaultSharedPreferences(context);
		boolean registered = gcmReceiver != null;

		initNetwork(context);

		// The receiver and filter are built before the device checks, so this registration also
		// happens when initNetwork returned early.
		if (!registered) {
			context.getApplicationContext().registerReceiver(gcmReceiver, gcmFilter);
		}

	}

	private static void initNetwork(Context context) {
		// GCM受信クラスを生成
		gcmReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// GCMから送信されてきたメッセージを受信
				Bundle bundle = intent.getExtras();
				broadcastMessage = bundle.getString("gcm");
				// トーストに表示
				if (broadcastMessage != null) {
					Toast.makeText(context.getApplicationContext(),
							broadcastMessage, Toast.LENGTH_LONG).show();
					// Bundleから未読メールをカウントする値を取得
					String extra = intent.getStringExtra("unread_emails_count");
					int unRead;
					if (extra != null) {
						unRead = Integer.parseInt(extra);
					}
				}

			}
		};
		// 受信するBROADCASTを設定
		gcmFilter = new IntentFilter();
		gcmFilter.addAction("GCM_RECEIVED_ACTION");
        // checkDevice and checkManifest throw when GCM cannot be used. Registration is then
        // skipped.
        try{
        	GCMRegistrar.checkDevice(context);
        	GCMRegistrar.checkManifest(context);
        }catch(Exception e){
        	return;
        }
		// デバイス登録状態を確認
		
		if ("".equals(registerId) || registerId == null) {
			// GCMサーバーに新規デバイス登録
			if ("".equals(GCMRegistrar.getRegistrationId(context))) {
				GCMRegistrar.register(context,
						CommonFunction.getLanguae(context, R.string.sender_id, "sender_id"));
			}
			// デバイス登録IDを取得
			registerId = GCMRegistrar.getRegistrationId(context);
			// Registration completes asynchronously: until GCM has given the ID it reads "" and is
			// not stored, and the next call reads it again. The ID is stored under the second key
			// of preference_ary_favorite_logout. The first key holds the sign-out state.
			if ("".equals(registerId)) {
				return;
			}
			SharedPreferences.Editor editor = pref.edit();
			editor.putString(context.getResources().getStringArray(
					R.array.preference_ary_favorite_logout)[1], registerId);
			editor.commit();
		}
		
	}

}
