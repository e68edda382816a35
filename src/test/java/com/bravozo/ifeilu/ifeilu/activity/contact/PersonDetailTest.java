/*
 * Drives PersonDetailActivity, a colleague's card, under Robolectric and checks both the fields it
 * shows for one directory entry and the intent that each tap starts. card builds the activity for
 * a directory id, shown reads a TextView's text, and offline resets the static chat flag and
 * closes the XMPP connection after each test. The single test walks the card's actions in a fixed
 * order: dial, SMS, email, tags, video, share, department, then chat, first with the flag off and
 * then on. It then opens the more menu on a second card, and ends with the SMS invite sent to
 * someone who is not on chat.
 */
package com.bravozo.ifeilu.ifeilu.activity.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravozo.ifeilu.ifeilu.ContactsTestCase;
import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.activity.chat.FriendClient;
import com.bravozo.ifeilu.ifeilu.activity.colleague.ColleageCompetenceActivity;
import com.bravozo.ifeilu.ifeilu.activity.setting.CorrectionActivity;
import com.bravozo.ifeilu.ifeilu.activity.sip.InComingVideoActivity;
import com.bravozo.ifeilu.ifeilu.activity.tag.TagActivity;
import com.bravozo.ifeilu.ifeilu.db.DBHelper;
import com.bravozo.ifeilu.ifeilu.service.XmppService;
import com.bravozo.ifeilu.ifeilu.util.XmppTool;

/** A colleague's card, as the company directory opens it. */
public class PersonDetailTest extends ContactsTestCase {

	/**
	 * Builds the card for directory entry id and runs it through setup, which creates, starts and
	 * resumes it. Every card gets the same "key" extra, ab01.
	 */
	private PersonDetailActivity card(String id) {
		return Robolectric.buildActivity(PersonDetailActivity.class,
				new Intent(app, PersonDetailActivity.class).putExtra("id", id).putExtra("key", "ab01")).setup().get();
	}

	private static String shown(PersonDetailActivity card, int id) {
		return ((TextView) card.findViewById(id)).getText().toString();
	}

	@After
	public void offline() {
		// isConnection is static, so a test that turns it on would leave chat reported as online
		// for the next test unless it is cleared here.
		XmppService.isConnection = false;
		XmppTool.closeConnection();
	}

	@Test
	public void cardShowsFieldsAndCallsMessagesChatsSharesAndOffersMore() throws Exception {
		loggedIn();
		joinCompany(PHONE);
		// A solid red 40x40 PNG is served for phone 13800000002, so the card has an avatar to
		// load. The wait further down passes once the header background holds a drawable.
		Bitmap avatar = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		avatar.eraseColor(Color.RED);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		avatar.compress(Bitmap.CompressFormat.PNG, 100, png);
		server.putFile("/ifeilu/image/appUserImg/13800000002.png", png.toByteArray());

		// Entry 4 is 李娜, whose phone 13800000002 matches the avatar served above.
		final PersonDetailActivity card = card("4");
		assertEquals("李娜", shown(card, R.id.pdName_tv));
		assertEquals("(经理)", shown(card, R.id.pdPost_tv));
		assertEquals("示例科技有限公司 - 研发部", shown(card, R.id.pdDeptName_tv));
		assertEquals("602", shown(card, R.id.pdShortNum_tv));
		assertEquals("lina@example.com", shown(card, R.id.pdEmail_tv));
		final ImageView background = (ImageView) card.findViewById(R.id.pdhead_bg_iv);
		waitFor("the blurred avatar", () -> background.getDrawable() != null);

		card.findViewById(R.id.pdPhone1_tv).performClick();
		// getNextStartedActivity removes the oldest started intent from the queue. Each click is
		// therefore followed by exactly one read, or a later assert would see an earlier intent.
		assertEquals("tel:13800000002", shadowOf(card).getNextStartedActivity().getDataString());
		card.findViewById(R.id.pdShortNumMsg_iv).performClick();
		assertEquals("smsto:602", shadowOf(card).getNextStartedActivity().getDataString());
		card.findViewById(R.id.pdEmail_tv).performClick();
		// Email goes through a chooser rather than straight to a mail app.
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(card).getNextStartedActivity().getAction());
		card.findViewById(R.id.person_detail_tag).performClick();
		assertEquals(TagActivity.class.getName(), shadowOf(card).getNextStartedActivity().getComponent().getClassName());
		card.findViewById(R.id.person_detail_video).performClick();
		Intent video = shadowOf(card).getNextStartedActivity();
		assertEquals(InComingVideoActivity.class.getName(), video.getComponent().getClassName());
		// The video screen receives a display name of three dot-separated parts that ends with the
		// callee's phone.
		assertEquals("1002.ab12.13800000002", video.getStringExtra("callerDisplayName"));
		card.findViewById(R.id.person_detail_share).performClick();
		// Share offers its channels in a dialog; picking SMS starts an intent whose sms_body
		// carries the phone line 手机1.
		tapInDialog(app.getString(R.string.share_btn_sms_str));
		assertTrue(shadowOf(card).getNextStartedActivity().getStringExtra("sms_body").contains("手机1：13800000002"));
		card.findViewById(R.id.pdDeptName_tv).performClick();
		// Tapping the department line opens a screen for department id 2, the one entry 4 belongs
		// to.
		assertEquals("2", shadowOf(card).getNextStartedActivity().getStringExtra("id"));

