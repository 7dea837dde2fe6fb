/*
 * Holds one delegated-login input item: how to find the field by id, name or class, and the value
 * to put in it. Every field starts as "", so a getter returns "" rather than null until its setter
 * is called.
 */
package jp.calrarel.SecurityBrowserForCloud.API.Login;

/**
 * 代行ログインの入力項目(環境情報 params の1件)
 */
public class Params {

	String InputID = "";
	String InputName = "";
	String InputClass = "";
	String InputValue = "";

	public String getInputID() {
		return InputID;
	}

	public void setInputID(String inputID) {
		InputID = inputID;
	}

	public String getInputName() {
		return InputName;
	}

	public void setInputName(String inputName) {
		InputName = inputName;
	}

	public String getInputClass() {
		return InputClass;
	}

	public void setInputClass(String inputClass) {
		InputClass = inputClass;
	}

	public String getInputValue() {
		return InputValue;
	}

	public void setInputValue(String inputValue) {
		InputValue = inputValue;
	}
}
