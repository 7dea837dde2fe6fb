/*
 * Sends a login request for one tenant to a remote API and keeps the reply's settings in instance
 * fields that callers read through getters. The constructor loads keys, URLs and device
 * identifiers from resources. A caller then calls setUid, setPassword and the other setters, and
 * setUserAgent before ApiRequest; ApiRequest posts the form and, when the transport reports
 * success, fills the fields through JsonParser. ParseApiResponse fills the same fields from an XML
 * reply. After a login, getSSOUrl and getSSOPostData build an encrypted single sign-on form from
 * the uid, check key and user agent kept from the request. The list fields are cleared only in the
 * constructor, so each parse appends to what earlier parses left.
 */
package jp.calrarel.SecurityBrowserForCloud.API;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.calrarel.SecurityBrowserForCloud.AES;
import jp.calrarel.SecurityBrowserForCloud.API.Login.DeputizeConfig;
import jp.calrarel.SecurityBrowserForCloud.API.Login.Params;
import jp.calrarel.SecurityBrowserForCloud.CommonFunction;
import jp.calrarel.SecurityBrowserForCloud.DB.ProxyInformation;
import jp.calrarel.SecurityBrowserForCloud.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * Mutable, unsynchronized holder for one login exchange: request inputs and parsed results share
 * the same instance fields, so each login should use its own instance.
 */
public class LoginAPI {

	// レスポンス
	String returnCode;
	/**
	 * The reply fields have no initializer and stay null until a parsed reply assigns them; the
	 * getters below return these raw strings unchanged.
	 */
	String resultAuthResult;
	String resultErrorCode;
	String ForbiddenPasswordChange;
	String Password;
	String UserID;
	String AutoRedirctURL;
	String IsBehaveAsSecurityBrowser;
	String PasswordExpire;
	String SignOutSeconds;
	String LockOutSeconds;
	String PasswordChangeErrorCode;
	String PasswordChangeErrorSubInfo;
	String Type;
	/**
	 * Not a pattern: during XML parsing it records which section is open ("NewWindowURLPattern",
	 * "PatternUrl", "SharedBookMark" or "O365"), so a later Url element is added to the matching
	 * list.
	 */
	String NewWindowURLPattern = "";
	String IsUseWebViewMode;
	String IsForbiddenAutoLogin;
	String IsForbiddenPersonalBookMark;
	String IsAvailableAttachFilePreview;
	String IsForbiddenAttachFileToWorkplace;
	String IsAvailableClipboard;
	String IsHideAddressBar;
	String IsActiveAccesslog;
	String OperatorUniqueID;
	// 承認済みトークンkey
	String ApprovedAccessApplyKey = "";
	/**
	 * Assigned only by ParseApiResponse; JsonParser leaves it at its initial empty value.
	 */
	String SuffixForOnetimeAuthToken = "";
	String FederationType = "";
	String IsExistApprovedAccessApply;
	String TenantName;
	String DriveForbideen = "";
	String IsForbiddenPrint = "";
	String SErrorMessage;
	String isForbiddenWorkChat = "";

	/**
	 * Sent unchanged as the "face" post field.
	 */
	String face = "";

	/**
	 * Null until setUid builds it, so setUid must run before ApiRequest posts to it.
	 */
	String sApiUrl;// URL
	String sRootUrl;
	String sApiUrlTemplate;// URL（テンプレート）
	String sUid = "";// uid
	String sCheckKey = "";// ck
	String sPassword = "";// password
	String sCaptchaToken = "";// captcha_token
	String sCaptcha = "";// captcha
	String sDeviceDistinguishId = "";// device_distinguish_id
	String sApplicationId = "";// application_id
	String sDeviceMacAddress;// device_mac_address
	String sUUID;// device_uuid
	String sEncryptoMode = "";// encrypto_mode
	String sLatitude = "";// latitude
	String sLongitude = "";// longitude
	/**
	 * Secret from resources, appended before MD5 hashing both for the check key and for the
	 * user-agent hash in getSSOPostData.
	 */
	String sMD5Key;
	/**
	 * Passed as both key arguments to DES.cipherEncrypt and DES.cipherDecode, for the outgoing
	 * password and the password in the reply.
	 */
	String sDESKey;
	String sDomain = "";
	String sAccessKey = "";
	String sUrl = "";
	/**
	 * Has no initializer, so it is null until setNewPassword is called.
	 */
	String sNewPasspard;
	String sAutologin = "";
	String TwoAuthCode = "";

	String device_other_info = "";
	String app_version = "";
	String target_type = "";

	// 証明書認証
	String sClientCertificate = "";
	String sCommonName = "";
	String sSubject = "";
	String sSubjectKey = "";
	String sThumbprint = "";

	/**
	 * Has no default; ApiRequest dereferences it, so setUserAgent must be called first or the
	 * request ends in the "9" error result.
	 */
	String sUserAgent;
	// URLパターン
	ArrayList<String> URLPatternUrl = new ArrayList<String>();
	// NewWindowURLPattern
	ArrayList<String> NewWindowURLPatternURL = new ArrayList<String>();

	Context context;

