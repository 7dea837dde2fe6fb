/*
 * Screen for entering a favorite's title and URL and storing it through MyDBHelper, either as a
 * new row or as an update of the row whose ID came in the launching intent. The intent's TYPE
 * picks the mode: "New" and "Change" prefill both fields from URL and TITLE, and "Change" also
 * relabels the save button and routes saving to update. Empty input brings up an error dialog
 * instead of saving; a finished save or update closes the screen. On every resume the screen
 * closes itself if the application's load state is non-empty, then runs the shared sign-out check.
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
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import jp.calrarel.SecurityBrowserForCloud.CSI.BundleContents;
import jp.calrarel.SecurityBrowserForCloud.CommonFunction;
import jp.calrarel.SecurityBrowserForCloud.DB.Favorite;
import jp.calrarel.SecurityBrowserForCloud.DB.MyDBHelper;
import jp.calrarel.SecurityBrowserForCloud.FavoriteLoadURL;
import jp.calrarel.SecurityBrowserForCloud.R;

public class FavoriteAddView extends Activity implements View.OnClickListener {

	EditText TitleEditText;
	EditText UrlEditText;
	Button ReturnButton;
	Button AddButton;
	String URL;
	String Title;
	String Type;
	int ID;
	SharedPreferences pref;
	private MyDBHelper helper;
	private Favorite mFavorite;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			Intent in = getIntent();

			// FLAG_SECURE keeps the window out of screenshots and non-secure displays unless
			// BundleContents.CLIPBOARD is exactly "AVAILABLE".
			if (!"AVAILABLE".equals(BundleContents.CLIPBOARD)) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
			}
			Bundle bund = in.getExtras();
			String mPosition = bund.getString("iPosition");
			// iPosition from the extras goes to MyDBHelper together with "NEW", and this one
			// helper serves both insert and update.
			helper = new MyDBHelper(this, "NEW", mPosition);
			if (mFavorite == null)
				mFavorite = new Favorite();

			setContentView(R.layout.favorite_addview);

			URL = bund.getString("URL");

			Title = bund.getString("TITLE");

			Type = bund.getString("TYPE");

			// Bundle.getInt gives 0 when no ID extra is present. Only updateclick uses this value.
			ID = bund.getInt("ID");

			ReturnButton = (Button) findViewById(R.id.favoriteadd_cancle_button);
			AddButton = (Button) findViewById(R.id.favoriteadd_save_button);
			TitleEditText = (EditText) findViewById(R.id.TitleEditText);
			UrlEditText = (EditText) findViewById(R.id.UrlEditText);

			// キーボード表示制御
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

			ReturnButton.setOnClickListener(this);
			AddButton.setOnClickListener(this);

			if ("New".equals(Type) || "Change".equals(Type)) {
				TitleEditText.setText(Title);
				UrlEditText.setText(URL);
			}

			if ("Change".equals(Type)) {
				AddButton.setText(
						CommonFunction.getLanguae(FavoriteAddView.this,
								R.string.DIALOG_BUTTON_SAVE,
								"DAIALOG_BUTTON_SAVE"), null);
			}

		} catch (Exception e) {
			// Any failure during setup, including missing extras, is only logged, and the activity
			// stays open.
			CommonFunction.GenerateLog(e.getMessage());
		}
	}

	public void onClick(View view) {
		try {
			switch (view.getId()) {
			case R.id.favoriteadd_cancle_button:
				finish();
				break;
			case R.id.favoriteadd_save_button:
				String mUrl = UrlEditText.getText().toString();
				String mTitle = TitleEditText.getText().toString();
				// Both fields must be non-empty. Otherwise the error dialog appears and the screen
				// stays open for correction.
				if (mUrl == null || "".equals(mUrl) || mTitle == null
						|| "".equals(mTitle)) {
					AlertMessage(
							CommonFunction.getLanguae(FavoriteAddView.this,
									R.string.INPUT_ERR, "INPUT_ERR"),
							CommonFunction.getLanguae(FavoriteAddView.this,
									R.string.ERROR_FAVORITE,
									"ERROR_FAVORITE"));
				} else {
					if ("Change".equals(Type)) {
						updateclick();
					} else {
						saveclick();
					}
				}
				break;
			}
		} catch (Exception e) {
			CommonFunction.GenerateLog(e.getMessage());
		}
	}

	/**
	 * Repeats the empty-field check from onClick, so a call with an empty field just closes the
	 * screen without inserting.
	 */
	public void saveclick() {
		String mUrl = UrlEditText.getText().toString();
		String mTitle = TitleEditText.getText().toString();
		if (!(mUrl == null || "".equals(mUrl) || mTitle == null || ""
				.equals(mTitle))) {
			mFavorite.setUrl(mUrl);
			mFavorite.setTitle(mTitle);
			helper.insert(mFavorite);
		}
		finish();
	}

	private void updateclick() {
		// The ID from the intent decides which row update changes.
		mFavorite.setId(ID);
		String mUrl = UrlEditText.getText().toString();
		String mTitle = TitleEditText.getText().toString();
		if (!(mUrl == null || "".equals(mUrl) || mTitle == null || ""
				.equals(mTitle))) {
			mFavorite.setUrl(mUrl);
			mFavorite.setTitle(mTitle);
			helper.update(mFavorite);
		}
		finish();
	}

	private void AlertMessage(String titlemessage, String message) {
		try {
			AlertDialog.Builder alrt = new AlertDialog.Builder(this);
			alrt.setTitle(titlemessage);
			alrt.setMessage(message);
			alrt.setPositiveButton(CommonFunction.getLanguae(
					FavoriteAddView.this, R.string.DIALOG_BUTTON_OK,
					"DAIALOG_BUTTON_OK"),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							setResult(AlertDialog.BUTTON_POSITIVE);
						}
					});

			// Back and outside taps don't dismiss the dialog, so OK is the only way to close it.
			alrt.setCancelable(false);
			alrt.create();
			alrt.show();
		} catch (Exception e) {
			CommonFunction.GenerateLog(e.getMessage());
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		FavoriteLoadURL mloadURL = (FavoriteLoadURL) getApplicationContext();
		// Any non-empty state in the application object closes this screen as soon as it returns
		// to the foreground.
		if (!"".equals(mloadURL.getState())) {
			finish();
		}

		// ログアウトチェック
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		// The preference key is the first entry of the string-array resource. A missing preference
		// reads as an empty string before SignOutCheck runs.
		String loguotStr = pref.getString(getResources().getStringArray(R.array.preference_ary_favorite_logout)[0], "");
		CommonFunction.SignOutCheck(loguotStr, FavoriteAddView.this, pref, this);

	}

	protected void onRestart() {
		super.onRestart();

		// ログアウトチェック
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		String loguotStr = pref.getString(getResources().getStringArray(R.array.preference_ary_favorite_logout)[0], "");
		CommonFunction.SignOutCheck(loguotStr, FavoriteAddView.this, pref, this);

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// A recreated instance closes itself instead of restoring its fields.
		finish();
	}

}
