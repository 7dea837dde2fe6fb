/*
 * Holds one delegated-login setting: the form's action URL, how to find the login form and button
 * by id, name or class, and a list of input items. Every string starts as "", so a getter returns
 * "" rather than null until its setter is called.
 */
package jp.calrarel.SecurityBrowserForCloud.API.Login;

import java.util.ArrayList;

/**
 * 代行ログインの設定(環境情報 deputize_configs の1件)
 */
public class DeputizeConfig {

	String ActionURL = "";
	String LoginFormID = "";
	String LoginFormName = "";
	String LoginFormClass = "";
	String LoginBtnID = "";
	String LoginBtnName = "";
	String LoginBtnClass = "";
	/**
	 * Created with the object and never replaced.
	 */
	ArrayList<Params> ParamsArr = new ArrayList<Params>();

	public String getActionURL() {
		return ActionURL;
	}

	public void setActionURL(String actionURL) {
		ActionURL = actionURL;
	}

	public String getLoginFormID() {
		return LoginFormID;
	}

	public void setLoginFormID(String loginFormID) {
		LoginFormID = loginFormID;
	}

	public String getLoginFormName() {
		return LoginFormName;
	}

	public void setLoginFormName(String loginFormName) {
		LoginFormName = loginFormName;
	}

	public String getLoginFormClass() {
		return LoginFormClass;
	}

	public void setLoginFormClass(String loginFormClass) {
		LoginFormClass = loginFormClass;
	}

	public String getLoginBtnID() {
		return LoginBtnID;
	}

	public void setLoginBtnID(String loginBtnID) {
		LoginBtnID = loginBtnID;
	}

	public String getLoginBtnName() {
		return LoginBtnName;
	}

	public void setLoginBtnName(String loginBtnName) {
		LoginBtnName = loginBtnName;
	}

	public String getLoginBtnClass() {
		return LoginBtnClass;
	}

	public void setLoginBtnClass(String loginBtnClass) {
		LoginBtnClass = loginBtnClass;
	}

	public ArrayList<Params> getParamsArr() {
		// Returns the live list, so changes the caller makes show up in this object.
		return ParamsArr;
	}

	// 入力項目を1件追加する
	public void setParamsArr(Params params) {
		// Appends and never replaces; duplicates are kept in call order.
		ParamsArr.add(params);
	}
}
