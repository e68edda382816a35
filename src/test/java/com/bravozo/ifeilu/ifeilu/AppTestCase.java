package com.bravozo.ifeilu.ifeilu;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.preference.PreferenceManager;

import backend.BackendServer;

import com.bravozo.ifeilu.ifeilu.activity.LoginActivity;
import com.bravozo.ifeilu.ifeilu.bean.TCard;
import com.bravozo.ifeilu.ifeilu.bean.TCompany;
import com.bravozo.ifeilu.ifeilu.db.DBHelper;
import com.bravozo.ifeilu.ifeilu.db.DataBaseDataManager;
import com.bravozo.ifeilu.ifeilu.util.HttpDataManager;
import com.bravozo.ifeilu.ifeilu.util.IfeiluPreference;
import com.bravozo.ifeilu.ifeilu.util.MultiChatTools;
import com.bravozo.ifeilu.ifeilu.util.SingleChatTools;
import com.bravozo.ifeilu.ifeilu.view.CallNotifyDialog;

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
				DBHelper.class, SingleChatTools.class, MultiChatTools.class, CallNotifyDialog.class }) {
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
		for (int i = 0; i < 1500; i++) {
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

	/**
	 * Joins the seed's company (cid 12) on the phone as the add-company screen does: its t_company row, its cards in
	 * t_card, and it becomes the user's current company.
	 */
	protected void joinCompany(String phone) throws Exception {
		JSONObject seed = new JSONObject(
				new String(Files.readAllBytes(new File("stubs/server/seed.json").toPath()), "UTF-8"));
		DataBaseDataManager db = DataBaseDataManager.getInstance(app);
		JSONObject company = seed.getJSONArray("companies").getJSONObject(0);
		String key = company.getString("routeKey");
		db.saveCompany(TCompany.fromJsonObject(phone, company).toFixedContentValues4ifeilu(), phone, key);
		JSONArray cards = seed.getJSONArray("cards");
		ArrayList<ContentValues> rows = new ArrayList<ContentValues>();
		for (int i = 0; i < cards.length(); i++)
			if (cards.getJSONObject(i).getString("j").equals(company.getString("cid")))
				rows.add(TCard.fromJsonObject(phone, cards.getJSONObject(i), key).toFixedContentValues4ifeilu());
		db.saveCard(rows);
		IfeiluPreference.getInstance(app).putCompany(phone, company.getString("cid"));
		IfeiluPreference.getInstance(app).putKey(phone, key);
	}

	/** Presses the positive button of the alert dialog shown last (its click reaches the listener through the main looper). */
	protected static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the button (or any text) of that label in the dialog shown last, such as a MyDialog menu. */
	protected static void tapInDialog(String label) {
		TextView button = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), label);
		if (button == null)
			fail("no \"" + label + "\" in the dialog");
		button.performClick();
	}

	private static TextView find(View view, String label) {
		if (view instanceof TextView && label.equals(((TextView) view).getText().toString()))
			return (TextView) view;
		TextView found = null;
		for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			found = find(((ViewGroup) view).getChildAt(i), label);
		return found;
	}

	/** Pulls a pull-to-refresh list (view.XListView) down with a finger and lets go, as a user refreshes it. */
	protected static void pullToRefresh(View list) {
		long now = SystemClock.uptimeMillis();
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		int[] ys = { 10, 20, 600, 600 };
		for (int i = 0; i < actions.length; i++)
			list.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 50, actions[i], 50, ys[i], 0));
	}

	@After
	public void stopServer() throws InterruptedException {
		// Work the screens still have under way (loaders, threads) ends within this test, not in the next one.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		if (server != null)
			server.stop();
	}
}
