/*
 * Tests CorrectionActivity as opened from PersonDetailActivity's more menu, for card 3 and card 4
 * under key ab01. On card 3 an address without @ is refused, and a change to another field is
 * shown once the card is downloaded again; the user status query then returns "516". On card 4 the
 * edit is submitted as a correction, and the shown short number stays as it was. Each field is
 * edited through the same dialog layout.
 */
package com.bravozo.ifeilu.ifeilu.activity.contact;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.bravozo.ifeilu.ifeilu.ContactsTestCase;
import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.activity.setting.CorrectionActivity;
import com.bravozo.ifeilu.ifeilu.util.HttpDataManager;
import com.bravozo.ifeilu.ifeilu.util.IfeiluPreference;

/** Correcting a card from its detail screen: my own card is changed, another's gets a correction sent. */
public class CardCorrectionTest extends ContactsTestCase {

	/**
	 * Builds the detail screen for the card id with key ab01, picks 信息纠错 from its more dialog, and
	 * builds the screen the detail screen started.
	 */
	private CorrectionActivity correction(String id) {
		PersonDetailActivity card = Robolectric.buildActivity(PersonDetailActivity.class,
				new Intent(app, PersonDetailActivity.class).putExtra("id", id).putExtra("key", "ab01")).setup().get();
		card.findViewById(R.id.pd_more_tv).performClick();
		tapInDialog("信息纠错");
		return Robolectric.buildActivity(CorrectionActivity.class, shadowOf(card).getNextStartedActivity()).setup()
				.get();
	}

	/** Taps a field's row and enters the new value in its dialog. */
	private static void edit(CorrectionActivity screen, int row, String value) {
		// Each row opens a dialog; the value goes into its dialog_group_name field, and the
		// positive button sends it.
		screen.findViewById(row).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.dialog_group_name)).setText(value);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private static String shown(CorrectionActivity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void myCardChangesOnTheServerAndOthersGetACorrection() throws Exception {
		loggedIn();
		joinCompany(PHONE);
		final CorrectionActivity mine = correction("3");
		assertEquals("张伟", shown(mine, R.id.myName_tv));
		assertEquals("601", shown(mine, R.id.myShortNum_tv));
		// The address has no @, so it is refused with a toast.
		edit(mine, R.id.my_email_info, "zhangwei.example.com");
		waitFor("the refused address", () -> "请输入正确的邮箱地址".equals(ShadowToast.getTextOfLatestToast()));

		edit(mine, R.id.my_other_info, "周五在家办公");
		waitFor("the changed card downloaded again", () -> "周五在家办公".equals(shown(mine, R.id.myOther_tv)));
		assertEquals("更改成功", ShadowToast.getTextOfLatestToast());
		// Downloaded after the change: the server has nothing newer for this user.
		assertEquals("516", HttpDataManager.getInstance(app)
				.getCompanyUserStatus(IfeiluPreference.getInstance(app).getSessionId(), "12", "ab01"));

		// Card 4 is another user's card, so the edit is sent as a correction.
		final CorrectionActivity other = correction("4");
		edit(other, R.id.my_shortNum_info, "603");
		waitFor("the correction sent", () -> "提交成功".equals(ShadowToast.getTextOfLatestToast()));
		// The screen keeps showing 602, since only a correction was submitted.
		assertEquals("602", shown(other, R.id.myShortNum_tv));
	}
}
