/*
 * Tests the colleague circle screens against the test server after logging in as PHONE and joining
 * a company. Feeds are read through the wrapped adapter of a list that adds header and footer
 * views. More posts are loaded by clicking the footer, and posts and replies are written in
 * AddColleaguesActivity, whose result is handed back to the feed. The tests cover the company feed
 * online and offline, a new post and reply, copying text, deleting a reply and a post, turning off
 * a colleague's permissions so their posts leave the feed, and the personal feed. main is set only
 * by loggedIn(), which each test calls first.
 */
package com.bravozo.ifeilu.ifeilu.activity.colleague;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bravozo.ifeilu.ifeilu.AppTestCase;
import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.activity.MainActivity;
import com.bravozo.ifeilu.ifeilu.activity.setting.MyColleaguesTalkActivity;

/** The colleague circle: the company feed, my posts, posting, replying, deleting, copying, a colleague's permissions. */
public class ColleagueCircleTest extends AppTestCase {
	private static final String PHONE = "13800000001";
	/**
	 * The main screen, built from the intent login returns; both the company feed and the personal
	 * feed are reached through its tabs.
	 */
	private MainActivity main;

	private void loggedIn() throws Exception {
		// The server is started before login, and login returns the intent for the screen that
		// follows.
		startServer();
		Intent next = login(PHONE, "abc123");
		joinCompany(PHONE);
		main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
	}

	private static ListAdapter rows(Activity feed) {
		// Unwraps the header/footer adapter, so counts and positions cover posts only.
		return ((HeaderViewListAdapter) ((ListView) feed.findViewById(R.id.xListView)).getAdapter()).getWrappedAdapter();
	}

	private static View row(Activity feed, int position) {
		return rows(feed).getView(position, null, (ListView) feed.findViewById(R.id.xListView));
	}

	private static String content(Activity feed, int position) {
		return ((TextView) row(feed, position).findViewById(R.id.talk_content)).getText().toString();
	}

	private static ViewGroup replies(Activity feed, int position) {
		return (ViewGroup) row(feed, position).findViewById(R.id.talk_reply);
	}

	/**
	 * Builds the screen and waits until the wrapped adapter holds exactly the given number of
	 * posts.
	 */
	private <T extends Activity> T open(Class<T> screen, Intent intent, int posts) throws Exception {
		final T feed = Robolectric.buildActivity(screen, intent).setup().get();
		waitFor("posts", () -> rows(feed).getCount() == posts);
		return feed;
	}

	private ColleaguesTalkActivity openCompanyFeed() throws Exception {
		main.findViewById(R.id.tab_item_comm).performClick();
		main.findViewById(R.id.history_colleagues_rl).performClick();
		// The company feed opens with ten posts on its first page.
		return open(ColleaguesTalkActivity.class, shadowOf(main).getNextStartedActivity(), 10);
	}

