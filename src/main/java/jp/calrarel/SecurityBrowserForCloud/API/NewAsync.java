/*
 * Sends one form-encoded POST, either an access-log call or a password-change call, and leaves the
 * outcome in a two-element result array. doInBackground chooses the form fields by a substring of
 * the URL. On API 19 and above it posts them through HttpURLConnection with its own SSL context
 * and an optional process-wide proxy Authenticator; below that it uses Apache DefaultHttpClient.
 * Callers start the task with execute and then call getstrReturn, which blocks in get() until the
 * background work has filled strReturn; only that array carries results.
 */
package jp.calrarel.SecurityBrowserForCloud.API;

import android.os.AsyncTask;
import android.os.Build;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import jp.calrarel.SecurityBrowserForCloud.CommonFunction;
import jp.calrarel.SecurityBrowserForCloud.DB.ProxyInformation;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class NewAsync extends AsyncTask<String, Integer, String> {

	/**
	 * Result slots: [0] is a code string ("0" on success, "9" on exception, or the HTTP status on
	 * the newer path) and [1] is the response body or an error text prefixed with
	 * HTTP_STATUS_ERROR: or HTTP_CATCH:.
	 */
	String strReturn[] = new String[2];

    /**
     * Read once per process; it decides which HTTP stack doInBackground uses.
     */
    private static int API = Build.VERSION.SDK_INT;
	/**
	 * Appended after every response line read on the HttpURLConnection path.
	 */
	private static final String EOL = "\r\n" ;
    /**
     * Supplies the proxy host, user, password and port; it is dereferenced on every request, so a
     * non-null instance is needed.
     */
    ProxyInformation proxy = null;

    public NewAsync(ProxyInformation proxy) {
        this.proxy = proxy;
    }

    @Override
    protected void onPreExecute() {
    }

    /**
     * args[0] is the URL and args[1] the User-Agent; the other positions are read by fixed index
     * depending on which API the URL names, so a short array throws ArrayIndexOutOfBoundsException
     * and ends in the outer catch with code 9.
     */
    @Override
    protected String doInBackground(final String... args) {
        try {
            String url = args[0];
            String userAgent = args[1];
            Map<String, String> params = new HashMap<>();
            // Access-log calls need at least 17 arguments (indices 0 to 16); output_format and
            // target_type are fixed values.
            if (url.indexOf("ssoclient_acslog") != -1) {
                params.put("uid", args[2]);
                params.put("ck", args[3]);
                params.put("appid", args[4]);
                params.put("operator_unique_id", args[5]);
                params.put("access_date", args[6]);
                params.put("access_time", args[7]);
                params.put("access_url", args[8]);
                params.put("referrer", args[9]);
                // The order is crossed: method comes from args[16] and query_string from args[15],
                // while application_id through user_agent take indices 10 to 14.
                params.put("method", args[16]);
                params.put("query_string", args[15]);
                params.put("application_id", args[10]);
                params.put("http_status", args[11]);
                params.put("encrypto_mode", args[12]);
                params.put("time_taken", args[13]);
                params.put("user_agent", args[14]);
                params.put("output_format", "XML");
                params.put("target_type", "android");
            } else if (url.indexOf("password_change") != -1) {
                params.put("new_password", args[3]);
                params.put("ck", args[5]);
                params.put("appid", args[4]);
                params.put("operator_unique_id", args[6]);
                params.put("encrypto_mode", args[2]);
                params.put("output_format", "XML");
                params.put("target_type", "android");
            }

            // API19以上はHttpsURLConnectionで送信します
            if(API > Build.VERSION_CODES.JELLY_BEAN_MR2){
                // Newer path, taken when SDK_INT is above JELLY_BEAN_MR2 (18); both handles are
                // declared outside the try so that finally can release them.
                BufferedReader inputReader = null;
                HttpURLConnection httpURLConnection = null;

                // Built before the inner try; if setSSLContext returned null, getSocketFactory
                // below throws NullPointerException, which only the outer catch handles.
                SSLContext sc = setSSLContext();

                try {
                    // Proxy credentials are installed only when both host and user are non-empty.
                    // Authenticator.setDefault is global to the process, so the last task to set
                    // it decides what every later connection sees.
                    if  (!("".equals(proxy.getHost())) && !("".equals(proxy.getUser()))) {
                        Authenticator.setDefault(
                                new Authenticator() {
                                    @Override
                                    protected PasswordAuthentication getPasswordAuthentication() {
                                        // Challenges from the origin server get null, so the proxy
                                        // password is offered only to the proxy.
                                        if (getRequestorType() != RequestorType.PROXY) {
                                            return null;
                                        }
                                        return new PasswordAuthentication(proxy.getUser(), proxy.getPass().toCharArray());
                                    }
                                }
                        );
                    }

                    httpURLConnection = (HttpURLConnection) new URL(url).openConnection();
                    httpURLConnection.setUseCaches(false);
                    // Only a 40 s read timeout is set here; the connect timeout stays at the
                    // platform default, unlike the older path.
                    httpURLConnection.setReadTimeout(40000);
                    httpURLConnection.setRequestMethod("POST");
                    httpURLConnection.setRequestProperty("User-Agent", userAgent);

                    // パラメータの整理します
                    Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
                    // Builds key=value pairs joined by &, each value URL-encoded as UTF-8: for
                    // {ck=ab, appid=x} the loop yields "&ck=ab&appid=x". The pair order follows
                    // HashMap iteration and is not fixed.
                    String data = "";
                    while (iterator.hasNext()) {
                        Map.Entry<String, String> entry = iterator.next();
                        String value = entry.getValue();
                        // A null argument is sent as an empty value.
                        if (value == null) {
                            value = "";
                        }
                        value = CommonFunction.URLEncode(value, "UTF-8");
                        data = data + "&" + entry.getKey() + "=" + value;
                    }
                    // Drops the leading &. With no parameters, data is "" and substring(1) throws
                    // StringIndexOutOfBoundsException, which reaches the outer catch with code 9.
                    data = data.substring(1);

                    httpURLConnection.setDoInput(true);
                    httpURLConnection.setDoOutput(true);
                    httpURLConnection.setRequestProperty("Content-Length", Integer.toString(data.length()));

                    // The custom SSL context applies only to HTTPS URLs; plain http connections
                    // are left as they are.
                    if (httpURLConnection instanceof HttpsURLConnection) {
                        ((HttpsURLConnection) httpURLConnection).setSSLSocketFactory(sc.getSocketFactory());
                    }
                    // リクエストデータ書き込み処理
                    PrintWriter pw = new PrintWriter(httpURLConnection.getOutputStream());
                    pw.print(data);
                    pw.close();

                    // getResponseCode blocks until the status line of the reply arrives.
                    int status = httpURLConnection.getResponseCode();
                    if(status != HttpURLConnection.HTTP_OK) {
                        // A status of 0 becomes -1 so it cannot be mistaken for the "0" success
                        // code; for example, a 404 yields ["404", "HTTP_STATUS_ERROR:404"].
                        if(status == 0) status = -1;
                        strReturn[0] = status + "";
                        strReturn[1] = "HTTP_STATUS_ERROR:" + String.valueOf(status);
                    }else {

                        StringBuilder responseData = new StringBuilder();
                        InputStream inputStream = httpURLConnection.getInputStream();
                        inputReader = new BufferedReader(new InputStreamReader(inputStream));
                        String inputStr = null;
                        while ((inputStr = inputReader.readLine()) != null) {
                            // Every line is re-terminated with CRLF, the last one included, so a
                            // body "a\nb" becomes "a\r\nb\r\n".
                            responseData.append(String.format("%s%s", inputStr, EOL));
                        }
                        strReturn[0] = "0";
                        strReturn[1] = responseData.toString();
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    CommonFunction.GenerateLog(e.getMessage());
                    // I/O failures while connecting, writing or reading return early with code 9;
                    // finally still closes the reader and disconnects.
                    strReturn[0] = "9";
                    strReturn[1] = "HTTP_CATCH:" + e.getMessage();
                    return "";

                } finally {

                    try {
                        // Errors on close are only printed, so they cannot replace the result
                        // already stored in strReturn.
                        if (inputReader != null) {
                            inputReader.close();
                        }
                        if (httpURLConnection != null) {
                            httpURLConnection.disconnect();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            else {
                // Older path for API 18 and below; each call builds a fresh client and connection
                // manager.
                HttpPost httpPost = new HttpPost(url);

                // SSL Check
                SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

                HttpParams httpParams = new BasicHttpParams();
                HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
                HttpProtocolParams.setContentCharset(httpParams, HTTP.UTF_8);

                SchemeRegistry registry = new SchemeRegistry();
                // http maps to port 80 and https to 443, using HttpClient's standard SSL socket
                // factory rather than setSSLContext.
                registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
                registry.register(new Scheme("https", sf, 443));

                ClientConnectionManager ccm = new ThreadSafeClientConnManager(httpParams, registry);
                DefaultHttpClient defaultHttpClient = new DefaultHttpClient(ccm, httpParams);

                // Same host-and-user condition as the newer path, but here the credentials are
                // scoped to the proxy host and port on this client only.
                if  (!("".equals(proxy.getHost())) && !("".equals(proxy.getUser()))) {
                    // A non-numeric port throws NumberFormatException, which ends in the outer
                    // catch with code 9.
                    int port = Integer.parseInt(proxy.getPort());
                    UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(proxy.getUser(), proxy.getPass());
                    AuthScope authScope = new AuthScope(proxy.getHost(), port);
                    defaultHttpClient.getCredentialsProvider().setCredentials(authScope, credentials);
                }

                final HttpParams httpRequestParams = defaultHttpClient.getParams();
                // 40 s for both connect and socket read.
                HttpConnectionParams.setConnectionTimeout(httpRequestParams, 40000);
                HttpConnectionParams.setSoTimeout(httpRequestParams, 40000);

                // 送信データの設定
                List<NameValuePair> values = new ArrayList<NameValuePair>();
                // Null values are passed through unchanged here, whereas the newer path turns them
                // into empty strings.
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    values.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
                }
                httpPost.setHeader("User-Agent", userAgent);
                httpPost.setEntity(new UrlEncodedFormEntity(values, "utf-8"));

                HttpResponse httpResponse = defaultHttpClient.execute(httpPost);
                int status = httpResponse.getStatusLine().getStatusCode();
                // Unlike the newer path, a non-200 status gives code "9" rather than the status
                // number, though [1] still carries the number.
                if(status == HttpURLConnection.HTTP_OK){
                    strReturn[0] = "0";
                    strReturn[1] = EntityUtils.toString(httpResponse.getEntity());
                }
                else{
                    strReturn[0] = "9";
                    strReturn[1] = "HTTP_STATUS_ERROR:" + String.valueOf(status);
                }
            }
            // Null marks normal completion, HTTP error statuses included; strReturn holds the
            // outcome either way.
            return null;
        } catch (Exception e) {
            // Catches anything not handled above, such as runtime exceptions from bad arguments,
            // and reports it as code 9.
            CommonFunction.GenerateLog(e.getMessage());
            strReturn[0] = "9";
            strReturn[1] = "HTTP_CATCH:" + e.getMessage();
        }

        return "";
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
    }

    @Override
    protected void onPostExecute(String obj) {
    }

    /**
     * Builds an SSLContext on the platform's default trust managers; on any of the three checked
     * failures it prints the trace and returns null.
     */
    public static SSLContext setSSLContext() {
        SSLContext sc = null;
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the system's default trusted certificates.
            tmf.init((KeyStore) null);
            TrustManager[] trustManagers = tmf.getTrustManagers();
            sc = SSLContext.getInstance("SSL");
            sc.init(null, trustManagers, new SecureRandom());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }
        return sc;
    }

    // 結果がセットされるまで待ちます（get で待つので、結果の両方が見えてから返します）
    public String[] getstrReturn()
    {
        // An InterruptedException is swallowed and get() is retried, so the caller still waits for
        // completion; any other exception ends the wait and returns whatever strReturn holds,
        // which may still be nulls.
        while(true)
        {
            try { get(); break; } catch(InterruptedException e) {} catch(Exception e) { break; }
        }
        return strReturn;
    }
}
