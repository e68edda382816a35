/*
 * Covers the group screens end to end: making a group from company contacts, local contacts or a
 * typed name and phone; opening its members; editing and removing members; group SMS; renaming,
 * sharing, whitelisting and deleting; and the stale-session path. Groups are made either through
 * the UI of GroupContactActivity or straight on the server (newGroup). The list only shows a new
 * group after it is paused and resumed, or pulled to refresh. Each later screen is built from the
 * intent its caller started (next), and chooser screens are driven to a result that receiveResult
 * hands back (pickFriend, pickContact). Adapter counts include more than data rows: a list with
 * one group has 4 rows and with two has 5, and a group with one member has 3 member rows and with
 * two has 4.
 */
package com.bravozo.ifeilu.ifeilu.activity.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bravozo.ifeilu.ifeilu.ContactsTestCase;
import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.activity.ChooseContactsActivity;
import com.bravozo.ifeilu.ifeilu.activity.ChooseFriendsActivity;
import com.bravozo.ifeilu.ifeilu.db.DataBaseDataManager;
import com.bravozo.ifeilu.ifeilu.util.HttpDataManager;
import com.bravozo.ifeilu.ifeilu.util.IfeiluPreference;

/** Groups: the list (GroupContactActivity), a group's members, its settings and whitelist. */
public class GroupsTest extends ContactsTestCase {
	/**
	 * Members JSON for one person, 李娜, in the form addCsoporttags takes: an array of objects with
	 * name and phone1.
	 */
	private static final String LI = "[{\"name\":\"李娜\",\"phone1\":\"13800000002\"}]";
	/**
	 * Server id of the group groupListWith made. Tests that open settings or whitelist screens
	 * directly pass it as a string "gid" extra.
	 */
	private int gid;

	/** Logs in, joins the company and opens the group list. */
	private ActivityController<GroupContactActivity> groupList() throws Exception {
		loggedIn();
		joinCompany(PHONE);
		return Robolectric.buildActivity(GroupContactActivity.class).setup();
	}

	/** A group with these members, made on the server as the app does (from another screen or phone). */
	private int newGroup(String members) throws Exception {
		HttpDataManager http = HttpDataManager.getInstance(app);
		String sid = IfeiluPreference.getInstance(app).getSessionId();
		// Each call gets a distinct group name from nanoTime. The new id is read from data.groupId
		// in the JSON answer, and only then are the members added under the same session id.
		int id = new JSONObject(http.createGroup(sid, "ID:" + System.nanoTime())).getJSONObject("data")
				.getInt("groupId");
		http.addCsoporttags(sid, id, members);
		return id;
	}

	/** Logs in, joins the company, and opens the group list once it shows a group with these members (gid). */
	private ActivityController<GroupContactActivity> groupListWith(String members) throws Exception {
		ActivityController<GroupContactActivity> list = groupList();
		gid = newGroup(members);
		// The group was made behind the list's back, so the list is paused and resumed and then
		// must reach 4 rows, the count for one group.
		list.pause().resume();
		waitRows((ListView) list.get().findViewById(R.id.group_list), 4);
		return list;
	}

