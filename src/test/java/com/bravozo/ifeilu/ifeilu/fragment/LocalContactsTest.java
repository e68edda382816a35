/*
 * Robolectric tests cover the contacts tab's local page: the phone contacts added to the inherited
 * fake provider, copied in, listed, searched, opened, edited, deleted and picked for group SMS or
 * bulk deletion. localPage sets up most tests. It logs in, adds 张三 and Alice, opens tab index 2,
 * switches to the local page and runs the edit dialog's "通讯录更新" copy, then waits for both rows.
 * The tests also check that the side bar's letter overlay stays single across recreation and that
 * a search closes the full list's cursor.
 */
package com.bravozo.ifeilu.ifeilu.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bravozo.ifeilu.ifeilu.ContactsTestCase;
import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.activity.ChooseContactsActivity;
import com.bravozo.ifeilu.ifeilu.activity.MainActivity;
import com.bravozo.ifeilu.ifeilu.activity.contact.ContactDetailActivity;
import com.bravozo.ifeilu.ifeilu.adapter.ContactListCursorAdapter;
import com.bravozo.ifeilu.ifeilu.dao.ContactDao;
import com.bravozo.ifeilu.ifeilu.db.DataBaseDataManager;

/** The contacts tab's local page: the phone's contacts copied, listed, searched and opened. */
public class LocalContactsTest extends ContactsTestCase {

	/** The contacts tab on its local page, with the phone's contacts copied in by its update button. */
	private MainActivity localPage() throws Exception {
		loggedIn();
		// The numbers are entered with spaces and dashes. The list shows digits only, while group
		// SMS uses them as entered.
		contacts.add("张三", "138 0000 1111");
		contacts.add("Alice", "139-0000-2222");
		MainActivity main = Robolectric.buildActivity(MainActivity.class,
				new Intent(app, MainActivity.class).putExtra("tab", 2)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(R.id.fragment_contact_local).performClick();
		main.findViewById(R.id.contacts_edit_tv).performClick();
		tapInDialog("通讯录更新");
		final ListView list = (ListView) main.findViewById(R.id.list_fragment_contactlist);
		// The copy runs asynchronously, so the page is ready only when both rows are listed.
		waitFor("the copied contacts", () -> list.getAdapter().getCount() == 2);
		return main;
	}

	@Test
	public void refreshedContactsAreListedByPinyinSearchedAndOpened() throws Exception {
		MainActivity main = localPage();
		ListView list = (ListView) main.findViewById(R.id.list_fragment_contactlist);
		EditText search = (EditText) main.findViewById(R.id.contacts_search_et);
		// The search hint shows the total number of contacts.
		assertEquals("搜索|共2个联系人", search.getHint().toString());
		// Rows are sorted by the first letter of the name or its pinyin, so Alice (A) comes before
		// 张三 (Z).
		assertEquals("Alice", text(list, 0, R.id.contact_name));
		assertEquals("A", text(list, 0, R.id.contact_alpha));
		assertEquals("Z", text(list, 1, R.id.contact_alpha));
		// Touching the bar's last letter shows it over the list.
		View bar = main.findViewById(R.id.sideBar);
		// Pressing one pixel above the bar's bottom edge selects its last letter.
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, bar.getHeight() - 1, 0));
		TextView overlay = null;
		// The overlay lives in the window manager rather than the layout, so the last visible
		// TextView there is taken as the overlay.
		for (View shown : ((ShadowWindowManagerImpl) Shadow.extract(main.getSystemService(Context.WINDOW_SERVICE))).getViews())
			if (shown instanceof TextView && shown.getVisibility() == View.VISIBLE)
				overlay = (TextView) shown;
		assertEquals("Z", overlay.getText().toString());

		// Three kinds of search each find 张三: pinyin initials "zs", their T9 keys "97" (z=9, s=7),
		// and a piece of the digits-only number 13800001111.
		for (String query : new String[] { "zs", "97", "0000111" }) {
			type(main, R.id.contacts_search_et, query);
			waitFor("search " + query, () -> list.getAdapter().getCount() == 1);
			assertEquals("张三", text(list, 0, R.id.contact_name));
			assertEquals("13800001111", text(list, 0, R.id.contact_number));
		}
		tapRow(list, 0);
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertEquals(ContactDetailActivity.class.getName(), detail.getComponent().getClassName());

