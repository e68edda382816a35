package com.bravozo.ifeilu.ifeilu.activity.project;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import android.os.Looper;

import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.util.HttpDataManager;
import com.bravozo.ifeilu.ifeilu.util.IfeiluPreference;
import com.bravozo.ifeilu.ifeilu.view.XListView;

/** Job 1: the all / joined / mine lists, each refreshed by a pull. */
public class ProjectListTest extends ProjectTestCase {

	@Test
	public void listsShowVisibleJoinedAndOwnProjectsAndRefresh() throws Exception {
		final ProjectAllActivity projects = openProjects().get();
		final XListView joined = page(projects, 1);
		waitFor("joined", () -> rows(joined, "name").equals(Arrays.asList("官网改版", "市场调研")));

		// Meanwhile a project is added elsewhere; a pull on "all" and on "mine" fetches it.
		String sid = IfeiluPreference.getInstance(app).getSessionId();
		HttpDataManager.getInstance(app).activeAddProject(sid, "surveyB", "", "1704067200000", "4102444800000",
				"13800000001", "13800000001", 1, 12, "13800000001");
		projects.findViewById(R.id.project_all).performClick();
		final XListView all = page(projects, 0);
		pullToRefresh(all);
		waitFor("all", () -> rows(all, "name").equals(Arrays.asList("surveyB", "官网改版", "年会筹备", "市场调研")));
		projects.findViewById(R.id.project_my).performClick();
		final XListView mine = page(projects, 2);
		pullToRefresh(mine);
		waitFor("mine", () -> rows(mine, "name").equals(Arrays.asList("surveyB", "官网改版")));
		assertEquals(Arrays.asList("13800000001", "13800000001"), rows(mine, "creator"));
	}

	@Test
	public void answersAfterTheScreenIsLeftAreDropped() throws Exception {
		startServer();
		login("13800000001", "abc123");
		// A company the server does not know: the joined list's requests answer 784, told by a toast.
		IfeiluPreference.getInstance(app).putCompany("13800000001", "99");
		ActivityController<ProjectAllActivity> projects = Robolectric.buildActivity(ProjectAllActivity.class)
				.setup();
		// The user pulls the joined list and leaves at once.
		pullToRefresh(page(projects.get(), 1));
		projects.pause().stop().destroy();
		// The refresh answers, and the reloads that onResume posts come 2 s later, with the screen gone.
		Thread.sleep(2200);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
