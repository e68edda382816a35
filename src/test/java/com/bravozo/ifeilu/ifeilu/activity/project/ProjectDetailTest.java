/*
 * Opens 官网改版, a project the current user is in, from page 1 of the project screen, then drives its
 * detail screen: members, dynamics, editing and deleting. openDetail waits until that page lists
 * the name, taps it, and builds DetailProjectActivity from the started intent. It returns the
 * controller, so a test can pause and resume the screen to make it reload.
 */
package com.bravozo.ifeilu.ifeilu.activity.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.db.DataBaseDataManager;
import com.bravozo.ifeilu.ifeilu.view.XListView;

/** Job 3: an open project's members, dynamics, edit and delete (官网改版: user 1 creates it; 李娜 and 王芳 join). */
public class ProjectDetailTest extends ProjectTestCase {

	private ActivityController<DetailProjectActivity> openDetail() throws Exception {
		ProjectAllActivity projects = openProjects().get();
		final XListView joined = page(projects, 1);
		waitFor("joined", () -> rows(joined, "name").contains("官网改版"));
		tap(joined, rows(joined, "name").indexOf("官网改版"));
		return Robolectric.buildActivity(DetailProjectActivity.class, next(projects)).setup();
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	@Test
	public void bossIsChangedAndMemberRemoved() throws Exception {
		final DetailProjectActivity detail = openDetail().get();
		detail.findViewById(R.id.project_members).performClick();
		final ListView members = (ListView) detail.findViewById(R.id.fragment_menber_list);
		final View boss = detail.findViewById(R.id.project_boss_tv);
		waitFor("members", () -> rows(members, "name").equals(Arrays.asList("张伟", "李娜", "王芳")));
		assertEquals("管理员：张伟", text(boss));

		detail.findViewById(R.id.project_boss_bt).performClick();
		// Item 1 of the choice dialog is 李娜. The label changes once the server has answered.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		waitFor("new boss", () -> "管理员：李娜".equals(text(boss)));

		// The long-click listener is called directly for row 2, 王芳, with 2 as both position and
		// id.
		members.getOnItemLongClickListener().onItemLongClick(members, row(members, 2), 2, 2);
		confirm();
		waitFor("removed", () -> rows(members, "name").equals(Arrays.asList("张伟", "李娜")));
	}

	@Test
	public void dynamicIsPublishedRepliedToAndDeleted() throws Exception {
		ActivityController<DetailProjectActivity> controller = openDetail();
		DetailProjectActivity detail = controller.get();
		detail.findViewById(R.id.project_detail_add).performClick();
		final AddDynamicActivity post = Robolectric.buildActivity(AddDynamicActivity.class, next(detail)).setup().get();
		type(post, R.id.add_dynamic_et, "周五上线");
		post.findViewById(R.id.add_dynamic_ok).performClick();
		waitFor("posted", () -> post.isFinishing() && "发送成功".equals(ShadowToast.getTextOfLatestToast()));
		// Resuming reloads the dynamics, which then hold only the new post.
		controller.pause().resume();
		final XListView list = (XListView) detail.findViewById(R.id.xListView);
		waitFor("post", () -> rows(list, "content").equals(Collections.singletonList("周五上线")));

		// Tapping the post opens a reply screen for it.
		tap(list, 0);
		final AddDynamicActivity reply = Robolectric.buildActivity(AddDynamicActivity.class, next(detail)).setup().get();
		type(reply, R.id.add_dynamic_et, "收到");
		reply.findViewById(R.id.add_dynamic_ok).performClick();
		waitFor("replied", () -> reply.isFinishing());
		controller.pause().resume();
		waitFor("reply", () -> ((ViewGroup) row(list, 0).findViewById(R.id.dynamic_reply)).getChildCount() == 1);
		View item = row(list, 0);
		// The reply is shown as the replier's name, a colon and the text; the replier is 张伟, the
		// current user.
		assertEquals("张伟:收到", text(((ViewGroup) item.findViewById(R.id.dynamic_reply)).getChildAt(0)));

		item.findViewById(R.id.dynamic_del).performClick();
		confirm();
		// An empty list of "id" values means no dynamic remains.
		waitFor("deleted", () -> "删除成功".equals(ShadowToast.getTextOfLatestToast()) && rows(list, "id").isEmpty());
	}

	@Test
	public void editedProjectShowsItsNewNameAndEndAndIsDeleted() throws Exception {
		ActivityController<DetailProjectActivity> controller = openDetail();
		final DetailProjectActivity detail = controller.get();
		detail.findViewById(R.id.project_info).performClick();
		assertEquals(View.VISIBLE, detail.findViewById(R.id.project_detail_del).getVisibility());
		detail.findViewById(R.id.project_detail_ed).performClick();
		final AddProjectActivity edit = Robolectric.buildActivity(AddProjectActivity.class, next(detail)).setup().get();
		// The edit screen lists all three members' phones, the creator's first.
		assertEquals("13800000001,13800000002,13800000009", text(edit.findViewById(R.id.project_member_et)));
		type(edit, R.id.project_name_et, "官网改版二期");
		Calendar end = Calendar.getInstance();
		// Ten days and two hours ahead, so the remaining time stays above ten whole days through
		// the waits and shows as 剩余10天.
		end.add(Calendar.HOUR_OF_DAY, 10 * 24 + 2);
		pick(edit, R.id.project_endDate_tv, end);
		edit.findViewById(R.id.project_done_bt).performClick();
		waitFor("edited", () -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));

		controller.pause().resume();
		Thread.sleep(1200); // the screen reads its project one second after it resumes
		waitFor("new end", () -> "剩余10天".equals(text(detail.findViewById(R.id.project_detail_time))));
		assertEquals("官网改版二期", text(detail.findViewById(R.id.project_name_et)));
		String pid = detail.getIntent().getStringExtra("pId");
		detail.findViewById(R.id.project_detail_del).performClick();
		confirm();
		waitFor("deleted", () -> detail.isFinishing() && "删除成功".equals(ShadowToast.getTextOfLatestToast()));
		// Deleting the project also removes it from the local database.
		assertTrue(DataBaseDataManager.getInstance(app).getProject(pid).isEmpty());
	}
}
