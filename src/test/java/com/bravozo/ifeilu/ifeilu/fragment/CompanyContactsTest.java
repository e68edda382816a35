/*
 * Robolectric tests drive the company page of MainActivity opened on tab index 2, checking joining
 * companies, the list, card search and the long-press menu. Every test first calls the inherited
 * loggedIn, and all of them share state through the IfeiluPreference and DataBaseDataManager
 * singletons, keyed by PHONE. The helpers must run in order: contactsTab opens the screen, join
 * relies on the add-company footer being the list's last row, and companyPage waits for the
 * server's verdict on a stale company before it joins company 12.
 */
package com.bravozo.ifeilu.ifeilu.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.bravozo.ifeilu.ifeilu.ContactsTestCase;
import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.activity.MainActivity;
import com.bravozo.ifeilu.ifeilu.activity.contact.AddCompanyActivity;
import com.bravozo.ifeilu.ifeilu.activity.contact.CompanyListActivity;
import com.bravozo.ifeilu.ifeilu.activity.contact.PersonDetailActivity;
import com.bravozo.ifeilu.ifeilu.db.DataBaseDataManager;
import com.bravozo.ifeilu.ifeilu.util.IfeiluPreference;

/** The contacts tab's company page: joining companies, their list, searching their cards and their menu. */
public class CompanyContactsTest extends ContactsTestCase {

