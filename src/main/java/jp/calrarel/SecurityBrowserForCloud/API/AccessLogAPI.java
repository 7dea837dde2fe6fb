/*
 * Sends one access-log record to the service for a signed-in account. The constructor reads the
 * check-key secret, encrypt mode, root URL, URL template and application ID from string resources.
 * setUid then builds the check key and the tenant-specific URL, and the other setters fill the
 * record fields. ApiRequest hands everything to NewAsync and reads the ReturnCode element out of
 * the XML reply. setUserAgent and setUid must both run before ApiRequest, because a null user
 * agent or an unset URL only shows up there.
 */
package jp.calrarel.SecurityBrowserForCloud.API;

import android.app.Activity;
import android.util.Xml;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import jp.calrarel.SecurityBrowserForCloud.CommonFunction;
import jp.calrarel.SecurityBrowserForCloud.DB.ProxyInformation;
import jp.calrarel.SecurityBrowserForCloud.R;

import org.xmlpull.v1.XmlPullParser;

/**
 * アクセスログ送信API（NewAsync で送信する）
 */
public class AccessLogAPI {

	String sApiUrl;
	String sRootUrl;
	String sApiUrlTemplate;
	String sMD5Key;
	String sEncryptoMode;
	String sApplicationId;
	/**
	 * Holds the last ReturnCode that ParseApiResponse read. It is only overwritten when that
	 * element is found, and its starting value "" makes ApiRequest report "1".
	 */
	String returnCode;

	String sUid = ""; // uid
	String ck = ""; // ck
	String sOperatorUniqueId = ""; // operator_unique_id
	String sAccessUrl = ""; // access_url
	String sQueryString = ""; // query_string
	String sReferrer = ""; // referrer
	String sHttpStatus = ""; // http_status
	String sTimeTaken = ""; // time_taken
	String sAgent = ""; // user_agent
	String sMethod = ""; // method
	String sUserAgent;
	Activity activity;

	public AccessLogAPI(Activity activity) {
		this.activity = activity;
		sMD5Key = activity.getString(R.string.md5_key);
		sEncryptoMode = activity.getString(R.string.encrypto_mode);
		sRootUrl = activity.getString(R.string.root_url);
		sApiUrlTemplate = activity.getString(R.string.accesslog_url);
		sApplicationId = activity.getString(R.string.application_id);
		returnCode = "";
	}

	public void setUserAgent(String sUserAgent) {
		this.sUserAgent = sUserAgent;
	}

	public void setUid(String account, String tenant, String userAgent) {
		try {
			sUid = account;
			// The task is started and then waited on through getCurrentTime, so this call blocks
			// until the service time has been fetched. A failed fetch yields "", and the key is
			// then built from the account and the secret alone.
			CheckKeyAsync akey = new CheckKeyAsync(activity);
			akey.execute(sRootUrl, userAgent);
			// The check key is the MD5 digest of account + service time + secret, joined in that
			// order.
			ck = account + akey.getCurrentTime() + sMD5Key;
			ck = MD5.digestMd5(ck);

			String sTenantValue = "";
			if ("".equals(tenant) || tenant == null) {
				sTenantValue = account.substring(account.indexOf("@") + 1);
			} else {
				sTenantValue = tenant;
			}

			sApiUrl = sRootUrl + sApiUrlTemplate.replaceAll("@TENANT@", sTenantValue);
		} catch (Exception e) {
			// A failure here is only logged, which leaves sApiUrl unset for ApiRequest.
			CommonFunction.GenerateLog(e.getMessage());
		}
	}

	// オペレーターユニークID
	public void setOperatorUniqueId(String operatorUniqueId) {
		sOperatorUniqueId = operatorUniqueId;
	}

	// アクセスURL
	public void setAccessUrl(String accessUrl) {
		sAccessUrl = accessUrl;
	}

	// クエリ文字列
	public void setQueryString(String queryString) {
		sQueryString = queryString;
	}

	// リファラー
	public void setReferrer(String referrer) {
		sReferrer = referrer;
	}

	// HTTPステータス
	public void setHttpStatus(String httpStatus) {
		sHttpStatus = httpStatus;
	}

	// 表示にかかった時間（ミリ秒）
	public void setTimeTaken(String timeTaken) {
		sTimeTaken = timeTaken;
	}

	// ページのユーザーエージェント
	public void setAgent(String agent) {
		sAgent = agent;
	}

	public void setMethod(String method) {
		sMethod = method;
	}

	public String[] ApiRequest(ProxyInformation proxyInformation) {
		String[] strReturn = new String[2];
		try {
			// Appends the app's fixed suffix only once, because later calls find it already
			// present. A null user agent throws here, and ApiRequest ends with "9".
			if (!(sUserAgent.endsWith("/CalrarelSecurityBrowser"))) sUserAgent += "/CalrarelSecurityBrowser";

			// アクセス日時（GMT）
			Date now = new Date();
			// Date and time are formatted from the same instant in GMT, so the two fields always
			// agree.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
			dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
			SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
			timeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

			NewAsync access_log = new NewAsync(proxyInformation);
			// The values go in one positional varargs list, so reordering them changes which value
			// fills each slot. sApplicationId is passed twice.
			access_log.execute(sApiUrl, sUserAgent, sUid, ck, sApplicationId, sOperatorUniqueId,
					dateFormat.format(now), timeFormat.format(now), sAccessUrl, sReferrer, sApplicationId,
					sHttpStatus, sEncryptoMode, sTimeTaken, sAgent, sQueryString, sMethod);
			strReturn = access_log.getstrReturn();
			// Any first element other than "0" from the transport is passed back untouched,
			// together with its second element.
			if (!"0".equals(strReturn[0])) {
				return strReturn;
			}
			// The second element stays the reply body; only the first element is rewritten, to "0"
			// or "1".
			ParseApiResponse(strReturn[1]);
			if ("0".equals(returnCode)) {
				strReturn[0] = "0";
			} else {
				strReturn[0] = "1";
			}
		} catch (Exception e) {
			CommonFunction.GenerateLog(e.getMessage());
			// "9" marks an exception, with its message in the second element.
			strReturn[0] = "9";
			strReturn[1] = e.getMessage();
		}
		return strReturn;
	}

	private void ParseApiResponse(String xml) {
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(xml));
			int eventType = parser.getEventType();
			// Walks every parse event, so if several ReturnCode elements appear, the last one
			// wins. Parse errors are logged and leave returnCode as it was.
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG && "ReturnCode".equals(parser.getName())) {
					returnCode = parser.nextText();
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			CommonFunction.GenerateLog(e.getMessage());
		}
	}
}
