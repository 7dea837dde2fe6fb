/*
 * Drives the bookmark screens under Robolectric the way a signed-in user reaches them from the
 * browser's options menu. Each test sets the sign-in globals in BundleContents, starts
 * BrowserActivity with a password extra, then clicks menu items or list rows and builds whichever
 * activity the previous screen started from its Intent. Helpers find the WebView by walking the
 * view tree, read list rows through the adapter's toString, and read or write an account's
 * bookmark database through MyDBHelper. When a screen sends the user back, the earlier screens are
 * stopped and later restarted so their return path runs, and only then are the loaded URL, rows or
 * finishing state checked.
 */
package jp.calrarel.SecurityBrowserForCloud.FAVO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.calrarel.SecurityBrowserForCloud.AccountActivity;
import jp.calrarel.SecurityBrowserForCloud.AccountListActivity;
import jp.calrarel.SecurityBrowserForCloud.AppTestSupport;
import jp.calrarel.SecurityBrowserForCloud.CSI.BundleContents;
import jp.calrarel.SecurityBrowserForCloud.DB.Favorite;
import jp.calrarel.SecurityBrowserForCloud.DB.MyDBHelper;
import jp.calrarel.SecurityBrowserForCloud.DB.UserDB;
import jp.calrarel.SecurityBrowserForCloud.DB.UserInformation;
import jp.calrarel.SecurityBrowserForCloud.FavoriteLoadURL;
import jp.calrarel.SecurityBrowserForCloud.R;
import jp.calrarel.SecurityBrowserForCloud.WEB.BrowserActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Bookmarks reached from the browser's menu, as a signed-in user uses them. */
@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {

	/**
	 * Account string used both as BundleContents.USERPOSITION and as the account argument to
	 * MyDBHelper, so bookmarks saved in the browser must show up in stored(ACCOUNT) and not under
	 * another account such as "4".
	 */
	static final String ACCOUNT = "3";

	FavoriteLoadURL app;
	/**
	 * Kept as a field so tests can pause, stop and later restart the browser after moving to other
	 * screens.
	 */
	ActivityController<BrowserActivity> browser;

	@Before
	public void signedIn() {
		// Cast so that CheckNull and getState, which belong to FavoriteLoadURL, can be called.
		app = (FavoriteLoadURL) AppTestSupport.app();
		// What MainActivity and FavoriteLoadURL.setLodinAPIValue leave after the service's answer
		BundleContents.USERPOSITION = ACCOUNT;
		BundleContents.SSODEVICE = "https://sso.example.com/sso";
		BundleContents.SSOPOSTDATA = "id=1";
		// Empty here means personal bookmarks are allowed; the forbidden test replaces it with
		// "FORBIDDEN" before opening the browser.
		BundleContents.FORBIDDENBOOKMARK = "";
		// Both shared lists start from whatever CheckNull returns for null, which
		// noSharedBookmarksListsNothing shows gives a shared folder with no rows.
		BundleContents.SHAREDBMURL = app.CheckNull(null);
		BundleContents.SHAREDBMNAME = app.CheckNull(null);
	}

	/** Starts the browser as MainActivity does after sign-in. */
	BrowserActivity openBrowser() {
		Intent intent = new Intent(app, BrowserActivity.class);
		Bundle extras = new Bundle();
		extras.putString("Pass", "pw");
		intent.putExtras(extras);
		// setup() takes the activity through create, start, resume and visible, so the options
		// menu and the tab's WebView exist before any test touches them.
		browser = Robolectric.buildActivity(BrowserActivity.class, intent).setup();
		return browser.get();
	}

	/**
	 * Depth-first search returning the first WebView in child order, or null when the tree holds
	 * none.
	 */
	static WebView webView(View v) {
		if (v instanceof WebView) return (WebView) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				WebView w = webView(((ViewGroup) v).getChildAt(i));
				if (w != null) return w;
			}
		}
		return null;
	}

	/** The tab shows a page: the WebView has its URL and the tab's WebChromeClient gets its title. */
	static void showPage(BrowserActivity b, String url, String title) {
		WebView w = webView(b.getWindow().getDecorView());
		w.loadUrl(url);
		// The add screen takes its title from what the chrome client received, so the title is
		// delivered here by calling the tab's WebChromeClient directly.
		shadowOf(w).getWebChromeClient().onReceivedTitle(w, title);
	}

	static MenuItem menuItem(Activity a, int titleId) {
		Menu menu = shadowOf(a).getOptionsMenu();
		// The menu is prepared first so items hidden for the current state, such as add when
		// bookmarks are forbidden, are already invisible when searched.
		a.onPrepareOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// Only a visible item whose title equals the resource string matches; returning null
			// for no match is what the forbidden test asserts.
			if (item.isVisible() && a.getString(titleId).contentEquals(item.getTitle())) return item;
		}
		return null;
	}

	/** Clicks the menu item and starts the screen it asks for. */
	<T extends Activity> ActivityController<T> choose(Activity from, int titleId, Class<T> screen) {
		from.onOptionsItemSelected(menuItem(from, titleId));
		return next(from, screen);
	}

	/**
	 * Takes the next Intent the screen started from Robolectric's queue, fails if it targets
	 * another class, and builds that class from the same Intent so its extras arrive.
	 */
	static <T extends Activity> ActivityController<T> next(Activity from, Class<T> screen) {
		Intent started = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(screen, started).setup();
	}

	static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.FavoriteFolderListView);
	}

	static List<String> rows(Activity a) {
		ListView lv = list(a);
		List<String> out = new ArrayList<String>();
		// Each row's text is the adapter item's toString, so the shared list gives names and the
		// personal list gives titles.
		for (int i = 0; i < lv.getAdapter().getCount(); i++) out.add(lv.getAdapter().getItem(i).toString());
		return out;
	}

	static void pick(Activity a, int row) {
		ListView lv = list(a);
		// Clicks with no child view; position and id are both the row index.
		lv.performItemClick(null, row, row);
	}

	static List<String> stored(String account) {
		// Opens the account's database with the same "NEW" argument that store uses; selectAll
		// order is the order the tests expect, e.g. Wiki before Docs.
		MyDBHelper helper = new MyDBHelper(AppTestSupport.app(), "NEW", account);
		List<String> out = new ArrayList<String>();
		// Each row is reduced to "title url" so one string comparison checks both fields.
		for (Favorite f : helper.selectAll()) out.add(f.getTitle() + " " + f.getUrl());
		// Closed after every read so the app's own helpers and later reads see the database fresh.
		helper.close();
		return out;
	}

	static void store(String account, String title, String url) {
		Favorite f = new Favorite();
		f.setTitle(title);
		f.setUrl(url);
		// Writes straight into the account's database before the browser opens, so the personal
		// folder has rows to show.
		MyDBHelper helper = new MyDBHelper(AppTestSupport.app(), "NEW", account);
		helper.insert(f);
		helper.close();
	}

	static String text(Activity a, int id) {
		return ((EditText) a.findViewById(id)).getText().toString();
	}

	@Test
	public void addBookmarkStoresThePageInTheAccountsDatabase() {
		BrowserActivity b = openBrowser();
		showPage(b, "https://www.example.com/news", "News");

		// The add screen comes prefilled with the page's title and URL given to showPage.
		FavoriteAddView add = choose(b, R.string.BROWSER_MENU_BOOKMARK_ADD, FavoriteAddView.class).get();
		assertEquals("News", text(add, R.id.TitleEditText));
		assertEquals("https://www.example.com/news", text(add, R.id.UrlEditText));
		add.findViewById(R.id.favoriteadd_save_button).performClick();

		assertTrue(add.isFinishing());
		assertEquals(Arrays.asList("News https://www.example.com/news"), stored(ACCOUNT));
		// A second account's database stays empty, showing the row went only to the signed-in
		// account.
		assertEquals(0, stored("4").size());
	}

	@Test
	public void addBookmarkRefusesAnEmptyFieldAndCancelStoresNothing() {
		BrowserActivity b = openBrowser();
		showPage(b, "https://www.example.com/news", "News");
		FavoriteAddView add = choose(b, R.string.BROWSER_MENU_BOOKMARK_ADD, FavoriteAddView.class).get();

		((EditText) add.findViewById(R.id.TitleEditText)).setText("");
		// An empty title must raise the ERROR_FAVORITE dialog instead of saving.
		add.findViewById(R.id.favoriteadd_save_button).performClick();
		AlertDialog error = AppTestSupport.latestDialog();
		assertEquals(add.getString(R.string.ERROR_FAVORITE), shadowOf(error).getMessage().toString());
		AppTestSupport.answer(error, 0, null, AlertDialog.BUTTON_POSITIVE);
		// After the error is dismissed the add screen stays open for correction.
		assertFalse(add.isFinishing());

		((EditText) add.findViewById(R.id.TitleEditText)).setText("News");
		((EditText) add.findViewById(R.id.UrlEditText)).setText("");
		add.findViewById(R.id.favoriteadd_save_button).performClick();
		// An empty URL is refused too: the screen does not finish.
		assertFalse(add.isFinishing());

		add.findViewById(R.id.favoriteadd_cancle_button).performClick();
		assertTrue(add.isFinishing());
		// Cancel finishes without writing, so neither refused save left a row.
		assertEquals(0, stored(ACCOUNT).size());
	}

	@Test
	public void forbiddenPersonalBookmarksHideAddAndThePersonalFolder() {
		BundleContents.FORBIDDENBOOKMARK = "FORBIDDEN";
		BrowserActivity b = openBrowser();

		// With personal bookmarks forbidden the add item is hidden, so menuItem finds nothing.
		assertNull(menuItem(b, R.string.BROWSER_MENU_BOOKMARK_ADD));
		FavoriteFolderActivity folder = choose(b, R.string.BROWSER_MENU_BOOKMARK, FavoriteFolderActivity.class).get();
		// The folder then lists the shared folder alone.
		assertEquals(Arrays.asList(b.getString(R.string.FAVORITE_SHARE_BOOKMARK)), rows(folder));
	}

	@Test
	public void sharedBookmarkOpensInTheBrowser() {
		// Names and URLs are parallel lists, so picking row 1 ("Mail") should load the second URL.
		BundleContents.SHAREDBMURL = app.CheckNull(new ArrayList<String>(Arrays.asList("https://a.example.com/", "https://b.example.com/")));
		BundleContents.SHAREDBMNAME = app.CheckNull(new ArrayList<String>(Arrays.asList("Portal", "Mail")));
		BrowserActivity b = openBrowser();
		ActivityController<FavoriteFolderActivity> folder = choose(b, R.string.BROWSER_MENU_BOOKMARK, FavoriteFolderActivity.class);
		// With shared bookmarks present, row 0 is the shared folder and row 1 the personal folder.
		assertEquals(Arrays.asList(b.getString(R.string.FAVORITE_SHARE_BOOKMARK), b.getString(R.string.FAVORITE_PERSONAL_BOOKMARK)),
				rows(folder.get()));
		// The browser is stopped so that resuming it later runs its return path and loads the
		// chosen bookmark.
		browser.pause().stop();

		pick(folder.get(), 0);
		FavoriteShareActivity share = next(folder.get(), FavoriteShareActivity.class).get();
		folder.pause().stop();
		assertEquals(Arrays.asList("Portal", "Mail"), rows(share));
		pick(share, 1);

		// Choosing a shared bookmark finishes the share list; the folder then finishes when it
		// comes back to the front.
		assertTrue(share.isFinishing());
		folder.restart().start().resume();
		assertTrue(folder.get().isFinishing());
		browser.restart().start().resume();
		assertEquals("https://b.example.com/", shadowOf(webView(b.getWindow().getDecorView())).getLastLoadedUrl());
		// Once the browser has taken the URL, the application state reads back empty.
		assertEquals("", app.getState());
	}

	@Test
	public void noSharedBookmarksListsNothing() {
		BrowserActivity b = openBrowser();
		FavoriteFolderActivity folder = choose(b, R.string.BROWSER_MENU_BOOKMARK, FavoriteFolderActivity.class).get();
		// Row 0 is the shared folder even when there are no shared bookmarks.
		pick(folder, 0);
		assertEquals(0, rows(next(folder, FavoriteShareActivity.class).get()).size());
	}

	@Test
	public void personalBookmarkOpensInTheBrowser() {
		store(ACCOUNT, "Wiki", "https://wiki.example.com/");
		store(ACCOUNT, "Docs", "https://docs.example.com/");
		BrowserActivity b = openBrowser();
		FavoriteFolderActivity folder = choose(b, R.string.BROWSER_MENU_BOOKMARK, FavoriteFolderActivity.class).get();
		browser.pause().stop();
		// Row 1 opens the personal list from the account's database.
		pick(folder, 1);
		FavoriteListView personal = next(folder, FavoriteListView.class).get();
		assertEquals(Arrays.asList("Wiki", "Docs"), rows(personal));

		// Row 1 is Docs, so its URL is what the browser must load on return.
		pick(personal, 1);
		assertTrue(personal.isFinishing());
		browser.restart().start().resume();
		assertEquals("https://docs.example.com/", shadowOf(webView(b.getWindow().getDecorView())).getLastLoadedUrl());
	}

	@Test
	public void personalBookmarkEditAndDeleteShowOnReturn() {
		store(ACCOUNT, "Wiki", "https://wiki.example.com/");
		store(ACCOUNT, "Docs", "https://docs.example.com/");
		BrowserActivity b = openBrowser();
		FavoriteFolderActivity folder = choose(b, R.string.BROWSER_MENU_BOOKMARK, FavoriteFolderActivity.class).get();
		pick(folder, 1);
		ActivityController<FavoriteListView> personal = next(folder, FavoriteListView.class);
		ListView lv = list(personal.get());

		// A long press on row 1 (Docs) opens an item dialog; item 0 edits it and item 1 deletes
		// it.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 1, 1);
		shadowOf(AppTestSupport.latestDialog()).clickOnItem(0);
		FavoriteAddView edit = next(personal.get(), FavoriteAddView.class).get();
		// The list is stopped so its restart reloads rows after the edit.
		personal.pause().stop();
		assertEquals("Docs", text(edit, R.id.TitleEditText));
		// In edit mode the save button carries the DIALOG_BUTTON_SAVE label.
		assertEquals(edit.getString(R.string.DIALOG_BUTTON_SAVE), ((android.widget.Button) edit.findViewById(R.id.favoriteadd_save_button)).getText().toString());
		((EditText) edit.findViewById(R.id.TitleEditText)).setText("Manuals");
		edit.findViewById(R.id.favoriteadd_save_button).performClick();
		assertTrue(edit.isFinishing());
		personal.restart().start().resume();
		// The edit renames the row in place: the same URL, the same position, a new title.
		assertEquals(Arrays.asList("Wiki", "Manuals"), rows(personal.get()));
		assertEquals(Arrays.asList("Wiki https://wiki.example.com/", "Manuals https://docs.example.com/"), stored(ACCOUNT));

		// A long press on row 0 (Wiki) followed by item 1 deletes it, and the list updates without
		// a restart.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
		shadowOf(AppTestSupport.latestDialog()).clickOnItem(1);
		assertEquals(Arrays.asList("Manuals"), rows(personal.get()));
		assertEquals(Arrays.asList("Manuals https://docs.example.com/"), stored(ACCOUNT));
	}

	@Test
	public void deletingAnAccountDeletesItsBookmarks() {
		UserDB db = new UserDB(app);
		// Two accounts numbered 1 and 2; account 1 is the default, and each gets one bookmark in
		// the database named by its number.
		for (int n = 1; n <= 2; n++) {
			UserInformation user = new UserInformation(app);
			user.setAddress("user" + n + "@example.com");
			user.setTenant("example.com");
			user.setPasscheack(1);
			user.setPassword("");
			user.setCheackDefault(n == 1 ? 1 : 0);
			user.setNumber(n);
			db.insert(user);
			store("" + n, "Page" + n, "https://example.com/" + n);
		}
		db.close();
		AccountListActivity accounts = Robolectric.buildActivity(AccountListActivity.class).setup().get();
		// Picking row 1 and confirming delete must leave account "2" with no bookmarks while
		// account "1" keeps its single row.
		accounts.<ListView>findViewById(R.id.ListView).performItemClick(null, 1, 1);
		AccountActivity account = next(accounts, AccountActivity.class).get();
		account.findViewById(R.id.btnDelete).performClick();
		AppTestSupport.answer(AppTestSupport.latestDialog(), 0, null, AlertDialog.BUTTON_POSITIVE);

		assertTrue(account.isFinishing());
		assertEquals(0, stored("2").size());
		assertEquals(1, stored("1").size());
	}

	@Test
	public void bookmarkScreensCloseOnceTheBrowserHasSignedOut() {
		store(ACCOUNT, "Wiki", "https://wiki.example.com/");
		BrowserActivity b = openBrowser();
		List<ActivityController<? extends Activity>> screens = new ArrayList<ActivityController<? extends Activity>>();
		// Every bookmark screen is opened from one browser, add first, then the folder and both
		// lists reached from it.
		screens.add(choose(b, R.string.BROWSER_MENU_BOOKMARK_ADD, FavoriteAddView.class));
		ActivityController<FavoriteFolderActivity> folder = choose(b, R.string.BROWSER_MENU_BOOKMARK, FavoriteFolderActivity.class);
		screens.add(folder);
		pick(folder.get(), 0);
		screens.add(next(folder.get(), FavoriteShareActivity.class));
		// The same folder starts both lists; each next call takes the following Intent from its
		// queue.
		pick(folder.get(), 1);
		screens.add(next(folder.get(), FavoriteListView.class));
		for (ActivityController<? extends Activity> s : screens) {
			s.pause().stop();
			// Stopped but not finished, so each screen can later decide to close when it comes
			// back.
			assertFalse(s.get().isFinishing());
		}

		// Signing out, followed by destroying the browser, must close every bookmark screen the
		// next time it resumes.
		b.onOptionsItemSelected(menuItem(b, R.string.BROWSER_MENU_SIGN_OUT));
		browser.pause().stop().destroy();

		for (ActivityController<? extends Activity> s : screens) {
			s.restart().start().resume();
			// The message is the screen's class name, so a failure names the screen that stayed
			// open.
			assertTrue(s.get().getClass().getSimpleName(), s.get().isFinishing());
		}
	}
}