	// 共有ブックマーク
	ArrayList<String> SharedBookMarkURL = new ArrayList<String>();
	ArrayList<String> SharedBookMarkNAME = new ArrayList<String>();

	// 環境情報
	ArrayList<DeputizeConfig> deputizeConfigArr = new ArrayList<DeputizeConfig>();

	/**
	 * Reads every fixed request value once from resources, so the setters only need to supply
	 * per-login data.
	 */
	public LoginAPI(Context context) {
		this.context = context;
		sMD5Key = context.getString(R.string.md5_key);
		sDESKey = context.getString(R.string.des_key);
		sEncryptoMode = context.getString(R.string.encrypto_mode);
		sRootUrl = context.getString(R.string.root_url);
		sApiUrlTemplate = context.getString(R.string.login_url);
		sApplicationId = context.getString(R.string.application_id);
		app_version = CommonFunction.getVersionCode(context);
		target_type = "android";
		NewWindowURLPatternURL.clear();
		SharedBookMarkURL.clear();
		SharedBookMarkNAME.clear();
		URLPatternUrl.clear();
		sDeviceMacAddress = CommonFunction.getMacAddress(context);
		sUUID = CommonFunction.getUUID(context);
	}

	public void setUid(String uid, String tenant, String userAgent) {
		try {
			sUid = uid;
			// The check key joins the uid, a GMT time string from CommonFunction.getGMTDateTime
			// and the MD5 secret; the next line replaces it with its MD5 digest, sent as "ck".
			sCheckKey = uid + CommonFunction.getGMTDateTime(context, sRootUrl, userAgent, 0) + sMD5Key;
			sCheckKey = MD5.digestMd5(sCheckKey);

			if (("".equals(tenant) || tenant == null)) {
				sDomain = uid.substring(uid.indexOf("@") + 1);
			} else {
				sDomain = tenant;
			}

			// Every "@TENANT@" in the login template becomes the domain, and the result is
			// appended to the root URL.
			sApiUrl = sRootUrl + sApiUrlTemplate.replaceAll("@TENANT@", sDomain);
			device_other_info = setDeviceOtherInfo();

		} catch (Exception e) {
			CommonFunction.GenerateLog(e.getMessage());
		}
	}

	/**
	 * Collects android.os.Build brand, release, SDK level, hardware, model, product and user into
	 * one JSON string, sent as the "device_info" field.
	 */
	public String setDeviceOtherInfo() throws JSONException {
		JSONObject object = new JSONObject();
		object.put("carrier_name", android.os.Build.BRAND);
		object.put("system_version", android.os.Build.VERSION.RELEASE);
		object.put("sdk_version", android.os.Build.VERSION.SDK_INT);
		object.put("platform", android.os.Build.HARDWARE);
		object.put("device_model", android.os.Build.MODEL);
		object.put("device_product", android.os.Build.PRODUCT);
		object.put("device_user_info", android.os.Build.USER);

		return object.toString();
	}

	/**
	 * Stores only the DES ciphertext; if encryption throws, the error is logged and sPassword
	 * keeps its previous value (initially "").
	 */
	public void setPassword(String password) {
		try {
			sPassword = DES.cipherEncrypt(password, sDESKey, sDESKey);
		} catch (Exception e) {
			CommonFunction.GenerateLog(e.getMessage());
		}
	}

	public void setDeviceDistinguishId(String device_distinguish_id) {
		sDeviceDistinguishId = device_distinguish_id;
	}

	public void setLatitude(String Latitude) {
		sLatitude = Latitude;
	}

	public void setLongitude(String Longitude) {
		sLongitude = Longitude;
	}

	public void setAccessKey(String sAccessKey) {
		this.sAccessKey = sAccessKey;
	}

	public void setUserAgent(String sUserAgent) {
		this.sUserAgent = sUserAgent;
	}

	public void setUrl(String Url) {
		sUrl = Url;
	}

	public void setNewPassword(String sNewPasspard) {
		this.sNewPasspard = sNewPasspard;
	}

	public void setAutoLogin(String sAutologin) {
		this.sAutologin = sAutologin;
	}

	public void setTwoAuthCode(String code) {
		this.TwoAuthCode = code;
	}

	/**
	 * 証明書認証
	 */
	public void setCommonName(String sCN) {
		this.sCommonName = sCN;
	}

	public void setSubject(String sS) {
		this.sSubject = sS;
	}

	public void setSubjectKey(String sSK) {
		this.sSubjectKey = sSK;
	}

	public void setsThumbprint(String sTP) {
		this.sThumbprint = sTP;
	}

	public void setClientCertificate(String sCC) {
		this.sClientCertificate = sCC;
	}

	public void setFace(String face) {
		this.face = face;
	}

