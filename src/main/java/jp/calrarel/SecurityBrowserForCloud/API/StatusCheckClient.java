/*
 * Posts the approval-status form to the endpoint on a background thread. The form has six fields:
 * access_apply_key, ck, appid, app_version, clientcert_apply_key and target_type. The constructor
 * loads proxy settings from Proxydb, and doInBackground uses HttpURLConnection above
 * JELLY_BEAN_MR2 and Apache HttpClient at or below it. A preference flag decides whether the
 * custom SSL setup is applied. The task returns no result; the HTTP status and body go into status
 * and returnData, which callers read through getstatus and getreturnData once the task has
 * finished.
 */
package jp.calrarel.SecurityBrowserForCloud.API;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import jp.calrarel.SecurityBrowserForCloud.CommonFunction;
import jp.calrarel.SecurityBrowserForCloud.DB.ProxyInformation;
import jp.calrarel.SecurityBrowserForCloud.DB.Proxydb;
import jp.calrarel.SecurityBrowserForCloud.R;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class StatusCheckClient extends AsyncTask<Object, Void, String> {

    Context context;

    private ProxyInformation proxy;
    private Proxydb proxydb;

    /**
     * Both start as "" and stay so if the request fails with an IOException other than the two
     * certificate cases, so the caller then sees an empty status.
     */
    String returnData;
    String status;

    /**
     * Read once when the class loads; it picks the HTTP stack used in doInBackground.
     */
    private static int API = Build.VERSION.SDK_INT;
    private static final String EOL = "\r\n";

    public StatusCheckClient(Context context) {
        this.context = context;
        returnData = "";
        status = "";

        // Proxy設定
        proxy = new ProxyInformation();
        // The proxy row is read and the database closed here, so proxy changes made later are not
        // seen by this instance.
        proxydb = new Proxydb(context);
        proxy = proxydb.selectAll();
        proxydb.close();
    }

    @Override
    protected String doInBackground(Object... params) {

        // Parameters must come in exactly this order: endpoint, access apply key, check key,
        // application id, app version, client-certificate apply key. A missing or non-String
        // element throws outside the IOException handler.
        String sEndpoint = (String) params[0];
        String sAccessApplyKey = (String) params[1];
        String sCheckKey = (String) params[2];
        String sApplicationId = (String) params[3];
        String sAppVersion = (String) params[4];
        String sClientCertApplyKey = (String) params[5];

        // 脆弱性対応
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String[] preferenceAryProxy = context.getResources().getStringArray(R.array.preference_ary_proxy);
        // The key is the third entry of preference_ary_proxy; only the stored value "1" turns the
        // flag on, and a missing entry counts as off.
        boolean security_ssl = "1".equals(pref.getString(preferenceAryProxy[2], ""));

        try {

            // Above API 18 the body is built by hand with each value URL-encoded; otherwise
            // UrlEncodedFormEntity encodes the name/value list.
            if (API > Build.VERSION_CODES.JELLY_BEAN_MR2) {

                // ---パラメータ作成----------------------------------------------------------------------------------------
                String sParam = "";
                sParam += "access_apply_key=" + CommonFunction.URLEncode(sAccessApplyKey, "UTF-8");
                sParam += "&ck=" + CommonFunction.URLEncode(sCheckKey, "UTF-8");
                sParam += "&appid=" + CommonFunction.URLEncode(sApplicationId, "UTF-8");
                sParam += "&app_version=" + CommonFunction.URLEncode(sAppVersion, "UTF-8");
                sParam += "&clientcert_apply_key=" + CommonFunction.URLEncode(sClientCertApplyKey, "UTF-8");
                sParam += "&target_type=" + CommonFunction.URLEncode("android", "UTF-8");
                // --------------------------------------------------------------------------------------------------------
                status = postHttpURLConnection(sEndpoint, sParam, security_ssl);

            } else {

                // POSTデータ作成
                List<NameValuePair> nvpList = new ArrayList<NameValuePair>(2);
                // The initial capacity of 2 is only a hint; the list grows to hold all six pairs.
                nvpList.add(new BasicNameValuePair("access_apply_key", sAccessApplyKey));
                nvpList.add(new BasicNameValuePair("ck", sCheckKey));
                nvpList.add(new BasicNameValuePair("appid", sApplicationId));
                nvpList.add(new BasicNameValuePair("app_version", sAppVersion));
                nvpList.add(new BasicNameValuePair("clientcert_apply_key", sClientCertApplyKey));
                nvpList.add(new BasicNameValuePair("target_type", "android"));

                // POST通信
                HttpPost httpPost = new HttpPost(sEndpoint);
                httpPost.setHeader("Content-type", "application/x-www-form-urlencoded");

                // POSTデータを設定
                UrlEncodedFormEntity postParams = new UrlEncodedFormEntity(nvpList);
                httpPost.setEntity(postParams);
                // --------------------------------------------------------------------------------------------------------
                status = postHttpCliemt(httpPost, security_ssl);
            }

        } catch (IOException ex) {
            // Only the message "No peer certificate", or one ending in "Trust anchor for
            // certification path not found.", is recognised. String.valueOf turns a null message
            // into "null", so the matcher never receives null.
            Pattern p = Pattern.compile(".*Trust anchor for certification path not found.");

            if ("No peer certificate".equals(ex.getMessage()) || p.matcher(String.valueOf(ex.getMessage())).find()) {
                String sDomainName = null;
                try {
                    URL url = new URL(sEndpoint);
                    sDomainName = url.getHost();
                } catch (MalformedURLException ex1) {
                    ex1.printStackTrace();
                }
                if (null == sDomainName) {
                    sDomainName = sEndpoint;
                }

                status = "1565";
                returnData = sDomainName;
            }
        }
        // The task result is always null; callers rely on the status and returnData fields
        // instead.
        return null;
    }

    /**
     * HttpURLConnection post通信
     */
    public String postHttpURLConnection(String httpUrl, String sParam, boolean security_ssl) throws IOException {
        String ret = "";

        // Authenticator.setDefault is process-wide, so once installed this authenticator answers
        // for every later connection in the app. It gives the proxy credentials only to proxy
        // challenges and null to server challenges.
        if (!"".equals(proxy.getHost())
                && !"".equals(proxy.getUser())) {
            Authenticator.setDefault(
                    new Authenticator() {
                        @Override
                        protected PasswordAuthentication getPasswordAuthentication() {
                            if (getRequestorType() != RequestorType.PROXY) {
                                return null;
                            }
                            return new PasswordAuthentication(proxy.getUser(), proxy.getPass().toCharArray());
                        }
                    });
        }

        SSLContext sslContext = null;
        // sslContext stays null when the flag is off; the HTTPS branch below is guarded by the
        // same flag.
        if (security_ssl) {
            sslContext = setSSLContext(security_ssl);
        }


        HttpURLConnection connection = (HttpURLConnection) new URL(httpUrl).openConnection();
        connection.setUseCaches(false);
        connection.setReadTimeout(40000); // 40 seconds
        connection.setRequestMethod("POST");
        connection.setDoInput(true);
        connection.setDoOutput(true);

        // 脆弱性対応
        if (security_ssl && connection instanceof HttpsURLConnection) {
            ((HttpsURLConnection) connection).setSSLSocketFactory(sslContext.getSocketFactory());
            HttpRequestManager.setHostnameVerifier((HttpsURLConnection) connection, security_ssl);
        }

        // The header counts the chars of sParam, which equals its byte count only while the string
        // is ASCII.
        connection.setRequestProperty("Content-Length", Integer.toString(sParam.length()));

        PrintWriter writer = new PrintWriter(connection.getOutputStream());
        writer.print(sParam);
        // Closing the writer sends the body; getResponseCode then waits for the reply within the
        // 40 second read timeout.
        writer.close();

        int retStatus = connection.getResponseCode();

        // The body is read only for 200, with CRLF appended to each line, so "a\nb" becomes
        // "a\r\nb\r\n"; for any other code returnData stays "".
        if (retStatus == HttpURLConnection.HTTP_OK) {
            StringBuilder retMsg = new StringBuilder();
            String res;
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            while ((res = reader.readLine()) != null) {
                retMsg.append(String.format("%s%s", res, EOL));
            }
            returnData = retMsg.toString();
        }

        // A code of 0 is reported as "-1"; any other code is returned as its decimal text, e.g.
        // 404 as "404".
        if(retStatus == 0) {
            retStatus = -1;
        }
        ret = retStatus + "";
        return ret;
    }

    /**
     * http clien post通信
     */
    public String postHttpCliemt(HttpPost httpPost, boolean security_ssl) throws IOException {
        //脆弱性対応

        final DefaultHttpClient httpClient;
        if (security_ssl) {
            DefaultHttpClient lowSecurityHttpClient = null;
            try {
                KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                // load(null, null) initialises the KeyStore as empty, which must happen before it
                // can be passed to the socket factory.
                trustStore.load(null, null);
                SSLSocketFactory sf = new LowSecuritySSLSocketFactory(trustStore);
                sf.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);

                HttpParams httpParams = new BasicHttpParams();
                HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
                HttpProtocolParams.setContentCharset(httpParams, "UTF-8");

                SchemeRegistry schemeRegistry = new SchemeRegistry();
                // The connection manager routes http to port 80 and https to port 443 through this
                // registry.
                schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
                schemeRegistry.register(new Scheme("https", sf, 443));
                ThreadSafeClientConnManager ccm = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
                lowSecurityHttpClient = new DefaultHttpClient(ccm, httpParams);

            } catch (KeyStoreException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (KeyManagementException e) {
                e.printStackTrace();
            } catch (CertificateException e) {
                e.printStackTrace();
            } catch (UnrecoverableKeyException e) {
                e.printStackTrace();
            }
            httpClient = lowSecurityHttpClient;

        } else {
            httpClient = new DefaultHttpClient();
        }

        // Proxy設定
        if (!"".equals(proxy.getHost())
                && !"".equals(proxy.getUser())) {
            // Integer.parseInt throws NumberFormatException on a non-numeric port; that is not an
            // IOException, so doInBackground does not catch it.
            int prox_port = Integer.parseInt(proxy.getPort());
            Credentials cred = new UsernamePasswordCredentials(
                    proxy.getUser(),
                    proxy.getPass());
            AuthScope auth = new AuthScope(proxy.getHost(),
                    prox_port);
            httpClient.getCredentialsProvider()
                    .setCredentials(auth,
                            cred);
        }

        final HttpResponse response = httpClient.execute(httpPost);

        // Unlike the HttpURLConnection path, the body is read here for every status code.
        String ret = String.valueOf(response.getStatusLine()
                .getStatusCode());

        returnData = getResponseString(response);
        return ret;
    }

    /**
     * 返信文字列取得
     */
    private String getResponseString(HttpResponse response) {
        String ret = "";
        try {
            HttpEntity entity = response.getEntity();
            InputStream istrm = entity.getContent();
            BufferedReader responseReader = new BufferedReader(new InputStreamReader(istrm));
            String httpresponse = null;
            StringBuilder sb = new StringBuilder();
            // Lines are joined without separators, so "a\nb" becomes "ab"; any read error gives
            // "".
            while ((httpresponse = responseReader.readLine()) != null) {
                sb.append(httpresponse);
            }
            istrm.close();
            ret = sb.toString();
        } catch (Exception e) {
            ret = "";
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * レスポンス文字列取得
     */
    public String getreturnData() {

        return returnData;
    }

    /**
     * ステータス取得
     */
    public String getstatus() {

        return status;
    }

    // SSL Context Initialization (the host name check is set on the one connection)
    public SSLContext setSSLContext(final boolean security_ssl) {
        // Returns null if any of the three caught exceptions occurs, after printing its stack
        // trace.
        SSLContext sslContext = null;
        TrustManager[] trustManagers = null;
        try {
            trustManagers = new TrustManager[]{new SSOX509TrustManager(null)};
            sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustManagers, new SecureRandom());
            return sslContext;

        } catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();

        } catch (KeyManagementException ex) {
            ex.printStackTrace();

        } catch (KeyStoreException ex) {
            ex.printStackTrace();
        }
        return sslContext;
    }
}