	private static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
		// Pops the oldest started intent, asserts that it targets type, and builds that activity
		// from the same intent, so the new screen gets exactly the extras its caller set.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup();
	}

	private static void waitForToast(final String text) throws InterruptedException {
		waitFor(text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
		// Clearing after a match makes a later wait for the same text, such as the repeated 添加成功,
		// need a new toast rather than pass on the old one.
		ShadowToast.reset();
	}

	private static void waitRows(final ListView list, int count) throws InterruptedException {
		waitFor(count + " rows", () -> list.getAdapter().getCount() == count);
	}

	/** Waits for a list of this many rows, one of them showing this name, and returns that row's position. */
	private static int rowOf(final ListView list, int count, int nameId, String name) throws Exception {
		// The condition needs both the count and the name. A list that is still loading, or that
		// has the right count of stale rows, keeps the wait going.
		waitFor(count + " rows with " + name,
				() -> list.getAdapter().getCount() == count && find(list, nameId, name) >= 0);
		return find(list, nameId, name);
	}

	private static int find(ListView list, int nameId, String name) {
		// Rows whose adapter item is null are skipped before their text is read. -1 means no row
		// shows the name.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) != null && name.equals(text(list, i, nameId)))
				return i;
		return -1;
	}

	/** Picks a person in the company-contacts chooser the activity opened, and hands the choice back. */
	private static void pickFriend(Activity from, String name) throws Exception {
		// The chooser is built from the very intent the activity started for result. Its result
		// code and intent are then passed back to from as the answer to that request. The company
		// chooser is expected to show 3 rows.
		Intent pick = shadowOf(from).getNextStartedActivityForResult().intent;
		ChooseFriendsActivity chooser = Robolectric.buildActivity(ChooseFriendsActivity.class, pick).setup().get();
		ListView people = (ListView) chooser.findViewById(R.id.cc_list_lv);
		tapRow(people, rowOf(people, 3, R.id.ccName_tv, name));
		chooser.findViewById(R.id.ccEnsure_btn).performClick();
		shadowOf(from).receiveResult(pick, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
	}

	/** Picks a local contact in the phone-contacts chooser the activity opened, and hands the choice back. */
	private static void pickContact(Activity from, String name) throws Exception {
		Intent pick = shadowOf(from).getNextStartedActivityForResult().intent;
		ChooseContactsActivity chooser = Robolectric.buildActivity(ChooseContactsActivity.class, pick).setup().get();
		ListView people = (ListView) chooser.findViewById(R.id.cc_list_lv);
		// Local contacts load after setup, so the first wait is for any row at all; the expected
		// count is then whatever has loaded.
		waitFor("local contacts", () -> people.getAdapter() != null && people.getAdapter().getCount() > 0);
		tapRow(people, rowOf(people, people.getAdapter().getCount(), R.id.ccName_tv, name));
		chooser.findViewById(R.id.ccEnsure_btn).performClick();
		shadowOf(from).receiveResult(pick, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
	}

	/** Fills the name-and-phone dialog shown last and confirms it. */
	private static void typeNewContact(String name, String phone) {
		// Takes the latest AlertDialog, so it must run right after the option that opens the
		// name-and-phone dialog.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.new_contact_name)).setText(name);
		((EditText) dialog.findViewById(R.id.new_contact_phone)).setText(phone);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void groupIsMadeFromCompanyContactsRefreshedOpenedAndDeleted() throws Exception {
		GroupContactActivity groups = groupList().get();
		final ListView list = (ListView) groups.findViewById(R.id.group_list);
		groups.findViewById(R.id.group_add_btn).performClick();
		tapInDialog("企业通讯录");
		pickFriend(groups, "李娜");
		// One group made from the company chooser brings the list to 4 rows.
		waitForToast("创建成功");
		waitRows(list, 4);

		newGroup("[{\"name\":\"王芳\",\"phone1\":\"13800000009\"}]");
		// The second group was made on the server, so it appears only after a pull to refresh,
		// giving 5 rows.
		pullToRefresh(list);
		waitRows(list, 5);
		tapRow(list, 1);
		GroupDetailContactActivity detail = next(groups, GroupDetailContactActivity.class).get();
		ListView members = (ListView) detail.findViewById(R.id.group_detail_list);
		// Row 1 opens a group with one member, shown as 3 member rows, one of them 李娜 with her
		// phone.
		assertEquals("13800000002", text(members, rowOf(members, 3, R.id.card_name, "李娜"), R.id.card_phone));

		// Long-pressing row 2 and confirming deletes that group, and the list drops back to 4
		// rows.
		longPressRow(list, 2);
		confirm();
		waitForToast("删除成功");
		waitRows(list, 4);
	}

	@Test
	public void aFriendsPickWithoutMembersShowsNoProgressDialog() throws Exception {
		GroupContactActivity groups = groupList().get();
		groups.findViewById(R.id.group_add_btn).performClick();
		tapInDialog("企业通讯录");
		// The friends chooser answers with code 0 and no "list" of members.
		Intent pick = shadowOf(groups).getNextStartedActivityForResult().intent;
		shadowOf(groups).receiveResult(pick, 0, new Intent());
		// The looper is idled so that anything posted while handling the result has run before the
		// latest dialog is checked.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog shown = ShadowDialog.getLatestDialog();
		// The test passes if the latest dialog is not a progress dialog, or is one that is no
		// longer showing.
		assertFalse("a progress dialog is showing", shown instanceof ProgressDialog && shown.isShowing());
	}

	@Test
	public void groupIsMadeFromLocalContactsOrATypedNameAndPhone() throws Exception {
		GroupContactActivity groups = groupList().get();
		// The contact is stored with spaces in its number; the member row checked at the end shows
		// 13900000001 without them.
		contacts.add("赵敏", "139 0000 0001");
		ListView list = (ListView) groups.findViewById(R.id.group_list);
		groups.findViewById(R.id.group_add_btn).performClick();
		tapInDialog("本地通讯录");
		pickContact(groups, "赵敏");
		waitForToast("创建成功");
		waitRows(list, 4);

		groups.findViewById(R.id.group_add_btn).performClick();
		tapInDialog("自定义添加");
		// An empty name is refused with 名称不能为空, and an empty phone with 号码不能为空. Neither adds a
		// row: only the third, complete entry brings the list to 5.
		typeNewContact("", "13900000002");
		waitForToast("名称不能为空");
		groups.findViewById(R.id.group_add_btn).performClick();
		tapInDialog("自定义添加");
		typeNewContact("钱进", "");
		waitForToast("号码不能为空");
		groups.findViewById(R.id.group_add_btn).performClick();
		tapInDialog("自定义添加");
		typeNewContact("钱进", "13900000002");
		waitForToast("创建成功");
		waitRows(list, 5);

		tapRow(list, 1);
		GroupDetailContactActivity detail = next(groups, GroupDetailContactActivity.class).get();
		ListView members = (ListView) detail.findViewById(R.id.group_detail_list);
		assertEquals("13900000001", text(members, rowOf(members, 3, R.id.card_name, "赵敏"), R.id.card_phone));
	}

	@Test
	public void creatorEditsAMemberTextsTheGroupDeletesAMemberAndTheGroup() throws Exception {
		ActivityController<GroupContactActivity> list = groupListWith(
				"[{\"name\":\"李娜\",\"phone1\":\"13800000002\"},{\"name\":\"王芳\",\"phone1\":\"13800000009\"}]");
		tapRow((ListView) list.get().findViewById(R.id.group_list), 1);
		ActivityController<GroupDetailContactActivity> detail = next(list.get(), GroupDetailContactActivity.class);
		ListView members = (ListView) detail.get().findViewById(R.id.group_detail_list);
		// Two members give 4 member rows.
		tapRow(members, rowOf(members, 4, R.id.card_name, "李娜"));

		GroupMemberDetailActivity member = next(detail.get(), GroupMemberDetailActivity.class).get();
		member.findViewById(R.id.pd_more_tv).performClick();
		tapInDialog("编辑信息");
		final GroupMemberDetailEditActivity edit = next(member, GroupMemberDetailEditActivity.class).get();
		type(edit, R.id.my_name_tv, "李娜娜");
		type(edit, R.id.myShortNum_tv, "602");
		edit.findViewById(R.id.activity_group_member_detail_edit_save_btn).performClick();
		// The toast is read only once the edit screen is finishing, which happens after the save
		// succeeds.
		waitFor("saved", () -> edit.isFinishing());
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		// The member list is resumed so that it reloads and shows the new name. li keeps that
		// row's position for the delete below.
		detail.pause().resume();
		int li = rowOf(members, 4, R.id.card_name, "李娜娜");

		detail.get().findViewById(R.id.group_detail_setting_btn).performClick();
		tapInDialog("群发短信");
		ChooseGroupCardActivity sms = next(detail.get(), ChooseGroupCardActivity.class).get();
		final ListView people = (ListView) sms.findViewById(R.id.cc_list_lv);
		// The SMS chooser shows just the 2 members and no extra rows.
		waitFor("members", () -> people.getAdapter().getCount() == 2);
		sms.findViewById(R.id.cc_checkAll_tv).performClick();
		sms.findViewById(R.id.ccEnsure_btn).performClick();
		String to = shadowOf(sms).getNextStartedActivity().getDataString();
		// Check-all and then Ensure start one smsto: intent whose recipients include both phones.
		assertTrue(to, to.startsWith("smsto:") && to.contains("13800000002") && to.contains("13800000009"));

		longPressRow(members, li);
		confirm();
		waitForToast("删除成功");
		// Deleting 李娜娜 leaves 3 rows, one of them 王芳.
		rowOf(members, 3, R.id.card_name, "王芳");

		detail.get().findViewById(R.id.group_detail_setting_btn).performClick();
		tapInDialog("群组设置");
		final GroupSettingActivity settings = next(detail.get(), GroupSettingActivity.class).get();
		settings.findViewById(R.id.group_setting_del_tv).performClick();
		confirm();
		// Deleting from settings finishes that screen. The group is gone once the detail screen
		// resumes, which reports 群组已删除.
		waitFor("deleted", () -> settings.isFinishing());
		detail.pause().resume();
		waitForToast("群组已删除");
	}

	@Test
	public void creatorRenamesSharesAndWhitelistsAndAWhitelistedUserSeesTheGroup() throws Exception {
		ActivityController<GroupContactActivity> list = groupListWith(LI);
		// Settings is opened straight from gid, without going through the list.
		Intent open = new Intent(app, GroupSettingActivity.class).putExtra("gid", String.valueOf(gid));
		final GroupSettingActivity rename = Robolectric.buildActivity(GroupSettingActivity.class, open).setup().get();
		rename.findViewById(R.id.group_setting_subject_tv).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.dialog_group_name)).setText("项目组");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A successful rename finishes the screen, so a second settings screen is built to read
		// the new name.
		waitFor("renamed", () -> rename.isFinishing());
		final GroupSettingActivity share = Robolectric.buildActivity(GroupSettingActivity.class, open).setup().get();
		assertEquals("项目组", ((TextView) share.findViewById(R.id.group_setting_subject_name)).getText().toString());
		share.findViewById(R.id.group_setting_visible_tb).performClick();
		waitFor("shared", () -> share.isFinishing());
		// Tapping the visibility toggle also finishes the screen, and the local group row then has
		// group_visible "1".
		assertEquals("1", DataBaseDataManager.getInstance(app).getGroup(String.valueOf(gid)).get("group_visible"));

		share.findViewById(R.id.group_setting_white_tv).performClick();
		GroupWhiteContactActivity white = next(share, GroupWhiteContactActivity.class).get();
		ListView whites = (ListView) white.findViewById(R.id.group_white_list);
		// The local contact must exist before the phone-contacts chooser loads.
		contacts.add("赵敏", "139 0000 0001");
		white.findViewById(R.id.group_white_add_btn).performClick();
		tapInDialog("企业通讯录");
		pickFriend(white, "李娜");
		waitForToast("添加成功");
		white.findViewById(R.id.group_white_add_btn).performClick();
		tapInDialog("本地通讯录");
		pickContact(white, "赵敏");
		waitForToast("添加成功");
		white.findViewById(R.id.group_white_add_btn).performClick();
		tapInDialog("自定义添加");
		typeNewContact("钱进", "13900000002");
		waitForToast("添加成功");
		// The whitelist now holds 3 entries, one from each way of adding.
		assertEquals("13900000001", text(whites, rowOf(whites, 3, R.id.card_name, "赵敏"), R.id.card_phone));
		longPressRow(whites, rowOf(whites, 3, R.id.card_name, "钱进"));
		confirm();
		waitForToast("删除成功");
		// Removing 钱进 leaves 2 rows, one of them 李娜.
		rowOf(whites, 2, R.id.card_name, "李娜");

		// The test now acts as 李娜, a whitelisted user who did not create the group.
		login("13800000002", "abc456");
		// The list shows the phone's stored groups at once and replaces them as the server answers; with none stored,
		// the row seen is the answer, saved.
		DataBaseDataManager.getInstance(app).saveGroup(new ArrayList<ContentValues>());
		GroupContactActivity theirs = Robolectric.buildActivity(GroupContactActivity.class).setup().get();
		ListView shared = (ListView) theirs.findViewById(R.id.group_list);
		// Her list reaches 4 rows, meaning one group, and it shows the new name 项目组.
		rowOf(shared, 4, R.id.group_name, "项目组");
		GroupSettingActivity view = Robolectric.buildActivity(GroupSettingActivity.class, open).setup().get();
		// Settings shows the creator's phone as builder, and hides delete from a user who is not
		// the creator.
		assertEquals(PHONE, ((TextView) view.findViewById(R.id.group_setting_builder_name)).getText().toString());
		assertEquals(View.GONE, view.findViewById(R.id.group_setting_del_tv).getVisibility());
	}

	@Test
	public void aSessionTakenByAnotherLoginIsReported() throws Exception {
		ActivityController<GroupContactActivity> list = groupListWith(LI);
		tapRow((ListView) list.get().findViewById(R.id.group_list), 1);
		ActivityController<GroupDetailContactActivity> detail = next(list.get(), GroupDetailContactActivity.class);
		Intent open = new Intent(app, GroupWhiteContactActivity.class).putExtra("gid", String.valueOf(gid));
		ActivityController<GroupWhiteContactActivity> white = Robolectric.buildActivity(
				GroupWhiteContactActivity.class, open).setup();
		// Old toasts are cleared so that each wait below only matches a toast raised after the new
		// login.
		ShadowToast.reset();
		// A fresh login for the same phone gives a new session, so the session id the open screens
		// hold no longer matches.
		HttpDataManager.getInstance(app).appuserLogin(PHONE, "abc123");

		// On reload, the detail and whitelist screens show the toast SID匹配失败, while the list
		// instead raises an alert titled 警告.
		detail.pause().resume();
		waitForToast("SID匹配失败");
		white.pause().resume();
		waitForToast("SID匹配失败");
		list.pause().resume();
		waitFor("forced logout", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "警告".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
	}
}
