/*
 * Robolectric tests cover the dial tab of MainActivity: the pad, the grouped call log, its filter
 * spinner, T9 search, calling from the pad and from rows, and each row's swipe menu. Before each
 * test, loggedIn resets DialFragment's static state, stops any leftover SIP session, starts the
 * server, registers a fake call-log provider and stores a session for USER. After each test,
 * stopSip logs SIP out. Calls go through call(), which logs them in the provider and then copies
 * them into the app's database. open() then builds the screen and waits until loading has
 * finished.
 */
package com.bravozo.ifeilu.ifeilu.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bravozo.ifeilu.ifeilu.AppTestCase;
import com.bravozo.ifeilu.ifeilu.CallLogProvider;
import com.bravozo.ifeilu.ifeilu.ContactsTestCase;
import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.activity.MainActivity;
import com.bravozo.ifeilu.ifeilu.activity.contact.PersonDetailActivity;
import com.bravozo.ifeilu.ifeilu.activity.sip.InComingPhoneActivity;
import com.bravozo.ifeilu.ifeilu.activity.sip.InComingVideoActivity;
import com.bravozo.ifeilu.ifeilu.activity.tag.TagActivity;
import com.bravozo.ifeilu.ifeilu.db.DataBaseDataManager;
import com.bravozo.ifeilu.ifeilu.util.IfeiluPreference;
import com.bravozo.ifeilu.ifeilu.util.SipManager;

/** The dial tab (MainActivity page 0): dial pad, call log, T9 search, calls from the pad and the rows, swipe menu. */
public class DialTest extends AppTestCase {
	private static final String USER = "13800000001";
	private MainActivity main;
	private CallLogProvider callLog;
	private ContactsTestCase.PhoneContacts contacts;

	@Before
	public void loggedIn() throws Exception {
		// DialFragment keeps the typed filter and the spinner's choice in static fields: each test starts empty.
		Field filter = DialFragment.class.getDeclaredField("mCurFilter");
		Field mode = DialFragment.class.getDeclaredField("mode");
		filter.setAccessible(true);
		mode.setAccessible(true);
		filter.set(null, "");
		mode.set(null, 0);
		// Stopping SIP before setup as well as after it clears a session left by an earlier test.
		stopSip();
		startServer();
		callLog = CallLogProvider.register();
		IfeiluPreference pref = IfeiluPreference.getInstance(app);
		pref.putSessionId("s1");
		pref.putCurrentUser(USER);
		pref.putIsLogout(false);
	}

	@After
	public void stopSip() {
		if (SipManager.getInstance() != null)
			SipManager.getInstance().logoutSip();
	}

	/**
	 * Builds the PhoneContacts provider once per test, under ContactsContract.AUTHORITY. It
	 * returns what add returns, which a later test compares with the contact_id extra.
	 */
	private String contact(String name, String number) {
		if (contacts == null)
			contacts = Robolectric.buildContentProvider(ContactsTestCase.PhoneContacts.class)
					.create(ContactsContract.AUTHORITY).get();
		return contacts.add(name, number);
	}

	/** A call the phone logs; after each call the app copies the newest call-log row into t_calllogs. */
	private long call(String number, String name, int type, long date) {
		// The app copies only the newest provider row, so calls must be logged one at a time in
		// date order, each followed by its copy.
		long id = callLog.log(number, name, type, date);
		DataBaseDataManager.getInstance(app).copyLastCallLogs(app);
		return id;
	}

	private ListView list() {
		return (ListView) main.findViewById(R.id.dial_records_lv);
	}

	private void open() throws Exception {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The dial_loading view going GONE marks the end of the first call-log load.
		waitFor("the list", () -> main.findViewById(R.id.dial_loading).getVisibility() == View.GONE);
	}

