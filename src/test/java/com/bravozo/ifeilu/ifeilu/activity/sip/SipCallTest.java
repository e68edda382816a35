/*
 * Drives SIP calls against a LinphoneCore whose far end the test steers with remoteAnswer,
 * receiveCall and remoteHangUp. A call dialled on tab 0 opens InComingPhoneActivity. The test
 * checks the dialled address, the mute and speaker buttons through AudioManager, the timer after
 * the answer, and the app's own call log after hang-up. Incoming calls are found through the app's
 * started activities. Each call's outcome is read with lastCallType, where 1 is incoming, 2
 * outgoing and 3 missed.
 */
package com.bravozo.ifeilu.ifeilu.activity.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.view.View;
import android.widget.TextView;

import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.activity.MainActivity;
import com.bravozo.ifeilu.ifeilu.db.DataBaseDataManager;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;

/** Network (SIP) calls on the call screen: one placed from the dial pad, incoming ones answered or missed. */
public class SipCallTest extends CallTestCase {

	/**
	 * The title shows the other party's number while the call is up and a status such as 通话结束 once
	 * it ends.
	 */
	private static String title(InComingPhoneActivity screen) {
		return ((TextView) screen.findViewById(R.id.title)).getText().toString();
	}

	@Test
	public void callFromTheDialPadIsAnsweredAndHungUp() throws Exception {
		MainActivity main = mainScreen(0);
		LinphoneCore core = registeredSip("8001");
		// The five taps are expected to enter 8002, which the remote address and title checks
		// below confirm.
		for (int key : new int[] { R.id.dial_key_Rl11, R.id.dial_key_Rl8, R.id.dial_key_Rl0, R.id.dial_key_Rl0,
				R.id.dial_key_Rl2 })
			main.findViewById(key).performClick();
		main.findViewById(R.id.dial_ctrl_call).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		InComingPhoneActivity screen = Robolectric.buildActivity(InComingPhoneActivity.class, next).setup().get();
		// Index 0 is the call just placed, since this test places no other call on the freshly
		// registered core.
		LinphoneCall call = core.getCalls()[0];
		assertEquals("sip:8002@127.0.0.1", call.getRemoteAddress().asStringUriOnly());
		assertEquals("8002", title(screen));
		// The outgoing row ("2") is already in the phone's call log before the far end answers.
		assertEquals("2", lastCallType());

		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// Mute and speaker are pressed while the call is still ringing out, so they work before
		// any answer.
		screen.findViewById(R.id.mute).performClick();
		screen.findViewById(R.id.Speaker).performClick();
		assertTrue(audio.isMicrophoneMute());
		assertTrue(audio.isSpeakerphoneOn());
		core.remoteAnswer(call);
		View timer = screen.findViewById(R.id.timer);
		waitFor("the call timer", () -> timer.getVisibility() == View.VISIBLE);
		screen.findViewById(R.id.hangup).performClick();
		waitFor("the end of the call", () -> screen.isFinishing());
		assertEquals("通话结束", title(screen));
		assertEquals(0, core.getCalls().length);
		// The app keeps its own call log, apart from the phone's. The number is stored without the
		// "sip:" prefix.
		Cursor log = DataBaseDataManager.getInstance(app).getAllCallLogs("2"); // the dial tab's list
		assertTrue(log.moveToFirst());
		assertEquals("8002@127.0.0.1", log.getString(log.getColumnIndex("number")));
		log.close();
	}

	@Test
	public void incomingCallRingsIsAnsweredAndAMissedOneIsLogged() throws Exception {
		mainScreen(0);
		LinphoneCore core = registeredSip("8001");
		// The From value carries a display name and an address; the title is expected to show only
		// 8003.
		LinphoneCall call = core.receiveCall("\"8003\" <sip:8003@127.0.0.1>");
		// The screen is opened asynchronously. peek leaves the intent in place so
		// getNextStartedActivity can take it next.
		waitFor("the call screen", () -> shadowOf(app).peekNextStartedActivity() != null);
		InComingPhoneActivity screen = Robolectric
				.buildActivity(InComingPhoneActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		assertEquals("8003", title(screen));
		screen.findViewById(R.id.answer).performClick();
		// Both are required: the core must report Connected and the screen must hide its answer
		// buttons.
		waitFor("the answer", () -> call.getState() == LinphoneCall.State.Connected
				&& screen.findViewById(R.id.answer_ll).getVisibility() == View.GONE);
		assertEquals("1", lastCallType());
		screen.findViewById(R.id.hangup).performClick();
		waitFor("the end of the call", () -> screen.isFinishing());

		// This second call is never answered. The caller ends it while it rings, so the newest log
		// row turns into "3", missed.
		LinphoneCall missed = core.receiveCall("sip:8004@127.0.0.1");
		waitFor("the second call screen", () -> shadowOf(app).peekNextStartedActivity() != null);
		InComingPhoneActivity ringing = Robolectric
				.buildActivity(InComingPhoneActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		core.remoteHangUp(missed); // the caller gives up
		waitFor("the end of the missed call", () -> ringing.isFinishing());
		assertEquals("3", lastCallType());
	}
}
