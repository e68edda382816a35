/*
 * Checks the SIP account row on tab 3 of the main screen. Tapping the row opens
 * SipSettingsActivity, and saving writes the account into the "sipdemo" preferences and stops
 * SipService. Once the service runs again, the row shows "网络电话账号: 8001" with the sip_on icon, or
 * with sip_off after a refusal. Robolectric only records started and stopped services, so each
 * test creates SipService itself and polls with waitFor until registration settles.
 */
package com.bravozo.ifeilu.ifeilu.activity.sip;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.activity.MainActivity;
import com.bravozo.ifeilu.ifeilu.service.SipService;
import com.bravozo.ifeilu.ifeilu.util.IfeiluPreference;
import com.bravozo.ifeilu.ifeilu.util.SipManager;

import org.linphone.core.LinphoneCore;

/** The SIP account: set on its screen from the "我的" tab, registered by the SIP service, shown on the tab. */
public class SipAccountTest extends CallTestCase {

	/**
	 * Index 2 of getCompoundDrawables is the right-hand drawable (left, top, right, bottom order).
	 * The helper returns the resource id that drawable was created from, to compare with sip_on or
	 * sip_off.
	 */
	private static int statusIcon(TextView row) {
		return shadowOf(row.getCompoundDrawables()[2]).getCreatedFromResId();
	}

	@Test
	public void savedAccountRegistersAndShowsOnTheCenterTab() throws Exception {
		MainActivity main = mainScreen(3);
		// VoIP is switched on before the tap because, as CenterTabTest shows, the row opens a
		// 网络电话未启用 dialog instead of this screen while VoIP is off.
		IfeiluPreference.getInstance(app).putIsOpenVOIP(true);
		TextView row = (TextView) main.findViewById(R.id.my_sip);
		row.performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		SipSettingsActivity settings = Robolectric.buildActivity(SipSettingsActivity.class, next).setup().get();
		type(settings, R.id.username, "8001");
		type(settings, R.id.ip, "127.0.0.1");
		type(settings, R.id.password, "secret");
		settings.findViewById(R.id.done).performClick();

		SharedPreferences sip = app.getSharedPreferences("sipdemo", Context.MODE_PRIVATE);
		assertEquals("127.0.0.1", sip.getString("ip", ""));
		assertEquals("secret", sip.getString("password", ""));
		assertEquals(SipService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		Robolectric.buildService(SipService.class).create(); // it starts again as it stops
		// The row text is polled because it changes only after the service has registered the
		// saved account.
		waitFor("the account on the tab", () -> "网络电话账号: 8001".equals(row.getText().toString()));
		assertEquals(R.drawable.sip_on, statusIcon(row));
	}

	@Test
	public void refusedRegistrationShowsTheAccountOff() throws Exception {
		MainActivity main = mainScreen(3);
		registeredSip("8001");
		// The refusal is set after a first registration has succeeded and before the service is
		// created again. The next wait then sees isSipON turn false. dropCalls resets this static
		// after the test.
		LinphoneCore.registrarRefusal = "Forbidden";
		Robolectric.buildService(SipService.class).create(); // restarted while the old core is there
		waitFor("the refusal", () -> !SipManager.isSipON);
		TextView row = (TextView) main.findViewById(R.id.my_sip);
		waitFor("the off icon", () -> statusIcon(row) == R.drawable.sip_off);
		assertEquals("网络电话账号: 8001", row.getText().toString());
	}
}
