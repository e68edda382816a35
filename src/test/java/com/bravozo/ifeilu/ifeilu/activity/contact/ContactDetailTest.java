/*
 * Tests ContactDetailActivity on contacts written through the test's contacts helper. A contact
 * with a phone number and an organization is shown, tagged, shared by SMS and opened in the system
 * editor. A pause and resume make the screen read the contact again, so a phone number added later
 * appears in the share text and a deleted contact closes the screen with a toast. A second test
 * checks that an organization with only a company name is shown in the department view.
 */
package com.bravozo.ifeilu.ifeilu.activity.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.ListView;
import android.widget.TextView;

import com.bravozo.ifeilu.ifeilu.ContactsTestCase;
import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.activity.tag.TagActivity;

/** A local contact's detail screen, as the local list opens it. */
public class ContactDetailTest extends ContactsTestCase {

	@Test
	public void detailShowsRowsAndEditsTagsSharesUntilTheContactIsGone() throws Exception {
		loggedIn();
		// The number is stored with spaces; the tag intent gets it without them, while the share
		// text keeps them.
		String id = contacts.add("张三", "138 0000 1111");
		// An organization row with department 研发部 and title 工程师, each shown in its own view.
		contacts.put(id, "张三", Organization.CONTENT_ITEM_TYPE, "研发部", null, null, "工程师", "");
		ActivityController<ContactDetailActivity> controller = Robolectric.buildActivity(ContactDetailActivity.class,
				new Intent(app, ContactDetailActivity.class).putExtra("contact_id", id)).setup();
		ContactDetailActivity detail = controller.get();
		assertEquals("张三", ((TextView) detail.findViewById(R.id.cdName_tv)).getText().toString());
		assertEquals("工程师", ((TextView) detail.findViewById(R.id.cdPost_tv)).getText().toString());
		assertEquals("研发部", ((TextView) detail.findViewById(R.id.cdDeptName_tv)).getText().toString());
		ListView rows = (ListView) detail.findViewById(R.id.cd_content_lv);
		// The mobile number comes first among the rows, then the organization.
		assertEquals("手机", text(rows, 0, R.id.lable_tv));
		assertEquals("单位", text(rows, 1, R.id.lable_tv));

		detail.findViewById(R.id.person_detail_tag).performClick();
		Intent tag = shadowOf(detail).getNextStartedActivity();
		assertEquals(TagActivity.class.getName(), tag.getComponent().getClassName());
		assertEquals("13800001111", tag.getStringExtra("markphone"));
		assertEquals("张三", tag.getStringExtra("markedName"));

		detail.findViewById(R.id.person_detail_share).performClick();
		tapInDialog(app.getString(R.string.share_btn_sms_str));
		Intent sms = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertTrue(sms.getStringExtra("sms_body").contains("手机：138 0000 1111"));
		// Sharing also shows the success toast.
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());

		detail.findViewById(R.id.cd_more_tv).performClick();
		tapInDialog("编辑联系人");
		Intent edit = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, edit.getAction());
		assertEquals("content://com.android.contacts/contacts/" + id, edit.getDataString());

		// A number added in the system's editor is shared after the return.
		contacts.put(id, "张三", Phone.CONTENT_ITEM_TYPE, "139 0000 2222", "1");
		// Pausing and resuming make the return from the editor, when the screen reads the contact
		// again.
		controller.pause().resume();
		detail.findViewById(R.id.person_detail_share).performClick();
		tapInDialog(app.getString(R.string.share_btn_sms_str));
		assertTrue(shadowOf(detail).getNextStartedActivity().getStringExtra("sms_body").contains("住宅：139 0000 2222"));

		// Deleted in the system's editor: the screen closes on its return.
		contacts.delete(null, "contact_id = ?", new String[] { id });
		controller.pause().resume();
		assertEquals(app.getString(R.string.cd_no_contact_exception_str), ShadowToast.getTextOfLatestToast());
		assertTrue(detail.isFinishing());
	}

	@Test
	public void aCompanyWithoutDepartmentShowsAsItIs() throws Exception {
		loggedIn();
		String id = contacts.add("李四", "139 0000 3333");
		// An organization with a company name and no department.
		contacts.put(id, "李四", Organization.CONTENT_ITEM_TYPE, "飞录");
		ContactDetailActivity detail = Robolectric.buildActivity(ContactDetailActivity.class,
				new Intent(app, ContactDetailActivity.class).putExtra("contact_id", id)).setup().get();
		// The company name is shown in the department view.
		assertEquals("飞录", ((TextView) detail.findViewById(R.id.cdDeptName_tv)).getText().toString());
	}
}
