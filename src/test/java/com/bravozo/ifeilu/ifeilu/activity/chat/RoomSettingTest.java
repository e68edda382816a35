/*
 * Exercises the room settings screen reached from RoomClient in two roles. In the first test the
 * room is opened from the stored session with PEER as a member, so the stored role is "1": the
 * test changes PEER's role, removes PEER, renames the subject, invites a friend chosen in
 * ChooseFriendsActivity, clears the history and deletes the room. In the second test the room is
 * opened from PEER's session with ME and OTHER as members, so the stored role is "3": the leave
 * label shows, the subject row is hidden, an admin change is refused, and ME leaves. Helpers open
 * the settings through the more button, find a member row by its JID, and pass the settings'
 * result back to RoomClient, which must finish. settingsRequest is shared between settings() and
 * closes(), so settings() must run before closes().
 */
package com.bravozo.ifeilu.ifeilu.activity.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.activity.ChooseFriendsActivity;
import com.bravozo.ifeilu.ifeilu.db.DataBaseDataManager;
import com.bravozo.ifeilu.ifeilu.util.IfeiluPreference;

/** Room settings from RoomClient: members and their roles, subject, new members, history, deleting and leaving. */
public class RoomSettingTest extends ChatTestCase {
	/**
	 * Another member's phone; the member test tries to make this member an admin.
	 */
	private static final String OTHER = "13800000009";
	/**
	 * The start request RoomClient made for the settings, kept so closes() can return the
	 * settings' result under the same intent.
	 */
	private IntentForResult settingsRequest;

	@Test
	public void creatorManagesTheRoomAndDeletesIt() throws Exception {
		// The room JID is the room name plus the conference domain; split("@")[0] gives room() the
		// name back.
		String jid = newRoomName() + "@conference.localhost";
		RoomClient chat = room(IfeiluPreference.getInstance(app).getSessionId(), jid.split("@")[0], PEER);
		DataBaseDataManager db = DataBaseDataManager.getInstance(app);
		// The stored role for this room becomes "1" once the room is set up.
		waitFor("my role", () -> "1".equals(db.getRoomRole(jid)));
		type(chat, R.id.formclient_text, "hi");
		chat.findViewById(R.id.formclient_btsend).performClick();
		RoomSettingActivity settings = settings(chat);
		// The settings show two members in all.
		assertEquals("共2人", text(settings.getWindow().getDecorView(), R.id.room_setting_memberNum_tv));

		settings.findViewById(R.id.room_setting_member_tv).performClick();
		RoomMembersActivity members = Robolectric
				.buildActivity(RoomMembersActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
		assertEquals("成员", text(member(members, PEER), R.id.room_member_item_role));
		// PEER goes from member to admin, back to member, and is then removed; each step is
		// confirmed in the list.
		changeRole(members, PEER, "设为管理员", "管理员");
		changeRole(members, PEER, "取消管理员", "成员");
		changeRole(members, PEER, "删除该成员", null);

		settings.findViewById(R.id.room_setting_subject_tv).performClick();
		AlertDialog subject = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) subject.findViewById(R.id.dialog_group_name)).setText("dev2");
		subject.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// the subject is stored just before the success message is posted: wait for the message
		waitFor("the new subject", () -> "主题更改成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("dev2", db.getRoomSubject(jid));

		// Invitations arrive as normal-type messages, so the collector is created on the peer's
		// connection before the add flow starts.
		PacketCollector invitations = peer.createPacketCollector(new MessageTypeFilter(Message.Type.normal));
		settings.findViewById(R.id.room_setting_add_tv).performClick();
		Intent choose = shadowOf(settings).getNextStartedActivityForResult().intent;
		assertEquals(ChooseFriendsActivity.class.getName(), choose.getComponent().getClassName());
		// The chooser's result is a comma-led list, here "," + PEER, delivered with result code 0.
		shadowOf(settings).receiveResult(choose, 0, new Intent().putExtra("list", "," + PEER));
		Message invitation = next(invitations);
		// The invitation comes from the room JID and carries an <invite> element.
		assertEquals(jid, invitation.getFrom());
		assertTrue(invitation.toXML().contains("<invite"));
		// PEER was removed above, so the count returns to two only once the invitation is handled.
		waitFor("the count", () -> "共2人".equals(text(settings.getWindow().getDecorView(), R.id.room_setting_memberNum_tv)));

		settings.findViewById(R.id.room_setting_clear_tv).performClick();
		tap("确定");
		waitFor("the clearing", () -> "清除成功".equals(ShadowToast.getTextOfLatestToast()));
		// Clearing leaves no stored groupchat messages for ME in this room.
		assertEquals(0, db.getAllChatsByOneToOne(ME, jid, "groupchat").getCount());

		settings.findViewById(R.id.room_setting_del_tv).performClick();
		tap("确定");
		closes(chat, settings);
		// Deleting the room also empties ME's history list.
		assertTrue(db.getAllHistory(ME).isEmpty());
	}

