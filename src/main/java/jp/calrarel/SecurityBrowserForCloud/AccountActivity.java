/*
 * Edits or creates one account. The list screen opens it with a POSITION extra, and it loads every
 * user from UserDB. A position equal to the list size means a new account; any smaller position
 * loads that user into the form. Register checks the fields, encrypts the password and keeps at
 * most one default account. It then inserts or updates the row and returns RESULT_OK. Delete asks
 * for confirmation, clears the store built from the user's number and the user row, then returns
 * RESULT_CANCELED.
 */
package jp.calrarel.SecurityBrowserForCloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import jp.calrarel.SecurityBrowserForCloud.DB.Favorite;
import jp.calrarel.SecurityBrowserForCloud.DB.MyDBHelper;
import jp.calrarel.SecurityBrowserForCloud.DB.PassEncryption;
import jp.calrarel.SecurityBrowserForCloud.DB.UserDB;
import jp.calrarel.SecurityBrowserForCloud.DB.UserInformation;

/**
 * ユーザー情報登録画面
 *
 */
public class AccountActivity extends Activity implements View.OnClickListener {

	//アカウントNo
	int iPosition;

	//レイアウトオブジェクト
	Button btnRegist;
	Button btnDelete;
	EditText editUserID;
	EditText editPassWord;
	CheckBox checkDefault;
	CheckBox checkpass;
	CheckBox checkClient;
	EditText editTenant;


	//ユーザー
	private List<UserInformation>userlist;

	private UserDB helpers;
	UserInformation user;
	String sUserID;
	String sPassWord;
	String sTenant;
	int sDefault;
	int sPasswordCheck;
	int sLastNumber;
	int sUserNumber;
	int sPasswordFob;
	int sClientCheck;

	SharedPreferences pref;

	boolean NewUser = true;
	/* (非 Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try{
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// A missing extra gives 0, which edits the first stored user, or creates one when no users
		// exist.
		iPosition = intent.getIntExtra("POSITION", 0);
		setContentView(R.layout.account);

		btnRegist = (Button) findViewById(R.id.btnRegist);
		btnDelete = (Button) findViewById(R.id.btnDelete);
		editUserID = (EditText) findViewById(R.id.editUserID);
		editPassWord = (EditText) findViewById(R.id.editPassWord);
		checkDefault =  (CheckBox) findViewById(R.id.checkDefault);
		checkpass =  (CheckBox) findViewById(R.id.checkpassword);
		checkClient = (CheckBox) findViewById(R.id.checkclient);
		editTenant =  (EditText) findViewById(R.id.editTenant);


		// Ticking "keep password" disables password entry and unticking enables it again;
		// RegistClicked reads the final checkbox state.
		checkpass.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				CheckBox chk = (CheckBox)v;
				if(chk.isChecked()){
					editPassWord.setEnabled(false);
				}else{
					editPassWord.setEnabled(true);
				}
			}

		});

		//ボタンクリックリスナ登録
		btnRegist.setOnClickListener(this);
		btnDelete.setOnClickListener(this);


		//データベース接続
		helpers = new UserDB(this);
		userlist = new ArrayList<UserInformation>();
		userlist.clear();
		// List にデータをセットします。
		userlist.addAll(helpers.selectAll(this));


		//インスタンスを生成
		user =new UserInformation(this);

		//値を代入（新規登録の行はリストにないため新しいインスタンスのまま）
		if(iPosition < userlist.size()){
			// The list index equals the row position on the list screen, because both screens
			// build their lists from selectAll in the same order.
			user = userlist.get(iPosition);
		}

		// インスタンス取得
		pref = PreferenceManager.getDefaultSharedPreferences(this);

		//一番最後のユーザーナンバーを取得（新規登録に使用）
		if(!userlist.isEmpty()){
			// This is the number of the last row returned, not a searched maximum. A new account
			// gets it plus one: if the last number is 7, the new one is 8. With no users it stays
			// 0, so the first account gets 1.
			sLastNumber = userlist.get((userlist.size()-1)).getNumber();
		}
		//カレントユーザーのメールアドレスを取得
		sUserID = user.getAddress();
		//テナントを取得
		sTenant = user.getTenant();
		//カレントユーザーのパスワードを取得
		sPassWord = user.getEncryptionPassword();
		//カレントユーザーのデフォルトチェックボックスの値を取得
		sDefault = user.getCheack();
		//カレントユーザーのパスワード保持チェックボックスの値を取得
		sPasswordCheck = user.getPasscheack();
		//カレントユーザーのオートログインの値を取得
		sPasswordFob = user.getAutoLogin();

		//カレントユーザーの番号を取得
		sUserNumber = user.getNumber();
		//カレントユーザーのクライアントユーザチェックボックスの値を取得
		sClientCheck = user.getClientCheack();

		//カレントのarraylistの数がクリックポジションと同じ場合は新規登録
		if(userlist.size()==iPosition){
			NewUser=true;
			//削除ボタンを見えなくする
			btnDelete.setVisibility(View.GONE);
		}else{
			//メールアドレスの表示
			editUserID.setText(sUserID);
			//テナントの表示
			editTenant.setText(sTenant);
			NewUser=false;
			//登録ボタンの名称を登録から保存に変更
			btnRegist.setText(CommonFunction.getLanguae(this, R.string.ACCOUNT_MANAGEMENT_SAVE, "ACCOUNT_MANAGEMENT_SAVE"));
		}



		//パスワードの表示
		editPassWord.setText(sPassWord);

		//デフォルトチェックボックスの状態を変更
		if(sDefault == 1){
			checkDefault.setChecked(true);
		}else{
			checkDefault.setChecked(false);
		}

		//パスワードチェックボックスの状態を変更
		if(sPasswordCheck == 1){
			editPassWord.setEnabled(false);
			checkpass.setChecked(true);
			}else{
				checkpass.setChecked(false);
			}

		//クライアントユーザーチェックボックスの状態を変更
		if(sClientCheck == 1){
			checkClient.setChecked(true);
			}else{
				checkClient.setChecked(false);
			}


		//オートログインのアカウントの場合
		if(sPasswordFob == 1){
			//パスワード入力と保存ができないようにラインをする。
			editPassWord.setEnabled(false);
			checkpass.setChecked(true);
			checkpass.setEnabled(false);
		}


		}catch(Exception ex){
			// Any setup failure is only logged, and the screen stays open with whatever views were
			// already filled.
			CommonFunction.GenerateLog(ex.getMessage());
		}
	}

	/* (非 Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 * ボタンクリック処理削除・登録処理
	 */
	@Override
	public void onClick(View v) {
		try{
		switch(v.getId()){
		case R.id.btnDelete:
			DeleteClicked();
			break;
		case R.id.btnRegist:
			RegistClicked();
			break;
		}
		}catch(Exception ex){
			CommonFunction.GenerateLog(ex.getMessage());
		}
	}

