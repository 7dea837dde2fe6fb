/*
 * Lists the stored accounts and adds a final "add account" row. Tapping any row opens
 * AccountActivity with the row position. onResume rebuilds the rows from UserDB each time the
 * screen returns. If the account screen returns RESULT_OK, this screen closes too.
 */
package jp.calrarel.SecurityBrowserForCloud;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.calrarel.SecurityBrowserForCloud.DB.UserDB;
import jp.calrarel.SecurityBrowserForCloud.DB.UserInformation;

/**
 * ユーザー設定一覧を表示するアクティビティ
 */
public class AccountListActivity extends Activity {
	//データベース
	private UserDB helpers;
	private List<UserInformation>userlist;

	SharedPreferences pref;
	/*
	 * viewにするもの
	 */
	ListView listView;

	//ユーザー追加後設定画面を閉めるための処理で使用
	private static final int REQUEST_CODE = 1;
	//変更時に使用
	int LastUserNumber;

	//ユーザーのメールアドレス
	String[]sMailAddress;
	//初期値を設定しているか確認
	int[] sDefault;
	//レイアウトのデータ
	List<String> listData = new ArrayList<String>();
	//アダプター
	ArrayAdapter<String> adapter;

	/* (非 Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try{
		super.onCreate(savedInstanceState);

		//レイアウトの取得
		setContentView(R.layout.account_list);

		//リストビュー
		listView = (ListView)findViewById(R.id.ListView);

		//スクロールキャッシュをしない設定
		listView.setScrollingCacheEnabled(false);

		//リスナーのアタッチ
		listView.setOnItemClickListener(
			new AdapterView.OnItemClickListener(){
				@Override
				//タップ時のリスナー
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						//次の画面に飛ばす
						Intent account = new Intent(AccountListActivity.this,AccountActivity.class);
						//ポジション番号も一緒に渡す
						account.putExtra("POSITION", position);
						//最後のナンバーを送る
						account.putExtra("LastUserNumber", LastUserNumber);
						//遷移先アクティビティーの実行
						startActivityForResult(account,REQUEST_CODE);

					}
				});
		}catch(Exception ex){
			CommonFunction.GenerateLog(ex.getMessage());
		}
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
	    super.onResume();
	    try{
	    //データベースの接続
	    helpers = new UserDB(this);
	    userlist = new ArrayList<UserInformation>();
	    userlist.clear();
	    // List にデータをセットします。
	    userlist.addAll(helpers.selectAll(this));

	    //値を取得するためのインスタンス化
	    pref = PreferenceManager.getDefaultSharedPreferences(this);

		// The adapter wraps listData itself, so clear() below empties that field and rows from
		// earlier resumes don't pile up.
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,listData){
		@Override
		public View getView(int pos,View cv,ViewGroup pn) {
      		View v = super.getView(pos,cv,pn);
            // フォントサイズをsp単位で固定
      		TextView tv = (TextView)v;
      		// setTextSize with one argument uses sp units.
      		tv.setTextSize(16);
            return v;
		    }
        };

        //リストのクリア
        adapter.clear();
		// ArrayAdapter を ListView にセット
		listView.setAdapter(adapter);

		//ユーザーのメールアドレスの配列
		sMailAddress = new String[userlist.size()+1];
		//ユーザーのデフォルトの配列
		sDefault = new int[userlist.size()+1];




		// データを挿入
		for ( int i=0 ; i < userlist.size()+1 ; i++ ) {
			String s;
			if(userlist.size() != i){
			sMailAddress[i] = userlist.get(i).getAddress();
			sDefault[i] = userlist.get(i).getCheack();

			//最後のユーザーNo取得
			if(userlist.size() == i){
			LastUserNumber = userlist.get(i).getNumber();
			}
			s = sMailAddress[i];

			// The default account gets a second line with the default label.
			if(sDefault[i] == 1){
				s +="\n"+CommonFunction.getLanguae(this, R.string.ACCOUNT_MANAGEMENT_DEFAULT, "ACCOUNT_MANAGEMENT_DEFAULT");
			}
			}else{
				// Only the last index, which equals the user count, reaches this branch.
				s = CommonFunction.getLanguae(this, R.string.ADD_ACCOUNT, "ADD_ACCOUNT") ;
			}
			adapter.add(s);
		}
	    }catch(Exception ex){
	    	CommonFunction.GenerateLog(ex.getMessage());
	    }
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
	    switch (requestCode) {
	        case REQUEST_CODE :
	            // A saved account closes this screen too. RESULT_CANCELED, from delete or from an
	            // error dialog, leaves it open to rebuild in onResume.
	            if (resultCode == RESULT_OK) {
	                finish();
	            }
	    }
	}
}
