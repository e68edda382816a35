/*
 * Shows the stored details of the project whose pId arrives in the hosting activity's intent.
 * onActivityCreated finds the views and reads pid. Each time the fragment resumes, onResume reads
 * the project row from DataBaseDataManager and fills the views from that one map: visibility, the
 * two dates, the target and the name.
 */
package com.bravozo.ifeilu.ifeilu.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.db.DataBaseDataManager;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

@SuppressLint("SimpleDateFormat")
public class InfoProjectFragment extends Fragment {

	private View view;
	private TextView project_visibility_tv;
	private TextView project_endDate_tv;
	private TextView project_startDate_tv;
	private TextView project_target_et;
	private TextView project_name_et;
	private String pid;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_project_info, container,
				false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		project_visibility_tv = (TextView) view
				.findViewById(R.id.project_visibility_tv);
		project_endDate_tv = (TextView) view
				.findViewById(R.id.project_endDate_tv);
		project_startDate_tv = (TextView) view
				.findViewById(R.id.project_startDate_tv);
		project_target_et = (TextView) view.findViewById(R.id.project_target_et);
		project_name_et = (TextView) view.findViewById(R.id.project_name_et);
		// Read once here; onResume depends on it, and the lifecycle calls onActivityCreated before
		// onResume.
		pid = getActivity().getIntent().getStringExtra("pId");
	}

	@Override
	public void onResume() {
		// Read on every resume, so the views follow the current database row each time the page
		// returns.
		HashMap<String, String> map = DataBaseDataManager.getInstance(
				getActivity()).getProject(pid);
		// Only the string "1" selects the visible-to-everyone text; any other value, including a
		// missing key, shows the members-only text.
		if ("1".equals(map.get("visibility"))) {
			project_visibility_tv.setText("对所有人可见");
		} else {
			project_visibility_tv.setText("对参加成员可见");
		}
		// endDate and startDate are millisecond epoch strings. A missing or non-numeric value
		// makes Long.parseLong throw NumberFormatException, and nothing here catches it. The
		// format uses the default time zone, so 3600000 prints as 1970-01-01 09:00 on a device set
		// to UTC+8.
		Date date = new Date(Long.parseLong(map.get("endDate")));
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		project_endDate_tv.setText(sdf.format(date));
		date = new Date(Long.parseLong(map.get("startDate")));
		project_startDate_tv.setText(sdf.format(date));
		project_target_et.setText(map.get("target"));
		project_name_et.setText(map.get("name"));
		// super.onResume runs after the views are filled, and the analytics page start follows it.
		super.onResume();
		MobclickAgent.onPageStart("项目详情"); // 统计页面
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("项目详情"); // 统计页面
	}
}
