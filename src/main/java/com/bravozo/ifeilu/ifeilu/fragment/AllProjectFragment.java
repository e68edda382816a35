/*
 * Shows the current user's projects in a pull-to-refresh list whose rows always come from the
 * local database. The list is filled from DataBaseDataManager when the fragment starts and again
 * on message 88888. A pull on the list runs loadList on a new thread, which fetches projects from
 * HttpDataManager and writes them to the database. It then posts 88888 so handler reloads the rows
 * on its own thread, and 90000 to end the refresh. onResume posts 88888 after a 2 s delay without
 * going to the network, and tapping a row opens DetailProjectActivity with that row's texts and
 * the user's phone, cid and sid.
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

public class AllProjectFragment extends Fragment{
	/**
	 * Root inflated in onCreateView; onActivityCreated looks up the list inside it, so the
	 * lifecycle order matters.
	 */
	private View view;
	private XListView xListView;
	private SimpleAdapter adapter;
	/**
	 * Backing rows for the SimpleAdapter, which holds this reference; getList clears and refills
	 * this same object rather than replacing it.
	 */
	private List<HashMap<String, String>> list = new ArrayList<HashMap<String,String>>();
	/**
	 * phone, cid and sid stay null until onActivityCreated reads them from IfeiluPreference; they
	 * are used both for the network call and as extras for the detail screen.
	 */
	public String phone;
	public String cid;
	public String sid;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.page_all_project, container,false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		IfeiluPreference ifeiluPreference = IfeiluPreference
				.getInstance(getActivity());
		// cid is the company stored for the current user; loadList later parses it as an int.
		cid = ifeiluPreference.getCompany(ifeiluPreference.getCurrentUser());
		phone = IfeiluPreference.getInstance(getActivity()).getCurrentUser();
		sid = IfeiluPreference.getInstance(getActivity()).getSessionId();
		xListView = (XListView) view.findViewById(R.id.xListView);
		// Only pull-to-refresh is used; the load-more footer is off and onLoadMore is empty.
		xListView.setPullLoadEnable(false);
		// Each row map's "name", "projectId", "creator" and "endDate" values are bound to the four
		// TextViews in the same order.
		adapter = new SimpleAdapter(getActivity(), list, R.layout.project_item,
				new String[] { "name", "projectId", "creator", "endDate" },
				new int[] { R.id.project_name, R.id.project_id,
						R.id.project_creater, R.id.project_time });
		
		xListView.setAdapter(adapter);
		// Shows cached rows at once; the network is reached only on a pull.
		getList();
		xListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(getActivity(),
						DetailProjectActivity.class);
				// Extras are read from the tapped row's TextViews, so they carry the text
				// SimpleAdapter bound rather than values taken from the map.
				intent.putExtra("time", ((TextView)view.findViewById(R.id.project_time)).getText().toString());
				intent.putExtra("pname", ((TextView)view.findViewById(R.id.project_name)).getText().toString());
				intent.putExtra("pId", ((TextView)view.findViewById(R.id.project_id)).getText().toString());
				intent.putExtra("creater", ((TextView)view.findViewById(R.id.project_creater)).getText().toString());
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
				// loadList blocks on the network, so it runs off the main thread and reports back
				// only through handler.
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

	// 数据库中读取数据
	public void getList() {
		// Changes the adapter's data and calls notifyDataSetChanged, so it is run on the handler's
		// thread; loadList never calls it directly but posts 88888 instead.
		list.clear();
		list.addAll(DataBaseDataManager.getInstance(getActivity())
				.getAllProject());
		adapter.notifyDataSetChanged();
	}

	// 网络数据读取
	public void loadList() {
		try {
			// A null or non-numeric cid throws NumberFormatException. That is caught below, and
			// then 88888 is not sent.
			String result = HttpDataManager.getInstance(getActivity())
					.getAllProject(sid, Integer.parseInt(cid), phone);
			JSONObject json = new JSONObject(result);

			// A true success saves the data field, and the string "null" stands for a JSON null
			// data. A false success turns fail_code into the message sent to handler.
			if (json.getBoolean("success")) {
				// 成功获取到列表信息
				if ("null".equals(json.getString("data"))
						|| json.getString("data") == null) {
					// 如果data数据为null
					DataBaseDataManager.getInstance(getActivity())
							.saveTProject(result, null);
				} else {
					// 如果有数据要进行保存
					ArrayList<ContentValues> list = new ArrayList<ContentValues>();
					// data is JSON array text; each element becomes a TProject tagged with phone
					// and then a ContentValues row. This local list shadows the adapter field,
					// which changes only later in getList.
					JSONArray jsonArray = new JSONArray(json.getString("data"));
					for (int i = 0; i < jsonArray.length(); i++) {
						TProject tProject = TProject.fromJsonObject(phone,
								jsonArray.getJSONObject(i));
						list.add(tProject.toFixedContentValues4ifeilu());
					}
					// saveTProject receives the raw reply along with the parsed rows; the branch
					// above passes null rows instead.
					DataBaseDataManager.getInstance(getActivity())
							.saveTProject(result, list);
				}
				// Posted before the finally's 90000, and handler takes messages in order, so the
				// reload runs before the refresh header stops.
				handler.sendEmptyMessage(88888);
			} else {
				// getInt throws if fail_code is missing, which lands in the generic catch and
				// sends 0.
				int fail_code = json.getInt("fail_code");
				handler.sendEmptyMessage(fail_code);
			}
		} catch (InterruptedException e) {
			// HttpDataManager.getAllProject must declare InterruptedException for this catch to
			// compile. All three catches send 0, the unknown-error toast.
			e.printStackTrace();
			handler.sendEmptyMessage(0);
		} catch (NumberFormatException e) {
			e.printStackTrace();
			handler.sendEmptyMessage(0);
		} catch (Exception e) {
			e.printStackTrace();
			handler.sendEmptyMessage(0);
		} finally {
			// Sent after success, failure or an error so the pull-to-refresh header stops.
			handler.sendEmptyMessage(90000);
		}
	}

	/**
	 * Created with the fragment, so handleMessage runs on the looper of the creating thread and
	 * may touch the views that loadList's worker thread should not.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The reload that onResume posts 2 s later can arrive after the user has left the screen.
			if (getActivity() == null) {
				return;
			}
			// what holds either a server fail_code or a local code. 88888 reloads from the
			// database, 90000 ends the refresh and 0 marks a local error. Any code without its own
			// case gets the generic failure toast.
			switch (msg.what) {
			case 0:
				Toast.makeText(getActivity(), "未知错误", Toast.LENGTH_SHORT).show();
				break;
			case 1:
				Toast.makeText(getActivity(), "参数列表不正确", Toast.LENGTH_SHORT).show();
				break;
			case 784:
				Toast.makeText(getActivity(), "企业未找到", Toast.LENGTH_SHORT).show();
				break;
			case 2050:
				Toast.makeText(getActivity(), "时间格式化错误", Toast.LENGTH_SHORT).show();
				break;
			case 2307:
				Toast.makeText(getActivity(), "项目已存在", Toast.LENGTH_SHORT).show();
				break;
			case 88888:
				getList();
				break;
			case 90000:
				// setRefreshTime labels the last refresh as just now.
				xListView.stopRefresh();
				xListView.setRefreshTime("刚刚");
				break;
			default:
				Toast.makeText(getActivity(), "操作失败", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
	
	@Override
	public void onResume() {
		// Only re-reads the database after 2 s and does not call loadList. The sleep runs on its
		// own thread so onResume returns at once.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					Thread.sleep(2000);
					handler.sendEmptyMessage(88888);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}).start();
		super.onResume();
		// onPageStart here and onPageEnd in onPause bracket the time the page is shown, for Umeng
		// analytics, under the same page name.
		MobclickAgent.onPageStart("全部项目"); //统计页面
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("全部项目"); //统计页面
	}
}
