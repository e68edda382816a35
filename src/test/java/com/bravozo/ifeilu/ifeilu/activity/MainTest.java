/*
 * Tests MainActivity after a real login against the local server. Start extras "tab" and "url"
 * choose the pager page and raise an update dialog whose confirm opens the URL. Creating the
 * screen refreshes the video accounts and the stored company's status. Both a "dologout" broadcast
 * and a session replaced by a second login end in a warning dialog whose negative button clears
 * the session and returns to LoginActivity. loggedInWithCompany supplies the logged-in start
 * intent plus a joined company row, and confirmForcedLogout holds the checks shared by both logout
 * paths.
 */
package com.bravozo.ifeilu.ifeilu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.bravozo.ifeilu.ifeilu.AppTestCase;
import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.db.DataBaseDataManager;
import com.bravozo.ifeilu.ifeilu.util.HttpDataManager;
import com.bravozo.ifeilu.ifeilu.util.IfeiluPreference;

/** The main screen: its start extras, what it fetches on create, and the forced logout. */
public class MainTest extends AppTestCase {
	/**
	 * Every test logs in as this phone; the company row and the queries below are keyed by it.
	 */
	private static final String PHONE = "13800000001";

	/** Logs in and records company 12 as joined, as joining it does. */
	private Intent loggedInWithCompany() throws Exception {
		startServer();
		Intent main = login(PHONE, "abc123");
		// Company 12 is written with cHasNew "0", so a later "1" can only come from the status
		// check the screen makes.
		ContentValues company = new ContentValues();
		company.put("cId", "12");
		company.put("cKey", "ab01");
		company.put("uPhone", PHONE);
		company.put("cName", "示例科技有限公司");
		company.put("cHasNew", "0");
		company.put("cState", "0");
		DataBaseDataManager.getInstance(app).saveCompany(company, PHONE, "ab01");
		return main;
	}

	/**
	 * Reads cHasNew from the first company row for PHONE; with the single row from
	 * loggedInWithCompany, that is company 12. It expects at least one row to exist.
	 */
	private String companyHasNew() {
		Cursor c = DataBaseDataManager.getInstance(app).getAllCompany(PHONE);
		c.moveToFirst();
		String hasNew = c.getString(c.getColumnIndex("cHasNew"));
		c.close();
		return hasNew;
	}

	@Test
	public void extrasPickThePageAndOfferTheNewVersion() throws Exception {
		// Extra "tab" 2 should select pager item 2, and the "url" extra makes the screen offer the
		// update dialog.
		Intent intent = loggedInWithCompany().putExtra("tab", 2).putExtra("url", "http://localhost/new.apk");
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		assertEquals(2, ((ViewPager) main.findViewById(R.id.main_viewpager)).getCurrentItem());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.mycen_update_version_dialog_title_str), shadowOf(dialog).getTitle());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the work posted by the click run before the started activity
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent browser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://localhost/new.apk", browser.getDataString());
	}

	@Test
	public void onCreateFetchesVideoAccountsAndCompanyStatus() throws Exception {
		Intent intent = loggedInWithCompany();
		final DataBaseDataManager db = DataBaseDataManager.getInstance(app);
		db.saveCCI(new JSONArray(), PHONE);
		Robolectric.buildActivity(MainActivity.class, intent).setup();
		// The fetch completes after setup returns, so the count is polled until it reaches one.
		waitFor("video accounts", () -> db.getAllCCIs(PHONE).size() == 1);
		// The company's cards were never downloaded, so the server answers "needs update".
		waitFor("company status", () -> "1".equals(companyHasNew()));
	}

	private void confirmForcedLogout(MainActivity main) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A forced logout shows a dialog titled "警告". Its negative button is the one that confirms
		// the logout.
		assertEquals("警告", shadowOf(dialog).getTitle());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		IfeiluPreference pref = IfeiluPreference.getInstance(app);
		// After confirming, no session remains and the logout flag is set. The screen also starts
		// LoginActivity and finishes itself.
		assertFalse(pref.containSession());
		assertTrue(pref.getIsLogout());
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	@Test
	public void logoutBroadcastForcesLogout() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class, loggedInWithCompany()).setup().get();
		// The action "dologout" with extra doST "out" triggers the warning. It appears
		// asynchronously, hence the wait on its title.
		app.sendBroadcast(new Intent("dologout").putExtra("doST", "out"));
		waitFor("the warning", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "警告".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		confirmForcedLogout(main);
	}

	@Test
	public void sessionReplacedElsewhereForcesLogout() throws Exception {
		Intent intent = loggedInWithCompany();
		// A second login for the same phone gets a new session from the server, so the one stored
		// at the first login is no longer current. Building MainActivity afterwards leads to the
		// same warning.
		HttpDataManager.getInstance(app).appuserLogin(PHONE, "abc123"); // the same account on another phone
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		waitFor("the warning", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "警告".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		confirmForcedLogout(main);
	}
}
