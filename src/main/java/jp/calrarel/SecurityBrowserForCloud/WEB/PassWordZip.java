/*
 * Downloads a ZIP file on a background thread, sending the WebView's cookies and the app's user
 * agent, saves it to a temporary file and extracts it with zip4j. The password is applied only
 * when the archive is encrypted. The proxy row read in the constructor supplies credentials for
 * proxy authentication. doInBackground returns null on every path, so callers read the extracted
 * file paths through getZipName once the task is done. A failed download or extraction leaves that
 * list empty.
 */
package jp.calrarel.SecurityBrowserForCloud.WEB;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.webkit.CookieManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.ArrayList;

import jp.calrarel.SecurityBrowserForCloud.CSI.BundleContents;
import jp.calrarel.SecurityBrowserForCloud.CommonFunction;
import jp.calrarel.SecurityBrowserForCloud.DB.ProxyInformation;
import jp.calrarel.SecurityBrowserForCloud.DB.Proxydb;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

//パスワード付きZipをダウンロードし、入力されたパスワードで展開してファイル名を集めるAsyncTaskクラス
//展開先は webViewTask と同じフォルダ。パスワード違い等で展開できない場合はファイル名一覧が空になる

public class PassWordZip extends AsyncTask<String, Void, Bitmap> {
	Context mContext;
	private static String FilePathName = "/SecurityBrowser";
	ProxyInformation proxy;
	ArrayList<String> ZipName = new ArrayList<String>();

	public PassWordZip(Context context) {
		mContext = context;

		//proxy情報の取得
		Proxydb pdb = new Proxydb(context);
		proxy = pdb.selectAll();
		pdb.close();
	}

	//0番目　IntentFlag
	//1番目　URL
	//2番目　MimeType
	//3番目　パスワード

	@Override
	protected Bitmap doInBackground(String... params) {
		try {
			ZipDownLoad(params[1], params[3]);
		} catch (IOException e) {
			CommonFunction.GenerateLog(e.getMessage());
		}
		return null;
	}

	private void ZipDownLoad(String URL, String password) throws IOException {
		HttpURLConnection urlConnection = (HttpURLConnection) new URL(URL).openConnection();
		//proxy認証が必要な場合の対応
		if (!"".equals(proxy.getHost()) && !"".equals(proxy.getUser())) {
			// Proxy credentials are installed only when host and user are both set. The
			// Authenticator answers proxy challenges and returns null for server ones, and
			// setDefault applies it to the whole process.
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
		urlConnection.setUseCaches(false);
		urlConnection.setReadTimeout(40000);
		urlConnection.setRequestMethod("GET");
		if (BundleContents.USERAGENT != null) {
			urlConnection.setRequestProperty("User-Agent", BundleContents.USERAGENT);
		}
		// Cookies the WebView holds for this URL are sent, so a download behind a signed-in page
		// keeps its session.
		String cookieString = CookieManager.getInstance().getCookie(URL);
		if (cookieString != null) {
			urlConnection.addRequestProperty("Cookie", cookieString);
		}
		urlConnection.connect();
		// Any status other than 200 ends the task with nothing written and no names collected.
		if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
			return;
		}
		//テンポラリファイルに保存
		File Cache = File.createTempFile("SecurityBrowser", "zip");
		InputStream ins = urlConnection.getInputStream();
		FileOutputStream CacheTemp = new FileOutputStream(Cache);
		byte[] buff = new byte[1024];
		int len = 0;
		while ((len = ins.read(buff)) > 0) {
			CacheTemp.write(buff, 0, len);
		}
		CacheTemp.close();
		ins.close();

		File Extdirectory = new File(CommonFunction.getExternalDirectory(mContext) + FilePathName);
		if (!Extdirectory.exists()) {
			Extdirectory.mkdir();
		}
		try {
			ZipFile zipFile = new ZipFile(Cache);
			// An unencrypted archive is extracted without the password.
			if (zipFile.isEncrypted()) {
				zipFile.setPassword(password);
			}
			zipFile.extractAll(Extdirectory.getPath());
		} catch (ZipException e) {
			//パスワード違い: 途中まで書き出されたファイルも残さない
			CommonFunction.GenerateLog(e.getMessage());
			// PathDelete receives the whole extraction folder, not only this archive's files.
			CommonFunction.PathDelete(Extdirectory);
			return;
		} finally {
			// The downloaded temporary file is removed on success and on failure alike.
			Cache.delete();
		}
		ZipList(Extdirectory, "");
	}

	//展開したファイル名を webViewTask と同じ形("/名前"、"フォルダ/名前")で集める
	private void ZipList(File file, String dirName) {
		// Only a top-level __MACOSX folder matches here, since deeper ones carry their parent path
		// in dirName.
		if ("__MACOSX".equals(dirName)) {
			return;
		}
		File[] dirFiles = file.listFiles();
		if (dirFiles == null) {
			return;
		}
		for (File fileZip : dirFiles) {
			if (fileZip.isFile()) {
				if (!".DS_Store".equals(fileZip.getName())) {
					// A top-level a.txt is stored as /a.txt, one in docs as docs/a.txt, and one in
					// docs/sub as docs/sub/a.txt.
					ZipName.add(dirName + "/" + fileZip.getName());
				}
			} else {
				String subString = dirName + "/" + fileZip.getName();
				if ("".equals(dirName)) {
					subString = fileZip.getName();
				}
				ZipList(fileZip, subString);
			}
		}
	}

	public ArrayList<String> getZipName() {
		return ZipName;
	}
}
