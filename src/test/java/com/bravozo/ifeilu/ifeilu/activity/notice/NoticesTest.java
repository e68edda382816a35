/*
 * Checks the notice list's paging, pull-to-refresh and the three ways a notice opens, using the
 * notices the test server returns after login. Rows are read through the list's adapter, whose
 * count includes the pull header and the load-more footer: ten notices give 12 rows and eleven
 * give 13. tapRow inflates a fresh row view, clicks its notice_ll and returns the intent that
 * click started.
 */
package com.bravozo.ifeilu.ifeilu.activity.notice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bravozo.ifeilu.ifeilu.AppTestCase;
import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.activity.WebActivity;
import com.bravozo.ifeilu.ifeilu.activity.colleague.ShowImagesActivity;

/** The company's notices: the list by day (NoticeListActivity) and a notice's text, picture or page. */
public class NoticesTest extends AppTestCase {
	private static final String ME = "13800000001";

	private static Intent tapRow(NoticeListActivity notices, ListView list, int position) {
		// getView with a null convertView makes a new view each call, so the click goes to a view
		// that is not in the list.
		list.getAdapter().getView(position, null, list).findViewById(R.id.notice_ll).performClick();
		return shadowOf(notices).getNextStartedActivity();
	}

	@Test
	public void noticesPageByDayRefreshAndOpen() throws Exception {
		startServer();
		login(ME, "abc123");
		joinCompany(ME);
		NoticeListActivity notices = Robolectric.buildActivity(NoticeListActivity.class).setup().get();
		final ListView list = (ListView) notices.findViewById(R.id.notice_list_lv);
		// the ten newest, between the pull header and the load-more footer
		waitFor("first page", () -> list.getAdapter().getCount() == 12);
		View newest = list.getAdapter().getView(1, null, list);
		assertEquals("公告11", ((TextView) newest.findViewById(R.id.notice_title)).getText().toString());
		// Row 1 shows notice_rl and row 2 hides it, as the list groups its notices by day.
		assertEquals(View.VISIBLE, newest.findViewById(R.id.notice_rl).getVisibility());
		assertEquals(View.GONE, list.getAdapter().getView(2, null, list).findViewById(R.id.notice_rl).getVisibility());

		// The user reads the page before asking for more: by then the screen's first loads have ended.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		notices.findViewById(R.id.xlistview_footer_content).performClick();
		waitFor("older notice", () -> list.getAdapter().getCount() == 13);
		// The one older notice, 公告1, lands at position 11, just before the footer.
		assertEquals("公告1", ((TextView) list.getAdapter().getView(11, null, list).findViewById(R.id.notice_title))
				.getText().toString());
		// A late second load can leave the list scrolled by a row: the user is back at the top, where a pull refreshes.
		list.setSelection(0);
		// Measuring and laying out at the current size applies the selection, so the pull starts
		// from the top.
		list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
		pullToRefresh(list);
		// A refresh goes back to the first page of ten, 12 rows.
		waitFor("refreshed first page", () -> list.getAdapter().getCount() == 12);

		Intent link = tapRow(notices, list, 2);
		assertEquals(WebActivity.class.getName(), link.getComponent().getClassName());
		// A Path notice carries a URL in "path", while a Data notice carries the HTML itself in
		// that same extra.
		assertEquals("Path", link.getStringExtra("type"));
		assertEquals("https://www.example.com/notices/10.html", link.getStringExtra("path"));
		Intent html = tapRow(notices, list, 3);
		assertEquals("Data", html.getStringExtra("type"));
		assertEquals("<p>安全培训材料</p>", html.getStringExtra("path"));

		Intent open = tapRow(notices, list, 1);
		NoticeDetailActivity detail = Robolectric.buildActivity(NoticeDetailActivity.class, open).setup().get();
		assertEquals("年会通知：本周五下午三点在大会议室举行。",
				((TextView) detail.findViewById(R.id.notice_detail_text)).getText().toString());
		// A plain-text notice hides the web view.
		assertEquals(View.GONE, detail.findViewById(R.id.notice_detail_web).getVisibility());
		detail.findViewById(R.id.notice_detail_image).performClick();
		Intent picture = shadowOf(detail).getNextStartedActivity();
		assertEquals(ShowImagesActivity.class.getName(), picture.getComponent().getClassName());
		// The picture's address is built from the test server's port.
		assertEquals("http://localhost:" + server.port() + "/ifeilu-api/static/notice/11.png",
				picture.getStringArrayListExtra("paths").get(0));
	}
}
