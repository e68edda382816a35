/*
 * Tests tags kept on a phone number through the test server. TagActivity lists a marked number's
 * tags, and its add screens, detail screen and edit and delete actions change them. The server
 * already holds a picture memo, 白板上的排期, which several checks expect to find. Lists are read
 * through their adapters, where position 0 is the pull header. Server replies arrive
 * asynchronously, so most checks poll with waitFor. AllTagActivity covers paging through all of
 * the user's tags.
 */
package com.bravozo.ifeilu.ifeilu.activity.tag;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravozo.ifeilu.ifeilu.AppTestCase;
import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.activity.colleague.ShowImagesActivity;
import com.bravozo.ifeilu.ifeilu.activity.contact.EditTagActivity;
import com.bravozo.ifeilu.ifeilu.db.DataBaseDataManager;
import com.bravozo.ifeilu.ifeilu.util.Bimp;
import com.bravozo.ifeilu.ifeilu.util.HttpDataManager;
import com.bravozo.ifeilu.ifeilu.util.IfeiluPreference;

/** Tags on a number (TagActivity and the screens it opens) and all of a user's tags (AllTagActivity). */
public class TagsTest extends AppTestCase {
	/**
	 * ME is the logged-in user; MARKED is the number whose tags are shown.
	 */
	private static final String ME = "13800000001", MARKED = "13800000002";

	/**
	 * Starts the server, logs ME in and opens TagActivity with the markphone and markedName
	 * extras. It returns the controller so tests can pause and resume the screen to reload its
	 * list.
	 */
	private ActivityController<TagActivity> tagsOf(String phone, String name) throws Exception {
		startServer();
		login(ME, "abc123");
		Intent intent = new Intent(app, TagActivity.class).putExtra("markphone", phone).putExtra("markedName", name);
		return Robolectric.buildActivity(TagActivity.class, intent).setup();
	}

	/** Waits until the list's first row (after the pull header) shows this text, and returns that row. */
	private static View firstRow(final ListView list, final String text) throws Exception {
		// The count must exceed three before getView(1) is read. Item 1 is the first tag after the
		// pull header.
		waitFor("row " + text, () -> list.getAdapter().getCount() > 3 && text.equals(((TextView) list.getAdapter()
				.getView(1, null, list).findViewById(R.id.item_tag_content)).getText().toString()));
		return list.getAdapter().getView(1, null, list);
	}

	/**
	 * Takes the next activity started from the given screen, asserts that it is of the wanted
	 * type, and builds it.
	 */
	private static <T extends android.app.Activity> T next(android.app.Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	@Test
	public void textTagIsAddedOpenedEditedAndDeleted() throws Exception {
		// a name with a space, as a local contact's may be
		ActivityController<TagActivity> controller = tagsOf(MARKED, "Anna Lee");
		TagActivity tags = controller.get();
		tags.findViewById(R.id.tag_add_bt).performClick();
		tapInDialog("图文");
		final AddTagActivity add = next(tags, AddTagActivity.class);
		add.findViewById(R.id.add_colleagues_ok).performClick();
		// An empty entry is refused with this toast, and the screen stays open.
		assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
		type(add, R.id.add_colleagues_et, "周五前回电");
		add.findViewById(R.id.add_colleagues_ok).performClick();
		waitFor("tag sent", () -> add.isFinishing());
		assertEquals("发送成功", ShadowToast.getTextOfLatestToast());

		// The test relies on this pause and resume to bring the new tag into the list.
		controller.pause().resume();
		ListView list = (ListView) tags.findViewById(R.id.tag_list);
		View row = firstRow(list, "周五前回电");
		// Position 1 is the tag row, after the header.
		list.performItemClick(row, 1, 0);
		final TagDetailActivity detail = next(tags, TagDetailActivity.class);
		assertEquals("Anna Lee", ((TextView) detail.findViewById(R.id.tag_detail_title_tv)).getText().toString());
		assertEquals("周五前回电", ((TextView) detail.findViewById(R.id.tag_detail_tv)).getText().toString());
		detail.findViewById(R.id.tag_detail_more_tv).performClick();
		// The 更多 button opens a dialog of actions; 编辑 opens EditTagActivity.
		tapInDialog("编辑");
		final EditTagActivity edit = next(detail, EditTagActivity.class);
		type(edit, R.id.add_colleagues_et, "周一前回电");
		edit.findViewById(R.id.add_colleagues_ok).performClick();
		waitFor("tag edited", () -> edit.isFinishing());
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());

		controller.pause().resume();
		list.performItemClick(firstRow(list, "周一前回电"), 1, 0);
		final TagDetailActivity again = next(tags, TagDetailActivity.class);
		again.findViewById(R.id.tag_detail_more_tv).performClick();
		tapInDialog("删除");
		// Deleting asks for a confirmation, which is accepted here.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("tag deleted", () -> again.isFinishing());
		controller.pause().resume();
		// the seeded picture memo is left
		waitFor("tag gone", () -> DataBaseDataManager.getInstance(app).getAllTagsByPhone(ME, MARKED, "10").size() == 1);
	}

	@Test
	public void pictureMemoShowsItsTextAndPictures() throws Exception {
		TagActivity tags = tagsOf(MARKED, "李娜").get();
		ListView list = (ListView) tags.findViewById(R.id.tag_list);
		list.performItemClick(firstRow(list, "白板上的排期"), 1, 0);
		TagDetailActivity detail = next(tags, TagDetailActivity.class);
		assertEquals("白板上的排期", ((TextView) detail.findViewById(R.id.tag_detail_tv)).getText().toString());
		GridView grid = (GridView) detail.findViewById(R.id.tag_detail_gv);
		// Both pictures of the seeded memo are in the grid.
		assertEquals(2, grid.getAdapter().getCount());
		// both pictures are fetched from the server
		waitFor("pictures", () -> Bimp.bmp.size() == 2 && !Bimp.bmp.contains(null));
		// Tapping the second picture opens the viewer at it, so its title reads 2/2.
		grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
		ShowImagesActivity images = next(detail, ShowImagesActivity.class);
		assertEquals("2/2", ((TextView) images.findViewById(R.id.showimages_title)).getText().toString());
	}

