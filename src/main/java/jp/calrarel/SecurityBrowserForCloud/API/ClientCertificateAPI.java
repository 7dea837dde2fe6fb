/*
 * Drives client-certificate authentication in two halves joined by one random request key. setUid
 * builds both the polling URL and the URL of the page the user opens. ApiRequest posts the same
 * uid, check key and request key to ask whether a certificate has been presented, and decides the
 * result from the reply's code and status. setUid must come before getClientCertificateUrl and
 * ApiRequest, and a new instance means a new request key, so the page and the polling must share
 * one instance.
 */
package jp.calrarel.SecurityBrowserForCloud.API;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import jp.calrarel.SecurityBrowserForCloud.CommonFunction;
import jp.calrarel.SecurityBrowserForCloud.DB.ProxyInformation;
import jp.calrarel.SecurityBrowserForCloud.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * クライアント証明書認証API
 * WebView で証明書提示ページ(getClientCertificateUrl)を開き、ApiRequest で提示結果をポーリングする
 * ページとポーリングは request_key で結び付く
 */
public class ClientCertificateAPI {

	// レスポンス
	String returnCode = "";
	/**
	 * The response fields keep their last parsed values; a reply that fails to parse leaves them
	 * unchanged.
	 */
	String resultStatus = "";
	String resultErrorCode = "";
	String resultCommonName = "";
	String resultSubject = "";
	String resultSubjectKey = "";
	String resultThumbprint = "";

	String sApiUrl;// URL（ポーリング）
	String sPageUrl;// URL（証明書提示ページ）
	String sRootUrl;
	String sApiUrlTemplate;// URL（テンプレート）
	String sPageUrlTemplate;// URL（テンプレート）
	String sUid = "";// uid
	String sCheckKey = "";// ck
	String sRequestKey = "";// request_key
	String sApplicationId = "";// appid
	String sMD5Key;
	String sDomain = "";
	String app_version = "";
	String target_type = "";

	String sUserAgent;

	ProxyInformation proxyinfo;

	Context context;

	public ClientCertificateAPI(Context context, ProxyInformation proxyinfo) {
		this.context = context;
		this.proxyinfo = proxyinfo;
		sMD5Key = context.getString(R.string.md5_key);
		sRootUrl = context.getString(R.string.root_url);
		sApiUrlTemplate = context.getString(R.string.clientcert_check_url);
		sPageUrlTemplate = context.getString(R.string.clientcert_url);
		sApplicationId = context.getString(R.string.application_id);
		app_version = CommonFunction.getVersionCode(context);
		target_type = "android";
		// Generated once per instance, so every poll and the page URL carry this same value.
		sRequestKey = UUID.randomUUID().toString();
	}

	/**
	 * @param uid ユーザーID
	 * @param tenant 端末に設定したテナント（"" の場合はユーザーIDのドメイン）
	 * @param tenantName ログインAPIが返したテナント名（証明書提示ページのURLに使う）
	 * @param userAgent ユーザーエージェント
	 */
	public void setUid(String uid, String tenant, String tenantName, String userAgent) {
		try {
			sUid = uid;
			sUserAgent = userAgent;

			// 画面から呼ばれるため、日時は CheckKeyAsync で取得する
			CheckKeyAsync checkKeyAsync = new CheckKeyAsync(context);
			checkKeyAsync.execute(sRootUrl, userAgent);
			// Built like the other check keys: the MD5 of uid + service time + secret, where a
			// failed time fetch contributes "".
			sCheckKey = uid + checkKeyAsync.getCurrentTime() + sMD5Key;
			sCheckKey = MD5.digestMd5(sCheckKey);

			if (("".equals(tenant) || tenant == null)) {
				sDomain = uid.substring(uid.indexOf("@") + 1);
			} else {
				sDomain = tenant;
			}
			String sPageTenant = sDomain;
			if (tenantName != null && !"".equals(tenantName)) {
				sPageTenant = tenantName;
			}

			sApiUrl = sRootUrl + sApiUrlTemplate.replaceAll("@TENANT@", sDomain);
			// Every query value is URL-encoded except target_type, which is the fixed "android".
			sPageUrl = sRootUrl + sPageUrlTemplate.replaceAll("@TENANT@", sPageTenant) + "?uid="
					+ CommonFunction.URLEncode(sUid, "UTF-8") + "&ck=" + CommonFunction.URLEncode(sCheckKey, "UTF-8")
					+ "&appid=" + CommonFunction.URLEncode(sApplicationId, "UTF-8") + "&request_key="
					+ CommonFunction.URLEncode(sRequestKey, "UTF-8") + "&target_type=" + target_type;
		} catch (Exception e) {
			// On failure both URLs stay as they were, which is null on a fresh instance.
			CommonFunction.GenerateLog(e.getMessage());
		}
	}

