package com.bravozo.ifeilu.ifeilu;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.BackendServer;

import com.bravozo.ifeilu.ifeilu.activity.SplashActivity;

/**
 * The README's start command: starts the backend replacement, points the server setting at it, starts the manifest's
 * launcher activity under Robolectric, follows the screen it opens and prints that screen (activity and visible texts).
 * Not a test (surefire's default run leaves it out).
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

	@Test
	public void start() throws Exception {
		BackendServer server = BackendServer.start(0, "stubs/server/seed.json");
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("server_list", "http://localhost:" + server.port()).commit();
		Activity shown = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent next = shadowOf(shown).getNextStartedActivity();
		if (next != null)
			shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
					.setup().get();
		StringBuilder screen = new StringBuilder("Screen shown: " + shown.getClass().getName() + "\n");
		texts(shown.getWindow().getDecorView(), screen);
		System.out.println(screen);
		server.stop();
	}

	private static void texts(View view, StringBuilder out) {
		if (!view.isShown())
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.append("  ").append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), out);
	}
}
