/*
 * Covers video calls through CCISipSdk, whose far end the test drives: ringing, answer, failure,
 * update requests and incoming invites. An outgoing call starts on the dial pad and waits on
 * InComingVideoActivity. Once answered, CCIVideoActivity takes over and the test works its mute,
 * speaker, camera, audio/video switch, tone and hang-up buttons. Incoming calls ring one at a
 * time, and later callers are refused while a call screen rings. Screens open asynchronously, so
 * next polls for each started activity before building it.
 */
package com.bravozo.ifeilu.ifeilu.activity.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.activity.MainActivity;
import com.pelmenix.sipsdk.CCISipSdk;

/** Video calls: placed from the dial pad and controlled on the call screen, declined, and incoming ones. */
public class VideoCallTest extends CallTestCase {
	/**
	 * The incoming caller's address. Its user part has the same form as the account
	 * registeredVideo picks.
	 */
	private static final String CALLER = "sip:1002.ab12.13800000002@onecc.me";

	/** Dials the number on the dial pad and chooses "视频会议"; returns the waiting screen. */
	private InComingVideoActivity dialVideo(MainActivity main, int... keys) {
		for (int key : keys)
			main.findViewById(key).performClick();
		main.findViewById(R.id.dial_ctrl_call).performClick();
		// The call button asks which kind of call to place. 视频会议 starts InComingVideoActivity with
		// the new session's id in its intent.
		tapInDialog("视频会议");
		return Robolectric.buildActivity(InComingVideoActivity.class, shadowOf(app).getNextStartedActivity()).setup()
				.get();
	}

	/** Waits for the screen the app opens next and brings it up. */
	private <T extends Activity> T next(Class<T> screen) throws InterruptedException {
		// peek leaves the intent in place so the next line can take and build it.
		waitFor("the next screen", () -> shadowOf(app).peekNextStartedActivity() != null);
		return Robolectric.buildActivity(screen, shadowOf(app).getNextStartedActivity()).setup().get();
	}

	@Test
	public void dialPadVideoCallConnectsAndIsControlled() throws Exception {
		MainActivity main = mainScreen(0);
		CCISipSdk sdk = registeredVideo();
		InComingVideoActivity waiting = dialVideo(main, R.id.dial_key_Rl1, R.id.dial_key_Rl0, R.id.dial_key_Rl0,
				R.id.dial_key_Rl2);
		// This session id ties the screen to the SDK session that each remote call below acts on.
		String sid = waiting.getIntent().getStringExtra("sessionId");
		// The four taps are expected to dial 1002, the session's remote part.
		assertEquals("1002", sdk.getSession(sid).remote);
		// An outgoing call keeps its answer buttons hidden.
		assertEquals(View.GONE, waiting.findViewById(R.id.answer_ll).getVisibility());
		assertEquals("2", lastCallType());
		// The far end rings and then answers. This closes the waiting screen and opens the video
		// screen.
		sdk.remoteRinging(sid);
		sdk.remoteAnswer(sid);
		CCIVideoActivity video = next(CCIVideoActivity.class);
		assertTrue(waiting.isFinishing());

		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// The starting states are read first, so each button is checked to flip its state whatever
		// it was.
		boolean muted = audio.isMicrophoneMute(), speaker = audio.isSpeakerphoneOn();
		video.findViewById(R.id.activity_video_voice).performClick();
		video.findViewById(R.id.activity_video_speak).performClick();
		assertNotEquals(muted, audio.isMicrophoneMute());
		assertNotEquals(speaker, audio.isSpeakerphoneOn());
		video.findViewById(R.id.activity_video_change).performClick();
		assertFalse(CCIVideoActivity.useFrontCamera);

		video.findViewById(R.id.activity_call_change).performClick(); // to audio only
		waitFor("the audio call", () -> video.findViewById(R.id.head_view).getVisibility() == View.VISIBLE);
		// After the switch to audio the test expects the microphone on and the speaker on,
		// whatever the toggles above left.
		assertFalse(audio.isMicrophoneMute());
		assertTrue(audio.isSpeakerphoneOn());
		assertFalse(sdk.getSession(sid).video);
		// The far end asks to add video. The app is expected to ask with a 视频请求 dialog, and
		// accepting it turns video on both in the activity and in the session.
		sdk.remoteUpdateRequest(sid, true);
		waitFor("the video request", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "视频请求".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the video call", () -> CCIVideoActivity.isVideo && sdk.getSession(sid).video);

		video.findViewById(R.id.activity_video_password).performClick();
		AlertDialog password = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) password.findViewById(R.id.dialog_cen_name)).setText("12#a");
		password.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The entered 12#a is expected to arrive as the tones 12#A, with the letter upper-cased.
		waitFor("the tones", () -> "12#A".equals(sdk.getSession(sid).dtmf.toString()));