	/**
	 * Returns {status, body}. A transport status other than "0" from HttpRequestManager passes
	 * through unchanged; on "0" the body is parsed and the status becomes "0" when code is "0" and
	 * auth_result is "SUCCESS", otherwise "1". Any exception gives {"9", message}.
	 */
	public String[] ApiRequest(ProxyInformation proxyinfo) {
		String[] strReturn = { "0", "" };
		try {
			String withPasswordChange = "";
			// Asks the server to change the password in the same request whenever the new password
			// is not the empty string.
			if (!"".equals(sNewPasspard)) {
				withPasswordChange = "ACTIVE";
			}
			// HashMap keeps no field order; the request relies only on the names.
			Map<String, String> postData = new HashMap<String, String>();
			postData.put("uid", sUid);
			postData.put("pwd", sPassword);
			postData.put("ck", sCheckKey);
			postData.put("appid", sApplicationId);
			postData.put("access_key", sAccessKey);
			postData.put("captcha_token", sCaptchaToken);
			postData.put("captcha", sCaptcha);
			postData.put("device_distinguish_id", sDeviceDistinguishId);
			postData.put("application_id", sApplicationId);
			postData.put("device_mac_address", sDeviceMacAddress);
			postData.put("device_uuid", sUUID);
			postData.put("encrypto_mode", sEncryptoMode);
			postData.put("latitude", sLatitude);
			postData.put("longitude", sLongitude);
			postData.put("output_format", "JSON");
			postData.put("target_type", target_type);
			postData.put("is_with_password_change", withPasswordChange);
			postData.put("new_password", sNewPasspard);
			postData.put("is_auto_login", sAutologin);
			postData.put("app_version", app_version);
			postData.put("two_factor_auth_code", TwoAuthCode);
			postData.put("device_info", device_other_info);
			postData.put("is_auth_with_client_certificate", sClientCertificate);
			postData.put("client_certificate_cn", sCommonName);
			postData.put("client_certificate_subject_key", sSubjectKey);
			postData.put("client_certificate_subject", sSubject);
			postData.put("client_certificate_thumbprint", sThumbprint);
			postData.put("face", face);
			postData.put("two_factor_auth_kind", "");

			// UserAgentを設定
			if (sUserAgent.endsWith("/CalrarelSecurityBrowser") == false) {
				sUserAgent = sUserAgent + "/CalrarelSecurityBrowser";
			}
			// 接続方式の設定が"1"の場合はHttpClientを使う
			boolean sthttpclient = false;
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			Resources res = context.getResources();
			// The third entry of this array is the preference key holding the connection method;
			// the array must have at least three entries.
			String[] values = res.getStringArray(R.array.preference_ary_proxy);
			String select_connection = sp.getString(values[2], "");
			if ("1".equals(select_connection)) {
				sthttpclient = true;
			}

			// POST
			strReturn = HttpRequestManager.httpPostRequest(sApiUrl, postData, sUserAgent, proxyinfo, sthttpclient);
			Log.d("", "strReturn[0]:" + strReturn[0]);

			if (strReturn[0] == "0") {
				// JsonParser
				JsonParser(strReturn[1]);
				// If the body is not JSON, JsonParser returns before assigning returnCode; on a
				// fresh instance returnCode is still null, so this call throws and the catch turns
				// the result into "9".
				if (returnCode.equals("0") && resultAuthResult.equals("SUCCESS")) {
					strReturn[0] = "0";
					strReturn[1] = strReturn[1];
				} else {
					strReturn[0] = "1";
					strReturn[1] = strReturn[1];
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
	 * Copies top-level results, then the optional general_sso and sso_client objects, into fields.
	 * Invalid JSON is logged and returns at once, leaving every field as it was. When a nested
	 * object or array is absent, its fields and lists are simply not touched.
	 */
	private void JsonParser(String json_str) {
		JSONObject object;
		try {
			object = new JSONObject(json_str);
		} catch (JSONException e) {
			Log.d("", "JsonParser:e:" + e.getMessage());
			return;
		}
		returnCode = CommonFunction.JsonParserToString(object, "code");
		resultAuthResult = CommonFunction.JsonParserToString(object, "auth_result");
		resultErrorCode = CommonFunction.JsonParserToString(object, "auth_error_code");
		AutoRedirctURL = CommonFunction.JsonParserToString(object, "auto_redirect_url");
		IsExistApprovedAccessApply = CommonFunction
				.JsonParserToString(object, "is_exist_approved_access_apply");
		PasswordChangeErrorCode = CommonFunction.JsonParserToString(object, "password_change_error_code");
		PasswordChangeErrorSubInfo = CommonFunction
				.JsonParserToString(object, "password_change_error_sub_info");
		PasswordExpire = CommonFunction.JsonParserToString(object, "password_expire");
		isForbiddenWorkChat = CommonFunction.JsonParserToString(object, "is_forbidden_use_workchat");

		String DESPassword = CommonFunction.JsonParserToString(object, "password");
		try {
			// Decrypts only a non-empty value; otherwise Password keeps what an earlier reply set.
			if (!"".equals(DESPassword)) {
				Password = DES.cipherDecode(DESPassword, sDESKey, sDESKey);// 復号化
			}
		} catch (IOException e) {
			Log.d("", "JsonParser:e:" + e.getMessage());
			e.printStackTrace();
		}
		UserID = CommonFunction.JsonParserToString(object, "user_id");
		ApprovedAccessApplyKey = CommonFunction.JsonParserToString(object, "approved_access_apply_key");
		FederationType = CommonFunction.JsonParserToString(object, "federation_type");
		TenantName = CommonFunction.JsonParserToString(object, "tenant");
		OperatorUniqueID = CommonFunction.JsonParserToString(object, "operator_unique_id");
		JSONObject ObjectGenearlSso = CommonFunction.JsonParserToJsonObject(object, "general_sso");
		// 環境情報
		if (ObjectGenearlSso != null) {
			JSONArray ArrayDeputizeConfigs = CommonFunction.JsonParserToJsonArray(ObjectGenearlSso,
					"deputize_configs");
			if (ArrayDeputizeConfigs != null) {
				int length = ArrayDeputizeConfigs.length();
				// Each non-null element becomes a DeputizeConfig with its form, button and params
				// values; null elements are skipped, so the list can be shorter than the array.
				for (int i = 0; i < length; i++) {
					JSONObject data = CommonFunction.JsonArrayToJsonObject(ArrayDeputizeConfigs, i);
					if (data != null) {
						DeputizeConfig DeputizeConfigobject = new DeputizeConfig();
						DeputizeConfigobject.setActionURL(CommonFunction.JsonParserToString(data, "action_url"));
						DeputizeConfigobject
								.setLoginFormID(CommonFunction.JsonParserToString(data, "login_form_id"));
						DeputizeConfigobject.setLoginFormName(CommonFunction.JsonParserToString(data,
								"login_form_name"));
						DeputizeConfigobject.setLoginFormClass(CommonFunction.JsonParserToString(data,
								"login_form_class"));
						DeputizeConfigobject
								.setLoginBtnID(CommonFunction.JsonParserToString(data, "login_btn_id"));
						DeputizeConfigobject.setLoginBtnName(CommonFunction.JsonParserToString(data,
								"login_btn_name"));
						DeputizeConfigobject.setLoginBtnClass(CommonFunction.JsonParserToString(data,
								"login_btn_class"));
						JSONArray ArrayParam = CommonFunction.JsonParserToJsonArray(data, "params");
						if (ArrayParam != null) {
							int Paramlength = ArrayParam.length();
							for (int j = 0; j < Paramlength; j++) {
								JSONObject ParamObject = CommonFunction.JsonArrayToJsonObject(ArrayParam, j);
								Params paramsobejct = new Params();
								paramsobejct.setInputClass(CommonFunction.JsonParserToString(ParamObject,
										"input_class"));
								paramsobejct.setInputID(CommonFunction.JsonParserToString(ParamObject,
										"input_id"));
								paramsobejct.setInputName(CommonFunction.JsonParserToString(ParamObject,
										"input_name"));
								paramsobejct.setInputValue(CommonFunction.JsonParserToString(ParamObject,
										"input_value"));
								// Params are handed to setParamsArr one by one in array order.
								DeputizeConfigobject.setParamsArr(paramsobejct);
							}
						}
						deputizeConfigArr.add(DeputizeConfigobject);
					}
				}

			}
		}

		// Client settings come only from the sso_client object; when it is absent none of these
		// fields change.
		JSONObject ObjectSsoClient = CommonFunction.JsonParserToJsonObject(object, "sso_client");
		if (ObjectSsoClient != null) {
			IsUseWebViewMode = CommonFunction.JsonParserToString(ObjectSsoClient, "is_use_webview_mode");
			IsForbiddenAutoLogin = CommonFunction.JsonParserToString(ObjectSsoClient, "is_forbidden_auto_login");
			DriveForbideen = CommonFunction.JsonParserToString(ObjectSsoClient, "is_forbidden_save_to_drive");
			SignOutSeconds = CommonFunction.JsonParserToString(ObjectSsoClient, "signout_seconds");
			LockOutSeconds = CommonFunction.JsonParserToString(ObjectSsoClient, "lockout_seconds");
			IsActiveAccesslog = CommonFunction.JsonParserToString(ObjectSsoClient, "is_active_access_log");
			IsAvailableAttachFilePreview = CommonFunction.JsonParserToString(ObjectSsoClient, "is_available_attachfile_preview");
			IsForbiddenPersonalBookMark = CommonFunction.JsonParserToString(ObjectSsoClient, "is_forbidden_personal_bookmark");
			IsHideAddressBar = CommonFunction.JsonParserToString(ObjectSsoClient, "is_hide_address_bar");
			IsAvailableClipboard = CommonFunction.JsonParserToString(ObjectSsoClient, "is_available_clipboard");
			IsForbiddenPrint = CommonFunction.JsonParserToString(ObjectSsoClient, "is_forbidden_print");
			IsForbiddenAttachFileToWorkplace = CommonFunction.JsonParserToString(ObjectSsoClient, "is_forbidden_attachfile_to_workplace");
			// リンク制御
			JSONObject ObjectLinkControl = CommonFunction.JsonParserToJsonObject(ObjectSsoClient, "link_control");
			if (ObjectLinkControl != null) {
				Type = CommonFunction.JsonParserToString(ObjectLinkControl, "type");
				// NewWindowURLPattern
				JSONArray ArrayNewWindwos = CommonFunction.JsonParserToJsonArray(ObjectLinkControl, "new_window_url_pattern");
				if (ArrayNewWindwos != null) {
					// Both link-control arrays are lists of objects whose "url" value is appended
					// in array order; null elements are skipped.
					for (int i = 0; i < ArrayNewWindwos.length(); i++) {
						JSONObject data = CommonFunction.JsonArrayToJsonObject(ArrayNewWindwos, i);
						if (data != null) {
							NewWindowURLPatternURL.add(CommonFunction.JsonParserToString(data, "url"));
						}
					}
				}
				// urlpattern
				JSONArray ArrayPattern = CommonFunction.JsonParserToJsonArray(ObjectLinkControl, "url_pattern");
				if (ArrayPattern != null) {
					for (int i = 0; i < ArrayPattern.length(); i++) {
						JSONObject data = CommonFunction.JsonArrayToJsonObject(ArrayPattern, i);
						if (data != null) {
							URLPatternUrl.add(CommonFunction.JsonParserToString(data, "url"));
						}
					}
				}
			}
			// 共有ブックマーク
			JSONArray ArraySharedBookMarks = CommonFunction.JsonParserToJsonArray(ObjectSsoClient,
					"shared_bookmarks");
			if (ArraySharedBookMarks != null) {
				for (int i = 0; i < ArraySharedBookMarks.length(); i++) {
					// Each element wraps its data under "bookmark"; name and url are appended
					// together, so index i of both lists is the same bookmark. Example:
					// [{"bookmark":{"name":"A","url":"u"}}] gives NAME[0] "A" and URL[0] "u".
					JSONObject data = CommonFunction.JsonParserToJsonObject(
							CommonFunction.JsonArrayToJsonObject(ArraySharedBookMarks, i), "bookmark");
					if (data != null) {

						SharedBookMarkNAME.add(CommonFunction.JsonParserToString(data, "name"));
						SharedBookMarkURL.add(CommonFunction.JsonParserToString(data, "url"));
					}
				}
			}
		}
	}

	/**
	 * XML counterpart of JsonParser, run as a pull-parser state machine. sPreTag records whether
	 * the parser is inside Result or ErrorInfo, and only then are child tags read. A
	 * DeputizeConfig or Params object is filled field by field and added to its list when the next
	 * tag of the same kind opens. An exception is logged and stops parsing, keeping the fields set
	 * so far.
	 */
	private void ParseApiResponse(String strXmlData) {
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(strXmlData));

			int eventType = parser.getEventType();
			String sTag;

			DeputizeConfig deputizeConfigobject = new DeputizeConfig();

			Params paramsobejct = new Params();
			String sPreTag = "";
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					sTag = parser.getName();
					Log.d("", "sTag:" + sTag);
					// ReturnCode is read wherever it appears, with no Result or ErrorInfo required
					// around it.
					if (sTag.equals("ReturnCode")) {
						returnCode = parser.nextText();
					} else if (sTag.equals("Result")) {
						sPreTag = sTag;
					} else if (sTag.equals("ErrorInfo")) {
						sPreTag = sTag;
					} else if (sPreTag.equals("Result")) {
						if (sTag.equals("AuthResult")) {
							resultAuthResult = parser.nextText();
						} else if (sTag.equals("IsForbiddenPasswordChange")) {
							ForbiddenPasswordChange = parser.nextText();
						} else if (sTag.equals("UserID")) {
							UserID = parser.nextText();
						} else if (sTag.equals("Password")) {
							String DESPassword = parser.nextText();
							if (!"".equals(DESPassword)) {
								Password = DES.cipherDecode(DESPassword, sDESKey, sDESKey);// 復号化
							}
						} else if (sTag.equals("AutoRedirectURL")) {
							AutoRedirctURL = parser.nextText();
						} else if (sTag.equals("IsBehaveAsSecurityBrowser")) {
							IsBehaveAsSecurityBrowser = parser.nextText();
						} else if (sTag.equals("AuthErrorCode")) {
							resultErrorCode = parser.nextText();
						} else if (sTag.equals("PasswordChangeErrorCode")) {
							PasswordChangeErrorCode = parser.nextText();
						} else if (sTag.equals("PasswordChangeErrorSubInfo")) {
							PasswordChangeErrorSubInfo = parser.nextText();
						} else if (sTag.equals("IsUseWebViewMode")) {
							IsUseWebViewMode = parser.nextText();
						} else if (sTag.equals("IsForbiddenAutoLogin")) {
							IsForbiddenAutoLogin = parser.nextText();
						} else if (sTag.equals("Type")) {
							Type = parser.nextText();
						} else if (sTag.equals("NewWindowUrlPattern")) {
							// NEWWINDOWのフラグ管理
							NewWindowURLPattern = "NewWindowURLPattern";
						} else if (sTag.equals("UrlPattern")) {
							NewWindowURLPattern = "PatternUrl";
						} else if (sTag.equals("SharedBookMarks")) {
							NewWindowURLPattern = "SharedBookMark";
						} else if (sTag.equals("O365SignInPageInfo")) {
							NewWindowURLPattern = "O365";
						} else if (sTag.equals("IsForbiddenPersonalBookMark")) {
							IsForbiddenPersonalBookMark = parser.nextText();
							// 共有ブックマーク
						} else if (sTag.equals("Name")) {
							// Every Name inside Result goes to the bookmark names, whichever
							// section is open.
							SharedBookMarkNAME.add(parser.nextText());
						} else if (sTag.equals("IsAvailableAttachFilePreview")) {
							IsAvailableAttachFilePreview = parser.nextText();
						} else if (sTag.equals("IsForbiddenAttachFileToWorkplace")) {
							IsForbiddenAttachFileToWorkplace = parser.nextText();
						} else if (sTag.equals("IsAvailableClipboard")) {
							IsAvailableClipboard = parser.nextText();
						} else if (sTag.equals("IdForbiddenPrint")) {
							IsForbiddenPrint = parser.nextText();
						} else if (sTag.equals("IsActiveAccessLog")) {
							IsActiveAccesslog = parser.nextText();
						} else if (sTag.equals("IsHideAddressBar")) {
							IsHideAddressBar = parser.nextText();
						} else if (sTag.equals("PasswordExpire")) {
							PasswordExpire = parser.nextText();
						} else if (sTag.equals("OperatorUniqueID")) {
							OperatorUniqueID = parser.nextText();
						} else if (sTag.equals("SignOutSeconds")) {
							SignOutSeconds = parser.nextText();
						} else if (sTag.equals("LockOutSeconds")) {
							LockOutSeconds = parser.nextText();
						} else if (sTag.equals("Url")) {
							Log.d("", "NewWindowURLPattern:" + NewWindowURLPattern);
							if ("NewWindowURLPattern".equals(NewWindowURLPattern)) {
								// newwindowurlpattern
								NewWindowURLPatternURL.add(parser.nextText());
							} else if ("PatternUrl".equals(NewWindowURLPattern)) {
								// urlpattern
								URLPatternUrl.add(parser.nextText());
							} else if ("SharedBookMark".equals(NewWindowURLPattern)) {
								SharedBookMarkURL.add(parser.nextText());
							} else if ("O365".equals(sTag)) {
							}
						}
						else if (sTag.equals("FederationType")) {
							FederationType = parser.nextText();
						} else if (sTag.equals("ApprovedAccessApplyKey")) {
							ApprovedAccessApplyKey = parser.nextText();
						} else if (sTag.equals("SuffixForOnetimeAuthToken")) {
							SuffixForOnetimeAuthToken = parser.nextText();
						} else if (sTag.equals("Tenant")) {
							TenantName = parser.nextText();
						} else if (sTag.equals("IsExistApprovedAccessApply")) {
							IsExistApprovedAccessApply = parser.nextText();
						} else if (sTag.equals("IsForbiddenSaveToDrive")) {
							DriveForbideen = parser.nextText();
						}
						else if (sTag.equals("DeputizeConfig")) {
							// Opening a DeputizeConfig first adds the config built so far unless
							// its ActionURL is empty, then starts a fresh one for the tags that
							// follow.
							Log.d("", "DeputizeConfig:" + deputizeConfigobject.getActionURL());
							if (!"".equals(deputizeConfigobject.getActionURL())) {
								deputizeConfigArr.add(deputizeConfigobject);
							}
							deputizeConfigobject = new DeputizeConfig();
						} else if (sTag.equals("ActionURL")) {
							deputizeConfigobject.setActionURL(parser.nextText());
							Log.d("",
									"DeputizeConfig:ActionURL:" + deputizeConfigobject.getActionURL());
						} else if (sTag.equals("LoginFormName")) {
							deputizeConfigobject.setLoginFormName(parser.nextText());
							Log.d("",
									"DeputizeConfig:LoginFormName:" + deputizeConfigobject.getLoginFormName());
						} else if (sTag.equals("LoginFormID")) {
							deputizeConfigobject.setLoginFormID(parser.nextText());
							Log.d("",
									"DeputizeConfig:LoginFormID:" + deputizeConfigobject.getLoginFormID());
						} else if (sTag.equals("LoginFormClass")) {
							deputizeConfigobject.setLoginFormClass(parser.nextText());
							Log.d("",
									"DeputizeConfig:LoginFormClass:" + deputizeConfigobject.getLoginFormClass());
						} else if (sTag.equals("LoginBtnName")) {
							deputizeConfigobject.setLoginBtnName(parser.nextText());
							Log.d("",
									"DeputizeConfig:LoginBtnName:" + deputizeConfigobject.getLoginBtnName());
						} else if (sTag.equals("LoginBtnID")) {
							deputizeConfigobject.setLoginBtnID(parser.nextText());
							Log.d("", "DeputizeConfig:LoginBtnID:" + deputizeConfigobject.getLoginBtnID());
						} else if (sTag.equals("LoginBtnClass")) {
							deputizeConfigobject.setLoginBtnClass(parser.nextText());
							Log.d("",
									"DeputizeConfigLoginBtnClass:" + deputizeConfigobject.getLoginBtnClass());
						} else if (sTag.equals("Params")) {
							// Opening Params adds the previous Params to the current config only
							// when its InputValue is not empty, then starts a new one.
							if (!"".equals(paramsobejct.getInputValue())) {
								deputizeConfigobject.setParamsArr(paramsobejct);
							}
							paramsobejct = new Params();
						} else if (sTag.equals("InputName")) {
							paramsobejct.setInputName(parser.nextText());
						} else if (sTag.equals("InputID")) {
							paramsobejct.setInputID(parser.nextText());
						} else if (sTag.equals("InputClass")) {
							paramsobejct.setInputClass(parser.nextText());
						} else if (sTag.equals("InputValue")) {
							paramsobejct.setInputValue(parser.nextText());
						}
					} else if (sPreTag.equals("ErrorInfo")) {
						if (sTag.equals("Message")) {
							errorinfoMessage = parser.nextText();
							errorinfoMessageCode = parser.getAttributeValue(null, "code");
							errorinfoMessageValidate = parser.getAttributeValue(null, "validate");
						}
					}
					break;
				case XmlPullParser.END_TAG:
					sTag = parser.getName();
					// Closing Result or ErrorInfo clears sPreTag so that tags after it are not
					// taken as their children.
					if (sTag.equals("Result")) {
						sPreTag = "";
					} else if (sTag.equals("ErrorInfo")) {
						sPreTag = "";
					}
					break;
				}
				eventType = parser.next();
			}
			// 環境情報
			if (!"".equals(deputizeConfigobject.getActionURL())) {
				deputizeConfigArr.add(deputizeConfigobject);
			}
		} catch (Exception e) {
			CommonFunction.GenerateLog(e.getMessage());
		}
	}

