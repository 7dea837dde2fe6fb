/*
 * Sends one POST or GET request and reports the outcome as a two-slot string array. Slot 0 is "0"
 * on HTTP 200, the status code on other statuses, "1565" when the failure message matches one of
 * two certificate texts, or "9" for other caught failures. Slot 1 holds the body, an error text or
 * the URL's host. On API levels above JELLY_BEAN_MR2 each request goes through HttpURLConnection,
 * with setSSLContext and setHostnameVerifier applied when trustSelfSignedCertificate is true.
 * Older levels use the Apache DefaultHttpClient with LowSecuritySSLSocketFactory. In both paths
 * proxy credentials are applied when the proxy host and user are non-empty.
 */
package jp.calrarel.SecurityBrowserForCloud.API;

import android.os.Build;

import java.io.BufferedReader;
import java.io.IOException;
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
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

import jp.calrarel.SecurityBrowserForCloud.CommonFunction;
import jp.calrarel.SecurityBrowserForCloud.DB.ProxyInformation;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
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

/**
 * HTTP リクエスト のためのクラス
 */
public class HttpRequestManager {

	/**
	 * Appended after every line read back, because readLine strips the original terminator. A body
	 * read as lines "a" and "b" comes back as "a\r\nb\r\n", whatever line endings the server sent.
	 */
	private static final String EOL = "\r\n";

	/**
	 * Read once when the class loads, and picks which of the two request implementations every
	 * call uses.
	 */
	private static int API = Build.VERSION.SDK_INT;

