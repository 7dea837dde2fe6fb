package jp.calrarel.SecurityBrowserForCloud;

import android.app.Application;

import java.util.ArrayList;
import java.util.Calendar;

import jp.calrarel.SecurityBrowserForCloud.API.LoginAPI;
import jp.calrarel.SecurityBrowserForCloud.CSI.BundleContents;

/**
 *  アプリケーション全体で共有するデータを保持するクラス
 */
public class FavoriteLoadURL extends Application {
	//ユーザーのステータス
	private String myState = "";
	//ログインチェック
	private boolean myLogin = false;
	//ドメインを保持する。
	private String sDomain;
	//現在の時間を入れる
	private Calendar nowcal;
	//Base64化した認証トークン
	private String AuthTokenbase64Text;
	
	//ロックやタイムアウトの処理
	private boolean LockCheack = false;
	private boolean ForcedTermination = false;

	
	/**
	 * LoginAPIの値を取得します
	 * @param login
	 * @param strPassword
	 */
	public void setLodinAPIValue(LoginAPI login, String strPassword){
		//URLパターンをセット
		BundleContents.URLPATTERNURL = new ArrayList<String>(CheckNull(login.URLPatternUrl()));
		//新規ウィンドウ用URLパターンをセット
		BundleContents.NEWWINDOWURL= new ArrayList<String>(CheckNull(login.NewWindowURLPatternURL()));
		//シェアードブックマーク URLをセット
		BundleContents.SHAREDBMURL =new ArrayList<String>(CheckNull(login.SharedBookMarkUrl()));
		//シェアードブックマーク名をセット
		BundleContents.SHAREDBMNAME= new ArrayList<String>(CheckNull(login.SharedBookMarkName()));
		//個人ブックマーク 禁止取得
		BundleContents.FORBIDDENBOOKMARK=login.IsForbiddenPersonalBookMark();
		//業務チャット禁止取得
		BundleContents.WORKCHAT= login.IsForbiddenWorkChat();
		//アドレスバー非表示取得
		BundleContents.HIDEADDRESSBAR= login.IsHideAddressBar();
		//ファイルプレビュー可否取得
		BundleContents.FILEPREVIEW= login.IsAvailabeAttachFilePreview();
		//クリップボード可否取得
		BundleContents.CLIPBOARD = login.IsAvailableClipboard();
		//印刷可否取得
		BundleContents.PRINT= login.IsForbiddenPrint();
		//オペレーターユニークIDを取得
		BundleContents.UNIQUID= login.OperatorUniqueid();
		//アクセスログ取得
		BundleContents.ACCESSLOG = login.IsActiveAccesslog();
		//リンク制限
		BundleContents.LINKCONTROL = login.Type();
		//自動ログアウト時間を取得
		String SignoutSeconds = login.IsSignoutSeconds();
		//自動ロック時間を取得
		String LockOutSeconds = login.IsLockOutSeconds();
		//パスワードを取得
		String Password = login.Password();
		if("".equals(Password)||Password == null){
			Password = strPassword;
		}
		BundleContents.PASSWORD=Password;
		//ユーザーIDを取得
		BundleContents.USERID = login.UserID();
		
		BundleContents.MAILADDRESS = login.UserID();
		//自動リダイレクト取得
		BundleContents.AUTOREDIRECTURL= login.IsAutoRedirctURL();
		//パスワード変更禁止取得
		BundleContents.PASSCHANGE = login.IsForbiddenPasswordChange();
		//ワークプレイスへのファイル連携禁止取得
		BundleContents.FILEWORKPLACE = login.IsForbiddenAttachFileToWorkplace();
		//フェデレーション種別取得（フェデレーション時に使う）
		BundleContents.FEDTYPE= login.getFederationType();
		//進化系一時トークンの為に記録しておく
		BundleContents.ACCESSKEY= login.getApprovedAccessApplyKey();
		//進化系一時トークンの為の記録データ
		BundleContents.ONETIMETOKEN= login.getSuffixForOnetimeAuthToken();
		//進化系一時トークンユーザーをリクエストアクセス承認ユーザーか否かを記録
		BundleContents.ACCESSAPPLY= login.getIsExistApprovedAccessApply();
		//ドライブ禁止取得
		BundleContents.DRIVEFORBIDDEN= login.IsDriveForbideen();
		//テナント名
		BundleContents.TENANT= login.TenantName();
		
		int iSignoutSeconds = 0;
		int iLockOutSeconds = 0;
		//自動ログアウト時間がないもしくは負数の場合は０をセット
		if("".equals(SignoutSeconds)||SignoutSeconds == null){
			iSignoutSeconds = 0;
		//負数の場合も0をセット
		}else{
			iSignoutSeconds = Integer.parseInt(SignoutSeconds);
			//イレギュラーの処理
			if(iSignoutSeconds<0){
				iSignoutSeconds = 0;
			}
		}

		//自動ロック時間がないもしくは負数の場合は０をセット
		if("".equals(LockOutSeconds)||LockOutSeconds == null){
			iLockOutSeconds = 0;
			//負数の場合も0をセット
		}else{
			iLockOutSeconds = Integer.parseInt(LockOutSeconds);
			//イレギュラーの処理
			if(iLockOutSeconds<0){
				iLockOutSeconds = 0;
			}
			//自動ロック時間がある場合は自動ログアウト時間を使わない
			iSignoutSeconds = 0;
		}

		//時間をセット
		BundleContents.SIGNOUTSECOND=iSignoutSeconds;
		BundleContents.LOCKOUTSECOND=iLockOutSeconds;
		BundleContents.DEPUTIZECONFIGARRAY = login.DeputizeConfigArray();

	}