	// ErrorInfo
	String errorinfoMessage;// Message
	/**
	 * Set with errorinfoMessage from the Message element inside ErrorInfo, taken from its code and
	 * validate attributes.
	 */
	String errorinfoMessageCode;
	String errorinfoMessageValidate;

	/**
	 * Maps the auth error and return codes through CommonFunction.getErrorCode; when that yields
	 * "1", it also sets SErrorMessage from the password-change error code, so PassChangeerror is
	 * meaningful only after this call.
	 */
	public String getErrorMessage() {
		String CommonMessage = CommonFunction.getErrorCode(resultErrorCode, returnCode, 0, context);
		// パスワード変更のエラーコード判断
		if ("1".equals(CommonMessage)) {
			SErrorMessage = CommonFunction.getPassErrorMessage(PasswordChangeErrorCode, context);
		}
		return CommonMessage;
	}

	public String IsUseWebViewMode() {
		return IsUseWebViewMode;
	}

	public String Type() {
		return Type;
	}

	// 個人ブックマーク
	public String IsForbiddenPersonalBookMark() {
		return IsForbiddenPersonalBookMark;
	}

	// 添付ファイルプレビュー
	public String IsAvailabeAttachFilePreview() {
		return IsAvailableAttachFilePreview;
	}

	// クリップボード
	public String IsAvailableClipboard() {
		return IsAvailableClipboard;
	}

