/*
 * Registers the device's model ID with the service, sending an encrypted password, an application
 * comment and the ID on top of ServiceAPI's common fields. The reply's device ID, access key,
 * apply key and approval status are kept for the getters.
 */
package jp.calrarel.SecurityBrowserForCloud.API;

import android.content.Context;

import java.util.Map;

import jp.calrarel.SecurityBrowserForCloud.CommonFunction;
import jp.calrarel.SecurityBrowserForCloud.R;

import org.json.JSONObject;

/**
 * 機種判別ID登録API
 */
public class TerminalAPI extends ServiceAPI {

	// レスポンス
	String resultDeviceDistinguishId = "";
	String resultAccessKey = "";
	String resultAccessApplyKey = "";
	String resultApprovalStatus = "";

	String sPassword = "";// pwd
	String sApplyComment = "";// apply_comment
	String sDeviceDistinguishId = "";// device_distinguish_id
	String sDESKey;

	public TerminalAPI(Context context) {
		super(context, R.string.terminal_url);
		// Read right after super, and ApiRequest runs later, so putParams never sees this key
		// unset.
		sDESKey = context.getString(R.string.des_key);
	}

	public void setPassword(String password) {
		try {
			// The same resource value serves as both DES key and IV, so it must be 8 bytes in
			// UTF-8. On failure the error is only logged, and sPassword keeps its previous value,
			// which is "" at first.
			sPassword = DES.cipherEncrypt(password, sDESKey, sDESKey);
		} catch (Exception e) {
			CommonFunction.GenerateLog(e.getMessage());
		}
	}

	public void setApplyComment(String applyComment) {
		sApplyComment = applyComment;
	}

	public void setDeviceDistinguishId(String device_distinguish_id) {
		sDeviceDistinguishId = device_distinguish_id;
	}

	@Override
	void putParams(Map<String, String> postData) {
		postData.put("pwd", sPassword);
		postData.put("apply_comment", sApplyComment);
		postData.put("device_distinguish_id", sDeviceDistinguishId);
	}

	@Override
	void parseResult(JSONObject object) {
		// Each field stays "" when the reply lacks it or holds null.
		resultDeviceDistinguishId = CommonFunction.JsonParserToString(object, "device_distinguish_id");
		resultAccessKey = CommonFunction.JsonParserToString(object, "access_key");
		resultAccessApplyKey = CommonFunction.JsonParserToString(object, "access_apply_key");
		resultApprovalStatus = CommonFunction.JsonParserToString(object, "approval_status");
	}

	public String getErrorMessage() {
		// Kind 1 is not the sign-in kind, so this is always display text.
		return CommonFunction.getErrorCode(resultErrorCode, returnCode, 1, context);
	}

	public String getDeviceDistinguishId() {
		return resultDeviceDistinguishId;
	}

	public String getAccessKey() {
		return resultAccessKey;
	}

	public String getAppleyKey() {
		return resultAccessApplyKey;
	}

	// ENTRY：申請中 APPROVAL：承認 DENY：却下
	public String getresultApprovalStatus() {
		return resultApprovalStatus;
	}
}