		video.findViewById(R.id.activity_video_hangout).performClick();
		// Hanging up removes the session at once and closes the screen, with no wait needed.
		assertNull(sdk.getSession(sid));
		assertTrue(video.isFinishing());
	}

	@Test
	public void declinedVideoCallTellsTheCalleeHungUp() throws Exception {
		MainActivity main = mainScreen(0);
		CCISipSdk sdk = registeredVideo();
		InComingVideoActivity waiting = dialVideo(main, R.id.dial_key_Rl1, R.id.dial_key_Rl0);
		// A 603 Decline from the callee is expected to close the waiting screen with the title
		// 对方挂断.
		sdk.remoteFail(waiting.getIntent().getStringExtra("sessionId"), 603, "Decline");
		waitFor("the end of the call", () -> waiting.isFinishing());
		assertEquals("对方挂断", ((TextView) waiting.findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void incomingVideoCallRingsOnAPhoneWithNoRingtone() throws Exception {
		// This overrides the default ringtone the base class sets. The call must still ring and be
		// answerable with no ringtone configured.
		Settings.System.putString(app.getContentResolver(), Settings.System.RINGTONE, null);
		mainScreen(0);
		CCISipSdk sdk = registeredVideo();
		String sid = sdk.incomingInvite(CALLER, "李娜", true);
		InComingVideoActivity ringing = next(InComingVideoActivity.class);
		ringing.findViewById(R.id.answer).performClick();
		next(CCIVideoActivity.class);
		assertTrue(sdk.getSession(sid).connected);
	}

	@Test
	public void incomingVideoCallsRingOneAtATime() throws Exception {
		mainScreen(0);
		CCISipSdk sdk = registeredVideo();
		sdk.incomingInvite(CALLER, "李娜", true);
		InComingVideoActivity ringing = next(InComingVideoActivity.class);
		for (int i = 0; i < 2; i++) { // each refused while the first still rings
			String busy = sdk.incomingInvite("sip:1003.ab12.13800000003@onecc.me", "王芳", true);
			// A refused invite's session is gone from the SDK. Two rounds check that refusing
			// again works the same.
			waitFor("the busy caller refused", () -> sdk.getSession(busy) == null);
		}
		// Neither busy invite opened a call screen.
		assertNull(shadowOf(app).getNextStartedActivity());

		ringing.findViewById(R.id.answer).performClick();
		CCIVideoActivity video = next(CCIVideoActivity.class);
		assertEquals("1", lastCallType());
		video.findViewById(R.id.activity_video_hangout).performClick();

		// Once the answered call has ended, a new invite is expected to ring again.
		String again = sdk.incomingInvite(CALLER, "李娜", true);
		InComingVideoActivity second = next(InComingVideoActivity.class);
		second.findViewById(R.id.hangup).performClick(); // rejected
		assertNull(sdk.getSession(again));
		// Rejecting a ringing call logs it as missed ("3").
		assertEquals("3", lastCallType());
		// A third invite after the rejection still opens a call screen, so the rejection left
		// nothing in the way.
		sdk.incomingInvite(CALLER, "李娜", true);
		next(InComingVideoActivity.class);
	}
}
