/*
 * Shows the dynamic entries of one project in a pull-to-refresh list; the project, company, user
 * and session come from the hosting activity's intent. getlist fills list and its companion clist
 * from one ListTemp that DataBaseDataManager builds for pid, and DynamicAdapter renders both.
 * downLoadList runs on a new thread on every resume and on each pull. It fetches the entries from
 * HttpDataManager, stores them for pid, posts 88888 so handler reloads from the database, then
 * posts 90000 to end the refresh. Tapping a row opens AddDynamicActivity with that row's
 * dynamic_id as parentId.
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
import android.widget.TextView;
import android.widget.Toast;

import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.activity.project.AddDynamicActivity;
import com.bravozo.ifeilu.ifeilu.adapter.DynamicAdapter;
import com.bravozo.ifeilu.ifeilu.bean.ListTemp;
import com.bravozo.ifeilu.ifeilu.bean.TDynamic;
import com.bravozo.ifeilu.ifeilu.db.DataBaseDataManager;
import com.bravozo.ifeilu.ifeilu.util.HttpDataManager;
import com.bravozo.ifeilu.ifeilu.view.XListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DynamicFragment extends Fragment {
	private View view;
	private XListView xListView;
	private DynamicAdapter adapter;
	/**
	 * Holds the last result of getAllDynamic; only its list and clist are copied out.
	 */
	private ListTemp listTemp = new ListTemp();
	private List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
	/**
	 * Passed to DynamicAdapter next to list; getlist refills both in place so the adapter keeps
	 * the same objects.
	 */
	private List<List<HashMap<String, String>>> clist = new ArrayList<List<HashMap<String,String>>>();
	private String pid;
	private String cid;
	private String phone;
	private String sid;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_dynamic, container, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The keys match the extras AllProjectFragment puts on its DetailProjectActivity intent.
		// If they are absent these stay null, and downLoadList's parse fails into the 0 toast.
		cid = getActivity().getIntent().getStringExtra("cId");
		phone = getActivity().getIntent().getStringExtra("phone");
		pid = getActivity().getIntent().getStringExtra("pId");
		sid = getActivity().getIntent().getStringExtra("sId");
		xListView = (XListView) view.findViewById(R.id.xListView);
		adapter = new DynamicAdapter(getActivity(), list, sid, phone,
				cid, pid, clist);
		xListView.setAdapter(adapter);
		xListView.setPullLoadEnable(false);
		// Draws cached entries before the network fetch started in onResume finishes.
		getlist();// 加载列表
		xListView.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				new Thread(new Runnable() {

					@Override
					public void run() {
						downLoadList();
					}
				}).start();
			}

			@Override
			public void onLoadMore() {
				
			}
		});
		xListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(getActivity(),
						AddDynamicActivity.class);
				// The outgoing keys are lower case pid, cid and sid, unlike the pId, cId and sId
				// this fragment reads.
				intent.putExtra("pid", pid);
				intent.putExtra("cid", cid);
				// parentId is the text bound to the tapped row's dynamic_id view.
				intent.putExtra("parentId", ((TextView)view.findViewById(R.id.dynamic_id)).getText().toString());
				intent.putExtra("phone", phone);
				intent.putExtra("sid", sid);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.push_up,
						R.anim.no_animation);
			}
		});
		
	}

	// 获取数据库中数据
	public void getlist() {
		// Runs only from handler's thread, since it changes adapter data and calls
		// notifyDataSetChanged.
		list.clear();
		listTemp = DataBaseDataManager.getInstance(getActivity())
				.getAllDynamic(pid);
		list.addAll(listTemp.list);
		clist.clear();
		clist.addAll(listTemp.clist);
		adapter.notifyDataSetChanged();
	}

	// 网络获取数据
	public void downLoadList() {
		try {
			// cid and pid must be numeric strings; a null or non-numeric value throws
			// NumberFormatException before any request is made.
			String result = HttpDataManager.getInstance(getActivity())
					.getAllDynamic(sid, Integer.parseInt(cid),
							Integer.parseInt(pid));
			JSONObject json = new JSONObject(result);
			if (json.getBoolean("success")) {
				// 列表信息获取成功
				if ("null".equals(json.getString("data"))
						|| json.getString("data") == null) {
					// When data is the string "null" (a JSON null), no rows are passed, only the
					// raw reply and pid.
					DataBaseDataManager.getInstance(getActivity())
							.saveTDynamic(result, null, pid);
				} else {
					// 有数据要保存到数据库中
					ArrayList<ContentValues> list = new ArrayList<ContentValues>();
					JSONArray jsonArray = new JSONArray(json.getString("data"));
					for (int i = 0; i < jsonArray.length(); i++) {
						// Each array element becomes a TDynamic tagged with phone. The local list
						// shadows the adapter field, which is refreshed only through 88888.
						TDynamic tDynamic = TDynamic.fromJsonObject(phone,
								jsonArray.getJSONObject(i));
						list.add(tDynamic
								.toFixedContentValues4ifeilu(getActivity()));
					}
					DataBaseDataManager.getInstance(getActivity()).saveTDynamic(
							result, list, pid);
				}
				handler.sendEmptyMessage(88888);
			} else {
				int fail_code = json.getInt("fail_code");
				handler.sendEmptyMessage(fail_code);
			}
			// Each outcome posts its status first and 90000 last, so handler reloads or toasts
			// before the header stops; a failure code of 1, for example, posts 1 and then 90000.
			handler.sendEmptyMessage(90000);
		} catch (InterruptedException e) {
			// Every caught error posts 0 and then 90000, so a failed fetch still ends the refresh.
			e.printStackTrace();
			handler.sendEmptyMessage(0);
			handler.sendEmptyMessage(90000);
		} catch (NumberFormatException e) {
			e.printStackTrace();
			handler.sendEmptyMessage(0);
			handler.sendEmptyMessage(90000);
		} catch (Exception e) {
			e.printStackTrace();
			handler.sendEmptyMessage(0);
			handler.sendEmptyMessage(90000);
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (getActivity() == null) {
				return;
			}
			// There is no default case, so a fail_code not listed here shows nothing; the refresh
			// still ends through 90000.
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
				getlist();
				break;
			case 90000:
				xListView.stopRefresh();
				xListView.setRefreshTime("刚刚");
				break;
			}
		}
	};
	
	@Override
	public void onResume() {
		// Fetches from the network on each resume, so returning from AddDynamicActivity reloads
		// the list.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				downLoadList();
			}
		}).start();
		super.onResume();
		MobclickAgent.onPageStart("动态"); //统计页面
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("动态"); //统计页面
	}
}
