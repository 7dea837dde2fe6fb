/*
 * Downloads a URL tapped in a WebView on a background thread and routes the response by an intent
 * flag and a MIME type. PDF and text bodies go to fixed files in a SecurityBrowser folder on
 * external storage, and other bodies are decoded into a Bitmap that is shown in a CustomImageView.
 * Archive flags save the body as a zip, extract it into that folder and collect the entry paths.
 * One of three fetchers (HttpsURLConnection, HttpURLConnection, or the Apache DefaultHttpClient
 * below API 19) fills the shared fields ins, filename and, on the Apache path, entity; at most one
 * consumer then reads ins. Callers read the results afterwards through getFileName, getZipName,
 * meltBitmap and entityRelease.
 */
package jp.calrarel.SecurityBrowserForCloud.WEB;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.webkit.CookieManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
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

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

import jp.calrarel.SecurityBrowserForCloud.API.LowSecuritySSLSocketFactory;
import jp.calrarel.SecurityBrowserForCloud.API.SSOX509TrustManager;
import jp.calrarel.SecurityBrowserForCloud.CommonFunction;
import jp.calrarel.SecurityBrowserForCloud.DB.ProxyInformation;
import jp.calrarel.SecurityBrowserForCloud.DB.Proxydb;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.ZipInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

//リファクタリング対象。。肥大化、、
//WebViewにてURLをタップした場合に画像ならImageView
//CSVファイル等はストレージに直接保存するためにAsyncTaskクラス

public class webViewTask extends AsyncTask<String, Void, Bitmap> {
	/**
	 * Set only by decodeBitmap. On every other route it keeps its previous value, null for a fresh
	 * task, and that value is what doInBackground returns.
	 */
	Bitmap bitm;
	/**
	 * Shared response body. The fetchers assign it, and the chosen consumer reads it:
	 * outPutStream, FileOutPut and ZipArChive read it to the end and close it, while decodeBitmap
	 * leaves it open.
	 */
	InputStream ins;
	/**
	 * Parsed from Content-Disposition by the fetchers. It falls back to "dummy" when a header is
	 * present but yields no name.
	 */
	public String filename;
	Context mContext;
	int len = 0;
	BufferedOutputStream out = null;
	HttpResponse httpResponse;
	/**
	 * Assigned only by orgDownLoad and later released through entityRelease.
	 */
	HttpEntity entity;
	private CustomImageView image;
	private static int API = Build.VERSION.SDK_INT;
	/**
	 * Appended to CommonFunction.getExternalDirectory to form the download and extraction folder.
	 * ZipArChive repeats the same literal.
	 */
	private static String FilePathName = "/SecurityBrowser";
	ProxyInformation proxy;
	String ZipLline;
	/**
	 * After ZipArChive this is null on a ZipException, an empty list for an encrypted archive, or
	 * the relative paths gathered by ZipList.
	 */
	ArrayList<String> ZipName;
	ArrayList<String> ZipFullName;
	private ZipFile zipFile;
	ZipInputStream zin;

	//API19以上ならtrue
	private boolean kitKatOrLater;

