/*
 * Reports a client certificate's new status to the service by adding status and unique_id to the
 * fields that ServiceAPI posts. No extra reply fields are read, so success or failure comes only
 * from ServiceAPI's code and error_code.
 */
package jp.calrarel.SecurityBrowserForCloud.API;

import android.content.Context;

import java.util.Map;

import jp.calrarel.SecurityBrowserForCloud.CommonFunction;
import jp.calrarel.SecurityBrowserForCloud.R;

import org.json.JSONObject;

/**
 * クライアント証明書状態変更API
 */
public class ClientCertChangeStatusAPI extends ServiceAPI {

	String sStatus = "";// status
	String sUniqueID = "";// unique_id

	public ClientCertChangeStatusAPI(Context context) {
		super(context, R.string.clientcert_change_status_url);
	}

	// INSTALL：インストール済み
	public void setStatus(String status) {
		sStatus = status;
	}

	// クライアント証明書のユニークID（インストールAPIの unique_id）
	public void setUniqueID(String uniqueID) {
		sUniqueID = uniqueID;
	}

	@Override
	void putParams(Map<String, String> postData) {
		postData.put("status", sStatus);
		postData.put("unique_id", sUniqueID);
	}

	/**
	 * Left empty, because ServiceAPI has already stored the common code and error_code.
	 */
	@Override
	void parseResult(JSONObject object) {
	}

	public String getErrorMessage() {
		// Kind 2 has no sign-in control codes, so the result is always display text: the
		// error_code inside a 403 message, or the return code inside an unknown-error message.
		return CommonFunction.getErrorCode(resultErrorCode, returnCode, 2, context);
	}
}
