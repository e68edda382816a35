package com.bravozo.ifeilu.ifeilu;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.preference.PreferenceManager;

import backend.BackendServer;

import com.bravozo.ifeilu.ifeilu.activity.LoginActivity;
import com.bravozo.ifeilu.ifeilu.db.DBHelper;
import com.bravozo.ifeilu.ifeilu.db.DataBaseDataManager;
import com.bravozo.ifeilu.ifeilu.util.HttpDataManager;
import com.bravozo.ifeilu.ifeilu.util.IfeiluPreference;
import com.bravozo.ifeilu.ifeilu.util.MultiChatTools;
import com.bravozo.ifeilu.ifeilu.util.SingleChatTools;

/**
 * Base of the app's tests: each test gets a fresh application, so the app's singletons that keep the previous test's
 * context are dropped first. {@link #startServer()} starts the backend replacement on a free loopback port and points
 * the app's server setting at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	protected Application app;
	protected BackendServer server;

	@Before
	public void freshApp() throws Exception {
		for (Class<?> c : new Class<?>[] { IfeiluPreference.class, HttpDataManager.class, DataBaseDataManager.class,
				DBHelper.class, SingleChatTools.class, MultiChatTools.class }) {
			Field f = c.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
		app = RuntimeEnvironment.getApplication();
	}

	protected void startServer() throws Exception {
		server = BackendServer.start(0, "stubs/server/seed.json");
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("server_list", "http://localhost:" + server.port()).commit();
	}

	/** Runs the main looper until the condition holds (background tasks post their results to it), or fails. */
	protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			Thread.sleep(20);
		}
		fail("timed out waiting for " + what);
	}

	/** Types into a field as a user does: the field takes the focus, then the text. */
	protected static void type(Activity activity, int id, String text) {
		EditText field = (EditText) activity.findViewById(id);
		field.requestFocus();
		shadowOf(activity).setCurrentFocus(field);
		field.setText(text);
	}

	/** Logs in on the login screen, as a user does; returns the intent of the screen it opens (the main screen). */
	protected Intent login(String phone, String password) throws InterruptedException {
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.loginPhone_et, phone);
		type(login, R.id.loginPassword_et, password);
		login.findViewById(R.id.loginEnsure_btn).performClick();
		waitFor("login", () -> login.isFinishing());
		return shadowOf(login).getNextStartedActivity();
	}

	@After
	public void stopServer() {
		if (server != null)
			server.stop();
	}
}