	private View row(int position) {
		// Passing a null convertView makes the adapter build a fresh row, so its children can be
		// read and clicked without the list being laid out.
		return list().getAdapter().getView(position, null, list());
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private TextView input() {
		return (TextView) main.findViewById(R.id.dial_content_tv);
	}

	private void press(String keys) {
		for (char c : keys.toCharArray())
			main.findViewById(KEYS[c == '*' ? 10 : c == '#' ? 11 : c - '0']).performClick();
	}

	private static final int[] KEYS = { R.id.dial_key_Rl0, R.id.dial_key_Rl1, R.id.dial_key_Rl2, R.id.dial_key_Rl3,
			R.id.dial_key_Rl4, R.id.dial_key_Rl5, R.id.dial_key_Rl6, R.id.dial_key_Rl7, R.id.dial_key_Rl8,
			R.id.dial_key_Rl9, R.id.dial_key_Rl10, R.id.dial_key_Rl11 };

	/** Taps the button of this label in a row's swipe menu. */
	private static boolean tapMenu(View row, String label) {
		if (row instanceof TextView && label.equals(((TextView) row).getText().toString()))
			return row.performClick();
		for (int i = 0; row instanceof ViewGroup && i < ((ViewGroup) row).getChildCount(); i++)
			if (tapMenu(((ViewGroup) row).getChildAt(i), label))
				return true;
		return false;
	}

	private Intent started() {
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void dialPadKeysLongPressesBackspaceAndKeypadToggle() throws Exception {
		open();
		press("10*#");
		// A long press on key 0 appends "+", giving "10*#+". Typing a number shows the call button
		// and hides the filter spinner.
		main.findViewById(R.id.dial_key_Rl0).performLongClick();
		assertEquals("10*#+", input().getText().toString());
		assertEquals(View.VISIBLE, main.findViewById(R.id.dial_ctrl_call).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.dial_title).getVisibility());
		// A long press on the '*' key starts an insert-contact form holding the typed number.
		main.findViewById(R.id.dial_key_Rl10).performLongClick();
		Intent form = started();
		assertEquals(Intent.ACTION_INSERT, form.getAction());
		assertEquals("10*#+", form.getStringExtra(ContactsContract.Intents.Insert.PHONE));
		View backspace = main.findViewById(R.id.dial_ctrl_backspace);
		backspace.performClick();
		assertEquals("10*#", input().getText().toString());
		// A long press on backspace clears everything, so the pad returns to its empty state with
		// the spinner shown again.
		backspace.performLongClick();
		assertEquals("", input().getText().toString());
		assertEquals(View.GONE, main.findViewById(R.id.dial_ctrl_call).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.dial_title).getVisibility());
		// A long press on '#' brings up a full keyboard field, and whatever is typed there is
		// mirrored into the dial display.
		main.findViewById(R.id.dial_key_Rl11).performLongClick();
		((EditText) main.findViewById(R.id.dial_allkey_et)).setText("12a");
		assertEquals("12a", input().getText().toString());
		View keypad = main.findViewById(R.id.dial_bottom);
		main.findViewById(R.id.dial_ctrl_tbt).performClick();
		assertEquals(View.GONE, keypad.getVisibility());
		main.findViewById(R.id.dial_ctrl_tbt).performClick();
		assertEquals(View.VISIBLE, keypad.getVisibility());
	}

	@Test
	public void callLogIsGroupedByNumberNewestFirstAndFiltered() throws Exception {
		// Joining the company gives 13800000002 a card, 李娜, so that row shows the company name.
		joinCompany(USER);
		long now = System.currentTimeMillis();
		// There are four calls but three numbers, so three rows appear. Each number's newest call
		// sets the order: 13900000011 (now-10000), 老王 (now-20000) and 13800000002 (now-30000).
		call("13900000011", null, CallLog.Calls.MISSED_TYPE, now - 40000);
		call("13800000002", null, CallLog.Calls.INCOMING_TYPE, now - 30000);
		call("13700000000", "老王", CallLog.Calls.OUTGOING_TYPE, now - 20000);
		call("13900000011", null, CallLog.Calls.OUTGOING_TYPE, now - 10000);
		open();
		assertEquals(3, list().getCount());
		View unknown = row(0), named = row(1), card = row(2);
		assertEquals("13900000011", text(unknown, R.id.call_log_name));
		// An unknown number shows in the name field, and the number field says "未知号码".
		assertEquals("未知号码", text(unknown, R.id.call_log_number));
		assertEquals("老王", text(named, R.id.call_log_name));
		assertEquals("13700000000 - 个人", text(named, R.id.call_log_number));
		assertEquals("李娜", text(card, R.id.call_log_name));
		assertEquals("13800000002 - 示例科技有限公司", text(card, R.id.call_log_number));
		Spinner filter = (Spinner) main.findViewById(R.id.dial_title);
		// Spinner position 1 keeps missed calls, 2 keeps outgoing calls (13900000011 and 老王, so 2
		// rows) and 3 keeps incoming calls.
		filter.setSelection(1);
		waitFor("missed calls", () -> list().getCount() == 1 && "13900000011".equals(text(row(0), R.id.call_log_name)));
		filter.setSelection(2);
		waitFor("outgoing calls", () -> list().getCount() == 2);
		filter.setSelection(3);
		waitFor("incoming calls", () -> list().getCount() == 1 && "李娜".equals(text(row(0), R.id.call_log_name)));
	}

