/*
 * Tests the settings screen against the test server as the account LockTest uses. open() starts
 * the server, logs in and builds SettingActivity, setting the fields every test reads. The lock
 * switch starts LockerActivity with a DOWHAT extra telling it to set or remove the PIN, and
 * lockSwitch builds that screen so typePin can drive it. The other tests answer each dialog a tap
 * raises and check the stored preference, the deleted cache file, the started intent or the last
 * broadcast.
 */
package com.bravozo.ifeilu.ifeilu.activity.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CompoundButton;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.bravozo.ifeilu.ifeilu.AppTestCase;
import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.activity.LoginActivity;
import com.bravozo.ifeilu.ifeilu.util.IfeiluPreference;

/** The settings screen: lock PIN, switches, clear cache, share, version check and logout. */
public class SettingTest extends AppTestCase {
	private static final String PHONE = LockTest.PHONE;
	/**
	 * Set by open(), so each test calls open() before touching these.
	 */
	private ActivityController<SettingActivity> controller;
	private SettingActivity settings;
	private IfeiluPreference pref;

	private void open() throws Exception {
		startServer();
		login(PHONE, "abc123");
		pref = IfeiluPreference.getInstance(app);
		controller = Robolectric.buildActivity(SettingActivity.class).setup();
		settings = controller.get();
	}

	/**
	 * Taps the lock switch and builds the LockerActivity it starts, after checking its DOWHAT
	 * extra: 1 while no PIN is stored, 2 once one is, as the two calls below show.
	 */
	private LockerActivity lockSwitch(int expected) {
		settings.findViewById(R.id.mycenIsLock_sbtn).performClick();
		Intent lock = shadowOf(settings).getNextStartedActivity();
		assertEquals(expected, lock.getIntExtra("DOWHAT", 0));
		return Robolectric.buildActivity(LockerActivity.class, lock).setup().get();
	}

	@Test
	public void lockPinIsSetTwiceThenRemoved() throws Exception {
		open();
		LockerActivity locker = lockSwitch(1);
		// Setting a PIN takes it twice; the screen finishes after the second, matching entry.
		LockTest.typePin(locker, "1234");
		LockTest.typePin(locker, "1234");
		assertTrue(locker.isFinishing());
		assertEquals("1234", pref.getPassword(PHONE));
		// Pausing and resuming lets the settings screen set its switches again before the switch
		// is read.
		controller.pause().resume();
		assertFalse(((CompoundButton) settings.findViewById(R.id.mycenIsLock_sbtn)).isChecked());

		locker = lockSwitch(2);
		// Removing the PIN takes it once.
		LockTest.typePin(locker, "1234");
		assertTrue(locker.isFinishing());
		assertFalse(pref.containsPassword(PHONE));
	}

	@Test
	public void switchesClearCacheAndShare() throws Exception {
		open();
		settings.findViewById(R.id.mycenIsDial_sbtn).performClick();
		// confirm() answers the dialog each switch raises, and the preference is read only after
		// that.
		confirm();
		assertTrue(pref.getConfirmBeforeCall(PHONE));
		settings.findViewById(R.id.mycenAutoUpdate_sbtn).performClick();
		confirm();
		assertTrue(pref.getAutoUpdate(PHONE));

		// A file placed in the cache directory must be gone once clearing is confirmed.
		File cached = new File(settings.getCacheDir(), "old.tmp");
		assertTrue(cached.createNewFile());
		settings.findViewById(R.id.my_clear).performClick();
		confirm();
		assertFalse(cached.exists());
		assertEquals("清除完成", ShadowToast.getTextOfLatestToast());

		settings.findViewById(R.id.my_share_tv).performClick();
		// The share dialog's SMS entry starts an smsto: intent whose body is the share text.
		tapInDialog(app.getString(R.string.share_btn_sms_str));
		Intent sms = shadowOf(settings).getNextStartedActivity();
		assertEquals("smsto:", sms.getDataString());
		assertEquals(app.getString(R.string.wx_share), sms.getStringExtra("sms_body"));
		// Idling delivers the toast that follows the share.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void versionCheckSaysLatestOrOffersTheUpdate() throws Exception {
		open();
		settings.findViewById(R.id.mycenVersion_tv).performClick();
		waitFor("latest", () -> app.getString(R.string.mycen_update_version_tip_str).equals(ShadowToast.getTextOfLatestToast()));

		// The first check shows the latest-version toast; with the installed versionCode set to 6,
		// the second check offers the update.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 6;
		// The newest dialog before the second check, so waitFor can tell when the update dialog
		// replaces it.
		final Dialog loggingIn = ShadowAlertDialog.getLatestAlertDialog();
		settings.findViewById(R.id.mycenVersion_tv).performClick();
		waitFor("update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != loggingIn);
		confirm();
		// Confirming the update opens the download URL and records that a new version exists.
		assertEquals("http://localhost/ifeilu.apk", shadowOf(settings).getNextStartedActivity().getDataString());
		assertTrue(pref.getHasNewVersion());
	}

	@Test
	public void logoutClearsTheSessionAndStopsPush() throws Exception {
		open();
		settings.findViewById(R.id.mycenQuit_tv).performClick();
		confirm();
		Intent next = shadowOf(settings).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		// Both flags together clear the task, so the login screen is the only one left in it.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
		assertFalse(pref.containSession());
		assertTrue(pref.getIsLogout());
		// The last broadcast sent is read as the push unbind request.
		Intent unbind = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals(PushMessageReceiver.METHOD_UNBIND, unbind.getStringExtra(PushMessageReceiver.EXTRA_METHOD));
	}
}