		// Chat needs the chat server; while it is down the card says so.
		card.findViewById(R.id.person_detail_send_msg).performClick();
		// While isConnection is false, the chat button shows an alert titled IM已下线 instead of
		// opening a chat.
		assertEquals("IM已下线", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		XmppService.isConnection = true;
		card.findViewById(R.id.person_detail_send_msg).performClick();
		Intent chat = shadowOf(card).getNextStartedActivity();
		assertEquals(FriendClient.class.getName(), chat.getComponent().getClassName());
		// Opening a chat also stores the person as an IM friend. The row, found by a JID that
		// starts with the phone, holds 12, the same company id the correction screen receives
		// below.
		Cursor friend = DBHelper.getInstance(app).getReadableDatabase().rawQuery(
				"select friend_cid from im_friends where friend_jid like '13800000002@%'", null);
		assertTrue(friend.moveToFirst());
		assertEquals("12", friend.getString(0));
		friend.close();

		// The more menu is tested on a fresh card, and it is reopened before each pick.
		PersonDetailActivity again = card("4");
		again.findViewById(R.id.pd_more_tv).performClick();
		tapInDialog("保存本地");
		assertEquals(Intent.ACTION_INSERT, shadowOf(again).getNextStartedActivity().getAction());
		again.findViewById(R.id.pd_more_tv).performClick();
		tapInDialog("设置权限");
		Intent rights = shadowOf(again).getNextStartedActivity();
		assertEquals(ColleageCompetenceActivity.class.getName(), rights.getComponent().getClassName());
		// The permissions screen is told whose rights to set by the phone extra.
		assertEquals("13800000002", rights.getStringExtra("phone"));
		again.findViewById(R.id.pd_more_tv).performClick();
		tapInDialog("信息纠错");
		Intent correction = shadowOf(again).getNextStartedActivity();
		assertEquals(CorrectionActivity.class.getName(), correction.getComponent().getClassName());
		assertEquals("12", correction.getStringExtra("companyID"));

		// 王芳 is not on chat: she is invited by SMS.
		PersonDetailActivity invite = card("5");
		// Entry 5, 王芳, has no chat account, so the same button asks whether to invite her.
		invite.findViewById(R.id.person_detail_send_msg).performClick();
		tapInDialog("确定");
		shadowOf(Looper.getMainLooper()).idle(); // an alert's button reaches its listener through the looper
		Intent sms = shadowOf(invite).getNextStartedActivity();
		assertEquals("smsto:13800000009", sms.getDataString());
		assertEquals(app.getString(R.string.im_invite_msg), sms.getStringExtra("sms_body"));
	}
}
