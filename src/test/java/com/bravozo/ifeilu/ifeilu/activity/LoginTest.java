/*
 * Drives LoginActivity under Robolectric against the local server that each test starts first. The
 * first test checks the server choice: a long click on the top view opens SettingsActivity for a
 * result, and the value picked there is toasted and then used by a login. The second checks that a
 * good login stores the user, the session and one video account, and that SplashActivity then
 * skips straight to the main screen. The last checks that each failed login puts its error on the
 * field at fault.
 */
package com.bravozo.ifeilu.ifeilu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.widget.EditText;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

import com.bravozo.ifeilu.ifeilu.AppTestCase;
import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.SettingsActivity;
import com.bravozo.ifeilu.ifeilu.db.DataBaseDataManager;
import com.bravozo.ifeilu.ifeilu.util.IfeiluPreference;

/** Choosing the server and logging in, from the login screen. */
public class LoginTest extends AppTestCase {

	@Test
	public void chosenServerIsToastedAndUsed() throws Exception {
		startServer();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The long click on the top view opens settings for a result. The test builds
		// SettingsActivity from that exact intent so the result can be handed back to the same
		// request.
		login.findViewById(R.id.login_top).performLongClick();
		Intent settings = shadowOf(login).getNextStartedActivityForResult().intent;
		assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
		PreferenceActivity screen = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
		String chosen = "http://127.0.0.1:" + server.port();
		((ListPreference) screen.findPreference("server_list")).setValue(chosen);
		// The result comes back with code 0 and null data, yet the toast shows the chosen server.
		// So the choice reaches the login screen through the stored preference, not through the
		// result intent.
		shadowOf(login).receiveResult(settings, 0, null);
		assertEquals(chosen, ShadowToast.getTextOfLatestToast());
		assertEquals(MainActivity.class.getName(), login("13800000001", "abc123").getComponent().getClassName());
	}

	@Test
	public void loginSavesSessionUserAndVideoAccounts() throws Exception {
		startServer();
		Intent next = login("13800000001", "abc123");
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		IfeiluPreference pref = IfeiluPreference.getInstance(app);
		assertEquals("13800000001", pref.getCurrentUser());
		assertFalse(pref.getIsLogout());
		// The stored session must equal the one the server currently holds for this phone. A later
		// login for the same phone replaces it on the server.
		assertEquals(server.currentSession("13800000001"), pref.getSessionId());
		assertEquals(1, DataBaseDataManager.getInstance(app).getAllCCIs("13800000001").size());
		// A restart then goes straight to the main screen.
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// The splash screen is built after the login with nothing else changed, and it starts
		// MainActivity instead of the login screen.
		assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Builds a fresh login screen, fills both fields and taps confirm, then returns without
	 * waiting. Callers wait for any error that depends on the server's answer.
	 */
	private LoginActivity failedLogin(String phone, String password) throws Exception {
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.loginPhone_et, phone);
		type(login, R.id.loginPassword_et, password);
		login.findViewById(R.id.loginEnsure_btn).performClick();
		return login;
	}

	@Test
	public void wrongPasswordUnknownPhoneAndEmptyFieldsShowOnTheirField() throws Exception {
		startServer();
		final LoginActivity wrong = failedLogin("13800000001", "wrong12");
		final EditText wrongPassword = (EditText) wrong.findViewById(R.id.loginPassword_et);
		// The password error only appears after the server answers, hence waitFor instead of an
		// immediate assert. "密码错误" is set as the password field's error.
		waitFor("wrong password", () -> "密码错误".equals(String.valueOf(wrongPassword.getError())));

		final LoginActivity unknown = failedLogin("13900000077", "abc123");
		final EditText unknownPhone = (EditText) unknown.findViewById(R.id.loginPhone_et);
		// An unregistered phone puts its error on the phone field, not on the password field.
		waitFor("unknown phone", () -> "手机号未注册".equals(String.valueOf(unknownPhone.getError())));

		LoginActivity empty = failedLogin("", "");
		String required = app.getString(R.string.error_field_required);
		// Empty fields are checked right after the click, with no wait. Both fields show the app's
		// required-field string.
		assertEquals(required, String.valueOf(((EditText) empty.findViewById(R.id.loginPhone_et)).getError()));
		assertEquals(required, String.valueOf(((EditText) empty.findViewById(R.id.loginPassword_et)).getError()));
		// A rejected login starts no activity.
		assertNull(shadowOf(empty).getNextStartedActivity());
	}
}
