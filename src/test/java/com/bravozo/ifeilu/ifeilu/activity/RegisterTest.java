/*
 * Walks registration through RegisterActivity, ValidationActivity and SetPasswordActivity against
 * the local server, which lets the test read the last SMS code it sent to a phone. requestCode
 * types a spaced phone number, accepts the rules and confirms the dialog, then returns the intent
 * for the code screen. The main test checks the 90-second resend lock, a resend, the code check,
 * the password step and a later login with the new password. The other tests cover a refused code
 * and the password rules checked on the screen.
 */
package com.bravozo.ifeilu.ifeilu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.bravozo.ifeilu.ifeilu.AppTestCase;
import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.activity.setting.SetPasswordActivity;
import com.bravozo.ifeilu.ifeilu.util.IfeiluPreference;

/** Registering a new phone: SMS code, its check, the password, then the main screen logged in. */
public class RegisterTest extends AppTestCase {
	private static final String PHONE = "13900000123";

	private Intent requestCode() throws Exception {
		final RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		// The number is typed with spaces, yet the server's codes are looked up under 13900000123,
		// so the spaces do not reach the request.
		type(register, R.id.regPhone_et, "139 0000 0123");
		register.findViewById(R.id.regAgreeRule_tv).performClick();
		register.findViewById(R.id.regNext_btn).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// peek leaves the started intent in place, so the next line's get can still take it.
		waitFor("the code request", () -> shadowOf(register).peekNextStartedActivity() != null);
		return shadowOf(register).getNextStartedActivity();
	}

	@Test
	public void registerWithTheSmsCodeAndAPassword() throws Exception {
		startServer();
		Intent validation = requestCode();
		assertEquals(ValidationActivity.class.getName(), validation.getComponent().getClassName());
		final ValidationActivity check = Robolectric.buildActivity(ValidationActivity.class, validation).setup().get();
		// After one second on the looper's clock, the resend button is locked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(check.findViewById(R.id.valRequestCode_btn).isClickable());

		// After the 90 s lock a new code can be requested.
		String first = server.lastCode(PHONE);
		// Advancing the clock another 90 s releases the lock without waiting in real time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
		assertTrue(check.findViewById(R.id.valRequestCode_btn).isClickable());
		check.findViewById(R.id.valRequestCode_btn).performClick();
		// Comparing with the first code shows the server really sent a new one.
		waitFor("a new code", () -> !first.equals(server.lastCode(PHONE)));
		// The user reads the SMS: by then the resend has finished on the screen too.
		final Field resend = ValidationActivity.class.getDeclaredField("validation");
		resend.setAccessible(true);
		waitFor("the resend", () -> {
			try {
				// The field is private, hence reflection; an IllegalAccessException becomes an
				// AssertionError so the lambda throws no checked exception.
				return resend.get(check) == null;
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		});

		// The newest code, from the resend, is the one typed.
		type(check, R.id.valCode_et, server.lastCode(PHONE));
		check.findViewById(R.id.valNext_btn).performClick();
		waitFor("the code check", () -> shadowOf(check).peekNextStartedActivity() != null);
		Intent setPassword = shadowOf(check).getNextStartedActivity();
		assertEquals(SetPasswordActivity.class.getName(), setPassword.getComponent().getClassName());

		final SetPasswordActivity password = Robolectric.buildActivity(SetPasswordActivity.class, setPassword).setup().get();
		type(password, R.id.setpwdPwd1_et, "pass_123");
		type(password, R.id.setpwdPwd2_et, "pass_123");
		password.findViewById(R.id.setpwdNext_btn).performClick();
		waitFor("the password", () -> shadowOf(password).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), shadowOf(password).getNextStartedActivity().getComponent().getClassName());
		IfeiluPreference pref = IfeiluPreference.getInstance(app);
		assertEquals(PHONE, pref.getCurrentUser());
		// The new password is stored in the preferences as typed.
		assertEquals("pass_123", pref.getCPassword());
		assertFalse(pref.getIsLogout());
		assertEquals(MainActivity.class.getName(), login(PHONE, "pass_123").getComponent().getClassName());
	}

	@Test
	public void wrongCodeIsRefused() throws Exception {
		startServer();
		final ValidationActivity check = Robolectric.buildActivity(ValidationActivity.class, requestCode()).setup().get();
		// Always picks a code other than the one sent: "000000", or "111111" when the real code
		// happens to be "000000".
		String wrong = server.lastCode(PHONE).equals("000000") ? "111111" : "000000";
		type(check, R.id.valCode_et, wrong);
		check.findViewById(R.id.valNext_btn).performClick();
		waitFor("the refusal", () -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(check).getNextStartedActivity());
	}

	@Test
	public void passwordRulesAreChecked() throws Exception {
		// No server is started, because these rules are enforced on the screen alone.
		SetPasswordActivity password = Robolectric.buildActivity(SetPasswordActivity.class).setup().get();
		// Each row holds the first password, the second password and the name of the tip string
		// expected. Three letters give tip1, a space gives tip3, and two different entries give
		// tip2.
		String[][] cases = { { "abc", "abc", "setpwd_tip1_str" }, { "abc def", "abc def", "setpwd_tip3_str" },
				{ "abc123", "abc124", "setpwd_tip2_str" } };
		for (String[] c : cases) {
			type(password, R.id.setpwdPwd1_et, c[0]);
			type(password, R.id.setpwdPwd2_et, c[1]);
			password.findViewById(R.id.setpwdNext_btn).performClick();
			// The tip is looked up by name at run time, so the table can hold names instead of R
			// ids.
			int tip = app.getResources().getIdentifier(c[2], "string", app.getPackageName());
			assertEquals(app.getString(tip), ShadowToast.getTextOfLatestToast());
		}
		// None of the three attempts started the next screen.
		assertNull(shadowOf(password).getNextStartedActivity());
	}
}