	private static void loadMore(Activity feed) {
		ListView list = (ListView) feed.findViewById(R.id.xListView);
		// The footer is the last view of the full adapter; clicking its content view asks for the
		// next page.
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list)
				.findViewById(R.id.xlistview_footer_content).performClick();
	}

	/** Writes on the screen the feed opened for a post or reply and sends it; the feed gets its result. */
	private void send(Activity feed, String text) throws Exception {
		// The screen the feed started for a result is the add screen, and it is built from that
		// same intent.
		ShadowActivity.IntentForResult started = shadowOf(feed).getNextStartedActivityForResult();
		final AddColleaguesActivity add = Robolectric.buildActivity(AddColleaguesActivity.class, started.intent).setup().get();
		((EditText) add.findViewById(R.id.add_colleagues_et)).append(text);
		add.findViewById(R.id.add_colleagues_ok).performClick();
		// The add screen must finish before its result code and intent can be read.
		waitFor("sent", () -> add.isFinishing());
		shadowOf(feed).receiveResult(started.intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
	}

	@Test
	public void companyFeedLoadsMoreTakesPostsAndReplies() throws Exception {
		loggedIn();
		final ColleaguesTalkActivity feed = openCompanyFeed();
		// The top post carries one reply.
		assertEquals("今天的版本已发布", content(feed, 0));
		assertEquals(1, replies(feed, 0).getChildCount());
		loadMore(feed);
		// A second page adds two older posts, 12 in total.
		waitFor("older posts", () -> rows(feed).getCount() == 12);
		// Offline, a second feed pages on through the posts already stored.
		ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = network.getActiveNetworkInfo();
		// Clearing the active network info leaves the device offline; the count of 12 after paging
		// is checked without a wait.
		shadowOf(network).setActiveNetworkInfo(null);
		ColleaguesTalkActivity stored = open(ColleaguesTalkActivity.class, new Intent(app, ColleaguesTalkActivity.class), 10);
		loadMore(stored);
		assertEquals(12, rows(stored).getCount());
		// The saved network info is restored so the new post and reply go through online.
		shadowOf(network).setActiveNetworkInfo(online);

		feed.findViewById(R.id.talk_add_tv).performClick();
		send(feed, "明天团建");
		// The new post appears at the top.
		waitFor("my post on top", () -> "明天团建".equals(content(feed, 0)));
		row(feed, 0).findViewById(R.id.talk_re).performClick();
		send(feed, "记得带伞");
		// The reply appears under the top post, and its text ends with what was written.
		waitFor("my reply", () -> replies(feed, 0).getChildCount() == 1);
		assertTrue(((TextView) replies(feed, 0).getChildAt(0)).getText().toString().endsWith("记得带伞"));
	}

	@Test
	public void ownRepliesAndPostsAreDeletedAndTextCopied() throws Exception {
		loggedIn();
		final ColleaguesTalkActivity feed = openCompanyFeed();
		// Long-clicking a post's text opens a menu whose item 0 copies the text to the clipboard.
		row(feed, 0).findViewById(R.id.talk_content).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("今天的版本已发布", clipboard.getText().toString());
		// The top post has no delete button, while the second post below does.
		assertEquals(View.GONE, row(feed, 0).findViewById(R.id.talk_del).getVisibility());

		replies(feed, 0).getChildAt(0).performLongClick();
		// Item 1 of a reply's long-click menu deletes that reply.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		waitFor("reply deleted", () -> replies(feed, 0).getChildCount() == 0);
		row(feed, 1).findViewById(R.id.talk_del).performClick();
		confirm();
		// After the delete, the post that was third moves up to position 1.
		waitFor("post deleted", () -> "年会节目征集中".equals(content(feed, 1)));
	}

	private static void toggle(Activity screen, int id) throws Exception {
		// Remembers the latest dialog, so the wait needs a newer one that has already closed.
		final Dialog before = ShadowDialog.getLatestDialog();
		screen.findViewById(id).performClick();
		waitFor("set and read back", () -> ShadowDialog.getLatestDialog() != before && !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void hiddenColleaguesPostsLeaveTheFeed() throws Exception {
		loggedIn();
		ColleaguesTalkActivity feed = openCompanyFeed();
		// Long-clicking the poster's avatar opens a menu whose item 0 opens their permission
		// screen.
		row(feed, 0).findViewById(R.id.talk_head).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		final ColleageCompetenceActivity permissions = Robolectric
				.buildActivity(ColleageCompetenceActivity.class, shadowOf(feed).getNextStartedActivity()).setup().get();
		final CompoundButton black = (CompoundButton) permissions.findViewById(R.id.activity_colleague_competence_blacklist_bt);
		CompoundButton hide = (CompoundButton) permissions.findViewById(R.id.activity_colleague_competence_shield_bt);
		// The blacklist switch shows as checked once the permissions are read.
		waitFor("permissions read", () -> black.isChecked());
		toggle(permissions, R.id.activity_colleague_competence_blacklist_bt);
		assertFalse(black.isChecked());
		toggle(permissions, R.id.activity_colleague_competence_shield_bt);
		assertFalse(hide.isChecked());

		// the feed shows what it stored before the server's answer replaces it
		final ColleaguesTalkActivity after = openCompanyFeed();
		// The former top post is gone, and this post now leads the feed.
		waitFor("hidden posts gone", () -> "客户拜访安排已发群里".equals(content(after, 0)));
	}

	@Test
	public void myPostsAreOnlyMine() throws Exception {
		loggedIn();
		main.findViewById(R.id.tab_item_center).performClick();
		// The my tab's views exist only after the click, so the wait is for its entry.
		waitFor("my tab", () -> main.findViewById(R.id.my_all_colleage) != null);
		main.findViewById(R.id.my_all_colleage).performClick();
		// The personal feed opens with ten posts, and a second page adds one more.
		final MyColleaguesTalkActivity mine = open(MyColleaguesTalkActivity.class, shadowOf(main).getNextStartedActivity(), 10);
		assertEquals("客户拜访安排已发群里", content(mine, 0));
		loadMore(mine);
		waitFor("my older post", () -> rows(mine).getCount() == 11);

		mine.findViewById(R.id.talk_add_tv).performClick();
		send(mine, "明天团建");
		waitFor("my new post", () -> "明天团建".equals(content(mine, 0)));
	}
}
