/*
 * Checks that deleting a conversation from the history list removes its row while its one-to-one
 * chat message stays in the database.
 */
package com.bravozo.ifeilu.ifeilu.fragment;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import android.widget.ListView;

import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.activity.chat.ChatTestCase;
import com.bravozo.ifeilu.ifeilu.db.DataBaseDataManager;

/** Deleting a conversation: a long press on its row in the conversation list, then confirming. */
public class DeleteConversationTest extends ChatTestCase {

	@Test
	public void longPressRemovesTheRowAndKeepsTheMessages() throws Exception {
		peerSends("Plain", body("Plain", "你好"));
		waitFor("the conversation", () -> conversations() == 1);
		ListView list = (ListView) main.findViewById(R.id.history_list);
		// Invokes the list's long-click listener directly with the first conversation's view,
		// position 1 and id 1.
		list.getOnItemLongClickListener().onItemLongClick(list, conversation(0), 1, 1);
		tap("确定");
		waitFor("the row to go", () -> conversations() == 0);
		assertEquals(1, DataBaseDataManager.getInstance(app).getAllChatsByOneToOne(ME, PEER + DOMAIN, "chat").getCount());
	}
}