	/**
	 * 証明書提示ページのURL
	 */
	public String getClientCertificateUrl() {
		return sPageUrl;
	}

	/**
	 * 証明書提示結果の確認
	 * 
	 * @return [0] "0"：提示済み "1"：拒否 "2"：未提示 "9"：例外 以外：HTTPステータス、[1] 応答本文またはエラー内容
	 */
	public String[] ApiRequest() {
		String[] strReturn = { "0", "" };
		try {
			Map<String, String> postData = new HashMap<String, String>();
			postData.put("uid", sUid);
			postData.put("ck", sCheckKey);
			postData.put("appid", sApplicationId);
			postData.put("request_key", sRequestKey);
			postData.put("output_format", "JSON");
			postData.put("target_type", target_type);
			postData.put("app_version", app_version);

			// Any first element other than "0" from post, such as an HTTP status, is returned
			// unchanged.
			strReturn = ServiceAPI.post(context, sApiUrl, postData, sUserAgent, proxyinfo);

			if ("0".equals(strReturn[0])) {
				JsonParser(strReturn[1]);
				// The code is checked first, so any code other than "0" gives "1" whatever the
				// status. Code "0" with status "COMPLETE" gives "0". Code "0" with any other
				// status, such as "WAIT", gives "2", meaning the certificate has not been
				// presented yet.
				if (!"0".equals(returnCode)) {
					strReturn[0] = "1";
				} else if ("COMPLETE".equals(resultStatus)) {
					strReturn[0] = "0";
				} else {
					strReturn[0] = "2";
				}
			}
		} catch (Exception e) {
			CommonFunction.GenerateLog(e.getMessage());
			strReturn[0] = "9";
			strReturn[1] = e.getMessage();
		}
		return strReturn;
	}

	private void JsonParser(String json_str) {
		JSONObject object;
		try {
			object = new JSONObject(json_str);
		} catch (JSONException e) {
			// An unparsable body is only logged, so the check above uses the previous values; on a
			// fresh instance, code "" gives "1".
			Log.d("", "JsonParser:e:" + e.getMessage());
			return;
		}
		returnCode = CommonFunction.JsonParserToString(object, "code");
		resultStatus = CommonFunction.JsonParserToString(object, "status");
		resultErrorCode = CommonFunction.JsonParserToString(object, "error_code");
		resultCommonName = CommonFunction.JsonParserToString(object, "client_certificate_cn");
		resultSubject = CommonFunction.JsonParserToString(object, "client_certificate_subject");
		resultSubjectKey = CommonFunction.JsonParserToString(object, "client_certificate_subject_key");
		resultThumbprint = CommonFunction.JsonParserToString(object, "client_certificate_thumbprint");
	}

	public String getErrorMessage() {
		// Kind 2, so this is always display text built from error_code or code.
		return CommonFunction.getErrorCode(resultErrorCode, returnCode, 2, context);
	}

	public String getCommonName() {
		return resultCommonName;
	}

	public String getSubject() {
		return resultSubject;
	}

	public String getSubjectKey() {
		return resultSubjectKey;
	}

	public String getThumbprint() {
		return resultThumbprint;
	}
}