	@Test
	public void typingSearchesLocalContactsByT9AndCardsWithTheTipBar() throws Exception {
		joinCompany(USER);
		contact("张三", "135 1234 5678");
		contact("老王", "13594261111");
		// Copies the phone's contacts into the app's database, which the dial search reads.
		DataBaseDataManager.getInstance(app).copyphone(app);
		open();
		// "9426" matches three rows. It is the T9 form of "zhan", the start of the pinyin for 张三
		// and for the card 张伟. It also appears inside 13594261111.
		press("9426");
		waitFor("search results", () -> main.findViewById(R.id.search).isShown() && list().getCount() >= 3);
		View pinyin = row(0), number = row(1), card = row(2);
		assertEquals("个人", text(pinyin, R.id.call_group_tv));
		assertEquals("张三", text(pinyin, R.id.call_log_name));
		// The number is shown with its spaces removed.
		assertEquals("13512345678", text(pinyin, R.id.call_log_number));
		Spanned coloured = (Spanned) ((TextView) number.findViewById(R.id.call_log_number)).getText();
		ForegroundColorSpan span = coloured.getSpans(0, coloured.length(), ForegroundColorSpan.class)[0];
		// The match in 老王's number is highlighted from index 3 to 7, the place of "9426" in
		// "13594261111".
		assertEquals(3, coloured.getSpanStart(span));
		assertEquals(7, coloured.getSpanEnd(span));
		assertEquals("示例科技有限公司", text(card, R.id.call_group_tv));
		assertEquals("张伟", text(card, R.id.call_log_name));
		assertEquals("13800000001", text(card, R.id.call_log_number));
		main.findViewById(R.id.tip_message_tv).performClick();
		// The tip bar's message button writes an SMS to the typed digits.
		assertEquals("smsto:9426", started().getDataString());
		main.findViewById(R.id.tip_add_contact_tv).performClick();
		assertEquals(Intent.ACTION_INSERT, started().getAction());
		main.findViewById(R.id.tip_addto_contact_tv).performClick();
		assertEquals(Intent.ACTION_INSERT_OR_EDIT, started().getAction());
	}

	@Test
	public void callFromThePadDialsOrOffersNormalNetworkAndVideo() throws Exception {
		open();
		press("10086");
		main.findViewById(R.id.dial_ctrl_call).performClick();
		Intent call = started();
		// Without confirmation the pad calls at once. With putConfirmBeforeCall set it only opens
		// the system dialer.
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:10086", call.getDataString());
		IfeiluPreference.getInstance(app).putConfirmBeforeCall(USER, true);
		main.findViewById(R.id.dial_ctrl_call).performClick();
		assertEquals(Intent.ACTION_DIAL, started().getAction());

		// With a SIP account stored, the "sipdemo" settings written and SIP logged in, the call
		// button offers a choice of call types instead of calling straight away.
		IfeiluPreference.getInstance(app).putCCISip(USER, "1001.ab12.13800000001");
		app.getSharedPreferences("sipdemo", Context.MODE_PRIVATE).edit().putString("name", "1001").putString("ip", "localhost")
				.putString("password", "pw").commit();
		SipManager.createInstance(app).loginSip();
		main.findViewById(R.id.dial_ctrl_call).performClick();
		tapInDialog("网络电话");
		assertEquals(InComingPhoneActivity.class.getName(), started().getComponent().getClassName());
		// The network call goes to the typed number at the host taken from the "ip" setting.
		assertEquals("sip:10086@localhost",
				SipManager.getInstance().mLc.getCalls()[0].getRemoteAddress().asStringUriOnly());
		main.findViewById(R.id.dial_ctrl_call).performClick();
		tapInDialog("视频会议");
		Intent video = started();
		assertEquals(InComingVideoActivity.class.getName(), video.getComponent().getClassName());
		assertEquals("10086", video.getStringExtra("callerDisplayName"));
		// The video screen is opened as an outgoing call, so isIncomingPhone is false.
		assertFalse(video.getBooleanExtra("isIncomingPhone", true));
	}