	// アドレスバー
	public String IsHideAddressBar() {
		return IsHideAddressBar;
	}

	// IsForbiddenPrint
	public String IsForbiddenPrint() {
		return IsForbiddenPrint;
	}

	// OperatorUniqID
	public String OperatorUniqueid() {
		return OperatorUniqueID;
	}

	// IsActiveAccesslog
	public String IsActiveAccesslog() {
		return IsActiveAccesslog;
	}

	// Pass
	public String PassChangeerror() {
		return SErrorMessage;
	}

	// IsForbiddenAutoLogin
	public String IsForbiddenAutoLogin() {
		return IsForbiddenAutoLogin;
	}

	public String IsSignoutSeconds() {
		return SignOutSeconds;
	}

	public String Password() {
		return Password;
	}

	public String UserID() {
		return UserID;
	}

	public String IsAutoRedirctURL() {
		return AutoRedirctURL;
	}

	public String IsLockOutSeconds() {
		return LockOutSeconds;
	}

	public String IsForbiddenPasswordChange() {
		return ForbiddenPasswordChange;
	}

	public String IsForbiddenAttachFileToWorkplace() {
		return IsForbiddenAttachFileToWorkplace;
	}

	public String getApprovedAccessApplyKey() {
		return ApprovedAccessApplyKey;
	}