		type(main, R.id.contacts_search_et, "nobody");
		waitFor("an empty search", () -> list.getAdapter().getCount() == 0);
	}

	/** The letter overlays the main screen has in its window manager. */
	private static int overlays(MainActivity main) {
		// Counts every TextView in the window manager, hidden or shown, so a leftover overlay from
		// a destroyed view would raise the count above 1.
		int count = 0;
		for (View shown : ((ShadowWindowManagerImpl) Shadow.extract(main.getSystemService(Context.WINDOW_SERVICE))).getViews())
			if (shown instanceof TextView)
				count++;
		return count;
	}

	@Test
	public void aRecreatedListKeepsOneLetterOverlay() throws Exception {
		loggedIn();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
				new Intent(app, MainActivity.class).putExtra("tab", 2)).setup();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, overlays(controller.get()));
		// The view is destroyed and made again, as on a rotation: its overlay goes with it.
		controller.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, overlays(controller.get()));
	}

	@Test
	public void aSearchClosesTheFullListsCursor() throws Exception {
		MainActivity main = localPage();
		ListView list = (ListView) main.findViewById(R.id.list_fragment_contactlist);
		// The full list's cursor is taken before searching, so that afterwards its closed state
		// can be checked.
		Cursor full = ((ContactListCursorAdapter) list.getAdapter()).getCursor();
		type(main, R.id.contacts_search_et, "zs");
		waitFor("the search", () -> list.getAdapter().getCount() == 1);
		assertTrue("the full list's cursor is closed", full.isClosed());
	}

	@Test
	public void addEditAndDeleteAContactFromTheList() throws Exception {
		MainActivity main = localPage();
		main.findViewById(R.id.contacts_add_tv).performClick();
		assertEquals(Intent.ACTION_INSERT, shadowOf(main).getNextStartedActivity().getAction());

		final ListView list = (ListView) main.findViewById(R.id.list_fragment_contactlist);
		// Row 1 is 张三, and its hidden id field supplies the id in the edit URI.
		String id = text(list, 1, R.id.contactList_id);
		longPressRow(list, 1);
		tapInDialog(app.getString(R.string.contact_long_click_btn1));
		Intent edit = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, edit.getAction());
		assertEquals("content://com.android.contacts/contacts/" + id, edit.getDataString());

		longPressRow(list, 1);
		tapInDialog(app.getString(R.string.contact_long_click_btn2));
		waitFor("the deleted contact gone", () -> list.getAdapter().getCount() == 1);
		assertEquals("Alice", text(list, 0, R.id.contact_name));
		// The deletion reaches the phone's contacts, not only the list.
		assertEquals(1, ContactDao.getInstance().getAllContacts(app).size());
	}

	/** Opens the picker the edit dialog's button starts, and waits for its rows. */
	private ChooseContactsActivity picker(MainActivity main, int button) throws Exception {
		main.findViewById(R.id.contacts_edit_tv).performClick();
		tapInDialog(app.getString(button));
		// The picker is built by hand from the intent the edit dialog started.
		final ChooseContactsActivity picker = Robolectric.buildActivity(ChooseContactsActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		waitFor("the picker's rows", () -> ((ListView) picker.findViewById(R.id.cc_list_lv)).getAdapter() != null);
		return picker;
	}

	@Test
	public void groupSmsToChosenNumbersAndBulkDelete() throws Exception {
		MainActivity main = localPage();
		ChooseContactsActivity sms = picker(main, R.string.contacts_edit_dialog_btn1_str);
		ListView numbers = (ListView) sms.findViewById(R.id.cc_list_lv);
		sms.findViewById(R.id.ccEnsure_btn).performClick();
		// Confirming with nothing chosen shows a toast and starts nothing.
		assertEquals(app.getString(R.string.cc_exception_str2), ShadowToast.getTextOfLatestToast());
		tapRow(numbers, 0);
		tapRow(numbers, 1);
		// The button shows chosen over total, here 2 of 2.
		assertEquals("确定(2/2)", ((TextView) sms.findViewById(R.id.ccEnsure_btn)).getText().toString());
		sms.findViewById(R.id.ccEnsure_btn).performClick();
		Intent compose = shadowOf(sms).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, compose.getAction());
		// The numbers are joined with ";" in row order, Alice first, as they were entered.
		assertEquals("smsto:139-0000-2222;138 0000 1111", compose.getDataString());

		final ChooseContactsActivity delete = picker(main, R.string.contacts_edit_dialog_btn2_str);
		// Choosing all rows and confirming deletes every contact, both from the phone and from the
		// app's local copy.
		delete.findViewById(R.id.cc_checkAll_tv).performClick();
		delete.findViewById(R.id.ccEnsure_btn).performClick();
		waitFor("the deletion", () -> delete.isFinishing());
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertEquals(0, ContactDao.getInstance().getAllContacts(app).size());
		assertEquals(0, DataBaseDataManager.getInstance(app).getAllLocalPhone().getCount());
	}
}
