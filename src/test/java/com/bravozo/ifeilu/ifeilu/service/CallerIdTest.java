/*
 * Tests the caller-ID popup under Robolectric. Each test writes a session and user into
 * IfeiluPreference and sends the broadcast the system would send for a call. It then starts by
 * hand the service the receiver asked for, and sets the TelephonyManager call state that the
 * running service reacts to. The popup is found among the views the shadow window manager holds,
 * and its cards are read from the pages of its ViewPager.
 */
package com.bravozo.ifeilu.ifeilu.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.CallLog;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.bravozo.ifeilu.ifeilu.AppTestCase;
import com.bravozo.ifeilu.ifeilu.CallLogProvider;
import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.bean.TCard;
import com.bravozo.ifeilu.ifeilu.db.DataBaseDataManager;
import com.bravozo.ifeilu.ifeilu.util.IfeiluPreference;

/** The caller-ID popup: a phone call's broadcast starts PhoneReceiverService, which shows the cards of the number. */
public class CallerIdTest extends AppTestCase {
	/**
	 * Logged-in account; also the owner passed to the card lookups and to TCard.fromJsonObject.
	 */
	private static final String USER = "13800000001";
	/**
	 * Log the test writes a call into, so there is an entry for the app to copy when the call
	 * ends.
	 */
	private CallLogProvider callLog;

	@Before
	public void loggedIn() throws Exception {
		startServer();
		callLog = CallLogProvider.register();
		IfeiluPreference pref = IfeiluPreference.getInstance(app);
		// Writes the session and user straight into preferences instead of going through login,
		// unlike PushMessageTest.
		pref.putSessionId("s1");
		pref.putCurrentUser(USER);
	}

	/** The system's broadcast for a call reaches CallReceiver, which starts the service; the call then changes state. */
	private void phoneCall(Intent broadcast, int state, String number) {
		app.sendBroadcast(broadcast);
		// Runs the queued main-looper work so the receiver has handled the broadcast before its
		// started service is checked.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(PhoneReceiverService.class.getName(), started.getComponent().getClassName());
		// Robolectric only records startService, so the service is built from the recorded intent
		// and runs onCreate, then onStartCommand with flags 0 and startId 1.
		Robolectric.buildService(PhoneReceiverService.class, started).create().startCommand(0, 1);
		// The call state changes only once the service is running.
		callState(state, number);
	}

	private void callState(int state, String number) {
		// The shadow TelephonyManager reports the new state to its registered listeners; idling
		// the looper delivers any work they queue.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state, number);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<View> windows() {
		// The popup is a window added through WindowManager, not an activity, so it is found in
		// the shadow's view list; an empty list means no popup is shown.
		return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
	}

	private static String text(View page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	@Test
	public void outgoingCallShowsTheCardsUntilHangUpThenLogsTheCall() throws Exception {
		joinCompany(USER);
		// For an outgoing call the number arrives only in EXTRA_PHONE_NUMBER; the call state
		// carries an empty number.
		phoneCall(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "13800000002"),
				TelephonyManager.CALL_STATE_OFFHOOK, "");
		assertEquals(1, windows().size());
		ViewPager pages = (ViewPager) windows().get(0).findViewById(R.id.dialog_pages);
		// The page count is compared with the database's own lookup for that number under USER
		// rather than with a fixed count.
		assertEquals(DataBaseDataManager.getInstance(app).findCardByPhoneNum("13800000002", USER).size(),
				pages.getAdapter().getCount());
		View page = pages.getChildAt(0);
		assertEquals("李娜", text(page, R.id.showName));
		assertEquals("经理", text(page, R.id.showPost));
		assertEquals("示例科技有限公司", text(page, R.id.showCom));
		assertEquals("13800000002", text(page, R.id.showNum));

		// The entry is written before the call goes idle, so it exists when the hang-up is
		// handled.
		callLog.log("13800000002", "李娜", CallLog.Calls.OUTGOING_TYPE, System.currentTimeMillis());
		callState(TelephonyManager.CALL_STATE_IDLE, "");
		assertTrue(windows().isEmpty());
		// Copying the call into the app's database happens asynchronously, so the count is polled
		// until it reaches 1.
		waitFor("the call copied into the log",
				() -> DataBaseDataManager.getInstance(app).getAllCallLogs(null).getCount() == 1);
	}

	@Test
	public void ringingShortNumberShowsTheCardOfTheCurrentCompany() throws Exception {
		// Another company's card with the same short number comes first in the lookup.
		ArrayList<ContentValues> other = new ArrayList<ContentValues>();
		// The JSON of this card carries the same "602" value that rings below, and the card is
		// built with key "ab01".
		other.add(TCard.fromJsonObject(USER, new JSONObject("{i:'31',j:'14',k:'周七',b:'司机',p:'13800000007',s:'602'}"),
				"ab01").toFixedContentValues4ifeilu());
		DataBaseDataManager.getInstance(app).saveCard(other);
		joinCompany(USER);
		// Marks company 12, with the same key "ab01", as the current one.
		IfeiluPreference.getInstance(app).putVlanCid("12");
		IfeiluPreference.getInstance(app).putVlanKey("ab01");
		// A ringing call comes through ACTION_PHONE_STATE_CHANGED with no extras; the number "602"
		// is carried only by the call state.
		phoneCall(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED), TelephonyManager.CALL_STATE_RINGING, "602");
		ViewPager pages = (ViewPager) windows().get(0).findViewById(R.id.dialog_pages);
		// Exactly one page means the other company's card is left out, and only the current
		// company's card is shown.
		assertEquals(1, pages.getAdapter().getCount());
		assertEquals("李娜", text(pages.getChildAt(0), R.id.showName));
	}
}