	public String getSuffixForOnetimeAuthToken() {
		return SuffixForOnetimeAuthToken;
	}

	public String getFederationType() {
		return FederationType;
	}

	public String getIsExistApprovedAccessApply() {
		return IsExistApprovedAccessApply;
	}

	/**
	 * Returns the internal list itself rather than a copy, so changes by the caller affect this
	 * instance.
	 */
	public ArrayList<String> URLPatternUrl() {
		return URLPatternUrl;
	}

	public ArrayList<String> NewWindowURLPatternURL() {
		return NewWindowURLPatternURL;
	}

	public ArrayList<String> SharedBookMarkUrl() {
		return SharedBookMarkURL;
	}

	public ArrayList<String> SharedBookMarkName() {
		return SharedBookMarkNAME;
	}

	public ArrayList<DeputizeConfig> DeputizeConfigArray() {
		return deputizeConfigArr;
	}

	public String IsDriveForbideen() {
		return DriveForbideen;
	}

	public String TenantName() {
		return TenantName;
	}

	public String IsResultErrorCode() {
		return resultErrorCode;
	}

	// チームワークの制限
	public String IsForbiddenWorkChat() {
		return isForbiddenWorkChat;
	}

	/**
	 * TenantName must have been set by a parsed reply first, because replaceAll throws on a null
	 * replacement.
	 */
	public String getSSOUrl(Context context) {
		String base_url = sRootUrl + context.getString(R.string.sso_url);
		base_url = base_url.replaceAll("@TENANT@", TenantName);

		return base_url;
	}