	/**
	 * HTTP(S) 接続を行う
	 * 
	 * @param url
	 * @param postMap
	 * @param userAgent
	 * @param proxy
	 * @param trustSelfSignedCertificate
	 *            true の場合、自己証明書を信用する
	 * @return [0] 結果コード、[1] 応答本文またはエラー内容
	 * @throws MalformedURLException
	 */
	public static String[] httpPostRequest(String url, Map<String, String> postMap, String userAgent,
			final ProxyInformation proxy, boolean trustSelfSignedCertificate) throws MalformedURLException {

		String[] result = new String[2];
		// JELLY_BEAN_MR2 is API 18, so API 19 and up take the HttpURLConnection path and API 18
		// and below take the Apache client path.
		if(API > Build.VERSION_CODES.JELLY_BEAN_MR2) {

			SSLContext context = null;
			// context stays null unless the flag is set, and further down it is only dereferenced
			// under the same flag.
			if (trustSelfSignedCertificate) {
				// 自己証明書を信用する場合の処理
				context = HttpRequestManager.setSSLContext(trustSelfSignedCertificate);
			}

			HttpURLConnection conn = null;
			BufferedReader reader = null;

			try {

				// Authenticator.setDefault is process-wide, so these credentials stay installed
				// for later connections made anywhere in the process. When this condition is
				// false, any authenticator set earlier is left in place. The anonymous
				// authenticator answers only proxy challenges and returns null to server
				// challenges.
				if(proxy!= null && !"".equals(proxy.getHost())
						&& !"".equals(proxy.getUser())) {
					Authenticator.setDefault(new Authenticator(){
						@Override
						protected PasswordAuthentication getPasswordAuthentication() {
							if (getRequestorType() != RequestorType.PROXY) {
								return null;
							}
							return new PasswordAuthentication(proxy.getUser(),proxy.getPass().toCharArray());
						}
					});
				}

				// openConnection does not contact the server yet. The request goes out when the
				// output stream is requested below.
				conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setUseCaches(false);
				// Sets only a 40-second read timeout. The Apache path sets both a connect timeout
				// and a socket timeout.
				conn.setReadTimeout(40 * 1000);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("User-Agent", userAgent);

				// Builds a form body with keys appended as they are, each value passed through
				// CommonFunction.URLEncode with "UTF-8", and every pair prefixed with '&'. Pair
				// order follows the map's iteration order.
				Iterator it = postMap.entrySet().iterator();
				String postBody = "";
				while (it.hasNext()) {
					Map.Entry obj = (Map.Entry)it.next();
					String value = CommonFunction.URLEncode((String)obj.getValue(), "UTF-8");
					postBody += "&" + obj.getKey() + "=" + value;
				}
				// Drops the leading '&', so {a=1, b=2} goes from "&a=1&b=2" to "a=1&b=2". An empty
				// map leaves an empty body and a Content-Length of 0.
				if (postBody.length() > 0) {
					postBody = postBody.substring(1);
				}

				conn.setDoInput(true);
				conn.setDoOutput(true);
				// This is the body's length in chars, which matches the byte count sent only while
				// every character is single-byte in the writer's charset.
				conn.setRequestProperty("Content-Length", Integer.toString(postBody.length()));
				// The socket factory and hostname verifier must be set before getOutputStream
				// opens the connection. Plain http URLs skip this block even when the flag is
				// true.
				if (trustSelfSignedCertificate && conn instanceof HttpsURLConnection) {
					((HttpsURLConnection) conn).setSSLSocketFactory(context.getSocketFactory());
					HttpRequestManager.setHostnameVerifier((HttpsURLConnection) conn, trustSelfSignedCertificate);
				}

				PrintWriter writer = null;
				// Requesting the output stream opens the connection, and close flushes the body
				// onto it.
				writer = new PrintWriter(conn.getOutputStream());
				writer.print(postBody);
				writer.close();

				// Blocks until the response status line has been read.
				int status = conn.getResponseCode();

				// Only 200 counts as success, so codes such as 201 or 204 land in the error
				// branch.
				if (status == HttpURLConnection.HTTP_OK) {
					StringBuilder sb = new StringBuilder();
					// The InputStreamReader has no charset argument, so the body is decoded with
					// the platform default charset.
					reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					String line = null;
					while ((line = reader.readLine()) != null) {
						sb.append(String.format("%s%s", line, EOL));
					}

					result[0] = "0";
					result[1] = sb.toString();
				} else {
					// A status of 0 is reported as -1, so an error result never carries "0", which
					// is the success code.
					if (status == 0) {
						status = -1;
					}
					result[0] = "" + status;
					result[1] = "HTTP_STATUS_ERROR:" + String.valueOf(status);
				}
			} catch (IOException e) {
				// Certificate failures are recognised only by the exception's message text. A null
				// message becomes the string "null" through String.valueOf and matches neither
				// test.
				Pattern p = Pattern.compile(".*Trust anchor for certification path not found.");
				Matcher m = p.matcher(String.valueOf(e.getMessage()));

				// For these two messages the caller gets "1565" and just the host instead of an
				// error text. A URL with host h, port 8443 and a path yields "h".
				if ("No peer certificate".equals(e.getMessage()) || m.find()) {
					// 自己証明書をベースとした処理を行う
					result[0] = "1565";
					// Kept as slot 1 only if the URL cannot be parsed again below.
					result[1] = url;				//基本は指定されたURLがベースになる
					URL urlc = null;
					try {
						urlc = new URL(url);
					} catch (MalformedURLException e1) {
						e1.printStackTrace();
					}
					if(urlc != null) {
						result[1] = urlc.getHost();
					}

				} else {
					result[0] = "9";
					result[1] = "HTTP_CATCH:" + e.getMessage();
				}

			} finally {
				// Runs on every outcome. The reader exists only if a 200 body was being read. If
				// reader.close throws, the exception is printed, disconnect is skipped, and the
				// result is unchanged.
				try {
					if (reader != null) {
						reader.close();
					}
					if (conn != null) {
						conn.disconnect();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		} else {
			// Apache client path for API 18 and below. Here any Exception, not just IOException,
			// is turned into a result.
			try {
				HttpPost httpPost = new HttpPost(url);

				DefaultHttpClient httpClient = null;

				// Builds a client whose "https" scheme, with default port 443, uses
				// LowSecuritySSLSocketFactory together with a verifier that accepts any hostname.
				// The empty KeyStore is loaded with nulls so the superclass constructor receives
				// an initialised store.
				if(trustSelfSignedCertificate) {
					KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
					trustStore.load(null, null);
					SSLSocketFactory sf = new LowSecuritySSLSocketFactory(trustStore);
					sf.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);

					HttpParams params = new BasicHttpParams();
					HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
					HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

					SchemeRegistry registry = new SchemeRegistry();
					registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
					registry.register(new Scheme("https", sf, 443));

					// ThreadSafeClientConnManager is needed here because a custom SchemeRegistry
					// can only be supplied through a connection manager.
					ClientConnectionManager ccManager = new ThreadSafeClientConnManager(params, registry);
					httpClient = new DefaultHttpClient(ccManager, params);
				} else {
					httpClient = new DefaultHttpClient();
				}

				//プロキシ対応
				if(!"".equals(proxy.getHost())
						&& !"".equals(proxy.getUser())) {
					// Registers the user name and password for the proxy host and port. A
					// non-numeric port throws NumberFormatException, which the catch below reports
					// as "9".
					int port = Integer.parseInt(proxy.getPort());
					Credentials credentials = new UsernamePasswordCredentials(proxy.getUser(), proxy.getPass());
					AuthScope authorizationScope = new AuthScope(proxy.getHost(), port);
					httpClient.getCredentialsProvider().setCredentials(authorizationScope, credentials);
				}
		        // Timeouts are set on the client's own params after construction, so they apply to
		        // both client variants: 40 seconds to connect and 40 seconds between reads.
		        final HttpParams params = httpClient.getParams();
		        HttpConnectionParams.setConnectionTimeout(params, 40 * 1000);
		        HttpConnectionParams.setSoTimeout(params, 40 * 1000);

				List<NameValuePair> nvps = new ArrayList<NameValuePair>();

				// Raw values are handed to UrlEncodedFormEntity, which encodes them as UTF-8. The
				// other path encodes them manually.
				Iterator it = postMap.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry obj = (Map.Entry)it.next();
					nvps.add(new BasicNameValuePair((String)obj.getKey(), (String)obj.getValue()));
				}

				httpPost.setHeader("User-Agent", userAgent);
				httpPost.setEntity(new UrlEncodedFormEntity(nvps, "utf-8"));

				HttpResponse httpResponse = httpClient.execute(httpPost);
				int status = httpResponse.getStatusLine().getStatusCode();

				if (status == HttpURLConnection.HTTP_OK) {
					result[0] = "0";
					// EntityUtils.toString returns the body as received, without the CRLF
					// rewriting the other path applies.
					result[1] = EntityUtils.toString(httpResponse.getEntity());
				} else {
					result[0] = "" + status;
					result[1] = "HTTP_STATUS_ERROR:" + String.valueOf(status);
				}

			} catch (Exception e) {
				// Uses the same message-based classification as the HttpURLConnection path's
				// handler.
				Pattern p = Pattern.compile(".*Trust anchor for certification path not found.");
				Matcher m = p.matcher(String.valueOf(e.getMessage()));

				if ("No peer certificate".equals(e.getMessage()) || m.find()) {
					// 自己証明書をベースとした処理を行う
					result[0] = "1565";
					result[1] = url;				//基本は指定されたURLがベースになる
					URL urlc = null;
					try {
						urlc = new URL(url);
					} catch (MalformedURLException e1) {
						e1.printStackTrace();
					}
					if(urlc != null) {
						result[1] = urlc.getHost();
					}

				} else {
					result[0] = "9";
					result[1] = "HTTP_CATCH:" + e.getMessage();
				}
			}

		}
		return result;

	}

	/**
	 * HTTP(S) 接続を行う
	 * 
	 * @param url
	 * @param userAgent
	 * @param proxy
	 * @param trustSelfSignedCertificate
	 *            true の場合、自己証明書を信用する
	 * @return [0] 結果コード、[1] 応答本文またはエラー内容
	 * @throws MalformedURLException
	 */
	public static String[] httpGetRequest(String url, String userAgent, final ProxyInformation proxy, 
									boolean trustSelfSignedCertificate) throws MalformedURLException {

		// Same two-slot result contract and branch choice as httpPostRequest, but sends a GET with
		// no body.
		String[] result = new String[2];
		if(API > Build.VERSION_CODES.JELLY_BEAN_MR2) {

			SSLContext context = null;
			if (trustSelfSignedCertificate) {
				// 自己証明書を信用する場合の処理
				context = HttpRequestManager.setSSLContext(trustSelfSignedCertificate);
			}
			HttpURLConnection conn = null;
			BufferedReader reader = null;

			try {
				//プロキシ対応
				if(!"".equals(proxy.getHost())
						&& !"".equals(proxy.getUser())) {
					// proxy is dereferenced without a null check and outside the IOException
					// catch, so callers must pass a non-null ProxyInformation.
					Authenticator.setDefault(new Authenticator(){
						@Override
						protected PasswordAuthentication getPasswordAuthentication() {
							if (getRequestorType() != RequestorType.PROXY) {
								return null;
							}
							return new PasswordAuthentication(
									proxy.getUser(),proxy.getPass().toCharArray());
						}
					});
				}

				conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setUseCaches(false);
				conn.setReadTimeout(40 * 1000);
				conn.setRequestMethod("GET");
				conn.setRequestProperty("User-Agent", userAgent);
				conn.setDoInput(true);
				// Must run before connect below, because the SSL socket factory and verifier are
				// read when the handshake happens.
				if (trustSelfSignedCertificate && conn instanceof HttpsURLConnection) {
					((HttpsURLConnection) conn).setSSLSocketFactory(context.getSocketFactory());
					HttpRequestManager.setHostnameVerifier((HttpsURLConnection) conn, trustSelfSignedCertificate);
				}
				// Opens the connection explicitly. getResponseCode on the next line would also
				// open it implicitly.
				conn.connect();
				int status = conn.getResponseCode();

				if (status == HttpURLConnection.HTTP_OK) {
					StringBuilder sb = new StringBuilder();
					reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					String line = null;
					while ((line = reader.readLine()) != null) {
						sb.append(String.format("%s%s", line, EOL));
					}

					result[0] = "0";
					result[1] = sb.toString();
				} else {
					// Maps 0 to -1 so an error result is never "0", the success code.
					if (status == 0) {
						status = -1;
					}
					result[0] = "" + status;
					result[1] = "HTTP_STATUS_ERROR:" + String.valueOf(status);
				}

			} catch (IOException e) {
				Pattern p = Pattern.compile(".*Trust anchor for certification path not found.");
				Matcher m = p.matcher(String.valueOf(e.getMessage()));

				// A null message becomes "null" and falls through to "9". Only the two certificate
				// texts yield "1565" and the host.
				if ("No peer certificate".equals(e.getMessage()) || m.find()) {
					// 自己証明書をベースとした処理を行う
					result[0] = "1565";
					result[1] = url;				//基本は指定されたURLがベースになる
					URL urlc = null;
					try {
						urlc = new URL(url);
					} catch (MalformedURLException e1) {
						e1.printStackTrace();
					}
					if(urlc != null) {
						result[1] = urlc.getHost();
					}

				} else {
					result[0] = "9";
					result[1] = "HTTP_CATCH:" + e.getMessage();
				}
			} finally {
				try {
					// Closes the body reader only when a 200 response was read, then disconnects.
					// A failure in close skips disconnect and is only printed.
					if (reader != null) {
						reader.close();
					}
			        if (conn != null) {
			        	conn.disconnect();
			        }
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		} else {
			try {
				HttpGet httpGet = new HttpGet(url);

				DefaultHttpClient httpClient = null;

				// Same client setup as in httpPostRequest: LowSecuritySSLSocketFactory on "https",
				// any hostname accepted, and an empty loaded KeyStore for the superclass.
				if(trustSelfSignedCertificate) {
					KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
					trustStore.load(null, null);
					SSLSocketFactory sf = new LowSecuritySSLSocketFactory(trustStore);
					sf.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);

					HttpParams params = new BasicHttpParams();
					HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
					HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

					SchemeRegistry registry = new SchemeRegistry();
					registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
					registry.register(new Scheme("https", sf, 443));

					ClientConnectionManager ccManager = new ThreadSafeClientConnManager(params, registry);
					httpClient = new DefaultHttpClient(ccManager, params);
				} else {
					httpClient = new DefaultHttpClient();
				}

				//プロキシ対応
				if(!"".equals(proxy.getHost())
						&& !"".equals(proxy.getUser())) {
					// Registers credentials only. A non-numeric port throws NumberFormatException,
					// which is caught below as "9".
					int port = Integer.parseInt(proxy.getPort());
					Credentials credentials = new UsernamePasswordCredentials(proxy.getUser(), proxy.getPass());
					AuthScope authorizationScope = new AuthScope(proxy.getHost(), port);
					httpClient.getCredentialsProvider().setCredentials(authorizationScope, credentials);
				}
		        // Applies 40-second connect and read timeouts to whichever client was built.
		        final HttpParams params = httpClient.getParams();
		        HttpConnectionParams.setConnectionTimeout(params, 40 * 1000);
		        HttpConnectionParams.setSoTimeout(params, 40 * 1000);

				httpGet.setHeader("User-Agent", userAgent);

				HttpResponse httpResponse = httpClient.execute(httpGet);
				int status = httpResponse.getStatusLine().getStatusCode();

				if (status == HttpURLConnection.HTTP_OK) {
					result[0] = "0";
					result[1] = EntityUtils.toString(httpResponse.getEntity());
				} else {
					result[0] = "" + status;
					result[1] = "HTTP_STATUS_ERROR:" + String.valueOf(status);
				}

			} catch (Exception e) {
				// Certificate failures are detected from the message text alone, exactly as in the
				// other handlers.
				Pattern p = Pattern.compile(".*Trust anchor for certification path not found.");
				Matcher m = p.matcher(String.valueOf(e.getMessage()));

				if ("No peer certificate".equals(e.getMessage()) || m.find()) {
					// 自己証明書をベースとした処理を行う
					result[0] = "1565";
					result[1] = url;				//基本は指定されたURLがベースになる
					URL urlc = null;
					try {
						urlc = new URL(url);
					} catch (MalformedURLException e1) {
						e1.printStackTrace();
					}
					if(urlc != null) {
						result[1] = urlc.getHost();
					}
				} else {
					result[0] = "9";
					result[1] = "HTTP_CATCH:" + e.getMessage();
				}
			}

		}

		return result;
	}

	/**
	 * HTTPS クライアントの場合、自己証明書を信用するように SSLContext を init する
	 * （ホスト名検証は setHostnameVerifier でその接続にだけ設定する）
	 * 
	 * @param acceptHost 使わない（setHostnameVerifier に渡す）
	 * @return SSLContext（取得できなかった場合は null）
	 */
	public static SSLContext setSSLContext(final boolean acceptHost) {
		// Returns null if getInstance or init throws. acceptHost is never read here.
		SSLContext context = null;
		try {
			TrustManager[] trustAllCerts = new TrustManager[] { new SSOX509TrustManager(null) };
			// A new context is created on every call. Callers install it on one connection only,
			// leaving HttpsURLConnection's default socket factory untouched.
			context = SSLContext.getInstance("SSL");
			// No key managers are passed, so no client certificate is offered. The only trust
			// manager is an SSOX509TrustManager built with null.
			context.init(null, trustAllCerts, new SecureRandom());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (KeyManagementException e) {
			e.printStackTrace();
		} catch (KeyStoreException e) {
			e.printStackTrace();
		}

		return context;
	}

	/**
	 * 自己証明書を信用する接続に、ホスト名検証を設定する（既定の検証は変えない）
	 * 
	 * @param conn 接続
	 * @param acceptHost ホスト名検証で返す値
	 */
	public static void setHostnameVerifier(HttpsURLConnection conn, final boolean acceptHost) {
		// The verifier returns acceptHost for every host and session. Both callers pass true, so
		// on that one connection any hostname passes.
		conn.setHostnameVerifier(new HostnameVerifier() {
			@Override
			public boolean verify(String hostName, SSLSession session) {
				return acceptHost;
			}
		});
	}

}
