/*
 * Exercises the lock PIN, with typePin and PHONE shared by SettingTest. With a PIN stored,
 * MainActivity starts LockerActivity when it resumes after its process has been reported as
 * cached. On the lock screen, back does not close it, a wrong PIN gives a toast and leaves it
 * open, and the right PIN finishes it. Confirming reset clears the session and PIN, marks the user
 * logged out and starts LoginActivity.
 */
package com.bravozo.ifeilu.ifeilu.activity.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;

import com.bravozo.ifeilu.ifeilu.AppTestCase;
import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.activity.LoginActivity;
import com.bravozo.ifeilu.ifeilu.activity.MainActivity;
import com.bravozo.ifeilu.ifeilu.util.IfeiluPreference;

/** The lock PIN: asked for when the app comes back from the background; reset logs out. */
public class LockTest extends AppTestCase {
	/**
	 * The seeded account the tests log in as.
	 */
	static final String PHONE = "13800000001";

	/** Types the four digits into the lock screen's fields, as the user does (each field passes the focus on). */
	static void typePin(LockerActivity locker, String pin) {
		// Focus starts on the first field; each digit set after that leans on the fields
		// themselves to pass focus on, and the final idle runs what they post, so the PIN is
		// checked after the fourth digit. pin needs at least four characters.
		int[] ids = { R.id.lockPassword1_et, R.id.lockPassword2_et, R.id.lockPassword3_et, R.id.lockPassword4_et };
		locker.findViewById(ids[0]).requestFocus();
		for (int i = 0; i < 4; i++)
			((EditText) locker.findViewById(ids[i])).setText(pin.substring(i, i + 1));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void comingBackToTheAppAsksForThePin() throws Exception {
		startServer();
		Intent next = login(PHONE, "abc123");
		IfeiluPreference.getInstance(app).putPassword(PHONE, "1234");
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
		// The app's process is listed as cached before the pause, so the restart that follows
		// looks like a return from the background.
		RunningAppProcessInfo process = new RunningAppProcessInfo(app.getPackageName(), 1, null);
		process.importance = RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
		main.pause().stop();
		// Earlier started activities, such as the one from login, are cleared so that the next one
		// read is the lock screen.
		shadowOf(app).clearNextStartedActivities();
		main.restart().resume();
		Intent lock = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(LockerActivity.class.getName(), lock.getComponent().getClassName());

		LockerActivity locker = Robolectric.buildActivity(LockerActivity.class, lock).setup().get();
		// A full back press, down then up, is sent; the lock screen must stay open.
		locker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		locker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(locker.isFinishing());
		typePin(locker, "9999");
		assertEquals(app.getString(R.string.lock_exception_str4), ShadowToast.getTextOfLatestToast());
		assertFalse(locker.isFinishing());
		typePin(locker, "1234");
		assertTrue(locker.isFinishing());
	}

	@Test
	public void resetLogsOut() throws Exception {
		startServer();
		login(PHONE, "abc123");
		IfeiluPreference pref = IfeiluPreference.getInstance(app);
		pref.putPassword(PHONE, "1234");
		LockerActivity locker = Robolectric.buildActivity(LockerActivity.class).setup().get();
		locker.findViewById(R.id.lockReset_tv).performClick();
		// Confirms the reset, and the idle lets the logout and the start of LoginActivity run.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(locker).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertFalse(pref.containSession());
		assertFalse(pref.containsPassword(PHONE));
		assertTrue(pref.getIsLogout());
	}
}
