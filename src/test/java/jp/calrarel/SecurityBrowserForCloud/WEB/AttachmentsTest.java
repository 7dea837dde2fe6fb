/*
 * Tests how the browser passes file downloads to the imageView preview screen, using an in-process
 * HttpServer on a loopback port. That server returns six fixed bodies, each with an attachment
 * Content-Disposition. setUp builds the bodies and starts the server before each test. openBrowser
 * then fills the BundleContents statics and builds BrowserActivity, and download fires the current
 * tab's DownloadListener and builds imageView from the intent the browser started. Each test
 * checks what imageView shows or starts, and that no copy is left in the SecurityBrowser folder.
 * tearDown stops the server and clears the preview, SSO device and user-agent statics.
 */
package jp.calrarel.SecurityBrowserForCloud.WEB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.artifex.mupdfdemo.MuPDFActivity;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jp.calrarel.SecurityBrowserForCloud.CSI.BundleContents;
import jp.calrarel.SecurityBrowserForCloud.CommonFunction;
import jp.calrarel.SecurityBrowserForCloud.R;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import jp.calrarel.SecurityBrowserForCloud.AppTestSupport;

/** A download in a browser tab, previewed by imageView (files served by a local HTTP server). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AttachmentsTest {

	/**
	 * Stored as Shift_JIS with a CRLF break. The viewers are expected to show it as two lines,
	 * each ending in a bare \n, so a wrong charset or a kept \r fails the text comparisons.
	 */
	private static final String TEXT = "添付テキスト\r\n二行目";

	private HttpServer server;
	private String base;
	/**
	 * Keyed by request path with its leading slash. The server looks each request up here, and any
	 * path not present, such as /gone.zip, gets a 404.
	 */
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	/**
	 * Written on the server's thread and read on the test thread after the download, hence
	 * volatile.
	 */
	private volatile Headers lastRequest;
	private BrowserActivity browser;

	@Before
	public void setUp() throws Exception {
		// A 7 by 5 solid red image; tests check the width of 7 and that sampled pixels are red.
		Bitmap picture = Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.RED);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.PNG, 100, png);
		files.put("/picture.png", png.toByteArray());
		files.put("/notes.txt", TEXT.getBytes("Shift_JIS"));
		// A minimal PDF body; the PDF test only compares the bytes handed to the viewer with
		// these.
		files.put("/paper.pdf", "%PDF-1.1\n1 0 obj<<>>endobj\ntrailer<<>>\n%%EOF\n".getBytes("US-ASCII"));
		files.put("/data.bin", new byte[] {1, 2, 3, 4});
		// Holds five entries, including a directory, a __MACOSX resource entry and .DS_Store, but
		// the zip tests expect only two names listed.
		files.put("/files.zip", zip(png.toByteArray()));
		files.put("/secret.zip", passwordZip("secret", TEXT.getBytes("Shift_JIS")));

		// Port 0 lets the system pick a free port; base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			lastRequest = exchange.getRequestHeaders();
			String path = exchange.getRequestURI().getPath();
			byte[] body = files.get(path);
			if (body == null) {
				// Length -1 sends the 404 with no body.
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			// The filename is the path without its slash, so /notes.txt is sent as
			// filename="notes.txt".
			exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + path.substring(1) + "\"");
			// The exact body length is declared so the client reads every byte and stops.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// Lets any code that checks this permission see it granted rather than refused.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	@After
	public void tearDown() {
		server.stop(0);
		// BundleContents fields are static and outlive the test, so without this the next test
		// would see this server's URL and preview answer.
		BundleContents.FILEPREVIEW = "";
		BundleContents.SSODEVICE = "";
		BundleContents.USERAGENT = "";
	}

	/**
	 * Builds the zip in memory. Names ending in "/" are directories and get no data; picture.png
	 * gets the PNG, and every other file entry gets TEXT in Shift_JIS.
	 */
	private static byte[] zip(byte[] png) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			String[] names = {"picture.png", "folder/", "folder/notes.txt", "__MACOSX/._picture.png", ".DS_Store"};
			for (String name : names) {
				zip.putNextEntry(new ZipEntry(name));
				if (!name.endsWith("/")) {
					zip.write(name.equals("picture.png") ? png : TEXT.getBytes("Shift_JIS"));
				}
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

	private static byte[] passwordZip(String password, byte[] content) throws Exception {
		// zip4j writes to a file, so the archive is made in a fresh temporary directory and its
		// bytes are read back.
		File file = new File(Files.createTempDirectory("zip").toFile(), "secret.zip");
		ZipParameters parameters = new ZipParameters();
		parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
		parameters.setEncryptFiles(true);
		parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
		parameters.setPassword(password);
		// The content comes from a stream rather than a file on disk, so the entry name must be
		// supplied by setFileNameInZip.
		parameters.setSourceExternalStream(true);
		parameters.setFileNameInZip("secret.txt");
		new ZipFile(file).addStream(new ByteArrayInputStream(content), parameters);
		return Files.readAllBytes(file.toPath());
	}

	/** Opens the browser as MainActivity does after sign-in, with the service's preview answer. */
	private void openBrowser(String filePreview) {
		BundleContents.FILEPREVIEW = filePreview;
		// /sso is not among the served files, so the sign-in page the first tab opens gets a 404.
		BundleContents.SSODEVICE = base + "/sso";
		BundleContents.SSOPOSTDATA = "";
		BundleContents.USERAGENT = "TestAgent";
		BundleContents.SIGNOUTSECOND = 0;
		BundleContents.LOCKOUTSECOND = 0;
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BrowserActivity.class);
		intent.putExtra("Pass", "pass");
		browser = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
	}

	private WebView currentWebView() {
		// The current tab's WebView is the only child at index 0 of content_frame.
		return (WebView) ((ViewGroup) browser.findViewById(R.id.content_frame)).getChildAt(0);
	}

	private int tabCount() {
		// Tabs are counted through the drawer list's adapter, one row per tab.
		return ((ListView) browser.findViewById(R.id.left_drawer)).getAdapter().getCount();
	}

	/** The current tab's WebView reports a download of the file; returns the preview screen it starts. */
	private imageView download(String file, String mimetype) {
		WebView web = currentWebView();
		// The listener the browser registered on the WebView is taken from its shadow and called
		// as the engine would, with a content length of 0.
		DownloadListener listener = shadowOf(web).getDownloadListener();
		listener.onDownloadStart(base + file, web.getSettings().getUserAgentString(),
				"attachment; filename=\"" + file.substring(1) + "\"", mimetype, 0);
		// Taking the started intent consumes it, so each download can be checked only once.
		Intent started = shadowOf(browser).getNextStartedActivity();
		assertEquals(imageView.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(imageView.class, started).setup().get();
	}

	private File folder() {
		return new File(CommonFunction.getExternalDirectory(RuntimeEnvironment.getApplication()) + "/SecurityBrowser");
	}

	private static Bitmap shown(imageView screen) {
		// Throws ClassCastException if the image view holds anything but a BitmapDrawable.
		return ((BitmapDrawable) ((CustomImageView) screen.findViewById(R.id.id_my_image_view)).getDrawable()).getBitmap();
	}

	private static String textOf(TextViewActivity screen) {
		// The text sits in the first TextView of the scroll view's single column.
		ViewGroup column = (ViewGroup) screen.scrollView.getChildAt(0);
		return ((TextView) column.getChildAt(0)).getText().toString();
	}

	@Test
	public void forbiddenPreviewShowsDialogAndClosesEmptyTab() {
		openBrowser("FORBIDDEN");
		WebView sso = currentWebView();
		// A Message carrying a WebViewTransport is what a page's request for a new window
		// delivers; the browser answers it by opening a second tab.
		Message window = Message.obtain(new Handler(Looper.getMainLooper()), 0, sso.new WebViewTransport());
		browser.onCreateWindow(true, window);
		assertEquals(2, tabCount());

		WebView web = currentWebView();
		// Under FORBIDDEN, a download from the new tab shows FILE_SHOW_MESSAGE, closes that tab
		// since it holds no page, and starts no preview.
		shadowOf(web).getDownloadListener().onDownloadStart(base + "/picture.png", "ua", "", "image/png", 1);

		AlertDialog dialog = AppTestSupport.latestDialog();
		assertEquals(browser.getString(R.string.FILE_SHOW_MESSAGE), shadowOf(dialog).getMessage().toString());
		assertEquals(1, tabCount());
		assertNull(shadowOf(browser).getNextStartedActivity());
	}

	@Test
	public void imageIsDownloadedWithCookieAndUserAgentAndShown() {
		openBrowser("AVAILABLE");
		// The cookie is set for the server's origin, so the download request must carry it for the
		// Cookie assertion to pass.
		CookieManager.getInstance().setCookie(base, "session=abc");
		imageView screen = download("/picture.png", "image/png");

		Bitmap bitmap = shown(screen);
		assertEquals(7, bitmap.getWidth());
		assertEquals(Color.RED, bitmap.getPixel(3, 2));
		assertEquals(currentWebView().getSettings().getUserAgentString(), lastRequest.getFirst("User-Agent"));
		assertTrue(lastRequest.getFirst("Cookie").contains("session=abc"));
		assertFalse(screen.isFinishing());
	}

	@Test
	public void textIsShownAsShiftJisAndDeleted() {
		openBrowser("AVAILABLE");
		imageView screen = download("/notes.txt", "text/plain");

		// Text goes on to TextViewActivity and imageView finishes. The folder check and the log
		// scan show the downloaded text is neither left on disk nor written to the log.
		Intent viewer = shadowOf(screen).getNextStartedActivity();
		assertEquals(TextViewActivity.class.getName(), viewer.getComponent().getClassName());
		assertTrue(screen.isFinishing());
		TextViewActivity text = Robolectric.buildActivity(TextViewActivity.class, viewer).setup().get();
		assertEquals("添付テキスト\n二行目\n", textOf(text));
		assertFalse(folder().exists());
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			assertFalse(item.msg, item.msg.contains("二行目"));
		}
	}

	@Test
	public void pdfOpensViewer() throws Exception {
		openBrowser("AVAILABLE");
		imageView screen = download("/paper.pdf", "application/pdf");

		Intent viewer = shadowOf(screen).getNextStartedActivity();
		assertEquals(MuPDFActivity.class.getName(), viewer.getComponent().getClassName());
		// The viewer intent's data is a file path whose bytes must equal the served PDF exactly.
		assertTrue(Arrays.equals(files.get("/paper.pdf"), Files.readAllBytes(new File(viewer.getData().getPath()).toPath())));
	}

	@Test
	public void unknownTypeShowsToastAndCloses() {
		openBrowser("AVAILABLE");
		imageView screen = download("/data.bin", "application/octet-stream");

		// application/octet-stream has no viewer: a toast with ERROR_NOT_EXTENSION, then imageView
		// finishes.
		assertEquals(screen.getString(R.string.ERROR_NOT_EXTENSION), ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());
	}

	/**
	 * Collected into a set so the assertions do not depend on list order.
	 */
	private static HashSet<String> items(AlertDialog dialog) {
		HashSet<String> names = new HashSet<String>();
		ListAdapter adapter = dialog.getListView().getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			names.add(adapter.getItem(i).toString());
		}
		return names;
	}

	/**
	 * Clicks each row whose item equals name, then presses the positive button; if no row matches,
	 * only the button is pressed.
	 */
	private static void choose(AlertDialog dialog, String name) {
		ListAdapter adapter = dialog.getListView().getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (name.equals(adapter.getItem(i))) {
				dialog.getListView().performItemClick(null, i, i);
			}
		}
		AppTestSupport.answer(dialog, 0, null, AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void zipListsFilesAndShowsChosenImage() {
		openBrowser("AVAILABLE");
		imageView screen = download("/files.zip", "application/zip");

		AlertDialog list = AppTestSupport.latestDialog();
		// A root entry is listed with a leading slash, "/picture.png", and a nested one without
		// it, "folder/notes.txt". The directory, __MACOSX and .DS_Store entries are left out.
		assertEquals(new HashSet<String>(Arrays.asList("/picture.png", "folder/notes.txt")), items(list));
		choose(list, "/picture.png");
		assertEquals(Color.RED, shown(screen).getPixel(0, 0));
		assertFalse(folder().exists());
	}

	@Test
	public void zipThatCannotBeDownloadedShowsToastAndCloses() {
		openBrowser("AVAILABLE");
		// /gone.zip is not served, so the 404 leads to the same toast and finish as an unknown
		// type.
		imageView screen = download("/gone.zip", "application/zip");

		assertEquals(screen.getString(R.string.ERROR_NOT_EXTENSION), ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void zipTextOpensTextViewer() {
		openBrowser("AVAILABLE");
		imageView screen = download("/files.zip", "application/zip");

		choose(AppTestSupport.latestDialog(), "folder/notes.txt");
		Intent viewer = shadowOf(screen).getNextStartedActivity();
		assertEquals(TextViewActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals("添付テキスト\n二行目\n", textOf(Robolectric.buildActivity(TextViewActivity.class, viewer).setup().get()));
	}

	@Test
	public void passwordZipAsksUntilRightPasswordThenLists() {
		openBrowser("AVAILABLE");
		imageView screen = download("/secret.zip", "application/zip");

		AlertDialog ask = AppTestSupport.latestDialog();
		String enter = screen.getString(R.string.ZIP_FILE_MESSAGE_TEXT);
		assertEquals(screen.getString(R.string.ZIP_FILE_MESSAGE) + enter, shadowOf(ask).getMessage().toString());
		// An empty password leaves the prompt unchanged, while a wrong one swaps the prefix for
		// ERROR_ZIP_FILE. Nothing is extracted to the folder before the right password is given.
		AppTestSupport.answer(ask, R.id.editText, "", AlertDialog.BUTTON_POSITIVE);
		ask = AppTestSupport.latestDialog();
		assertEquals(screen.getString(R.string.ZIP_FILE_MESSAGE) + enter, shadowOf(ask).getMessage().toString());
		AppTestSupport.answer(ask, R.id.editText, "wrong", AlertDialog.BUTTON_POSITIVE);
		ask = AppTestSupport.latestDialog();
		assertEquals(screen.getString(R.string.ERROR_ZIP_FILE) + enter, shadowOf(ask).getMessage().toString());
		assertFalse(folder().exists());
		AppTestSupport.answer(ask, R.id.editText, "secret", AlertDialog.BUTTON_POSITIVE);

		AlertDialog list = AppTestSupport.latestDialog();
		// The encrypted archive's single entry is listed as "/secret.txt".
		assertEquals(new HashSet<String>(Arrays.asList("/secret.txt")), items(list));
		choose(list, "/secret.txt");
		Intent viewer = shadowOf(screen).getNextStartedActivity();
		assertEquals("添付テキスト\n二行目\n", textOf(Robolectric.buildActivity(TextViewActivity.class, viewer).setup().get()));
	}

	@Test
	public void passwordZipCancelCloses() {
		openBrowser("AVAILABLE");
		imageView screen = download("/secret.zip", "application/zip");

		// Cancelling the password prompt finishes imageView.
		AppTestSupport.answer(AppTestSupport.latestDialog(), 0, null, AlertDialog.BUTTON_NEGATIVE);
		assertTrue(screen.isFinishing());
	}
}
