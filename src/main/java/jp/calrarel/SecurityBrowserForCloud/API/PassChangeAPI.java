/*
 * Drives one password-change request. The caller sets the user, the new password and the
 * User-Agent; ApiRequest then posts them through NewAsync and reads ReturnCode and
 * PasswordChangeErrorCode from the XML reply. setUid must run before ApiRequest, because it builds
 * both the check key ck and the tenant-specific URL sApiUrl, and setPassWord and setUserAgent must
 * also run first. After a request, getErrorMessage turns the parsed codes into display text.
 */
package jp.calrarel.SecurityBrowserForCloud.API;

import android.content.Context;
import android.util.Xml;

import java.io.StringReader;

import jp.calrarel.SecurityBrowserForCloud.CommonFunction;
import jp.calrarel.SecurityBrowserForCloud.DB.ProxyInformation;
import jp.calrarel.SecurityBrowserForCloud.R;

import org.xmlpull.v1.XmlPullParser;

public class PassChangeAPI {

    String sApiUrl;
    String sDESKey;
    String sEncryptoMode;
    String sMD5Key;
    String sRootUrl;
    String sApiUrlTemplate;
    /**
     * Set only by ParseApiResponse; it stays null until a reply containing ReturnCode has been
     * parsed.
     */
    String returnCode;

    String ck; // checkeyの値
    String appid;
    String operator_unique_id; // UID部分の値
    String New_Password;        // パスワード
    String PasswordChangeErrorCode; // PasswordChangeErrorCode部分の値
    String sUserAgent;
    Context context;

    /**
     * Keys, URL pieces and appid all come from string resources, while the per-user fields start
     * out empty.
     */
    public PassChangeAPI(Context context)
    // コンストラクタ
    {
        this.context = context;
        sMD5Key = context.getString(R.string.md5_key);
        sDESKey = this.context.getString(R.string.des_key);
        sEncryptoMode = this.context.getString(R.string.encrypto_mode);
        sRootUrl = this.context.getString(R.string.root_url);
        sApiUrlTemplate = this.context.getString(R.string.passchange_acslog);
        ck = "";
        appid = this.context.getString(R.string.application_id);
        operator_unique_id = "";
        New_Password = "";
        PasswordChangeErrorCode = "";
    }

    public void setUid(String account,String tenant,String uid, String userAgent)
    // Uid部分とtenant部分をセットします
    {
        try {

            operator_unique_id = uid;
            // Runs CheckKeyAsync against the root URL; ck is then the MD5 of uid, the time
            // returned by akey.getCurrentTime() and the MD5 key, concatenated in that order.
            CheckKeyAsync akey = new CheckKeyAsync(context);
            akey.execute(sRootUrl,userAgent);
            ck = uid + akey.getCurrentTime() + sMD5Key;
            ck = MD5.digestMd5(ck);

            String sTenantValue = "";
            if ("".equals(tenant) || tenant == null) sTenantValue = account.substring(account.indexOf("@") + 1);
            else {
                sTenantValue = tenant;
            }

            sApiUrl = sRootUrl + sApiUrlTemplate.replaceAll("@TENANT@", sTenantValue);
        }
        catch (Exception e) {
            // Failures are only logged, leaving ck and sApiUrl as they were.
            CommonFunction.GenerateLog(e.getMessage());
        }

    }

    public void setPassWord(String sPassword)
    // パスワードをセットします
    {
        try {
            // Stored in encrypted form, with the DES key resource passed for both key arguments;
            // on failure the previous value, empty at first, is kept.
            New_Password = DES.cipherEncrypt(sPassword, sDESKey, sDESKey);
        }
        catch (Exception e) {
            CommonFunction.GenerateLog(e.getMessage());
        }
    }

    public void setUserAgent(String sUserAgent)
    // ユーザーエージェントをセットします
    {
        this.sUserAgent = sUserAgent;
    }

    public String[] ApiRequest(ProxyInformation proxyInformation)
    // API実行します
    {
        String[] strReturn = new String[2];
        try{
            // The suffix is added only once, so repeated calls on one instance do not stack it; a
            // null User-Agent throws and is reported as code 9.
            if (!(sUserAgent.endsWith("/CalrarelSecurityBrowser"))) sUserAgent += "/CalrarelSecurityBrowser";
            NewAsync pass_change = new NewAsync(proxyInformation);
            // The argument order must match NewAsync's password_change indices 2 to 6.
            pass_change.execute(sApiUrl, sUserAgent, sEncryptoMode, New_Password, appid, ck, operator_unique_id);
            strReturn = pass_change.getstrReturn();
            // A code from NewAsync other than "0" (9 or an HTTP status) is returned unchanged,
            // with no parsing.
            if (strReturn[0] != "0") {
                return strReturn;
            }
            ParseApiResponse(strReturn[1]);
            // A reply without ReturnCode leaves returnCode null, so equals throws and the catch
            // returns code 9; otherwise the API's result maps to "0" or "1", and the raw XML stays
            // in [1].
            if(returnCode.equals("0")){
                strReturn[0] = "0";
                strReturn[1] = strReturn[1];
            }
            else {
                strReturn[0] = "1";
                strReturn[1] = strReturn[1];
            }
        }
        catch (Exception e) {
            CommonFunction.GenerateLog(e.getMessage());
            strReturn[0] = "9";
            strReturn[1] = e.getMessage();
        }
        return strReturn;
    }

    private void ParseApiResponse(String xml)
    // 返ってきたXMLをパースします
    {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            int eventType = parser.getEventType();
            String tmpNodeName = "";
            // tmpNodeName records whether the parser is inside Result or ErrorInfo, so
            // PasswordChangeErrorCode is taken only as a child of Result, while ReturnCode is read
            // at any depth.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        String tagName = parser.getName();
                        if (tagName.equals("ReturnCode")) this.returnCode = parser.nextText();
                        else if (tagName.equals("Result")) tmpNodeName = tagName;
                        else if (tagName.equals("ErrorInfo")) tmpNodeName = tagName;
                        else if (tmpNodeName.equals("Result")) {
                            if (tagName.equals("PasswordChangeErrorCode")) this.PasswordChangeErrorCode = parser.nextText();
                        }
                        else if (tmpNodeName.equals("ErrorInfo")) {
                            if (tagName.equals("Message")) {
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        tagName = parser.getName();
                        if (tagName.equals("Result")) tmpNodeName = "";
                        if (tagName.equals("ErrorInfo")) tmpNodeName = "";
                        break;
                }
                eventType = parser.next();
            }
        }
        catch (Exception e) {
            // Parse errors are only logged; fields read before the error keep their values.
            CommonFunction.GenerateLog(e.getMessage());
        }
    }

    public String getErrorMessage()
    {
        String sErrorMessage = "";
        // A message mapped from PasswordChangeErrorCode takes priority; if there is none, or it
        // maps to empty, the text is looked up from returnCode instead.
        if (!"".equals(this.PasswordChangeErrorCode)) sErrorMessage = CommonFunction.getPassErrorMessage(this.PasswordChangeErrorCode, context);
        if ("".equals(sErrorMessage)) sErrorMessage = CommonFunction.getErrorCode("", this.returnCode, 3, context);
        return sErrorMessage;
    }
}