	/**
	 * 登録ボタンのクリックイベント
	 */
	private void RegistClicked(){
		try{
			Log.d("","editUserID:"+ editUserID);
			Log.d("","editPassWord:"+ editPassWord);
			Log.d("","editTenant:"+ editTenant);
		//メールアドレス、パスワード、テナントを取得
		sUserID = editUserID.getText().toString();
		sPassWord = editPassWord.getText().toString();
		sTenant = editTenant.getText().toString();

		//デフォルトチェックボックスのチェックをした場合は１をセット
		if(checkDefault.isChecked()){
			sDefault = 1;
		//チェックをしなかった場合は０をセット
		}else{
			sDefault = 0;
		}

		//パスワード保持チェックボックスをチェックした場合は１をセット
		if(checkpass.isChecked()){
			sPasswordCheck = 1;
		//チェックをしなかった場合０をセット
		}else{
			sPasswordCheck = 0;
		}

		//クライアントユーザーチェックボックスをチェックした場合は１をセット
		if(checkClient.isChecked()){
			sClientCheck = 1;
		//チェックをしなかった場合０をセット
		}else{
			sClientCheck = 0;
		}

		//何も入力がない場合はエラー処理
		if("".equals(sUserID)){
			AlertMessage(CommonFunction.getLanguae(this, R.string.INPUT_ERR_TITLE_USERID, "INPUT_ERR_TITLE_USERID"),
					CommonFunction.getLanguae(this, R.string.INPUT_ERR_USERID_EMPTY, "INPUT_ERR_USERID_EMPTY"));

			return;
		}
		if("".equals(sTenant)){
			AlertMessage(CommonFunction.getLanguae(this, R.string.INPUT_ERR_TITLE_TENANT, "INPUT_ERR_TITLE_TENANT"),
					CommonFunction.getLanguae(this, R.string.INPUT_ERR_TENANT, "INPUT_ERR_TENANT"));

			return;
		}

		//パスワードが保持されてる場合パスワードにからもじをセットする。
		if(sPasswordCheck ==1){
			if(!"".equals(sPassWord)){
				sPassWord="";
			}
		}else{
			//クライアントユーザーの場合はこの処理を飛ばす
			if("".equals(sPassWord) && sClientCheck == 0){
				AlertMessage(CommonFunction.getLanguae(this, R.string.INPUT_ERR_TITLE_PASSWORD, "INPUT_ERR_TITLE_PASSWORD"),
						CommonFunction.getLanguae(this, R.string.INPUT_ERR_PASSWORD_EMPTY, "INPUT_ERR_PASSWORD_EMPTY"));

				return;

			}
		}
		//sClientCheckが１の場合はチェックを変更
		if(sClientCheck ==1){
			checkClient.setChecked(true);
		}else{
			checkClient.setChecked(false);
		}


		//デフォルトのチェックボックスが選ばれてない場合の処理
		if(sDefault ==0){
			Boolean aryDefault = false;
			for(int i=0; i<userlist.size(); i++){
				//修正の時の処理
				if(i != iPosition){
					if(userlist.get(i).getCheack()==1){
						aryDefault=true;
					}
				}
			}
			//ループで回してデフォルトチェックボックス無い場合の処理
			if(aryDefault==false){
				AlertMessage(CommonFunction.getLanguae(this, R.string.INPUT_ERR, "INPUT_ERR"),
						CommonFunction.getLanguae(this, R.string.INPUT_ERR_DEFAULT_NOTHING, "INPUT_ERR_DEFAULT_NOTHING"));

				return;
			}
		}



		Log.d("","sUserID:"+ sUserID);
		Log.d("","sTenant:"+ sTenant);
		Log.d("","sPasswordCheck:"+ sPasswordCheck);
		Log.d("","sDefault:"+ sDefault);
		Log.d("","iPosition:"+ iPosition);

		user.setAddress(sUserID);
		user.setTenant(sTenant);

		//パスワードの暗号化
		PassEncryption encrypt = new PassEncryption(this);
		// The user passed here already carries the new address and tenant; the returned string
		// replaces the plain password before setPassword.
		sPassWord =encrypt.PassEncrypt(sPassWord, user, helpers);

		user.setPassword(sPassWord);
		user.setPasscheack(sPasswordCheck);
		user.setClientCheack(sClientCheck);
		//新規登録の場合
		if(NewUser){
			//新しく追加することのナンバーの最大値に＋１
			user.setNumber(sLastNumber+1);
		//新規登録ではない場合
		}else{
			//カレントユーザーの番号をセット
			user.setId(sUserNumber);
		}
		//デフォルトの値をセット
		user.setCheack(sDefault);

		//デフォルトのチェックボックスが変更した場合もしくは新規登録の場合デフォルト以外のチェックボックスを変更
		if(sDefault == 1){
			user.setCheackChange(true);
			for(int i=0; i<userlist.size(); i++){
				//修正の時の処理
				if(i != iPosition){
					if(userlist.get(i).getCheack()==1){
						UserInformation other =new UserInformation(this);
						other = userlist.get(i);
						other.setCheack(0);
						other.setCheackChange(true);
						other.setId(userlist.get(i).getNumber());
						helpers.update(other);
					}
				}
			}
		}

		if(NewUser){
			//データベースに登録
			helpers.insert(user);
		//新規登録の場合ではない場合
		}else{
			//更新処理
			helpers.update(user);
		}
		//呼び出し元に登録完了を返す
		setResult(RESULT_OK, new Intent());
		// activity を終了します。
		finish();

		}catch(Exception ex){
			Log.d("","ex.getMessage():"+ ex.getMessage());

			CommonFunction.GenerateLog(ex.getMessage());
		}
	}

