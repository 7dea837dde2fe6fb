/*
 * Lists the shared bookmarks held in the two parallel lists BundleContents.SHAREDBMNAME and
 * SHAREDBMURL. Each row shows the name, or the URL when the name is missing or empty. Tapping a
 * row stores its URL in the application-wide FavoriteLoadURL state and closes the screen. urlList
 * keeps only the URLs that got a row, so adapter positions index into it directly.
 */
package jp.calrarel.SecurityBrowserForCloud.FAVO;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import jp.calrarel.SecurityBrowserForCloud.CSI.BundleContents;
import jp.calrarel.SecurityBrowserForCloud.CommonFunction;
import jp.calrarel.SecurityBrowserForCloud.FavoriteLoadURL;
import jp.calrarel.SecurityBrowserForCloud.R;

/**
 * 共有ブックマーク一覧(サービスから受け取った SHAREDBMNAME / SHAREDBMURL)。
 * 選んだURLをブラウザに渡して閉じる(ブラウザは再開時に FavoriteLoadURL.getState() を読み込む)。
 */
public class FavoriteShareActivity extends Activity {

	SharedPreferences pref;
	// 表示している行のURL
	ArrayList<String> urlList = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		super.requestWindowFeature(Window.FEATURE_ACTION_BAR);

		if (!"AVAILABLE".equals(BundleContents.CLIPBOARD)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}
		setContentView(R.layout.favorite_folder);
		setTitle(CommonFunction.getLanguae(FavoriteShareActivity.this,
				R.string.FAVORITE_SHARE_BOOKMARK, "FAVORITE_SHARE_BOOKMARK"));
		final ListView FAFavoriteShareListView = (ListView) findViewById(R.id.FavoriteFolderListView);

		pref = PreferenceManager.getDefaultSharedPreferences(this);
		FAFavoriteShareListView.setScrollingCacheEnabled(false);
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1);
		// 共有ブックマークがない場合は "" が1件入っている(FavoriteLoadURL.CheckNull)
		ArrayList<String> names = BundleContents.SHAREDBMNAME;
		ArrayList<String> urls = BundleContents.SHAREDBMURL;
		// A null URL list gives an empty screen rather than an error.
		if (urls != null) {
			for (int i = 0; i < urls.size(); i++) {
				String url = urls.get(i);
				// Empty or null URLs get no row, but i still advances, so names stay paired with
				// URLs by their original index. For example, urls ["", "u"] with names ["", "N"]
				// give the single row "N", which maps to "u".
				if (url == null || "".equals(url)) {
					continue;
				}
				String name = "";
				// A names list that is shorter or holds nulls falls back to "", and so to the URL
				// as the label.
				if (names != null && i < names.size() && names.get(i) != null) {
					name = names.get(i);
				}
				adapter.add("".equals(name) ? url : name);
				urlList.add(url);
			}
		}
		FAFavoriteShareListView.setAdapter(adapter);

		FAFavoriteShareListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						FavoriteLoadURL mloadURL = (FavoriteLoadURL) getApplicationContext();
						// The position is valid for urlList because rows and URLs are added
						// together in the loop above.
						mloadURL.setState(urlList.get(position));
						finish();
					}
				});
	}

	@Override
	public void onResume() {
		super.onResume();

		FavoriteLoadURL mloadURL = (FavoriteLoadURL) getApplicationContext();
		// A non-empty state means a URL has already been chosen, so this screen closes on its way
		// back.
		if (!"".equals(mloadURL.getState())) {
			finish();
		}

		// ログアウトチェック
		String loguotStr = pref.getString(getResources().getStringArray(R.array.preference_ary_favorite_logout)[0], "");
		CommonFunction.SignOutCheck(loguotStr, FavoriteShareActivity.this,
				pref, this);
	}

	protected void onRestart() {
		super.onRestart();

		// ログアウトチェック
		String loguotStr = pref.getString(getResources().getStringArray(R.array.preference_ary_favorite_logout)[0], "");
		CommonFunction.SignOutCheck(loguotStr, FavoriteShareActivity.this,
				pref, this);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// When the activity is recreated from saved state, it closes instead of rebuilding its
		// contents.
		finish();
	}

}
