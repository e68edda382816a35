/*
 * Tests the 我的 tab after a user logs in on the test server and joins a company. It covers the
 * header card, rows that open screens, and the VoIP row's dialog while VoIP is off. Switching
 * company sets a new key and video account and starts CCISipService. The contact filter saves its
 * company id and key. A password change first checks the old password with the server. Each test
 * goes through openTab, which leaves main and the recorded activities ready for the helpers.
 */
package com.bravozo.ifeilu.ifeilu.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.bravozo.ifeilu.ifeilu.AppTestCase;
import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.activity.MainActivity;
import com.bravozo.ifeilu.ifeilu.activity.setting.CorrectionActivity;
import com.bravozo.ifeilu.ifeilu.activity.setting.HeadActivity;
import com.bravozo.ifeilu.ifeilu.activity.setting.SetPasswordActivity;
import com.bravozo.ifeilu.ifeilu.activity.sip.SipSettingsActivity;
import com.bravozo.ifeilu.ifeilu.service.CCISipService;
import com.bravozo.ifeilu.ifeilu.util.IfeiluPreference;

/** The "我的" tab: the header, switching company, the contact filter, the SIP row, the password change. */
public class CenterTabTest extends AppTestCase {
	private static final String PHONE = "13800000001";
	/**
	 * Set by openTab and used by the text, tap and confirmOldPassword helpers.
	 */
	private MainActivity main;

	private void openTab() throws Exception {
		startServer();
		Intent next = login(PHONE, "abc123");
		joinCompany(PHONE);
		main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		main.findViewById(R.id.tab_item_center).performClick();
		// The header view may not exist until the tab's fragment is laid out, so the null check
		// comes first. The name arrives from the server later.
		waitFor("my card in the header", () -> main.findViewById(R.id.myName_tv) != null && "张伟".equals(text(R.id.myName_tv)));
		// Clearing earlier starts lets each later tap read only the screen it opened.
		shadowOf(app).clearNextStartedActivities();
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/**
	 * Returns the class of the screen the tap opened, or null when it opened none, for example
	 * when it showed a dialog.
	 */
	private String tap(int id) {
		main.findViewById(id).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	@Test
	public void headerShowsMyCardAndRowsOpenTheirScreens() throws Exception {
		openTab();
		// The post is expected with two leading spaces before its text.
		assertEquals("  工程师", text(R.id.myPost_tv));
		assertEquals("示例科技有限公司", text(R.id.myDeptName_tv));
		assertEquals(HeadActivity.class.getName(), tap(R.id.myHead_iv));
		main.findViewById(R.id.my_wrong_tv).performClick();
		Intent correction = shadowOf(main).getNextStartedActivity();
		assertEquals(CorrectionActivity.class.getName(), correction.getComponent().getClassName());
		// The correction screen receives the user's id and company id as strings.
		assertEquals("3", correction.getStringExtra("id"));
		assertEquals("12", correction.getStringExtra("companyID"));

		// With VoIP off, the row opens a 网络电话未启用 dialog instead of a screen.
		assertEquals(null, tap(R.id.my_sip));
		assertEquals("网络电话未启用", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		IfeiluPreference.getInstance(app).putIsOpenVOIP(true);
		assertEquals(SipSettingsActivity.class.getName(), tap(R.id.my_sip));
	}

	@Test
	public void switchingCompanyTakesItsVideoAccountAndTheFilterIsKept() throws Exception {
		openTab();
		IfeiluPreference pref = IfeiluPreference.getInstance(app);
		// The key is emptied and the recorded services cleared first, so the checks below come
		// from the switch alone.
		pref.putKey(PHONE, "");
		shadowOf(app).clearStartedServices();
		main.findViewById(R.id.myaccCompany_tv).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("ab01", pref.getKey(PHONE));
		assertEquals("1001.ab12.13800000001", pref.getCCISip(PHONE));
		assertEquals(CCISipService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		main.findViewById(R.id.mycenVlan_tv).performClick();
		// Item 1 picks the company, saving its id 12 and key ab01. Item 0 resets the id to "0".
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("12", pref.getVlanCid());
		assertEquals("ab01", pref.getVlanKey());
		main.findViewById(R.id.mycenVlan_tv).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("0", pref.getVlanCid());
	}

	/**
	 * Opens the old-password dialog, enters the text and confirms it.
	 */
	private void confirmOldPassword(String password) {
		main.findViewById(R.id.my_password_info).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.dialog_cen_name)).setText(password);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void changingPasswordChecksTheOldOneFirst() throws Exception {
		openTab();
		confirmOldPassword("abc");
		// abc is rejected on the device as too short. abc999 reaches the server and gets 密码错误, and
		// no screen opens.
		waitFor("too short", () -> app.getString(R.string.setpwd_tip1_str).equals(ShadowToast.getTextOfLatestToast()));
		confirmOldPassword("abc999");
		waitFor("wrong password", () -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(null, shadowOf(main).getNextStartedActivity());
		confirmOldPassword("abc123");
		// The server check is asynchronous. peek leaves the intent for the next line to take.
		waitFor("set password screen", () -> shadowOf(main).peekNextStartedActivity() != null);
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(SetPasswordActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(1, next.getIntExtra("flag", 0));
		// The set-password screen receives flag 1 and the session the server currently holds for
		// this user.
		assertEquals(server.currentSession(PHONE), next.getStringExtra("sessionId"));
	}
}
