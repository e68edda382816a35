/*
 * Checks the video account list reached from tab 3. The main screen fetches the user's account
 * into the database on its own. The test empties that store so CCISipListActivity shows what it
 * fetches itself. Tapping the account saves it as current, marks it and restarts CCISipService,
 * which the test creates and waits on until the row's icon shows logged in.
 */
package com.bravozo.ifeilu.ifeilu.activity.sip;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.activity.MainActivity;
import com.bravozo.ifeilu.ifeilu.db.DataBaseDataManager;
import com.bravozo.ifeilu.ifeilu.service.CCISipService;
import com.bravozo.ifeilu.ifeilu.util.IfeiluPreference;

/** The video account: listed from the server, chosen with a tap, logged in by the video service. */
public class VideoAccountTest extends CallTestCase {

	@Test
	public void tappedAccountBecomesCurrentAndLogsIn() throws Exception {
		MainActivity main = mainScreen(3);
		DataBaseDataManager db = DataBaseDataManager.getInstance(app);
		// The wait lets the main screen's own fetch finish storing its one account before the next
		// line empties the store.
		waitFor("the main screen's fetch", () -> db.getAllCCIs(PHONE).size() == 1);
		db.saveCCI(new JSONArray(), PHONE); // none stored yet: the list shows what it fetches
		IfeiluPreference pref = IfeiluPreference.getInstance(app);
		pref.putIsOpenCCI(true);
		TextView row = (TextView) main.findViewById(R.id.my_ccisip);
		row.performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		CCISipListActivity accounts = Robolectric.buildActivity(CCISipListActivity.class, next).setup().get();
		ListView list = (ListView) accounts.findViewById(R.id.ccisip_list);
		waitFor("the fetched accounts", () -> list.getAdapter().getCount() == 2); // the header and one account
		// Position 0 is the header, so 1 is the account. getView builds a fresh row from the
		// adapter instead of reading a laid-out child.
		TextView account = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.ccisip);
		assertEquals("1001.ab12.13800000001", account.getText().toString());

		// Clearing the recorded services makes the stopped and started service read below come
		// from this tap alone.
		shadowOf(app).clearStartedServices();
		list.performItemClick(account, 1, 1);
		assertEquals("1001.ab12.13800000001", pref.getCCISip(PHONE));
		// The check mark is read from laid-out child 1, so the wait also needs the list to hold
		// both children.
		waitFor("the check mark", () -> list.getChildCount() == 2
				&& list.getChildAt(1).findViewById(R.id.isCheck_iv).getVisibility() == View.VISIBLE);
		assertEquals(CCISipService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(CCISipService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// Robolectric only records the restart, so the service is created here for the login to
		// happen.
		Robolectric.buildService(CCISipService.class).create();
		waitFor("the login", () -> CCISipService.isCCISipON);
		waitFor("the on icon", () -> shadowOf(row.getCompoundDrawables()[2]).getCreatedFromResId() == R.drawable.sip_on);
	}
}
