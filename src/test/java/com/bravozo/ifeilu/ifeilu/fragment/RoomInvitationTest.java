/*
 * Checks a room invitation end to end. The peer's session asks HttpDataManager to create a room
 * with ME as a member, named "dev". The test waits for the conversation list to show the room,
 * then opens the row. Finally it uses the peer's own XMPP connection to confirm that the app has
 * joined the room under ME's nickname.
 */
package com.bravozo.ifeilu.ifeilu.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.Test;

import android.content.Intent;

import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.activity.chat.ChatTestCase;
import com.bravozo.ifeilu.ifeilu.activity.chat.RoomClient;
import com.bravozo.ifeilu.ifeilu.util.HttpDataManager;

/** A room invitation arrives: the conversation list shows the room, and opening it joins it and shows RoomClient. */
public class RoomInvitationTest extends ChatTestCase {

	@Test
	public void invitedRoomIsListedNotifiedAndJoinedWhenOpened() throws Exception {
		String room = newRoomName();
		HttpDataManager.getInstance(app).createRoom(session(PEER, "abc456"), room, ME, "dev");
		// The row arrives asynchronously after the server call, so the test polls for it instead
		// of asserting at once.
		waitFor("the room's row", () -> conversations() == 1);
		assertEquals("dev", text(conversation(0), R.id.history_name));
		assertEquals("room", text(conversation(0), R.id.history_type));
		// Conference JIDs take the form room@service, so this is the address the app must list and
		// later join.
		assertEquals(room + "@conference.localhost", text(conversation(0), R.id.history_JID));
		assertTrue(notified(20001));

		open(0);
		// Robolectric records activity starts instead of running them, so the intent sent by the
		// list is read back from the shadow of main.
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(RoomClient.class.getName(), opened.getComponent().getClassName());
		assertEquals(room + "@conference.localhost", opened.getStringExtra("roomJID"));
		assertEquals("dev", opened.getStringExtra("roomName"));
		// The peer joins the same room as a second occupant, which lets it see who else is
		// present.
		MultiUserChat muc = new MultiUserChat(peer, room + "@conference.localhost");
		muc.join(PEER);
		// The app joins asynchronously after the row is opened, so the occupant list is polled.
		waitFor("the app among the occupants", () -> {
			List<String> occupants = new ArrayList<String>();
			// Smack's getOccupants returns an Iterator of occupant JIDs (room@service/nickname),
			// which is copied here into a list so it can be searched.
			muc.getOccupants().forEachRemaining(occupants::add);
			return occupants.contains(room + "@conference.localhost/" + ME);
		});
	}
}
