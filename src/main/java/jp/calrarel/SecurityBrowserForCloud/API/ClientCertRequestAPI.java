/*
 * Files a client certificate application, with an optional comment, on top of ServiceAPI's common
 * POST. It keeps the apply key and the approval status from the reply.
 */
package jp.calrarel.SecurityBrowserForCloud.API;

import android.content.Context;

import java.util.Map;

import jp.calrarel.SecurityBrowserForCloud.CommonFunction;
import jp.calrarel.SecurityBrowserForCloud.R;

import org.json.JSONObject;

/**
 * クライアント証明書申請API
 */
public class ClientCertRequestAPI extends ServiceAPI {

	// レスポンス
	String resultClientCertApplyKey = "";
	String resultClientCertApprovalStatus = "";

	String sApplyComment = "";// apply_comment

	public ClientCertRequestAPI(Context context) {
		super(context, R.string.clientcert_request_url);
	}

	public void setApplyComment(String applyComment) {
		sApplyComment = applyComment;
	}

	@Override
	void putParams(Map<String, String> postData) {
		postData.put("apply_comment", sApplyComment);
	}

	@Override
	void parseResult(JSONObject object) {
		// Both stay "" when the reply lacks the key or holds null. If the body does not parse they
		// also stay as they were, because parseResult only runs after a successful parse.
		resultClientCertApplyKey = CommonFunction.JsonParserToString(object, "clientcert_apply_key");
		resultClientCertApprovalStatus = CommonFunction.JsonParserToString(object, "clientcert_approval_status");
	}

	public String getErrorMessage() {
		// Kind 2, so this always yields display text rather than a sign-in control code.
		return CommonFunction.getErrorCode(resultErrorCode, returnCode, 2, context);
	}

	public String getClientCertApplyKey() {
		return resultClientCertApplyKey;
	}

	// ENTRY：申請中 APPROVAL：承認 DENY：却下
	public String getClientCertApprovalStatus() {
		return resultClientCertApprovalStatus;
	}
}