	/**保存時のエラーメッセージ
	 * alertMessage
	 * @param sTitle
	 * @param sMessage
	 */
	private void AlertMessage(String sTitle, String sMessage){
		try{
			AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
			alertDlg.setTitle(sTitle);
			alertDlg.setMessage(sMessage);
			alertDlg.setPositiveButton(CommonFunction.getLanguae(this, R.string.DIALOG_BUTTON_OK, "DAIALOG_BUTTON_OK"),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {


						// OK ボタンクリック処理（未保存のため登録完了は返さない）
						setResult(RESULT_CANCELED);

					}
				});
			// The dialog cannot be dismissed with Back; OK must be pressed.
			alertDlg.setCancelable(false);
			alertDlg.create();
			alertDlg.show();

		}catch(Exception ex){
			CommonFunction.GenerateLog(ex.getMessage());
		}

	}
	/**
	 * 削除のアラート
	 */
	private void DeleteClicked(){
		try{

			//アラート
			new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(CommonFunction.getLanguae(this, R.string.ACCOUNT_MANAGEMENT_DELETE, "ACCOUNT_MANAGEMENT_DELETE"))
			.setMessage(CommonFunction.getLanguae(this, R.string.ACCOUNT_MANAGEMENT_DELETE_MESSAGE, "ACCOUNT_MANAGEMENT_DELETE_MESSAGE")
				)
				.setCancelable(false)
				//選択時のOKボタン
				.setPositiveButton(CommonFunction.getLanguae(this, R.string.DIALOG_BUTTON_OK, "DAIALOG_BUTTON_OK"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// OK ボタンクリック処理
					deleted();


				}
			})
			//選択時のキャンセルボタン
			.setNegativeButton(CommonFunction.getLanguae(this, R.string.DIALOG_BUTTON_CANCEL, "DAIALOG_BUTTON_CANCEL"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Cancel ボタンクリック処理
				}
			})
			.show();
		}catch(Exception ex){
			CommonFunction.GenerateLog(ex.getMessage());
		}

	}


	/**
	 * データベースからユーザーの情報を削除
	 */
	public void deleted(){
		Favorite favorite = new Favorite();
		favorite.setId(sUserNumber);

		// The helper is built from the user's number; deleteall runs before the user row is
		// removed.
		MyDBHelper dbhelper = new MyDBHelper(this, "NEW", ""+sUserNumber);
		dbhelper.deleteall();

		user.setId(sUserNumber);
		helpers.delete(user);
		// RESULT_CANCELED keeps the list screen open, and its onResume then rebuilds the list
		// without this user.
		setResult(RESULT_CANCELED, new Intent());
		// activity を終了します。
		finish();
	}

}