	/**
	 * Builds the sign-on form: authtoken is AES of "appid:classkey:secret", so appid "A", class
	 * key "C" and secret "K" encrypt "A:C:K". The secret is the approved access key when the reply
	 * said "EXIST", otherwise the password argument. The uid is also AES-encrypted, and both use
	 * Base64.DEFAULT, whose output ends with a line break that goes into the value.
	 */
	public Map<String, String> getSSOPostData(Context context, String Password) throws GeneralSecurityException,
			UnsupportedEncodingException {
		Map<String, String> post_data = new HashMap<String, String>();

		byte[] SSOKeyByte = context.getString(R.string.aes_key).getBytes("UTF-8");
		String SSOKeyTemplate;
		byte[] byteData;

		// エクセプション可能性のあるコード
		byte[] authTokenByte;
		String auth_token = "";
		String c_key = "";
		if ("EXIST".equals(IsExistApprovedAccessApply)) {
			// 承認済みトークンを暗号化
			c_key = context.getString(R.string.class_acsk);
			String app_key1 = context.getString(R.string.application_id);
			String key1 = ApprovedAccessApplyKey;
			SSOKeyTemplate = String.format("%s:%s:%s", app_key1, c_key, key1);
			byteData = SSOKeyTemplate.getBytes("UTF-8");
			authTokenByte = AES.encrypt(SSOKeyByte, byteData);
			auth_token = Base64.encodeToString(authTokenByte, Base64.DEFAULT);
		} else {
			// パスワードを暗号化
			c_key = context.getString(R.string.class_pass);
			String app_key1 = context.getString(R.string.application_id);
			// key1 comes from the method argument, which shadows the Password field read from the
			// reply.
			String key1 = Password;
			SSOKeyTemplate = String.format("%s:%s:%s", app_key1, c_key, key1);
			byteData = SSOKeyTemplate.getBytes("UTF-8");
			authTokenByte = AES.encrypt(SSOKeyByte, byteData);
			auth_token = Base64.encodeToString(authTokenByte, Base64.DEFAULT);
		}

		// uidをAES暗号化
		byte[] ByteUid = sUid.getBytes("UTF-8");
		byte[] EncryptUid = AES.encrypt(SSOKeyByte, ByteUid);
		String str_auth_uid = Base64.encodeToString(EncryptUid, Base64.DEFAULT);

		// Hashes the user agent that already carries the suffix ApiRequest appended, plus the MD5
		// secret.
		String sUAhash = MD5.digestMd5(sUserAgent + sMD5Key);

		post_data.put("appid", sApplicationId);
		post_data.put("authtoken", auth_token);
		post_data.put("uid", str_auth_uid);
		post_data.put("ck", sCheckKey);
		post_data.put("encrypto_mode", sEncryptoMode);

		// 証明書認証
		post_data.put("cn", sCommonName);
		post_data.put("sbjky", sSubjectKey);
		post_data.put("sbj", sSubject);
		post_data.put("tp", sThumbprint);
		post_data.put("athcc", sClientCertificate);

		String sSso = getSSOUrl(context);
		// When the sign-on URL matches any new-window pattern, uahash is sent empty.
		if (NewPattern(sSso)) {
			sUAhash = "";
		}
		post_data.put("uahash", sUAhash);

		return post_data;
	}

	/**
	 * Returns true on the first non-empty pattern that Matcher.find() locates anywhere in URL;
	 * empty patterns are skipped. Example: patterns ["x","y"] and a URL containing only "y": i=0
	 * misses and count-i is 2, so the loop goes on; i=1 matches and returns true. An invalid regex
	 * throws PatternSyntaxException to the caller.
	 */
	public boolean NewPattern(String URL) {
		int count = NewWindowURLPatternURL.size();
		if (count != 0) {
			for (int i = 0; i < count; i++) {
				boolean isMatched = false;
				String urlPattern = NewWindowURLPatternURL.get(i);
				if (!"".equals(urlPattern)) {
					Pattern pattern = Pattern.compile(urlPattern);
					Matcher matcher = pattern.matcher(URL);
					isMatched = matcher.find();

					if (isMatched) {
						if ("".equals(urlPattern)) {
							return false;
						} else {
							return true;
						}
					}
					// Ends the search with false after the last pattern fails to match.
					if (1 == count - i) {
						return false;
					}
				}

			}

		}
		return false;
	}
}
