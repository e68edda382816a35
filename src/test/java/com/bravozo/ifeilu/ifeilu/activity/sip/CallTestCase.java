package com.bravozo.ifeilu.ifeilu.activity.sip;

import java.io.FileNotFoundException;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;
import org.robolectric.shadows.util.DataSource;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CallLog;
import android.provider.Settings;

import com.bravozo.ifeilu.ifeilu.AppTestCase;
import com.bravozo.ifeilu.ifeilu.CallLogProvider;
import com.bravozo.ifeilu.ifeilu.MyApplication;
import com.bravozo.ifeilu.ifeilu.activity.MainActivity;
import com.bravozo.ifeilu.ifeilu.listener.SipListener;
import com.bravozo.ifeilu.ifeilu.service.CCISipService;
import com.bravozo.ifeilu.ifeilu.service.SipService;
import com.bravozo.ifeilu.ifeilu.util.IfeiluPreference;
import com.bravozo.ifeilu.ifeilu.util.SipManager;
import com.pelmenix.sipsdk.CCISipSdk;

import org.linphone.core.LinphoneCore;

/**
 * Base of the call tests: the phone's call log, a default ringtone as a phone has (the app's own tones ge.mp3 and
 * voip_ring.mp3 are not in its files, so they fail to open and their players report an error, as on a phone), and the
 * SIP engine's and video SDK's state dropped after each test.
 */
public abstract class CallTestCase extends AppTestCase {
	protected static final String PHONE = "13800000001";

	@Before
	public void phone() throws Exception {
		Field listener = SipListener.class.getDeclaredField("instance"); // keeps the previous test's context
		listener.setAccessible(true);
		listener.set(null, null);
		CallLogProvider.register();
		String ringtone = "content://media/internal/audio/media/1";
		Settings.System.putString(app.getContentResolver(), Settings.System.RINGTONE, ringtone);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ringtone), new ShadowMediaPlayer.MediaInfo());
		for (String tone : new String[] { "ge.mp3", "voip_ring.mp3" })
			ShadowMediaPlayer.addException(DataSource.toDataSource(app.getFilesDir() + "/" + tone),
					new FileNotFoundException(tone));
		// a player started with no source reports an error, as on a phone
		ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(InvalidStateBehavior.EMULATE));
	}

	@After
	public void dropCalls() {
		if (SipManager.getInstance() != null && SipManager.getInstance().mLc != null)
			SipManager.getInstance().logoutSip();
		SipManager.isSipON = false;
		LinphoneCore.registrarRefusal = null;
		CCISipService.isCCISipON = false;
	}

	/** Logs in and opens the main screen on this tab. */
	protected MainActivity mainScreen(int tab) throws Exception {
		startServer();
		Intent main = login(PHONE, "abc123").putExtra("tab", tab);
		return Robolectric.buildActivity(MainActivity.class, main).setup().get();
	}

	/** VoIP on with this SIP account saved; the SIP service starts and registers it. */
	protected LinphoneCore registeredSip(String name) throws InterruptedException {
		IfeiluPreference.getInstance(app).putIsOpenVOIP(true);
		app.getSharedPreferences("sipdemo", Context.MODE_PRIVATE).edit().putString("name", name)
				.putString("ip", "127.0.0.1").putString("password", "secret").commit();
		Robolectric.buildService(SipService.class).create();
		waitFor("SIP registration", () -> SipManager.isSipON);
		return SipManager.getInstance().mLc;
	}

	/** Video calls on with the user's account chosen; the video service starts and logs it in. */
	protected CCISipSdk registeredVideo() throws InterruptedException {
		IfeiluPreference pref = IfeiluPreference.getInstance(app);
		pref.putIsOpenCCI(true);
		pref.putCCISip(PHONE, "1001.ab12.13800000001"); // the account the server lists for the user
		Robolectric.buildService(CCISipService.class).create();
		waitFor("video registration", () -> CCISipService.isCCISipON);
		return ((MyApplication) app).getCCISIPSDK();
	}

	/** The type of the newest call in the phone's call log (1 incoming, 2 outgoing, 3 missed). */
	protected String lastCallType() {
		Cursor c = app.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, "_id desc");
		c.moveToFirst();
		String type = c.getString(c.getColumnIndex("type"));
		c.close();
		return type;
	}
}
