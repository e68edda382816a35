/*
 * Walks CompanyListActivity through company 12 level by level: the top level, a department opened
 * from its row, a search inside that department, a department SMS, and the cancel button back up
 * and out. cards() waits for the list to hold a given count, so every level change is followed by
 * a call to it. Calls, person details and SMS are checked through the intents the screens start.
 */
package com.bravozo.ifeilu.ifeilu.activity.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.bravozo.ifeilu.ifeilu.ContactsTestCase;
import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.activity.ChooseCardActivity;

/** Browsing a company's directory level by level, as a company row of the contacts tab opens it. */
public class CompanyBrowseTest extends ContactsTestCase {

	/**
	 * Waits until the card list's adapter holds exactly count rows, then returns the list.
	 */
	private ListView cards(CompanyListActivity company, final int count) throws Exception {
		final ListView list = (ListView) company.findViewById(R.id.card_list_lv);
		waitFor(count + " cards", () -> list.getAdapter().getCount() == count);
		return list;
	}

	@Test
	public void departmentsOpenLevelsSearchCallsAndDepartmentSms() throws Exception {
		loggedIn();
		joinCompany(PHONE);
		CompanyListActivity company = Robolectric.buildActivity(CompanyListActivity.class,
				new Intent(app, CompanyListActivity.class).putExtra("cId", "12").putExtra("id", "1")
						.putExtra("name", "示例科技有限公司").putExtra("key", "ab01")).setup().get();
		// The top level shows one person and one department.
		ListView top = cards(company, 2);
		assertEquals("王芳", text(top, 0, R.id.card_name));
		assertEquals("研发部", text(top, 1, R.id.card_name));
		// A colleague's number offers the ways to call.
		row(top, 0).findViewById(R.id.card_phone).performClick();
		// Choosing 普通电话 starts ACTION_CALL with the colleague's number.
		tapInDialog("普通电话");
		Intent call = shadowOf(company).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13800000009", call.getDataString());

		tapRow(top, 1);
		// The main looper is idled so work posted by the row tap runs before the new level is
		// counted.
		shadowOf(Looper.getMainLooper()).idle();
		ListView dept = cards(company, 2);
		assertEquals("研发部", ((TextView) company.findViewById(R.id.card_Title_tv)).getText().toString());
		assertEquals("张伟", text(dept, 0, R.id.card_name));
		// My own number has nothing to tap.
		assertFalse(row(dept, 0).findViewById(R.id.card_phone).hasOnClickListeners());
		tapRow(dept, 1);
		// A person's row opens PersonDetailActivity with that card's id, here 4 for the second
		// row.
		Intent person = shadowOf(company).getNextStartedActivity();
		assertEquals(PersonDetailActivity.class.getName(), person.getComponent().getClassName());
		assertEquals("4", person.getStringExtra("id"));

		// The search text "ln" narrows the department to one card.
		type(company, R.id.card_search_et, "ln");
		dept = cards(company, 1);
		assertEquals("李娜", text(dept, 0, R.id.card_name));

		company.findViewById(R.id.card_SendSms_btn).performClick();
		tapInDialog("群发短信");
		Intent choose = shadowOf(company).getNextStartedActivity();
		assertEquals(ChooseCardActivity.class.getName(), choose.getComponent().getClassName());
		ChooseCardActivity sms = Robolectric.buildActivity(ChooseCardActivity.class, choose).setup().get();
		final ListView people = (ListView) sms.findViewById(R.id.cc_list_lv);
		// The chooser sets its adapter later, so the wait is for the adapter to exist; it then
		// lists two people.
		waitFor("the department's people", () -> people.getAdapter() != null);
		assertEquals(2, people.getAdapter().getCount());
		sms.findViewById(R.id.cc_checkAll_tv).performClick();
		sms.findViewById(R.id.ccEnsure_btn).performClick();
		// Check all, then confirm, gives an smsto URI with both numbers joined by a semicolon.
		assertEquals("smsto:13800000001;13800000002", shadowOf(sms).getNextStartedActivity().getDataString());

		// The first cancel goes back up to the company level, and the second cancel finishes the
		// screen.
		company.findViewById(R.id.card_cancel_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("示例科技有限公司", ((TextView) company.findViewById(R.id.card_Title_tv)).getText().toString());
		company.findViewById(R.id.card_cancel_btn).performClick();
		assertTrue(company.isFinishing());
	}
}
