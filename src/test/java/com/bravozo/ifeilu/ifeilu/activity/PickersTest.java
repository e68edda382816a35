/*
 * Tests the two pickers that other screens start for a result. ChooseFriendsActivity lists the
 * people of a joined company, filters them by the search field, and answers comma-led strings of
 * numbers and names. ChooseContactsActivity lists the phone's contacts and answers ArrayLists of
 * contact ids and names. The rows helper waits until a list holds an exact count, because the
 * lists fill after setup. loggedIn, joinCompany, contacts and PHONE are inherited.
 */
package com.bravozo.ifeilu.ifeilu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.bravozo.ifeilu.ifeilu.ContactsTestCase;
import com.bravozo.ifeilu.ifeilu.R;

/** The pickers other screens start for a result: company people, and the phone's contacts. */
public class PickersTest extends ContactsTestCase {

	/**
	 * Polls until the adapter exists and holds exactly count rows. Passing 0 checks that a search
	 * emptied the list.
	 */
	private static ListView rows(android.app.Activity picker, final int count) throws Exception {
		final ListView list = (ListView) picker.findViewById(R.id.cc_list_lv);
		waitFor(count + " rows", () -> list.getAdapter() != null && list.getAdapter().getCount() == count);
		return list;
	}

	@Test
	public void companyPeoplePickerSearchesAndAnswersNumbersAndNames() throws Exception {
		loggedIn();
		joinCompany(PHONE);
		ChooseFriendsActivity picker = Robolectric.buildActivity(ChooseFriendsActivity.class).setup().get();
		ListView people = rows(picker, 3);
		assertEquals("张伟", text(people, 0, R.id.ccName_tv));
		picker.findViewById(R.id.ccEnsure_btn).performClick();
		// Confirming with nobody picked only shows this toast.
		assertEquals("请先选择人员", ShadowToast.getTextOfLatestToast());

		type(picker, R.id.cc_search_et, "nobody");
		rows(picker, 0);
		// "ln" matches one person. That person is 李娜, as the later unpick of row 1 in the full
		// list shows.
		type(picker, R.id.cc_search_et, "ln");
		people = rows(picker, 1);
		tapRow(people, 0);
		picker.findViewById(R.id.ccSearch_clear).performClick();
		people = rows(picker, 3);
		tapRow(people, 1); // 李娜, picked in the search, is unpicked
		// The button shows picked over total. 0/3 proves that the pick made while filtered belongs
		// to the person, not the row position, and that a second tap unpicks.
		assertEquals("确定(0/3)", ((TextView) picker.findViewById(R.id.ccEnsure_btn)).getText().toString());
		tapRow(people, 1);
		tapRow(people, 2);
		assertEquals("确定(2/3)", ((TextView) picker.findViewById(R.id.ccEnsure_btn)).getText().toString());
		picker.findViewById(R.id.ccEnsure_btn).performClick();
		assertTrue(picker.isFinishing());
		// The company picker answers with result code 0; the contacts picker below answers with 1.
		assertEquals(0, shadowOf(picker).getResultCode());
		Intent result = shadowOf(picker).getResultIntent();
		// Every entry is preceded by a comma, so both strings start with one. Rows 1 and 2 give
		// 13800000002 李娜 and 13800000009 王芳.
		assertEquals(",13800000002,13800000009", result.getStringExtra("list"));
		assertEquals(",李娜,王芳", result.getStringExtra("names"));
	}

	@Test
	public void checkAllAnswersEveryonesNumberAndName() throws Exception {
		loggedIn();
		joinCompany(PHONE);
		ChooseFriendsActivity picker = Robolectric.buildActivity(ChooseFriendsActivity.class).setup().get();
		rows(picker, 3);
		picker.findViewById(R.id.cc_checkAll_tv).performClick();
		picker.findViewById(R.id.ccEnsure_btn).performClick();
		Intent result = shadowOf(picker).getResultIntent();
		// Check all picks all three rows, the logged-in user 13800000001 (张伟) included.
		assertEquals(",13800000001,13800000002,13800000009", result.getStringExtra("list"));
		assertEquals(",张伟,李娜,王芳", result.getStringExtra("names"));
	}

	@Test
	public void localContactsPickerAnswersContactIdsAndNames() throws Exception {
		loggedIn();
		contacts.add("Alice", "13900002222");
		// Alice is added first, yet row 1 of the two rows is 张三. The answer must hold the id that
		// add returned for 张三.
		String zhang = contacts.add("张三", "13800001111");
		ChooseContactsActivity picker = Robolectric.buildActivity(ChooseContactsActivity.class,
				new Intent(app, ChooseContactsActivity.class).putExtra("STATE", "3")).setup().get();
		assertEquals("选择成员", ((TextView) picker.findViewById(R.id.cc_Title_tv)).getText().toString());
		ListView list = rows(picker, 2);
		tapRow(list, 1);
		picker.findViewById(R.id.ccEnsure_btn).performClick();
		assertEquals(1, shadowOf(picker).getResultCode());
		Intent result = shadowOf(picker).getResultIntent();
		assertEquals(Arrays.asList(zhang), result.getStringArrayListExtra("list"));
		assertEquals(Arrays.asList("张三"), result.getStringArrayListExtra("names"));
	}
}
