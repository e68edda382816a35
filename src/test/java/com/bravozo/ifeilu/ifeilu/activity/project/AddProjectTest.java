/*
 * Creates a project in AddProjectActivity, reached from ProjectAllActivity, and checks what the
 * local database then holds; it also checks that an empty name is refused. openAdd clicks add on
 * the project screen and builds the add screen from the intent that click started.
 */
package com.bravozo.ifeilu.ifeilu.activity.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.activity.ChooseFriendsActivity;
import com.bravozo.ifeilu.ifeilu.db.DataBaseDataManager;

/** Job 2: creating a project from the project screen; an empty name is refused. */
public class AddProjectTest extends ProjectTestCase {

	private AddProjectActivity openAdd() throws Exception {
		ProjectAllActivity projects = openProjects().get();
		projects.findViewById(R.id.project_add_tv).performClick();
		return Robolectric.buildActivity(AddProjectActivity.class, next(projects)).setup().get();
	}

	@Test
	public void createdProjectIsSavedWithItsDateVisibilityAndMembers() throws Exception {
		final AddProjectActivity add = openAdd();
		type(add, R.id.project_name_et, "新品 发布");
		Calendar end = Calendar.getInstance();
		// Calendar months count from 0, so 11 is December. Milliseconds are zeroed so that the
		// stored endDate can equal end.getTimeInMillis() exactly.
		end.set(2099, 11, 31, 18, 30, 0);
		end.set(Calendar.MILLISECOND, 0);
		pick(add, R.id.project_endDate_tv, end);
		assertEquals("2099-12-31 18:30", ((TextView) add.findViewById(R.id.project_endDate_tv)).getText().toString());
		RadioGroup visibility = (RadioGroup) add.findViewById(R.id.project_visibility_rg);
		// Choosing the second radio button is saved as visibility "2".
		visibility.getChildAt(1).performClick();
		add.findViewById(R.id.project_member_et).performClick();
		Intent choose = shadowOf(add).getNextStartedActivityForResult().intent;
		assertEquals(ChooseFriendsActivity.class.getName(), choose.getComponent().getClassName());
		// The chooser answers with a comma-joined phone list that starts with a comma. The saved
		// members number 2, and 李娜 is at index 1.
		shadowOf(add).receiveResult(choose, 0, new Intent().putExtra("list", ",13800000002"));

		add.findViewById(R.id.project_done_bt).performClick();
		waitFor("created", () -> "创建成功".equals(ShadowToast.getTextOfLatestToast()));
		// getMyProject returns the user's projects, and entry 0 is used as the one just made.
		HashMap<String, String> saved = DataBaseDataManager.getInstance(app).getMyProject("13800000001").get(0);
		assertEquals("新品 发布", saved.get("name"));
		HashMap<String, String> project = DataBaseDataManager.getInstance(app).getProject(saved.get("projectId"));
		assertEquals("2", project.get("visibility"));
		assertEquals(end.getTimeInMillis() + "", project.get("endDate"));
		JSONArray members = new JSONArray(project.get("members"));
		assertEquals("李娜", members.getJSONObject(1).getString("name"));
		assertEquals(2, members.length());
	}

	@Test
	public void emptyNameIsRefused() throws Exception {
		final AddProjectActivity add = openAdd();
		add.findViewById(R.id.project_done_bt).performClick();
		waitFor("refused", () -> "请输入项目名称".equals(ShadowToast.getTextOfLatestToast()));
		// After the refusal the screen stays open.
		assertFalse(add.isFinishing());
	}
}
