/*
 * Checks through a server API whether this app's access application or client-certificate
 * application has been approved. setUid must run first: it stores the apply keys, hashes a check
 * key from a server time and a salt resource, and builds the tenant-specific endpoint. ApiRequest
 * then runs StatusCheckClient, waits for it, and on HTTP 200 parses the JSON body into fields.
 * getApprovalStatus, getApprovalComment and the client-certificate getters read those fields
 * afterwards, so one instance holds the state of one check sequence.
 */
package jp.calrarel.SecurityBrowserForCloud.API;

import android.content.Context;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

import jp.calrarel.SecurityBrowserForCloud.CommonFunction;
import jp.calrarel.SecurityBrowserForCloud.R;

import org.json.JSONObject;

public class StatusCheckApplyManager {

    /**
     * api_url is root_url followed by check_url with the tenant placeholder replaced; it is built
     * only in setUid and stays null until then.
     */
    String root_url;
    String check_url;
    String api_url;
    String sDomain;
    String sUid;
    String sMD5Key;
    String sDESKey;
    String sCheckKey;
    String sApplicationId;
    String app_version;
    String returnCode;
    String sUserAgent;
    String ClientCertApplyKey;
    String AccessApplyKey;

    /**
     * Set only by ParseApiResponse, so they keep their empty defaults until a 200 response has
     * been parsed.
     */
    String approvalStatus;
    String ApprovalComment;

    String clientCertApprovalStatus;
    String clientCertApprovalComment;

    Context context;

    /**
     * Constructor
     *
     */
    public StatusCheckApplyManager(Context context){

        this.context = context;

        sMD5Key = context.getString(R.string.md5_key);
        sDESKey = context.getString(R.string.des_key);

        root_url = context.getString(R.string.root_url);
        check_url = context.getString(R.string.check_status_url);

        sCheckKey = "";
        sUid = "";
        sDomain = "";
        AccessApplyKey = "";
        app_version = CommonFunction.getVersionCode(context);
        sUserAgent = "";
        approvalStatus = "";
        ApprovalComment = "";

        returnCode = "";
        sApplicationId = context.getString(R.string.application_id);

        ClientCertApplyKey = "";

        clientCertApprovalStatus = "";
        clientCertApprovalComment = "";
    }

    /**
     * Any exception is logged and swallowed, so fields assigned before the failing step keep their
     * new values while later ones, such as api_url, keep their old ones.
     */
    public void setUid(String sUid, String sDomain, String AccessApplyKey, String clientCertApplyKey, String sUserAgent){

        String curTime = "";

        try {

            this.AccessApplyKey = AccessApplyKey;
            this.ClientCertApplyKey = clientCertApplyKey;
            this.sUid = sUid;
            this.sUserAgent = sUserAgent;
            sApplicationId = context.getString(R.string.application_id);

            // **************************************************
            // 認証キー取得
            // **************************************************
            // 現在日時取得
            CheckKeyAsync CheckKeyAsync = new CheckKeyAsync(context);
            CheckKeyAsync.execute(root_url, sUserAgent);

            // The check key joins the chosen apply key, the current time from CheckKeyAsync and
            // the md5_key salt, and is then hashed by MD5.digestMd5.
            curTime = CheckKeyAsync.getCurrentTime();
            // The access apply key wins when it is non-empty; null or "" falls back to the
            // client-certificate key.
            if(AccessApplyKey == null || "".equals(AccessApplyKey)){
                sCheckKey = ClientCertApplyKey + curTime + sMD5Key;
            } else {
                sCheckKey = AccessApplyKey + curTime + sMD5Key;
            }

            sCheckKey = MD5.digestMd5(sCheckKey);

            // Tenant is configurable
            if("".equals(sDomain) || sDomain == null) {
                this.sDomain = sUid.substring(sUid.indexOf("@") + 1);
            } else {
                this.sDomain = sDomain;
            }
            this.api_url = root_url + check_url.replaceAll("@TENANT@", this.sDomain);

        } catch (Exception ex) {
            CommonFunction.GenerateLog(ex.getMessage());
        }

    }

