/*
 * Shows a text file whose path arrives in the "txtPath" extra. The file is decoded as SJIS and
 * placed in a full-screen scrolling TextView with an action-bar up button. The finally block
 * always builds the view, deletes the external FILENAME folder and sets the content view, even
 * when the file is missing or reading fails. On resume and restart the stored sign-out state goes
 * to CommonFunction.SignOutCheck. A non-empty application state, or any restore from saved state,
 * closes the screen.
 */
package jp.calrarel.SecurityBrowserForCloud.WEB;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import jp.calrarel.SecurityBrowserForCloud.CommonFunction;
import jp.calrarel.SecurityBrowserForCloud.FavoriteLoadURL;
import jp.calrarel.SecurityBrowserForCloud.R;

public class TextViewActivity extends Activity {

	private String jis = "SJIS";

	ScrollView scrollView;
	String textList;
	public float disp_w = 0;
	// Windowの高さ
	public float disp_h = 0;

	@SuppressLint({ "NewApi", "InlinedApi" })
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Window window = getWindow();
		// Must come before setContentView, because Android rejects feature requests once content
		// has been added. It also gives getActionBar below a bar to return.
		window.requestFeature(Window.FEATURE_ACTION_BAR);
		ActionBar bar = getActionBar();
			bar.setDisplayHomeAsUpEnabled(true);

		// ScrollViewを作成
		scrollView = new ScrollView(this);
		// フォーカスの正常イベントを発生させるため
		scrollView.setFillViewport(true);

		FileInputStream fis = null;
		// 全画面表示
		window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); //ステータスバーを消す

		{
			//ディスプレイ情報取得
			WindowManager windowManager = (WindowManager) this
					.getSystemService(Context.WINDOW_SERVICE);
			Display display = windowManager.getDefaultDisplay();
		    Point point = new Point();
		    display.getSize(point);

		    // The static API field below is set at class load, so it is ready before any onCreate
		    // runs.
		    if(API > Build.VERSION_CODES.HONEYCOMB_MR1){
			    disp_w = point.x;
			    disp_h = point.y;
		    }else{
		    	disp_w = display.getWidth();
				disp_h = display.getHeight();
		    }
		}

		// LinearLayoutを作成
		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setOrientation(LinearLayout.VERTICAL);

		scrollView.addView(linearLayout);


		try {
			Bundle ext = getIntent().getExtras();
			// Intentで渡されたパスを取得

			String path = ext.getString("txtPath");
			File f = new File(path);
			// The return still runs the finally block. The screen then shows an empty TextView,
			// because textList is still null, and the folder is deleted anyway.
			if(!f.exists()){
				return;
			}
			fis = new FileInputStream(f);

			textList = "";
			BufferedReader br = new BufferedReader(
					new InputStreamReader(
							fis, jis));
			String line;
			while ((line = br.readLine()) != null) {
				// readLine strips "\n" or "\r\n" and a newline is added back after every line.
				// Example: "a\r\nb" becomes "a\nb\n".
				textList += (line + "\n");
			}
			Log.d("","files:TextViewActivity:4" );
			fis.close();
			br.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {

			// TextViewを作成
			TextView textView = new TextView(this);
			textView.setText(textList);
			textView.setBackgroundColor(Color.WHITE);
			textView.setTextColor(Color.BLACK);
			linearLayout.addView(textView, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT));
			// The file's text is already held in memory, so the whole folder can be deleted before
			// the view is shown. The deletion runs whether or not reading succeeded.
			CommonFunction.PathDelete(new File(CommonFunction.getExternalDirectory(this)+PreferenceConstants.FILENAME));
			setContentView(scrollView);
		}

	}


	/**
	 * 戻るメニューを追加
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 0 is the one onOptionsItemSelected handles as case 0.
		menu.add(
					0,
					0,
					Menu.NONE,
					CommonFunction.getLanguae(this, R.string.BROWSER_MENU_RETURN, "BROWSER_MENU_RETURN"));


		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		// ActionBarの戻るボタン処理
		case android.R.id.home:
			finish();
			break;
		case 0:
			finish();
			break;
		}
		// Returns true for any item, including ids it does not handle.
		return true;

	}

	private static int API = Build.VERSION.SDK_INT;

	@Override
	public void onResume() {
		super.onResume();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		FavoriteLoadURL appState = ((FavoriteLoadURL)this.getApplicationContext());
		String state = appState.getState();
		 //利用解除、AP消去時
		if(!"".equals(state)){
			finish();
		}
		String res = pref.getString( this.getResources().getStringArray(
				R.array.preference_ary_favorite_logout)[0],""
				 );

		CommonFunction.SignOutCheck(res, this,pref, this);
	}

	@SuppressLint("InlinedApi")
	@Override
	protected void onRestart() {
		super.onRestart();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		String res = pref.getString( this.getResources().getStringArray(
				R.array.preference_ary_favorite_logout)[0],""
				 );
		CommonFunction.SignOutCheck(res, this,pref, this);
	}


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Any recreation with saved state, such as a configuration change, closes the screen
		// rather than reloading the file.
		this.finish();
	}

}
