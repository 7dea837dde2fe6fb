/*
 * Shared base for the terminal, client certificate request and client certificate status APIs. The
 * constructor reads resources and device data, and setUid derives the check key and the tenant
 * URL. ApiRequest merges the common fields with the subclass's putParams fields and posts them. It
 * then stores code and error_code before parseResult reads the rest. Calls must go constructor,
 * then setUid and setUserAgent, then ApiRequest.
 */
package jp.calrarel.SecurityBrowserForCloud.API;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.Log;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

import jp.calrarel.SecurityBrowserForCloud.CommonFunction;
import jp.calrarel.SecurityBrowserForCloud.DB.ProxyInformation;
import jp.calrarel.SecurityBrowserForCloud.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 機種判別ID登録・クライアント証明書申請・状態変更APIの共通部分
 * LoginAPIと同じく root_url + URL（テンプレート）に POST し、JSON の code が "0" なら成功
 */
public abstract class ServiceAPI {

	// レスポンス
	String returnCode = "";
	String resultErrorCode = "";

	String sApiUrl;// URL
	String sRootUrl;
	String sApiUrlTemplate;// URL（テンプレート）
	String sUid = "";// uid
	String sCheckKey = "";// ck
	String sApplicationId = "";// application_id
	String sDeviceMacAddress;// device_mac_address
	String sUUID;// device_uuid
	String sEncryptoMode = "";// encrypto_mode
	String sLatitude = "";// latitude
	String sLongitude = "";// longitude
	String sMD5Key;
	String sDomain = "";
	String app_version = "";
	String target_type = "";

	String sUserAgent;

	Context context;

	ServiceAPI(Context context, int urlTemplateId) {
		this.context = context;
		sMD5Key = context.getString(R.string.md5_key);
		sEncryptoMode = context.getString(R.string.encrypto_mode);
		sRootUrl = context.getString(R.string.root_url);
		sApiUrlTemplate = context.getString(urlTemplateId);
		sApplicationId = context.getString(R.string.application_id);
		app_version = CommonFunction.getVersionCode(context);
		target_type = "android";
		// Both values are read once. getUUID stores its value on first use, so later instances
		// send the same ID.
		sDeviceMacAddress = CommonFunction.getMacAddress(context);
		sUUID = CommonFunction.getUUID(context);
	}

	public void setUid(String uid, String tenant, String userAgent) {
		try {
			sUid = uid;
			// getGMTDateTime makes a network call on the calling thread, so setUid must not run on
			// the UI thread. A failed fetch adds "" to the key.
			sCheckKey = uid + CommonFunction.getGMTDateTime(context, sRootUrl, userAgent, 0) + sMD5Key;
			sCheckKey = MD5.digestMd5(sCheckKey);

			if (("".equals(tenant) || tenant == null)) {
				sDomain = uid.substring(uid.indexOf("@") + 1);
			} else {
				sDomain = tenant;
			}

			sApiUrl = sRootUrl + sApiUrlTemplate.replaceAll("@TENANT@", sDomain);
		} catch (Exception e) {
			CommonFunction.GenerateLog(e.getMessage());
		}
	}

	public void setLatitude(String Latitude) {
		sLatitude = Latitude;
	}

	public void setLongitude(String Longitude) {
		sLongitude = Longitude;
	}

	public void setUserAgent(String sUserAgent) {
		this.sUserAgent = sUserAgent;
	}

	/**
	 * @return [0] "0"：成功 "1"：拒否 "9"：例外 以外：HTTPステータス、[1] 応答本文またはエラー内容
	 */
	public String[] ApiRequest(ProxyInformation proxyinfo) {
		String[] strReturn = { "0", "" };
		try {
			Map<String, String> postData = new HashMap<String, String>();
			postData.put("uid", sUid);
			postData.put("ck", sCheckKey);
			postData.put("appid", sApplicationId);
			// putParams runs before the common fields are added, so any subclass key that matches
			// a common one is overwritten by the common value.
			putParams(postData);
			postData.put("application_id", sApplicationId);
			postData.put("device_mac_address", sDeviceMacAddress);
			postData.put("device_uuid", sUUID);
			postData.put("encrypto_mode", sEncryptoMode);
			postData.put("latitude", sLatitude);
			postData.put("longitude", sLongitude);
			postData.put("output_format", "JSON");
			postData.put("target_type", target_type);
			postData.put("app_version", app_version);

			// The order of fields in the body follows HashMap iteration and is not fixed.
			strReturn = post(context, sApiUrl, postData, sUserAgent, proxyinfo);

			// Only a "0" transport result is parsed. Any other first element, such as an HTTP
			// status, is returned as is.
			if ("0".equals(strReturn[0])) {
				JsonParser(strReturn[1]);
				if ("0".equals(returnCode)) {
					strReturn[0] = "0";
				} else {
					strReturn[0] = "1";
				}
			}
		} catch (Exception e) {
			CommonFunction.GenerateLog(e.getMessage());
			strReturn[0] = "9";
			strReturn[1] = e.getMessage();
		}
		return strReturn;
	}

	/**
	 * UserAgent に "/CalrarelSecurityBrowser" を付け、自己証明書を信用する設定に従って POST する
	 */
	static String[] post(Context context, String url, Map<String, String> postData, String userAgent,
			ProxyInformation proxyinfo) throws MalformedURLException {
		// A null user agent throws here, and ApiRequest catches it as "9".
		if (userAgent.endsWith("/CalrarelSecurityBrowser") == false) {
			userAgent = userAgent + "/CalrarelSecurityBrowser";
		}
		// 自己証明書を信用する設定
		boolean trustSelfSigned = false;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		Resources res = context.getResources();
		String[] values = res.getStringArray(R.array.preference_ary_proxy);
		// The third key of preference_ary_proxy holds the self-signed setting; only "1" turns it
		// on.
		if ("1".equals(sp.getString(values[2], ""))) {
			trustSelfSigned = true;
		}

		String[] strReturn = HttpRequestManager.httpPostRequest(url, postData, userAgent, proxyinfo, trustSelfSigned);
		Log.d("", "strReturn[0]:" + strReturn[0]);
		return strReturn;
	}

	private void JsonParser(String json_str) {
		JSONObject object;
		try {
			object = new JSONObject(json_str);
		} catch (JSONException e) {
			// An unparsable body leaves returnCode and resultErrorCode as before and skips
			// parseResult; on a fresh instance this gives "1".
			Log.d("", "JsonParser:e:" + e.getMessage());
			return;
		}
		returnCode = CommonFunction.JsonParserToString(object, "code");
		resultErrorCode = CommonFunction.JsonParserToString(object, "error_code");
		parseResult(object);
	}

	/** このAPIだけの送信項目 */
	abstract void putParams(Map<String, String> postData);

	/** このAPIだけの応答項目 */
	abstract void parseResult(JSONObject object);
}