    /**
     * アプリ承認状況確認API
     *
     * @return 0：成功(承認済み) 以外：異常
     */
    public String[] ApiRequest() {

        String status = "";
        String returnData = "";
        String[] ret = new String[2];

        try {

            // **************************************************************
            // アクセス通信
            // **************************************************************
            Map<String, String> postParamMap = new HashMap<String, String>();
            postParamMap.put("access_apply_key", AccessApplyKey);
            postParamMap.put("clientcert_apply_key", ClientCertApplyKey);
            postParamMap.put("ck", sCheckKey);
            postParamMap.put("appid", sApplicationId);
            postParamMap.put("app_version", app_version);
            postParamMap.put("target_type", "android");

            // ユーザーエージェント不正の場合の補正
            // ユーザーエージェントに「/CalrarelSecurityBrowser」を付加する。
            if(sUserAgent == null){
                // A null user agent is replaced by the WebView default.
                WebView webview = new WebView(context);
                sUserAgent = webview.getSettings().getUserAgentString();
            }
            // The endsWith check keeps the suffix from being appended twice on repeated calls.
            if(!sUserAgent.endsWith("/CalrarelSecurityBrowser")){
                sUserAgent += "/CalrarelSecurityBrowser";
            }

            // 承認状況確認APIを呼び出す。
            StatusCheckClient StatusCheckClient =
                    new StatusCheckClient(context);
            StatusCheckClient.execute(api_url, AccessApplyKey, sCheckKey, sApplicationId, app_version, ClientCertApplyKey);
            // get() blocks until doInBackground has finished, so status and returnData are read
            // only after the request; an exception thrown inside the task surfaces here as an
            // ExecutionException and gives the "9" result.
            StatusCheckClient.get();

            status = StatusCheckClient.getstatus();
            returnData = StatusCheckClient.getreturnData();

            // Any status other than "200" is returned unchanged, e.g. "1565" for the certificate
            // errors StatusCheckClient detects, with the host in ret[1].
            ret[0] = status;
            ret[1] = returnData;

            if("200".equals(status)){
                // 承認状況解析
                ParseApiResponse(returnData);

                // 成功
                if("0".equals(returnCode)){
                    // "0" only when the JSON "code" is "0"; any other code, or a "code" key that
                    // failed to parse so returnCode stays "", gives "1".
                    ret[0] = "0";
                    ret[1] = returnData;
                }else{
                    ret[0] = "1";
                    ret[1] = returnData;
                }
            }
            return ret;

        } catch (Exception ex) {
            CommonFunction.GenerateLog(ex.getMessage());
            status = "9";
            ret[0] = status;
            ret[1] = ex.getMessage();
            return ret;
        }
    }

    /**
     * アプリ承認状況確認API 結果解析
     */
    private void ParseApiResponse(String response){


        // getString throws on a missing key and keys are read in order, so a missing
        // "approval_status" leaves it and every later field at its previous value; the error is
        // only logged.
        try {
            JSONObject jsonResponce = new JSONObject(response);
            returnCode = jsonResponce.getString("code");
            approvalStatus = jsonResponce.getString("approval_status");
            ApprovalComment = jsonResponce.getString("approval_comment");

            clientCertApprovalStatus = jsonResponce.getString("clientcert_approval_status");
            clientCertApprovalComment = jsonResponce.getString("clientcert_approval_comment");

        } catch (Exception ex) {
            CommonFunction.GenerateLog(ex.getMessage());
        }

    }

    /**
     * 承認状態取得
     *
     */
    public int getApprovalStatus(){

        // Any approval_status not listed, including the initial "", gives 0.
        int status = 0;

        if("ENTRY".equals(approvalStatus)){
            status = 6;		//申請
        }else if("APPROVAL".equals(approvalStatus)){
            status = 7;		//承認
        }else if("DENY".equals(approvalStatus)){
            status = 8;		//却下
        }else if("EXPIRE".equals(approvalStatus)){
            status = 4;		//期限切れ
        }else if("DELETE".equals(approvalStatus)){
            status = 5;		//永久ロック
        }

        return status;
    }

    /**
     * 承認コメント取得
     *
     */
    public String getApprovalComment(){

        return ApprovalComment;
    }

    public String getClientCertApprovalStatus() {
        return clientCertApprovalStatus;
    }

    public String getClientCertApprovalComment() {
        return clientCertApprovalComment;
    }
}
