package com.bravozo.ifeilu.ifeilu;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Application;
import android.preference.PreferenceManager;

import backend.BackendServer;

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

	@After
	public void stopServer() {
		if (server != null)
			server.stop();
	}
}
