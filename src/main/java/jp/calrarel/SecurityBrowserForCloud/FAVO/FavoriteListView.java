/*
 * Shows the personal bookmarks stored through MyDBHelper as a list of titles. Tapping a row hands
 * its URL to the application-wide FavoriteLoadURL state and closes the screen. A long press offers
 * edit, which opens FavoriteAddView with the row's values, or delete, which removes the row and
 * redraws. favoriteList is kept in the same order as the adapter rows, so a list position indexes
 * straight into it. onResume redraws the list on every return and closes the screen once a URL has
 * already been chosen.
 */
package jp.calrarel.SecurityBrowserForCloud.FAVO;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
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

import java.util.ArrayList;
import java.util.List;

import jp.calrarel.SecurityBrowserForCloud.CSI.BundleContents;
import jp.calrarel.SecurityBrowserForCloud.CommonFunction;
import jp.calrarel.SecurityBrowserForCloud.DB.Favorite;
import jp.calrarel.SecurityBrowserForCloud.DB.MyDBHelper;
import jp.calrarel.SecurityBrowserForCloud.FavoriteLoadURL;
import jp.calrarel.SecurityBrowserForCloud.R;

/**
 * 個人ブックマーク一覧。タップで開く(URLをブラウザに渡して閉じる)、長押しで編集(FavoriteAddView)・削除。
 */
public class FavoriteListView extends Activity {

	/**
	 * Position value passed in by the caller; it selects the data for MyDBHelper and is forwarded
	 * unchanged to the edit screen.
	 */
	String iPosition;
	SharedPreferences pref;
	private MyDBHelper helper;
	ListView FAFavoriteListView;
	// 表示している行のブックマーク
	List<Favorite> favoriteList = new ArrayList<Favorite>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		super.requestWindowFeature(Window.FEATURE_ACTION_BAR);

		// FLAG_SECURE blocks screenshots and screen recording of this window unless the clipboard
		// setting is exactly "AVAILABLE".
		if (!"AVAILABLE".equals(BundleContents.CLIPBOARD)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}
		setContentView(R.layout.favorite_folder);
		setTitle(CommonFunction.getLanguae(FavoriteListView.this,
				R.string.FAVORITE_PERSONAL_BOOKMARK, "FAVORITE_PERSONAL_BOOKMARK"));
		FAFavoriteListView = (ListView) findViewById(R.id.FavoriteFolderListView);

		pref = PreferenceManager.getDefaultSharedPreferences(this);
		// getExtras() is read without a null check, so the starting intent must carry an
		// "iPosition" extra.
		iPosition = getIntent().getExtras().getString("iPosition");
		helper = new MyDBHelper(this, "NEW", iPosition);
		FAFavoriteListView.setScrollingCacheEnabled(false);

		FAFavoriteListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						FavoriteLoadURL mloadURL = (FavoriteLoadURL) getApplicationContext();
						// The chosen URL is left in the application object for the next screen to
						// read; onResume here also checks this state and closes when it is
						// non-empty.
						mloadURL.setState(favoriteList.get(position).getUrl());
						finish();
					}
				});

		FAFavoriteListView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					public boolean onItemLongClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The position matches favoriteList because ListSet adds titles to the
						// adapter in the same order as the list.
						EditMenu(favoriteList.get(position));
						return true;
					}
				});
	}

	// 一覧の表示
	private void ListSet() {
		// The list is cleared first so repeated redraws do not append duplicate rows; a null
		// result from selectAll leaves the list empty.
		favoriteList.clear();
		List<Favorite> list = helper.selectAll();
		if (list != null) {
			favoriteList.addAll(list);
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1);
		for (Favorite favorite : favoriteList) {
			adapter.add(favorite.getTitle());
		}
		// A fresh adapter is built on each call, so the view always matches the current database
		// contents.
		FAFavoriteListView.setAdapter(adapter);
	}

	// 編集・削除の選択
	private void EditMenu(final Favorite favorite) {
		String[] items = {
				CommonFunction.getLanguae(FavoriteListView.this, R.string.FAVORITE_EDIT, "FAVORITE_EDIT"),
				CommonFunction.getLanguae(FavoriteListView.this, R.string.FAVORITE_DELETE, "FAVORITE_DELETE") };
		new AlertDialog.Builder(this)
				.setTitle(favorite.getTitle())
				.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The dialog has only two items: index 0 is edit, and any other index is
						// delete.
						if (which == 0) {
							Intent intent = new Intent(FavoriteListView.this, FavoriteAddView.class);
							Bundle extras = new Bundle();
							extras.putString("TITLE", favorite.getTitle());
							extras.putString("URL", favorite.getUrl());
							extras.putString("TYPE", "Change");
							// The row id tells the edit screen which stored bookmark to change,
							// and the "Change" type selects edit mode.
							extras.putInt("ID", favorite.getId());
							extras.putString("iPosition", iPosition);
							intent.putExtras(extras);
							startActivity(intent);
						} else {
							helper.delete(favorite);
							// Redraw right after deleting, so favoriteList and the rows stay
							// aligned for later taps.
							ListSet();
						}
					}
				})
				.setNegativeButton(CommonFunction.getLanguae(FavoriteListView.this,
						R.string.DIALOG_BUTTON_CANCEL, "DAIALOG_BUTTON_CANCEL"), null)
				.show();
	}

	@Override
	public void onResume() {
		super.onResume();

		FavoriteLoadURL mloadURL = (FavoriteLoadURL) getApplicationContext();
		// finish() does not return from this method, so the list redraw and the logout check below
		// still run.
		if (!"".equals(mloadURL.getState())) {
			finish();
		}
		// 編集から戻った時も最新を表示
		ListSet();

		// ログアウトチェック
		String loguotStr = pref.getString(getResources().getStringArray(R.array.preference_ary_favorite_logout)[0], "");
		CommonFunction.SignOutCheck(loguotStr, FavoriteListView.this,
				pref, this);
	}

	protected void onRestart() {
		super.onRestart();

		// ログアウトチェック
		String loguotStr = pref.getString(getResources().getStringArray(R.array.preference_ary_favorite_logout)[0], "");
		CommonFunction.SignOutCheck(loguotStr, FavoriteListView.this,
				pref, this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the database helper opened in onCreate.
		helper.close();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// When the activity is recreated from saved state, it closes instead of rebuilding its
		// contents.
		finish();
	}

}