	/**
	 * Proxy settings are read once here from Proxydb. The selectAll result replaces the empty
	 * ProxyInformation created just above.
	 */
	public webViewTask(CustomImageView img, Context context) {
		this.image = img;
		mContext = context;

		//proxy情報の取得
		proxy = new ProxyInformation();
		Proxydb pdb = new Proxydb(context);
		proxy = pdb.selectAll();
		pdb.close();

		//リクエストとコネクションについて
		if (API > Build.VERSION_CODES.JELLY_BEAN_MR2) {
			kitKatOrLater = true;
		} else {
			kitKatOrLater = false;
			//コンテンツをクローズ
			if (entity != null) {
				try {
					entity.consumeContent();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}


	//0番目　IntentFlag
	//1番目　URL
	//2番目　MimeType
	//3番目　UserAgent


	@Override
	protected Bitmap doInBackground(String... params) {
			try {
				// From API 19 on, the startsWith test picks between the HttpsURLConnection and
				// HttpURLConnection fetchers. Below that, the Apache client handles both schemes.
				if (kitKatOrLater) {
					//TODO: ここでhttpsと判別する
					if ("https://".startsWith(params[1])) {
						// https接続先
						ConnectDownLoads(params[0], params[1], params[2], params[3]);
					} else {
						//  http接続先
						ConnectDownLoad(params[0], params[1], params[2], params[3]);
					}
				} else {
					//  API19未満
					orgDownLoad(params[0], params[1], params[2], params[3]);
				}
			} catch (IOException e) {
				// Checked exceptions are only logged. A failed download therefore still returns
				// bitm, and onPostExecute still runs with it.
				e.printStackTrace();
			} catch (KeyManagementException e) {
				e.printStackTrace();
			} catch (KeyStoreException e) {
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (CertificateException e) {
				e.printStackTrace();
			} catch (UnrecoverableKeyException e) {
				e.printStackTrace();
			}
		return bitm;
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		// Runs on the UI thread. A null result clears the image view.
		image.setImageBitmap(result);
	}

	/**
	 * Opens an HTTPS GET with the socket factory from setSSLContext, forwards the WebView's
	 * cookies and user agent, and on status 200 parses a file name and hands ins to one consumer.
	 */
	private void ConnectDownLoads(String IntentFlag, String URL, String MimeType, String UserAgent) throws IOException {
		//Start to Download
		URL url = new URL(URL);
		SSLContext sc = setSSLContext();
		HttpsURLConnection conn = (HttpsURLConnection)url.openConnection();
		//proxy認証が必要な場合の対応
		if (!"".equals(proxy.getHost()) && !"".equals(proxy.getUser())) {
			class PasswdAuth extends Authenticator {
				protected PasswordAuthentication getPasswordAuthentication(){
					if (getRequestorType() != RequestorType.PROXY) {
						return null;
					}
					return new PasswordAuthentication(proxy.getUser(), proxy.getPass().toCharArray());
				}
			}
			// Authenticator.setDefault is process-wide, so this authenticator stays in force for
			// later URLConnection requests in the app. It answers only proxy challenges and
			// returns null for server challenges.
			Authenticator.setDefault(new PasswdAuth());
		}
		//Http Connection Setting
		conn.setUseCaches(false);
		conn.setReadTimeout(40000);
		conn.setRequestMethod("GET");
		conn.setRequestProperty("User-Agent", UserAgent);
		// Reusing the WebView's cookie jar lets the download carry the same session the page used.
		String cookieString = CookieManager.getInstance().getCookie(URL);
		conn.addRequestProperty("Cookie", cookieString);
		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setSSLSocketFactory(sc.getSocketFactory());
		conn.connect();
		int status = conn.getResponseCode();
		// Any status other than 200 leaves ins, filename and bitm untouched, and nothing is saved.
		if (status == HttpsURLConnection.HTTP_OK) {
			//Get File Name
			String fileNameString = conn.getHeaderField("Content-Disposition");
			// For example, 'attachment; filename="report.csv"' splits into ["attachment; ",
			// "\"report.csv\""]. Index 1 is taken and the quotes are stripped, giving report.csv.
			String[] utfFileNameString = fileNameString.split("filename=");
			filename = "";
			if (utfFileNameString.length >= 2) {
				filename = utfFileNameString[1];
			} else {
				String[] shiftJISfileNameString = fileNameString.split("filename\\*=UTF-8'");
				if (shiftJISfileNameString.length >= 2) {
					filename = shiftJISfileNameString[1];
				}
			}
			filename = filename.replace("filename=", "")
					.replace("filename\\*=UTF-8'","")
					.replace("\"", "").trim();
			if ("".equals(filename)) {
				filename = "dummy";
			}

			//Start to Download //getInputStream
			ins = conn.getInputStream();
			// Flag "0" routes by MIME substring: pdf, then txt or text, otherwise a bitmap. Any
			// other flag treats the body as a zip.
			if (IntentFlag.equals("0")) {
				if (MimeType.matches(".*pdf.*")) {
					mimeTypePDF();
				} else if (MimeType.matches(".*txt.*") || MimeType.matches(".*text.*")) {
					mimeTypeText();
				} else {
					//ImageViewへ表示させる
					decodeBitmap();
				}
			} else {
				ZipArChive();
			}
		}
	}

	/**
	 * Same flow as ConnectDownLoads over plain HttpURLConnection, without a custom socket factory.
	 * When Content-Disposition is absent, filename keeps its previous value, which is null on a
	 * fresh task.
	 */
	private void ConnectDownLoad(String IntentFlag, String URL, String MimeType, String UserAgent) throws IOException {
		//Start to Download
		URL url = new URL(URL);
		HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
		//TODO:proxy認証が必要な場合の対応
		if (!"".equals(proxy.getHost()) && !"".equals(proxy.getUser())) {
			class PasswdAuth extends Authenticator {
				protected PasswordAuthentication getPasswordAuthentication(){
					if (getRequestorType() != RequestorType.PROXY) {
						return null;
					}
					return new PasswordAuthentication(proxy.getUser(), proxy.getPass().toCharArray());
				}
			}
			Authenticator.setDefault(new PasswdAuth());
		}
		//Http Connection Setting
		urlConnection.setUseCaches(false);
		urlConnection.setReadTimeout(40000);
		urlConnection.setRequestMethod("GET");
		urlConnection.setRequestProperty("User-Agent", UserAgent);
		String cookieString = CookieManager.getInstance().getCookie(URL);
		urlConnection.addRequestProperty("Cookie", cookieString);
		urlConnection.connect();
		int status = urlConnection.getResponseCode();
		if (status == HttpsURLConnection.HTTP_OK) {
			//Get File Name
			String FileNameString = urlConnection.getHeaderField("Content-Disposition");
			if (FileNameString != null) {
				String[] UTFfileNameString = FileNameString.split("filename=");
				filename = "";
				if (UTFfileNameString.length >= 2) {
					filename = UTFfileNameString[1];
				} else {
					String[] shiftJISfileNameString = FileNameString.split("filename\\*=UTF-8'");
					if (shiftJISfileNameString.length >= 2) {
						filename = shiftJISfileNameString[1];
					}
				}
				filename = filename.replace("filename=", "")
						.replace("filename\\*=UTF-8'", "")
						.replace("\"", "").trim();
				if ("".equals(filename)) {
					filename = "dummy";
				}
			}

			//Start to Download //getInputStream
			ins = urlConnection.getInputStream();
			if (IntentFlag.equals("0")) {
				if (MimeType.matches(".*pdf.*")) {
					mimeTypePDF();
				} else if (MimeType.matches(".*txt.*") || MimeType.matches(".*text.*")) {
					mimeTypeText();
				} else {
					//ImageViewへ表示させる
					decodeBitmap();
				}
			} else {
				ZipArChive();
			}
		}
	}

	private void orgDownLoad(String IntentFlag, String URL, String MimeType, String UserAgent) throws IOException, KeyStoreException, UnrecoverableKeyException, NoSuchAlgorithmException, KeyManagementException, CertificateException {
		// Pre-API-19 fetcher built on the Apache client, with http on port 80 and https on port
		// 443 registered in its own scheme registry.
		HttpGet httpGet = new HttpGet(URL);
		httpGet.setHeader("Cookie", CookieManager.getInstance().getCookie(URL));
		//はじまり
		SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
		HttpParams params = new BasicHttpParams();
		params.setParameter("http.useragent", UserAgent);
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "UTF-8");
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		registry.register(new Scheme("https", sf, 443));

		ThreadSafeClientConnManager ccm = new ThreadSafeClientConnManager(params, registry);
		DefaultHttpClient client = new DefaultHttpClient(ccm, params);
		//もしProxy認証が必要なら
		if (!"".equals(proxy.getHost()) && !"".equals(proxy.getUser())) {
			// The port must be numeric. A NumberFormatException is unchecked and is not among the
			// exceptions doInBackground catches.
			int port = Integer.parseInt(proxy.getPort());
			UsernamePasswordCredentials credential =
					new UsernamePasswordCredentials(proxy.getUser(), proxy.getPass());
			AuthScope scope = new AuthScope(proxy.getHost(), port);
			client.getCredentialsProvider().setCredentials(scope, credential);
		}
		//Start to Process
		httpResponse = client.execute(httpGet);
		entity = httpResponse.getEntity();
		BufferedHttpEntity buffer = null;
		//バッファにつめる
		buffer = new BufferedHttpEntity(entity);
		//ファイル名の取得 (filename= の値。ヘッダやファイル名が無い場合は "dummy")
		Header disposition = httpResponse.getFirstHeader("Content-Disposition");
		filename = "dummy";
		if (disposition != null && disposition.getValue().matches(".*filename\\*?=.*")) {
			// The lazy prefix and the optional UTF-8 group strip everything up to the value. For
			// example, "attachment; filename*=UTF-8''r%C3%A9.csv" becomes "r%C3%A9.csv", and
			// 'inline; filename="a.txt"' becomes a.txt.
			filename = disposition.getValue().replaceFirst(".*?filename\\*?=(UTF-8'[^']*')?", "").replace("\"", "").trim();
		}
		//バッファからファイルを持ってくる
		ins = buffer.getContent();
		//InputStream
		if (IntentFlag.equals("0")) {
			if (MimeType.matches(".*pdf.*")) {
				mimeTypePDF();
			} else if (MimeType.matches(".*txt.*") || MimeType.matches(".*text.*")) {
				mimeTypeText();
			} else {
				decodeBitmap();
				// The connection manager is shut down only after the bitmap has been decoded from
				// the buffered copy.
				ccm.shutdown();
			}
		} else if (IntentFlag.equals("1")) {
			// Here only flag "1" extracts. Other non-"0" flags fetch the body and do nothing with
			// it.
			ZipArChive();
		}
	}

	private void decodeBitmap() {
		// decodeStream returns null when the bytes are not a decodable image, and that null
		// reaches the image view.
		bitm = BitmapFactory.decodeStream(ins);
	}

	//ストレージへの保存
	private void outPutStream(File file) {
		// Copies ins into the file in 1 KiB chunks until read returns 0 or -1, then closes both
		// streams. An IOException is logged and can leave a partial file.
		FileOutputStream outputStream = null;
		try {
			outputStream = new FileOutputStream(file);
			byte[] buff = new byte[1024];
			int len = 0;
			while ((len = ins.read(buff)) > 0) {
				outputStream.write(buff, 0, len);
			}
			outputStream.close();
			ins.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void FileOutPut(String Name) {
		File Extdirectory = new File(CommonFunction.getExternalDirectory(mContext)  + FilePathName);
		if (!Extdirectory.exists()) {
			// mkdir creates only the last path level, so the external directory itself must
			// already exist.
			Extdirectory.mkdir();
		}

		File file = new File(CommonFunction.getExternalDirectory(mContext) + FilePathName, Name);
		Uri PdfUri;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			PdfUri = Uri.fromFile(file);
		} else {
			PdfUri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileprovider", file);
		}
		FileOutputStream outputStream = null;
		try {
			outputStream = new FileOutputStream(file);
			byte[] buff = new byte[1024];
			int len = 0;
			while ((len = ins.read(buff)) > 0) {
				outputStream.write(buff, 0, len);
			}
			outputStream.close();
			ins.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void mimeTypeText() {
		File Extdirectory = new File(CommonFunction.getExternalDirectory(mContext)  + FilePathName);
		if (!Extdirectory.exists()) {
			Extdirectory.mkdir();
		}
		// The name is fixed, so each text download overwrites the previous security.txt.
		// mimeTypePDF does the same with security.pdf.
		File file = new File(CommonFunction.getExternalDirectory(mContext) + FilePathName,"security.txt");
		outPutStream(file);
	}

	private void mimeTypePDF() {
		File Extdirectory = new File(CommonFunction.getExternalDirectory(mContext) + FilePathName);
		if (!Extdirectory.exists()) {
			Extdirectory.mkdir();
		}
		File file = new File(CommonFunction.getExternalDirectory(mContext) + FilePathName,"security.pdf");
		outPutStream(file);
	}

	//一時ファイルに保存してから展開し、ファイル名を集める
	private void ZipArChive() throws IOException {
		// Spools ins to a temp file, empties the extraction folder, extracts the archive there
		// with zip4j and then lists the extracted files into ZipName.
		FileOutputStream CacheTemp;
		ZipName = new ArrayList<String>();
		ZipFullName = new ArrayList<String>();
		//テンポラリファイルに保存
		File Cache = File.createTempFile("SecurityBrowser", "zip");
		CacheTemp = new FileOutputStream(Cache);
		byte[] buff = new byte[1024];
		int len = 0;
		try {
			while ((len = ins.read(buff)) > 0) {
				CacheTemp.write(buff, 0, len);
			}
		} finally {
			CacheTemp.close();
			ins.close();
		}

		File Extdirectory = new File(CommonFunction.getExternalDirectory(mContext) + "/SecurityBrowser");
		//フォルダに残る以前のファイルを一覧に入れないよう、展開の前に空にする
		CommonFunction.PathDelete(Extdirectory);
		if (!Extdirectory.exists()) {
			Extdirectory.mkdir();
		}
		try {
			zipFile = new ZipFile(Cache);
			//暗号化されたZipは扱わない
			if (zipFile.isEncrypted()) {
				// This early return leaves ZipName as the empty list created above. The finally
				// block still deletes the temp file.
				return;
			}
			if (zipFile.isEncrypted()) {

			}
			//すべてを一旦出力
			zipFile.extractAll(Extdirectory.getPath());

		} catch (ZipException e) {
			//エラー: 一覧なし(null)として呼び出し側に伝える
			ZipName = null;
			return;
		} finally {
			// Runs on every exit from the try, including the returns, so the temp copy never
			// outlives this call.
			Cache.delete();
		}
		// A fresh list is needed because ZipList appends and also checks for duplicates against
		// what is already listed.
		ZipName = new ArrayList<String>();
		ZipList(Extdirectory, "");
	}

	public String getFileName() {
		return filename;
	}

	/**
	 * After a file or zip consumer has run, this stream has already been read to the end and
	 * closed.
	 */
	public InputStream getInputStream() {
		return ins;
	}

	/**
	 * Only the pre-API-19 Apache path sets entity. On later APIs this method does nothing.
	 */
	public void entityRelease() throws IOException {
		//コネクションクローズ
		if (!kitKatOrLater) {
			if (entity != null) {
				entity.consumeContent();
			}
		}
	}

	public ArrayList<String> getZipName() {
		return ZipName;
	}

	/**
	 * Decodes an extracted entry, given as a path from ZipName relative to the download folder. It
	 * returns null when the file does not exist.
	 */
	public Bitmap meltBitmap(String path) throws IOException {
		FileInputStream fins;
		File pathfile = new File(CommonFunction.getExternalDirectory(mContext)  + FilePathName);
		File Extfile = new File(pathfile.getPath() + "/", path);
		if (Extfile.exists()) {
			fins = new FileInputStream(Extfile);
			FlushedInputStream fim = new FlushedInputStream(fins);
			Bitmap bitMapImage = BitmapFactory.decodeStream(fim);
			fins.close();
			return bitMapImage;
		}

		return null;
	}

	/**
	 * Wraps a stream so that skip keeps advancing until n bytes are skipped or the end is reached,
	 * because a single underlying skip may return 0 before the end.
	 */
	static class FlushedInputStream extends FilterInputStream{
		public FlushedInputStream(InputStream inputStream) {
			super(inputStream);
		}

		@Override
		public long skip(long n) throws IOException{
			long totalBytesSkipped = 0L;
			while (totalBytesSkipped < n) {
				// For example, with n=10, if in.skip returns 4 and then 0, one byte is read to
				// make progress (total 5) and the loop continues. A read of -1 stops the loop
				// early.
				long bytesSkipped = in.skip(n-totalBytesSkipped);
				if (bytesSkipped == 0L) {
					int by = read();
					if (by < 0) {
						break;
					} else {
						bytesSkipped = 1;
					}
				}
				totalBytesSkipped += bytesSkipped;
			}
			return totalBytesSkipped;
		}
	}

	/**
	 * Null key and trust managers make SSLContext.init use the platform defaults. If either
	 * exception occurs, the method returns null or an uninitialised context.
	 */
	public static SSLContext setSSLContext() {
		SSLContext sx = null;
		try {
			sx = SSLContext.getInstance("SSL");
			sx.init(null, null, new SecureRandom());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (KeyManagementException e) {
			e.printStackTrace();
		}
		return sx;
	}

	/**
	 * Walks the extracted tree recursively and appends file paths to ZipName and ZipFullName.
	 * dirName is "" at the root and the relative folder path below it.
	 */
	private void ZipList(File file, String dirName) {
		//不具合ポイントに発展しそう
		File[] dirFiles = new File(file.getPath()).listFiles();
		// Only a top-level folder has a dirName of exactly "__MACOSX", because a child directory's
		// path is prefixed with its parents' names.
		if ("__MACOSX".equals(dirName)) {
			return;
		}
		for (int i = 0; i < dirFiles.length; i++) {
			File fileZip = dirFiles[i];
			//fileZipごとの処理
			if (fileZip.isFile()) {
				//.DS_Storeの処理
				if (".DS_Store".indexOf(fileZip.getName()) == -1) {
					boolean notListed = true;
					for (int j = 0;ZipName.size() > j;j++) {
						//flagの取得
						String Name = ZipName.get(j);
						// A file is treated as already listed when its bare name contains any
						// stored entry as a substring.
						if (fileZip.getName().indexOf(Name) != -1) {
							notListed = false;
						}
					}
					if (notListed) {
						// Root files get a leading slash ("" + "/" + "a.png" gives "/a.png"),
						// while nested files look like "docs/a.png". meltBitmap resolves both
						// forms under the download folder.
						ZipName.add(dirName + "/" + fileZip.getName());
						ZipFullName.add(dirName + "/" + fileZip.getName());
					}
				}
			} else {
				// Top-level folders pass their bare name, for example "docs", so deeper levels
				// build paths such as "docs/img".
				String subString = dirName + "/" + fileZip.getName();
				if ("".equals(dirName)) {
					subString = fileZip.getName();
				}
				ZipList(fileZip,  subString);
			}
		}

	}

}
