/*
 * Builds the rows of a push-notification settings list: position 0 is a header message cell, and
 * positions 1 to 3 each hold a title, a description, an icon and a switch. Each switch's state is
 * read from default SharedPreferences under a key taken from the preference_push_onoff string
 * array at index position - 1. Toggling a switch writes the new value back under that same key on
 * a background thread. A recycled row view is reused only when its tag matches the requested
 * position, because every position has its own layout, text and preference key.
 */
package jp.calrarel.SecurityBrowserForCloud.Info;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.calrarel.SecurityBrowserForCloud.CommonFunction;
import jp.calrarel.SecurityBrowserForCloud.R;

public class InfoListAdapter extends ArrayAdapter<String> {
 
	//リスト作成に必要なもの
	private LayoutInflater mInflater;
	
	private Context contex;
	/**
	 * The list passed in is kept here, but getView builds each row from its position and from
	 * resources, not from these items.
	 */
	List<String> object;
	/**
	 * Default preferences, read in getView to set each switch and written by the switch listener's
	 * worker thread.
	 */
	SharedPreferences pref;

	/**
	 * コンストラクタ
	 * @param context Activity情報
	 * @param textViewResourceId TextViewのリソースID
	 * @param objects 設定情報データ
	 */
	public InfoListAdapter(Context context, int textViewResourceId, List<String> objects) {
		super(context, textViewResourceId, objects);

		// コンテキストからLayoutInflaterを取得
		mInflater = LayoutInflater.from(context);
		this.contex = context;
		this.object = objects;
		pref = PreferenceManager.getDefaultSharedPreferences(this.contex);
	}

	/**
	 * リストを作成
	 * @param position 番号
	 * @param convertView ビュー
	 * @param parent 親ビュー
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		// 再利用されたビューが別の位置のものなら作り直す（表示とスイッチのキーが位置ごとに違うため）
		if (convertView == null || !Integer.valueOf(position).equals(convertView.getTag())) {
			// Position 0 gets the header layout, which has no switch and no preference key; that
			// is why the key lookup below subtracts one.
			if (position == 0) {
				// 指定したIDのレイアウトをViewオブジェクトに変換する
				convertView = mInflater.inflate(R.layout.info_cell_message, null);
				TextView itemMessage = (TextView) convertView.findViewById(R.id.infoTextView_Message);
				itemMessage.setText(CommonFunction.getLanguae(contex, R.string.PUSH_SETTING_HEADER_MESSAGE, "PUSH_SETTING_HEADER_MESSAGE"));
			} else {

				// 指定したIDのレイアウトをViewオブジェクトに変換する
				convertView = mInflater.inflate(R.layout.info_cell, null);
				
				// TextViewを取得
				TextView itemText = (TextView) convertView.findViewById(R.id.infoTextView);

				// TextViewを取得
				TextView itemMessage = (TextView) convertView.findViewById(R.id.infoMessageText);

				// ImageViewを取得
				ImageView itemImage = (ImageView) convertView.findViewById(R.id.infoImageView);
				
				// スイッチ設定
				CompoundButton switch1 = (CompoundButton) convertView.findViewById(R.id.switch1);
				
				// 設定値取得

				String text = "";
				String message = "";
				// Rows 1 to 3 map to array indexes 0 to 2; for example, position 3 reads index 2.
				// A position past the array's length would throw ArrayIndexOutOfBoundsException.
				String key = contex.getResources().getStringArray(
						R.array.preference_push_onoff)[position - 1];
				// A key that was never written yields "", which is neither "False" nor "WORKFLOW",
				// so on first display every switch shows on.
				String onOff = pref.getString(key, "");
				// push設定値確認
				if (position == 1) { /* メール受信 */
					text = CommonFunction.getLanguae(contex, R.string.PUSH_SETTING_MAIL, "PUSH_SETTING_MAIL");
					message = CommonFunction.getLanguae(contex, R.string.PUSH_SETTING_MAIL_MESSAGE, "PUSH_SETTING_MAIL_MESSAGE");
					// SecurityBrowserforCloud用アイコンをセット
					itemImage.setImageResource(R.drawable.ic_icon);
					// 設定値を判定
					if ("False".equals(onOff)) {
						//[送信設定]確認
						switch1.setChecked(false);

					} else {
						//初回起動時は「True」または「False」以外のため、Trueをセットする。
						switch1.setChecked(true);
					}

				} else if (position == 2) { /* イベント */
					text = CommonFunction.getLanguae(contex, R.string.PUSH_SETTING_EVENT, "PUSH_SETTING_EVENT");
					message = CommonFunction.getLanguae(contex, R.string.PUSH_SETTING_EVENT_MESSAGE, "PUSH_SETTING_EVENT_MESSAGE");
					// SecurityBrowserforCloud用アイコンをセット
					itemImage.setImageResource(R.drawable.ic_icon);
					// 設定値を判定
					if ("False".equals(onOff)) {
						//[送信設定]確認
						switch1.setChecked(false);

					} else {
						//初回起動時は「True」または「False」以外のため、Trueをセットする。
						switch1.setChecked(true);
					}

				} else if (position == 3) { /* ワークフロー */
					text = CommonFunction.getLanguae(contex, R.string.PUSH_SETTING_WORKFLOW, "PUSH_SETTING_WORKFLOW");
					message = CommonFunction.getLanguae(contex, R.string.PUSH_SETTING_WORKFLOW_MESSAGE, "PUSH_SETTING_WORKFLOW_MESSAGE");
					// WF用アイコンをセット
					itemImage.setImageResource(R.drawable.info_icon_workflow);
					// 設定値を判定
					if ("WORKFLOW".equals(onOff)) {
						//[送信設定]確認
						switch1.setChecked(false);

					} else {
						//「WORKFLOW」以外の場合はTrueをセットする。
						switch1.setChecked(true);
					}

				}

				// TextViewにメッセージをセット
				itemText.setText(text);

				// TextViewにメッセージをセット
				itemMessage.setText(message);

				// スイッチ ON/OFF イベント
				switch1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// The checked state is copied into a final local so the Runnable below can
						// capture it.
						final boolean onoff = isChecked;

						// Each toggle starts its own thread so that the synchronous commit() does
						// its disk write off the UI thread.
						new Thread(new Runnable() {

							@Override
							public void run() {
								SharedPreferences.Editor editor = pref.edit();
								String valueOnOff = "";
								// Rows 1 and 2 store "True" or "False"; row 3 stores "WORKFLOW"
								// when off and "" when on; any other position would store "".
								if (position == 1 || position == 2) {
									if (onoff) {
										valueOnOff = "True";
									} else {
										valueOnOff = "False";
									}
								} else if (position == 3) {
									if (!onoff) {
										valueOnOff = "WORKFLOW";
									}
								}

								editor.putString(contex.getResources().getStringArray(
										R.array.preference_push_onoff)[position - 1], valueOnOff);
								editor.commit();
							}

						}).start();
					}
				});

			}
			// Tagging with the position lets the check at the top recognise a view built for this
			// row; untagged views are always rebuilt.
			convertView.setTag(position);
		}
		return convertView;
	}
}