	/**
	 * Builds and sets up MainActivity with the "tab" extra 2, which the tests expect to show the
	 * contacts tab's company page.
	 */
	private ActivityController<MainActivity> contactsTab() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
				new Intent(app, MainActivity.class).putExtra("tab", 2)).setup();
		// Runs work posted to the main looper during setup, so the list's first load is in place
		// before any view is read.
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	/** Opens the add-company screen from the list's footer and taps the company at this place of its list. */
	private void join(MainActivity main, int company) throws Exception {
		ListView list = (ListView) main.findViewById(R.id.list_fragment_companylist);
		// The add-company footer is the list's last row, so with two joined companies and the
		// footer the count is 3 and this taps position 2.
		tapRow(list, list.getAdapter().getCount() - 1);
		// Robolectric only records the started intent, so the add-company screen is built by hand
		// from that intent.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(AddCompanyActivity.class.getName(), intent.getComponent().getClassName());
		final AddCompanyActivity add = Robolectric.buildActivity(AddCompanyActivity.class, intent).setup().get();
		final ListView companies = (ListView) add.findViewById(R.id.addcom_list_lv);
		// The server's company list arrives asynchronously, and the adapter stays null until it
		// does.
		waitFor("the server's companies", () -> companies.getAdapter() != null);
		assertEquals("示例科技有限公司", text(companies, 0, R.id.addcomName_tv));
		assertEquals("远航物流有限公司", text(companies, 1, R.id.addcomName_tv));
		tapRow(companies, company);
		// The add screen finishes itself once the join completes, so isFinishing marks the point
		// after which the preference and database hold the new company.
		waitFor("joining", () -> add.isFinishing());
	}

	@Test
	public void joinedCompaniesAreTickedAndTheOneWithMyCardBecomesCurrent() throws Exception {
		loggedIn();
		ActivityController<MainActivity> controller = contactsTab();
		MainActivity main = controller.get();
		IfeiluPreference pref = IfeiluPreference.getInstance(app);
		// Joining a company without the user's card leaves no current company.
		join(main, 1);
		assertEquals("0", pref.getCompany(PHONE));
		DataBaseDataManager db = DataBaseDataManager.getInstance(app);
		// The company joined from row 1 is stored under cId "21", and two of its cards are saved
		// locally for these arguments.
		Cursor cards = db.getCardByparentID("21", PHONE, "cd02");
		assertEquals(2, cards.getCount());
		cards.close();

		join(main, 0);
		// Joining row 0 makes company "12" current with key "ab01", replacing the earlier "0".
		assertEquals("12", pref.getCompany(PHONE));
		assertEquals("ab01", pref.getKey(PHONE));
		// Pausing and resuming makes the fragment reload its list. Without this the adapter keeps
		// its earlier rows.
		controller.pause().resume();
		final ListView list = (ListView) main.findViewById(R.id.list_fragment_companylist);
		waitFor("both companies listed", () -> list.getAdapter().getCount() == 3);
		assertEquals("示例科技有限公司", text(list, 1, R.id.comp_name));
		// Row 1 shows company 12 with 3 people and card id "1".
		assertEquals("3", text(list, 1, R.id.comp_count));
		assertEquals("1", text(list, 1, R.id.comp_card_id));

		// A second visit shows the joined companies ticked; tapping one does nothing.
		tapRow(list, 2);
		AddCompanyActivity again = Robolectric.buildActivity(AddCompanyActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		final ListView companies = (ListView) again.findViewById(R.id.addcom_list_lv);
		waitFor("the server's companies", () -> companies.getAdapter() != null);
		assertEquals(View.VISIBLE, row(companies, 0).findViewById(R.id.addcomCheck_iv).getVisibility());
		assertEquals(View.VISIBLE, row(companies, 1).findViewById(R.id.addcomCheck_iv).getVisibility());
	}

	/**
	 * Scans every company saved for PHONE and returns the cState of the last row whose cId
	 * matches, or null when none does. The cursor is closed before returning.
	 */
	private String state(String cid) {
		Cursor c = DataBaseDataManager.getInstance(app).getAllCompany(PHONE);
		String state = null;
		while (c.moveToNext())
			if (cid.equals(c.getString(c.getColumnIndex("cId"))))
				state = c.getString(c.getColumnIndex("cState"));
		c.close();
		return state;
	}

	/**
	 * The company list after joining company 12 (row 1), below a company joined earlier that the server no longer
	 * has (row 0), with the add-company footer last.
	 */
	private MainActivity companyPage() throws Exception {
		loggedIn();
		// A locally saved company "99" with state "0". Once the tab opens, the server's answer
		// turns it into "3", which the list shows as "企业未找到".
		ContentValues gone = new ContentValues();
		gone.put("cId", "99");
		gone.put("cKey", "zz99");
		gone.put("uPhone", PHONE);
		gone.put("cName", "已注销公司");
		gone.put("cState", "0");
		DataBaseDataManager.getInstance(app).saveCompany(gone, PHONE, "zz99");
		ActivityController<MainActivity> controller = contactsTab();
		// Waiting for the state change keeps the later join from racing the server's reply about
		// company 99.
		waitFor("the server's answer on the gone company", () -> "3".equals(state("99")));
		join(controller.get(), 0);
		controller.pause().resume();
		final ListView list = (ListView) controller.get().findViewById(R.id.list_fragment_companylist);
		waitFor("both companies listed", () -> list.getAdapter().getCount() == 3);
		return controller.get();
	}

	@Test
	public void companyRowsOpenTheirDirectoryAndSearchFindsCards() throws Exception {
		MainActivity main = companyPage();
		final ListView list = (ListView) main.findViewById(R.id.list_fragment_companylist);
		assertEquals("企业未找到", text(list, 0, R.id.comp_state_bottom));
		// Tapping a company that is not found only raises a toast and opens no directory.
		tapRow(list, 0);
		assertEquals("企业未找到", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());

		tapRow(list, 1);
		Intent company = shadowOf(main).getNextStartedActivity();
		assertEquals(CompanyListActivity.class.getName(), company.getComponent().getClassName());
		assertEquals("12", company.getStringExtra("cId"));
		// The directory is opened with the company id, the card id "1" and the company key.
		assertEquals("1", company.getStringExtra("id"));
		assertEquals("ab01", company.getStringExtra("key"));

		// "zw" finds exactly one card, 张伟, listed with its company name in the group field.
		type(main, R.id.company_search_et, "zw");
		waitFor("the found card", () -> list.getAdapter().getCount() == 1);
		assertEquals("张伟", text(list, 0, R.id.card_name));
		assertEquals("示例科技有限公司", text(list, 0, R.id.card_group_tv));
		tapRow(list, 0);
		Intent person = shadowOf(main).getNextStartedActivity();
		assertEquals(PersonDetailActivity.class.getName(), person.getComponent().getClassName());
		assertEquals("3", person.getStringExtra("id"));

		type(main, R.id.company_search_et, "研发");
		// A department row is awaited by its text rather than by a row count.
		waitFor("the found department", () -> "研发部".equals(text(list, 0, R.id.card_name)));
		tapRow(list, 0);
		Intent dept = shadowOf(main).getNextStartedActivity();
		assertEquals(CompanyListActivity.class.getName(), dept.getComponent().getClassName());
		assertEquals("2", dept.getStringExtra("id"));

		type(main, R.id.company_search_et, "nobody");
		waitFor("an empty search", () -> list.getAdapter().getCount() == 0);
		// Clearing the search brings back the two companies and the footer.
		main.findViewById(R.id.company_Search_clear).performClick();
		waitFor("the companies back", () -> list.getAdapter().getCount() == 3);

		// Without a network the footer only says so.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// Row 2 is the add-company footer.
		tapRow(list, 2);
		assertEquals("请先连接网络", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void companyMenuUpdatesCardsSetsTheDefaultNumberAndDeletes() throws Exception {
		MainActivity main = companyPage();
		final ListView list = (ListView) main.findViewById(R.id.list_fragment_companylist);
		final DataBaseDataManager db = DataBaseDataManager.getInstance(app);
		// Asking to update company 99 (row 0) only shows message4, and no cards are fetched for
		// it.
		longPressRow(list, 0);
		tapInDialog("更新通讯录");
		// The toast is posted to the main looper, so the looper is idled before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.mycen_update_progress_message4_str), ShadowToast.getTextOfLatestToast());

		// Company 12's local cards are deleted first, so the count of 3 afterwards shows that the
		// update downloaded them again.
		db.delAllCardByCid("12", PHONE, "ab01");
		longPressRow(list, 1);
		tapInDialog("更新通讯录");
		// the update runs on a thread, so the cards are counted once it has ended
		waitFor("the update's toast", () -> app.getString(R.string.mycen_update_progress_message2_str)
				.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(3, db.getPeopelCount("12", PHONE, "ab01"));

		longPressRow(list, 1);
		tapInDialog("设置主号码");
		AlertDialog numbers = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("当前主号码:手机1", shadowOf(numbers).getTitle());
		// Item 2 of the number dialog stores "shortNum" as company 12's default number field. The
		// dialog's title shows the previous choice, "手机1".
		shadowOf(numbers).clickOnItem(2);
		assertEquals("shortNum", IfeiluPreference.getInstance(app).getUserCompanyDefaultNumField(PHONE, "12", "ab01"));
		type(main, R.id.company_search_et, "zw");
		waitFor("the found card", () -> list.getAdapter().getCount() == 1);
		// With shortNum as the default, the found card 张伟 shows 601 as its number.
		assertEquals("601", text(list, 0, R.id.card_phone));
		main.findViewById(R.id.company_Search_clear).performClick();
		waitFor("the companies back", () -> list.getAdapter().getCount() == 3);

		longPressRow(list, 1);
		// Deleting company 12 leaves the stale company and the footer, removes its cards and sets
		// the current company back to "0".
		tapInDialog("删除该单位");
		waitFor("the company gone", () -> list.getAdapter().getCount() == 2);
		assertEquals(0, db.getPeopelCount("12", PHONE, "ab01"));
		assertEquals("0", IfeiluPreference.getInstance(app).getCompany(PHONE));
	}
}
