/*
 * Shows the projects the current user takes part in, as a pull-to-refresh list read from the local
 * database. onActivityCreated reads the company id, phone and session id from IfeiluPreference and
 * fills the list at once from the database. Each onResume and each pull-down then runs loadList on
 * a new thread. loadList fetches all projects of the company, stores them through
 * DataBaseDataManager and posts message codes to handler. handler runs on the thread that built
 * the fragment, so the database reread and the end of the refresh animation happen there rather
 * than on the worker.
 */
package com.bravozo.ifeilu.ifeilu.fragment;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.activity.project.DetailProjectActivity;
import com.bravozo.ifeilu.ifeilu.bean.TProject;
import com.bravozo.ifeilu.ifeilu.db.DataBaseDataManager;
import com.bravozo.ifeilu.ifeilu.util.HttpDataManager;
import com.bravozo.ifeilu.ifeilu.util.IfeiluPreference;
import com.bravozo.ifeilu.ifeilu.view.XListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 项目列表
 */
public class JoinProjectFragment extends Fragment {
	private View view;
	/**
	 * Row maps behind adapter. The SimpleAdapter holds this same instance, so getList clears and
	 * refills it in place instead of replacing it.
	 */
	private  List<HashMap<String, String>> list = new ArrayList<HashMap<String,String>>();
	private XListView xListView;
	private SimpleAdapter adapter;
	/**
	 * cid, phone and sid are set in onActivityCreated and read by loadList and the click handler.
	 * cid must be a decimal integer string, because it is parsed before the request is even sent.
	 */
	public String cid;
	public String phone;
	public String sid;
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A request started in onResume can answer after the user has left the screen.
			if (getActivity() == null) {
				return;
			}
			switch (msg.what) {
			case 0:
				Toast.makeText(getActivity(), "未知错误", Toast.LENGTH_SHORT)
						.show();
				break;
			case 1:
				Toast.makeText(getActivity(), "参数列表不正确",
						Toast.LENGTH_SHORT).show();
				break;
			case 2307:
				Toast.makeText(getActivity(), "项目已存在",
						Toast.LENGTH_SHORT).show();
				break;
			case 784:
				Toast.makeText(getActivity(), "企业未找到",
						Toast.LENGTH_SHORT).show();
				break;
			case 2050:
				Toast.makeText(getActivity(), "时间格式化错误",
						Toast.LENGTH_SHORT).show();
				break;
			case 88888:
				getList();
				break;
			case 90000:
				xListView.stopRefresh();
				xListView.setRefreshTime("刚刚");
				break;
			}
		};
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		  view = inflater.inflate(R.layout.page_my_join_project, container, false);
		  return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		IfeiluPreference iref = IfeiluPreference.getInstance(getActivity());
		cid = iref.getCompany(iref.getCurrentUser());
		phone = IfeiluPreference.getInstance(getActivity()).getCurrentUser();
		sid = IfeiluPreference.getInstance(getActivity()).getSessionId();
		xListView=(XListView)view.findViewById(R.id.xListView);
		xListView.setPullLoadEnable(false);
		
		// Binds the keys name, projectId, creator and endDate of each row to the four TextViews of
		// project_item; the click handler reads those same TextViews back.
		adapter=new SimpleAdapter(getActivity(), list, R.layout.project_item,
				new String[] { "name","projectId","creator","endDate" }, new int[] {
						R.id.project_name,R.id.project_id,R.id.project_creater, R.id.project_time });
		xListView.setAdapter(adapter);
		
		// Shows the cached rows before any network answer, so the screen is filled even if
		// loadList later fails.
		getList();
		
		xListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(getActivity(),
						DetailProjectActivity.class);
				// The extras come from the tapped row's displayed text, not from list, so they
				// carry exactly what SimpleAdapter bound.
				intent.putExtra("time", ((TextView) view
						.findViewById(R.id.project_time)).getText().toString());
				intent.putExtra("pname", ((TextView) view
						.findViewById(R.id.project_name)).getText().toString());
				intent.putExtra("pId", ((TextView) view
						.findViewById(R.id.project_id)).getText().toString());
				intent.putExtra("creater", ((TextView) view
						.findViewById(R.id.project_creater)).getText().toString());
				intent.putExtra("phone", phone);
				intent.putExtra("cId", cid);
				intent.putExtra("sId", sid);
				getActivity().startActivity(intent);
				getActivity().overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
			}
		});
		
		xListView.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				// loadList does network I/O, so it runs off the UI thread. Its finally block posts
				// 90000, which ends this refresh.
				new Thread(new Runnable() {
					@Override
					public void run() {
						loadList();
					}
				}).start();
			}
			
			@Override
			public void onLoadMore() {
			}
		});
	}

	@Override
	public void onResume() {
		// Refreshes from the server each time the page returns. onActivityCreated has already set
		// cid, phone and sid before the first onResume.
		new Thread(new Runnable() {
			@Override
			public void run() {
				loadList();
			}
		}).start();
		super.onResume();
		MobclickAgent.onPageStart("参与的项目");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("参与的项目");
	}
	
	/**
	 * 从数据库中获取数据，更新视图
	 */
	public void getList() {
		// Runs on the UI thread, called from onActivityCreated or from the 88888 message, because
		// it changes the list the adapter is drawing.
		list.clear();
		list.addAll(DataBaseDataManager.getInstance(getActivity()).getJoinProject(phone));
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * 网络请求数据，更新数据库
	 */
	public void loadList() {
		try {
			// cid must parse as an int. Otherwise a NumberFormatException is caught and 88888 is
			// not posted.
			String result = HttpDataManager.getInstance(getActivity())
					.getAllProject(sid,Integer.parseInt(cid), phone);
			// Expects an object with a boolean success. On success there is a data field; on
			// failure an int fail_code, which is passed on as the message code.
			JSONObject json = new JSONObject(result);
			boolean success = json.getBoolean("success");
			
			if (success) {
				// 成功获取到列表数据
				if(!("null".equals(json.getString("data")))  && json.getString("data") != null) {
					// list有数据，以list保护更新数据库数据
					ArrayList<ContentValues> list = new ArrayList<ContentValues>();
					JSONArray jsonArray = new JSONArray(json.getString("data"));
					for(int i = 0;i < jsonArray.length();i ++) {
						// Each array element becomes one TProject bound to the current user's
						// phone, then one set of row values.
						TProject tProject = TProject.fromJsonObject(
												phone, jsonArray.getJSONObject(i));
						list.add(tProject.toFixedContentValues4ifeilu());
					}
					DataBaseDataManager.getInstance(getActivity()).
							saveTProject(result,list);
				} else {
					// list没有数据，以null保护更新数据库数据
					DataBaseDataManager.getInstance(getActivity()).
											saveTProject(result, null);
				}
				
				// Posted only after saveTProject returns, so getList reads the rows just written.
				handler.sendEmptyMessage(88888);
			} else {
				int fail_code = json.getInt("fail_code");
				handler.sendEmptyMessage(fail_code);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
			handler.sendEmptyMessage(0);
		} catch (Exception e) {
			e.printStackTrace();
			handler.sendEmptyMessage(0);
		} finally {
			// Posted on every path (success, fail code or exception) and queued after any earlier
			// message. So the toast or reload is handled before the refresh header stops.
			handler.sendEmptyMessage(90000);
		}
	}
	
}
