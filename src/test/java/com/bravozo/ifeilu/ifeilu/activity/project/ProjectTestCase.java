package com.bravozo.ifeilu.ifeilu.activity.project;

import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TimePicker;

import com.bravozo.ifeilu.ifeilu.AppTestCase;
import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.util.IfeiluPreference;
import com.bravozo.ifeilu.ifeilu.view.XListView;

/**
 * The project screens' tests start from ProjectAllActivity, as user 13800000001 of company 12 (seed.json's projects:
 * 市场调研 joined, 年会筹备 open to all, 官网改版 own, 保密项目 hidden).
 */
abstract class ProjectTestCase extends AppTestCase {

	/**
	 * The project lists' onResume reread the database on a thread two seconds later, DetailProjectActivity's one
	 * second later; those reads end within the test, so that they never reach the next test's fresh database.
	 */
	@After
	public void letProjectReadsEnd() throws InterruptedException {
		Thread.sleep(2200);
	}

	protected ActivityController<ProjectAllActivity> openProjects() throws Exception {
		startServer();
		login("13800000001", "abc123");
		IfeiluPreference.getInstance(app).putCompany("13800000001", "12");
		return Robolectric.buildActivity(ProjectAllActivity.class).setup();
	}

	/** The list of the project screen's page i (0 all, 1 joined, 2 mine). */
	protected static XListView page(Activity projects, int i) {
		ViewPager pager = (ViewPager) projects.findViewById(R.id.project_viewpager);
		PagerAdapter adapter = pager.getAdapter();
		adapter.startUpdate(pager);
		Object fragment = adapter.instantiateItem(pager, i);
		adapter.finishUpdate(pager);
		return (XListView) ((android.support.v4.app.Fragment) fragment).getView().findViewById(R.id.xListView);
	}

	/** The rows' values under key, in the order shown. */
	@SuppressWarnings("unchecked")
	protected static List<String> rows(ListView list, String key) {
		ListAdapter adapter = list.getAdapter() instanceof HeaderViewListAdapter
				? ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter() : list.getAdapter();
		List<String> values = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++)
			values.add(((HashMap<String, String>) adapter.getItem(i)).get(key));
		return values;
	}

	/** The view of the row at index (headers not counted). */
	protected static View row(ListView list, int index) {
		return list.getAdapter().getView(index + list.getHeaderViewsCount(), null, list);
	}

	/** Taps the row at index (headers not counted). */
	protected static void tap(ListView list, int index) {
		list.performItemClick(row(list, index), index + list.getHeaderViewsCount(), 0);
	}

	/** Taps a date button and sets its DateTimePickerDialog to the time. */
	protected static void pick(Activity activity, int button, Calendar time) {
		activity.findViewById(button).performClick();
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		((DatePicker) picker.findViewById(R.id.datepicker)).updateDate(time.get(Calendar.YEAR),
				time.get(Calendar.MONTH), time.get(Calendar.DAY_OF_MONTH));
		((TimePicker) picker.findViewById(R.id.timepicker)).setCurrentHour(time.get(Calendar.HOUR_OF_DAY));
		((TimePicker) picker.findViewById(R.id.timepicker)).setCurrentMinute(time.get(Calendar.MINUTE));
		confirm();
	}

	protected static Intent next(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}
}