	@Test
	public void tappingRowsCallsByNumberAndAccountsAndOpensTheContact() throws Exception {
		joinCompany(USER);
		String wang = contact("老王", "13700000000");
		long now = System.currentTimeMillis();
		call("13900000011", null, CallLog.Calls.MISSED_TYPE, now - 40000);
		call("13700000000", "老王", CallLog.Calls.OUTGOING_TYPE, now - 30000);
		call("13800000002", null, CallLog.Calls.INCOMING_TYPE, now - 20000);
		// An outgoing video call, logged as the video-call screen logs it.
		DataBaseDataManager.getInstance(app).saveCCISipCallLog(app, "1002.ab12.13800000002", now - 10000 + "", "2");
		DataBaseDataManager.getInstance(app).copyLastCallLogs(app);
		open();
		// The rows from newest to oldest are: video, 13800000002's card, 老王 and the unknown
		// number.
		View video = row(0), card = row(1), named = row(2), unknown = row(3);
		assertEquals("1002.ab12.13800000002@onecc.me - 视频", text(video, R.id.call_log_number));
		list().performItemClick(unknown, 3, 0);
		assertEquals("tel:13900000011", started().getDataString());
		list().performItemClick(named, 2, 0);
		assertEquals("tel:13700000000", started().getDataString());

		named.findViewById(R.id.call_log_to_contact).performClick();
		// For a phone contact, the to-contact button passes the id that contact() returned.
		assertEquals(wang, started().getStringExtra("contact_id"));
		card.findViewById(R.id.call_log_to_contact).performClick();
		Intent person = started();
		assertEquals(PersonDetailActivity.class.getName(), person.getComponent().getClassName());
		// For a company card it opens PersonDetailActivity with the card's id "4".
		assertEquals("4", person.getStringExtra("id"));
		unknown.findViewById(R.id.call_log_to_contact).performClick();
		// An unknown number gets a dialog, and its second button writes an SMS.
		tapInDialog(app.getString(R.string.call_log_dialog_btn2));
		assertEquals("smsto:13900000011", started().getDataString());

		// Once a SIP account is stored, tapping a card row offers a video call to the card's
		// account, while tapping a video row redials it directly.
		IfeiluPreference.getInstance(app).putCCISip(USER, "1001.ab12.13800000001");
		list().performItemClick(card, 1, 0);
		tapInDialog("视频通话");
		assertEquals("1002.ab12.13800000002", started().getStringExtra("callerDisplayName"));
		list().performItemClick(video, 0, 0);
		Intent redial = started();
		assertEquals(InComingVideoActivity.class.getName(), redial.getComponent().getClassName());
		assertEquals("1002.ab12.13800000002", redial.getStringExtra("callerDisplayName"));

		// A department found by the search has no number.
		press("926");
		waitFor("search results", () -> main.findViewById(R.id.search).isShown());
		int department = 0;
		while (!"研发部".equals(text(row(department), R.id.call_log_name)))
			department++;
		list().performItemClick(row(department), department, 0);
		assertEquals("无可用号码", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void swipeMenuSavesMemosAndDeletesRows() throws Exception {
		joinCompany(USER);
		long now = System.currentTimeMillis();
		// The provider id is kept so the provider's row can be deleted behind the app's back later
		// on.
		long unknownId = call("13900000011", null, CallLog.Calls.MISSED_TYPE, now - 20000);
		call("13800000002", null, CallLog.Calls.INCOMING_TYPE, now - 10000);
		open();
		// Row 1 is the older unknown number, and its menu offers "保存". Row 0 is 李娜's number.
		assertTrue(tapMenu(row(1), "保存"));
		assertEquals("13900000011", started().getStringExtra(ContactsContract.Intents.Insert.PHONE));
		assertTrue(tapMenu(row(0), "备忘"));
		Intent memo = started();
		assertEquals(TagActivity.class.getName(), memo.getComponent().getClassName());
		assertEquals("13800000002", memo.getStringExtra("markphone"));
		assertEquals("李娜", memo.getStringExtra("markedName"));

		assertTrue(tapMenu(row(0), "删除"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("删除通话记录成功！", ShadowToast.getTextOfLatestToast());
		waitFor("the reload", () -> list().getCount() == 1);
		// A successful delete also removes the call from the phone's own log, leaving one call
		// there.
		assertEquals(1, callLog.query(CallLog.Calls.CONTENT_URI, null, null, null, null).getCount());
		// The phone's own log lost the unknown number's call behind the app's back: its delete fails.
		callLog.delete(CallLog.Calls.CONTENT_URI, "_id = ?", new String[] { unknownId + "" });
		assertTrue(tapMenu(row(0), "删除"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("删除通话记录失败！", ShadowToast.getTextOfLatestToast());
		// After the failed delete, the app's own call log still holds one row.
		assertEquals(1, DataBaseDataManager.getInstance(app).getAllCallLogs(null).getCount());
	}
}
