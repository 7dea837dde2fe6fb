/*
 * Folder picker for bookmarks. It lists a shared-bookmark entry and, unless the FORBIDDEN extra
 * equals "FORBIDDEN", a personal-bookmark entry. Tapping a row opens FavoriteShareActivity or
 * FavoriteListView, passing on the iPosition this screen was started with. It closes when the
 * application's load state is non-empty and runs the sign-out check on resume and restart.
 */
package jp.calrarel.SecurityBrowserForCloud.FAVO;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import jp.calrarel.SecurityBrowserForCloud.CSI.BundleContents;
import jp.calrarel.SecurityBrowserForCloud.CommonFunction;
import jp.calrarel.SecurityBrowserForCloud.FavoriteLoadURL;
import jp.calrarel.SecurityBrowserForCloud.R;

public class FavoriteFolderActivity extends Activity {

	String iPosition;
	SharedPreferences pref;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, which follows below.
		super.requestWindowFeature(Window.FEATURE_ACTION_BAR);

		if (!"AVAILABLE".equals(BundleContents.CLIPBOARD)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}
		setContentView(R.layout.favorite_folder);
		final ListView FAFavoriteFolderListView = (ListView) findViewById(R.id.FavoriteFolderListView);

		// pref is set once here and reused by onResume and onRestart, which the lifecycle runs
		// only after onCreate.
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		final Intent iFavoriteFolder = getIntent();
		FAFavoriteFolderListView.setScrollingCacheEnabled(false);
		final Bundle extras = iFavoriteFolder.getExtras();
		iPosition = extras.getString("iPosition");
		// Any value other than "FORBIDDEN", including a missing extra, shows the personal entry.
		final String forbidden = extras.getString("FORBIDDEN");
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1);
		adapter.add(CommonFunction.getLanguae(FavoriteFolderActivity.this,
				R.string.FAVORITE_SHARE_BOOKMARK,
				"FAVORITE_SHARE_BOOKMARK"));
		if (!"FORBIDDEN".equals(forbidden)) {
			adapter.add(CommonFunction.getLanguae(FavoriteFolderActivity.this,
					R.string.FAVORITE_PERSONAL_BOOKMARK,
					"FAVORITE_PERSONAL_BOOKMARK"));
		}
		FAFavoriteFolderListView.setAdapter(adapter);

		FAFavoriteFolderListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Positions follow the order of the adapter.add calls. 0 is always the
						// shared entry; 1 is the personal one, which exists only when it was
						// added.
						if (position == 0) {
							Intent iShareFolder = new Intent(
									FavoriteFolderActivity.this,
									FavoriteShareActivity.class);
							Bundle mShareFolder = new Bundle();
							// Only iPosition is forwarded; the FORBIDDEN value is not passed on.
							mShareFolder.putString("iPosition", iPosition);
							iShareFolder.putExtras(mShareFolder);
							startActivity(iShareFolder);
						} else if (position == 1) {
							Intent iFavoriteListView = new Intent(
									FavoriteFolderActivity.this,
									FavoriteListView.class);
							Bundle mFavoriteListView = new Bundle();
							mFavoriteListView.putString("iPosition", iPosition);
							iFavoriteListView.putExtras(mFavoriteListView);
							startActivity(iFavoriteListView);
						}
					}
				});

	}

	@Override
	public void onResume() {
		super.onResume();

		FavoriteLoadURL mloadURL = (FavoriteLoadURL) getApplicationContext();
		if (!"".equals(mloadURL.getState())) {
			finish();
		}

		// ログアウトチェック
		String loguotStr = pref.getString(getResources().getStringArray(R.array.preference_ary_favorite_logout)[0], "");
		CommonFunction.SignOutCheck(loguotStr, FavoriteFolderActivity.this,
				pref, this);

	}

	protected void onRestart() {
		super.onRestart();

		// ログアウトチェック
		String loguotStr = pref.getString(getResources().getStringArray(R.array.preference_ary_favorite_logout)[0], "");
		CommonFunction.SignOutCheck(loguotStr, FavoriteFolderActivity.this,
				pref, this);

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// A recreated instance closes itself rather than rebuilding the list.
		finish();
	}

}