	@Test
	public void memberIsRefusedAdminChangesAndLeaves() throws Exception {
		String jid = newRoomName() + "@conference.localhost";
		RoomClient chat = room(session(PEER, "abc456"), jid.split("@")[0], ME + "," + OTHER);
		DataBaseDataManager db = DataBaseDataManager.getInstance(app);
		// ME is a plain member here, so the stored role is "3".
		waitFor("my role", () -> "3".equals(db.getRoomRole(jid)));
		RoomSettingActivity settings = settings(chat);
		assertEquals("退出聊天室", text(settings.getWindow().getDecorView(), R.id.room_setting_del_tv));
		assertEquals(View.GONE, settings.findViewById(R.id.room_setting_subject_tv).getVisibility());

		settings.findViewById(R.id.room_setting_member_tv).performClick();
		RoomMembersActivity members = Robolectric
				.buildActivity(RoomMembersActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
		ListView list = (ListView) members.findViewById(R.id.room_member_list_lv);
		list.performItemClick(member(members, OTHER), 0, 0);
		tap("设为管理员");
		// A plain member asking for an admin change gets the refusal toast.
		waitFor("the refusal", () -> "权限不足".equals(ShadowToast.getTextOfLatestToast()));

		settings.findViewById(R.id.room_setting_del_tv).performClick();
		tap("确定");
		closes(chat, settings);
		assertTrue(db.getAllHistory(ME).isEmpty());
	}

	/** Opens the room's settings from its more button. */
	private RoomSettingActivity settings(RoomClient chat) {
		// The more button can start other screens too, so started requests are taken in order
		// until the one for RoomSettingActivity is found.
		chat.findViewById(R.id.formclient_more_tv).performClick();
		do
			settingsRequest = shadowOf(chat).getNextStartedActivityForResult();
		while (!settingsRequest.intent.getComponent().getClassName().equals(RoomSettingActivity.class.getName()));
		// The settings screen is built from the same intent RoomClient started it with.
		return Robolectric.buildActivity(RoomSettingActivity.class, settingsRequest.intent).setup().get();
	}

	/** The settings close with the room gone, and RoomClient closes with them. */
	private void closes(RoomClient chat, RoomSettingActivity settings) throws InterruptedException {
		// Waits for the settings to finish, then checks that its result carries isDel set to true.
		waitFor("the settings to close", settings::isFinishing);
		assertTrue(shadowOf(settings).getResultIntent().getBooleanExtra("isDel", false));
		// The settings' result code and intent are delivered to RoomClient under the original
		// request, and RoomClient must finish in response.
		shadowOf(chat).receiveResult(settingsRequest.intent, shadowOf(settings).getResultCode(),
				shadowOf(settings).getResultIntent());
		assertTrue(chat.isFinishing());
	}

	/**
	 * Builds each adapter view and returns the first row whose JID text equals phone + DOMAIN;
	 * null when no row matches, which changeRole reads as the member being gone.
	 */
	private static View member(RoomMembersActivity members, String phone) {
		ListView list = (ListView) members.findViewById(R.id.room_member_list_lv);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (text(row, R.id.room_member_item_jid).equals(phone + DOMAIN))
				return row;
		}
		return null;
	}

	/** Taps the member's row and the change; the list then shows the new role (null: the member is gone). */
	private static void changeRole(RoomMembersActivity members, String phone, String change, String role)
			throws InterruptedException {
		((ListView) members.findViewById(R.id.room_member_list_lv)).performItemClick(member(members, phone), 0, 0);
		tap(change);
		// With a null role the wait ends once no row matches. Otherwise the row must exist before
		// its role text is read, so a missing row is never dereferenced.
		waitFor(change, () -> role == null ? member(members, phone) == null
				: member(members, phone) != null && role.equals(text(member(members, phone), R.id.room_member_item_role)));
		// Each change ends with the success toast.
		assertEquals("更改成功", ShadowToast.getTextOfLatestToast());
	}
}