	/**
	 * データが空やヌルの場合は空をセットする
	 * @param value
	 * @return
	 */
	public ArrayList<String> CheckNull(ArrayList<String> value){
		ArrayList<String> newvalue = value;
		if(value == null||value.size()==0){
			newvalue = new ArrayList<String>();
			newvalue.add("");
		}
		return newvalue;
	}

	/**
	 * Value myState を取得します。
	 * @return myState
	 */
	public String getState() {
		return myState;
	}

	/**
	 * myState を設定します。
	 * @param myState myState
	 */
	public void setState(String myState) {
		this.myState = myState;
	}


	 /**
	 * Value sDomain をフィールドに設定します。
	 * @param sDomain sDomain
	 */
	public void setsDomain(String sDomain) {
	    this.sDomain = sDomain;
	}
	/**
	 * Value myLogin を取得します。
	 * @return myLogin
	 */
	public boolean getLogin(){
	    return myLogin;
	}

	/**
	 * myLogin を設定します。
	 * @param myLogin myLogin
	 */
	public void setLogin(boolean myLogin){
	    this.myLogin = myLogin;
	}
	/**
	 * Value sDomain を取得します。
	 * @return sDomain
	 */
	public String getsDomain(){
	    return sDomain;
	}
	/**
	 * Value nowcal をフィールドに設定します。
	 * @param nowcal nowcal
	 */
	public void setCalendar(Calendar nowcal) {
	    this.nowcal = nowcal;
	}
	/**
	 * Value nowcal を取得します。
	 * @return nowcal
	 */
	public Calendar getCalendar(){
	    return nowcal;
	}

	/**
	 * Value AuthTokenbase64Text をフィールドに設定します。
	 * @param AuthTokenbase64Text AuthTokenbase64Text
	 */
	public void setAuthTokenbase64Text(String AuthTokenbase64Text) {
	    this.AuthTokenbase64Text = AuthTokenbase64Text;
	}
	/**
	 * Value AuthTokenbase64Text を取得します。
	 * @return AuthTokenbase64Text
	 */
	public String getAuthTokenbase64Text(){
	    return AuthTokenbase64Text;
	}

	/**
	 * Value LockCheack をフィールドに設定します。
	 * @param LockCheack LockCheack
	 */
	public void setLockCheack(boolean LockCheack) {
	    this.LockCheack = LockCheack;
	}
	/**
	 * Value LockCheack を取得します。
	 * @return LockCheack
	 */
	public boolean getLockCheack(){
	    return LockCheack;
	}

	/**
	 * Value ForcedTermination をフィールドに設定します。
	 * @param ForcedTermination ForcedTermination
	 */
	public void setForced(boolean ForcedTermination) {
	    this.ForcedTermination = ForcedTermination;
	}
	/**
	 * Value ForcedTermination を取得します。
	 * @return ForcedTermination
	 */
	public boolean getForced(){
	    return ForcedTermination;
	}


}