	/**
	 * Sends one touch event at (10, 10), using the current uptime for both the down and the event
	 * time. Tests pair ACTION_DOWN and ACTION_UP to start and stop a recording.
	 */
	private static void press(View button, int action) {
		button.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action,
				10, 10, 0));
	}

	@Test
	public void voiceTagIsRecordedUploadedAndServedBack() throws Exception {
		ActivityController<TagActivity> controller = tagsOf(MARKED, "李娜");
		Intent intent = new Intent(app, AddTagVoiceActivity.class).putExtra("markedphone", MARKED)
				.putExtra("markedName", "李娜");
		final AddTagVoiceActivity voice = Robolectric.buildActivity(AddTagVoiceActivity.class, intent).setup().get();
		View button = voice.findViewById(R.id.activity_add_tag_voice_bt);
		// Nothing is recorded (the microphone gives no file): the upload fails.
		press(button, MotionEvent.ACTION_DOWN);
		press(button, MotionEvent.ACTION_UP);
		// With no file recorded, the upload fails with 网络异常 and the screen stays open for another
		// try.
		waitFor("failed upload", () -> "网络异常".equals(ShadowToast.getTextOfLatestToast()));

		press(button, MotionEvent.ACTION_DOWN);
		// The microphone's part: the recording lands in the file the screen records to.
		Field path = AddTagVoiceActivity.class.getDeclaredField("voicepath");
		path.setAccessible(true);
		// The bytes start with the AMR file header line. The same array is compared with the
		// server's copy below.
		byte[] sound = "#!AMR\n voice".getBytes("UTF-8");
		Files.write(new File((String) path.get(voice)).toPath(), sound);
		press(button, MotionEvent.ACTION_UP);
		waitFor("voice tag sent", () -> voice.isFinishing());
		assertEquals("发送成功", ShadowToast.getTextOfLatestToast());

		controller.pause().resume();
		ListView list = (ListView) controller.get().findViewById(R.id.tag_list);
		// A voice tag shows in the list as the text [语音备忘].
		View row = firstRow(list, "[语音备忘]");
		// tag_content is JSON. Its voicePath, joined to the server address, gives the URL of the
		// uploaded file, which is read back byte for byte.
		String content = DataBaseDataManager.getInstance(app).getAllTagsByPhone(ME, MARKED, "1").get(0)
				.get("tag_content");
		URL served = new URL(HttpDataManager.getInstance(app).getDomainServerAddr() + "/"
				+ new JSONObject(content).getString("voicePath"));
		try (InputStream in = served.openStream()) {
			assertArrayEquals(sound, in.readAllBytes());
		}
		list.performItemClick(row, 1, 0);
		TagDetailActivity detail = next(controller.get(), TagDetailActivity.class);
		// The served URL is registered with a 900 ms length so the player can prepare it. Toasts
		// are reset so the count below covers only the two taps, play and then stop.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(served.toString()), new ShadowMediaPlayer.MediaInfo(900, 0));
		ShadowToast.reset();
		detail.findViewById(R.id.tag_detail_voice).performClick();
		detail.findViewById(R.id.tag_detail_voice).performClick();
		// played from the served file and stopped, with no "文件错误"
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void allTagsPageByDayAndOpen() throws Exception {
		startServer();
		login(ME, "abc123");
		HttpDataManager http = HttpDataManager.getInstance(app);
		String sid = IfeiluPreference.getInstance(app).getSessionId();
		// Even i goes to MARKED and odd i to another number. All eleven belong to ME, so the
		// all-tags list shows every one.
		for (int i = 1; i <= 11; i++)
			http.addOtherTag(sid, i % 2 == 0 ? MARKED : "13800000009", "{\"type\":\"Plain\",\"textValue\":\"备忘" + i
					+ "\"}", "null");
		final AllTagActivity all = Robolectric.buildActivity(AllTagActivity.class).setup().get();
		final ListView list = (ListView) all.findViewById(R.id.all_tag_list);
		// The newest tag comes first, so 备忘11 leads the first page.
		View first = firstRow(list, "备忘11");
		// 10 tags, the pull header and the load-more footer
		assertEquals(12, list.getAdapter().getCount());
		// The footer loads the next page.
		all.findViewById(R.id.xlistview_footer_content).performClick();
		// The first page holds 备忘11 down to 备忘2. The next page adds 备忘1 and the seeded memo at
		// positions 11 and 12, so the count is 12 + 2 = 14.
		waitFor("next page", () -> list.getAdapter().getCount() == 14);
		assertEquals("备忘1", ((TextView) list.getAdapter().getView(11, null, list).findViewById(R.id.item_tag_content))
				.getText().toString());
		assertEquals("白板上的排期", ((TextView) list.getAdapter().getView(12, null, list)
				.findViewById(R.id.item_tag_content)).getText().toString());
		list.performItemClick(first, 1, 0);
		Intent open = shadowOf(all).getNextStartedActivity();
		assertEquals(TagDetailActivity.class.getName(), open.getComponent().getClassName());
		// The detail screen receives the id of 备忘11, the row that was opened, as a string.
		assertEquals("12", open.getStringExtra("tag_id"));
	}
}
