/*
 * Drives the screens that SettingActivity opens, under Robolectric: each test builds settings,
 * taps a row, checks which activity was started, then builds that activity from the started
 * intent. The switch test reads IfeiluPreference after each tap or dialog answer. The feedback
 * tests run against the test server after a login and wait for the background request. Two of them
 * break the session or leave the screen mid-request, and check that the screen stays open behind a
 * warning, or that no new toast or dialog appears once the screen is destroyed.
 */
package com.bravozo.ifeilu.ifeilu.activity.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.bravozo.ifeilu.ifeilu.AppTestCase;
import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.util.HttpDataManager;
import com.bravozo.ifeilu.ifeilu.util.IfeiluPreference;

/** The screens settings opens: about (version), features (switches) and feedback. */
public class AboutFeaturesFeedbackTest extends AppTestCase {

	/** Taps the settings row and builds the screen it opens. */
	private <T extends Activity> T openFromSettings(int row, Class<T> screen) {
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		settings.findViewById(row).performClick();
		// peekNextStartedActivity checks the class without taking the intent off the queue, so
		// getNextStartedActivity can then pass that same intent, with any extras, to the screen
		// being built.
		assertEquals(screen.getName(), shadowOf(settings).peekNextStartedActivity().getComponent().getClassName());
		return Robolectric.buildActivity(screen, shadowOf(settings).getNextStartedActivity()).setup().get();
	}

	/**
	 * Clicks a button of the newest alert dialog, then drains the main looper so the button's
	 * handler and anything it posts run before the test reads preferences.
	 */
	private void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aboutShowsTheVersion() {
		AboutActivity about = openFromSettings(R.id.mycenAbout_tv, AboutActivity.class);
		assertEquals("版本  v1.0.7", ((TextView) about.findViewById(R.id.my_vc)).getText().toString());
	}

	@Test
	public void featureSwitchesAskThenStore() {
		IfeiluPreference pref = IfeiluPreference.getInstance(app);
		FeaturesActivity features = openFromSettings(R.id.my_features_tv, FeaturesActivity.class);
		// The VOIP switch asks first; only after the positive answer is the preference expected to
		// be true.
		features.findViewById(R.id.mycenVOIP_sbtn).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(pref.getIsOpenVOIP());

		CompoundButton video = (CompoundButton) features.findViewById(R.id.mycenCCI_sbtn);
		// Declining the video dialog leaves the stored flag false even though the switch widget
		// stays checked, so the preference, not the widget, holds the result.
		video.performClick();
		assertEquals("无法开启", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(pref.getIsOpenCCI());
		assertTrue(video.isChecked());

		// Call notify starts true and flips on a single tap, read at once with no dialog answered.
		assertTrue(pref.getShowCallNotify());
		features.findViewById(R.id.mycenIsCallNotify_sbtn).performClick();
		assertFalse(pref.getShowCallNotify());
	}

	@Test
	public void feedbackIsSentAndEmptyTextRefused() throws Exception {
		startServer();
		login("13800000001", "abc123");
		final FeedbackActivity feedback = openFromSettings(R.id.mycenFeedback_tv, FeedbackActivity.class);
		// With the text field still empty the submit is refused by a toast before anything is
		// sent.
		feedback.findViewById(R.id.feedbackEnsure_btn).performClick();
		assertEquals(app.getString(R.string.feedback_no_data_str), ShadowToast.getTextOfLatestToast());
		type(feedback, R.id.feedbackContent_et, "通讯录能按部门排序吗");
		feedback.findViewById(R.id.feedbackEnsure_btn).performClick();
		// The screen finishes only once the server has accepted the feedback, so waitFor polls
		// isFinishing.
		waitFor("sent", () -> feedback.isFinishing());
		assertEquals(app.getString(R.string.feedback_commit_success_str), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void feedbackFromASessionReplacedElsewhereWarns() throws Exception {
		startServer();
		login("13800000001", "abc123");
		// After this login the session the app holds is no longer the account's current one, so
		// the submission below draws the warning dialog instead of closing the screen.
		HttpDataManager.getInstance(app).appuserLogin("13800000001", "abc123"); // the same account on another phone
		FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		type(feedback, R.id.feedbackContent_et, "通讯录能按部门排序吗");
		feedback.findViewById(R.id.feedbackEnsure_btn).performClick();
		waitFor("the warning", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "警告".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		assertFalse(feedback.isFinishing());
	}

	@Test
	public void feedbackAnsweredAfterTheScreenIsGoneIsDropped() throws Exception {
		startServer();
		login("13800000001", "abc123");
		ActivityController<FeedbackActivity> screen = Robolectric.buildActivity(FeedbackActivity.class).setup();
		type(screen.get(), R.id.feedbackContent_et, "通讯录能按部门排序吗");
		// The toast count and newest dialog are taken before submitting, so after the screen is
		// gone any new toast or dialog would show up as a difference.
		int toasts = ShadowToast.shownToastCount();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		screen.get().findViewById(R.id.feedbackEnsure_btn).performClick();
		screen.pause().stop().destroy(); // the user leaves before the answer
		CountDownLatch answered = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(answered::countDown); // runs once the submission's request has returned
		// The wait is bounded at 30 seconds; idling the main looper afterwards delivers whatever
		// the finished request posted to the main thread, which must add nothing on the destroyed
		// screen.
		assertTrue(answered.await(30, TimeUnit.SECONDS));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(toasts, ShadowToast.shownToastCount());
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
	}
}
