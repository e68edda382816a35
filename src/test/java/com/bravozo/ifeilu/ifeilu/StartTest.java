/*
 * Drives the launch screen under Robolectric and checks which screen it starts next. With nothing
 * saved it must start the login screen. With a session, a current user and the not-logged-out flag
 * saved, it must start the main screen, whose four tabs each select their own pager page. Both
 * tests go through launch(), which runs the splash and returns the intent it started.
 */
package com.bravozo.ifeilu.ifeilu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.bravozo.ifeilu.ifeilu.activity.LoginActivity;
import com.bravozo.ifeilu.ifeilu.activity.MainActivity;
import com.bravozo.ifeilu.ifeilu.activity.SplashActivity;
import com.bravozo.ifeilu.ifeilu.util.IfeiluPreference;

/** The start job: SplashActivity, as the manifest launches it, picks the login or the main screen. */
public class StartTest extends AppTestCase {

	private Intent launch() {
		// setup() runs create, start, postCreate, resume and visible, so any screen the splash
		// starts in those callbacks is recorded before the next line reads it.
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Gives null if nothing was started, and the callers would then fail on getComponent().
		Intent next = shadowOf(splash).getNextStartedActivity();
		// The splash must finish itself, so it does not stay beneath the screen it opened.
		assertTrue(splash.isFinishing());
		return next;
	}

	@Test
	public void withoutSessionShowsLogin() {
		Intent next = launch();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		// Builds the login screen from the splash's own intent, so any extras it carries reach the
		// screen.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		assertEquals(View.VISIBLE, login.findViewById(R.id.loginEnsure_btn).getVisibility());
	}

	@Test
	public void withSavedSessionShowsMainWithFourTabs() {
		IfeiluPreference pref = IfeiluPreference.getInstance(app);
		// All three values are written before launch(), because the splash routes on them while it
		// is set up.
		pref.putSessionId("s1");
		pref.putCurrentUser("13800000001");
		pref.putIsLogout(false);
		Intent next = launch();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		ViewPager pager = (ViewPager) main.findViewById(R.id.main_viewpager);
		assertEquals(4, pager.getAdapter().getCount());
		int[] tabs = { R.id.tab_item_dial, R.id.tab_item_comm, R.id.tab_item_contacts, R.id.tab_item_center };
		// Tab i must select page i, for example tapping tab_item_contacts (index 2) must leave
		// getCurrentItem() at 2.
		for (int i = 0; i < tabs.length; i++) {
			TextView tab = (TextView) main.findViewById(tabs[i]);
			assertEquals(View.VISIBLE, tab.getVisibility());
			tab.performClick();
			assertEquals(i, pager.getCurrentItem());
		}
	}
}
