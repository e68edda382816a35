/*
 * Lists the members of one project, shows its manager, and lets the user remove a member or pick a
 * new manager. The project id, user phone and session id come from the hosting activity's intent
 * under the keys pId, phone and sId. Each network call (member delete, manager change, and the
 * project fetch in updata) runs on a new thread and reports back to handler by message code. Both
 * edits end in 88888, which starts updata. updata writes the fetched project into the database and
 * posts 88889, and getlist then rebuilds the rows and the manager label from the stored members
 * JSON.
 */
package com.bravozo.ifeilu.ifeilu.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.bean.TProject;
import com.bravozo.ifeilu.ifeilu.db.DataBaseDataManager;
import com.bravozo.ifeilu.ifeilu.util.HttpDataManager;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 项目管理员，项目参与者
 *
 */
public class MembersFragment extends Fragment {
	
	private View view;
	private ListView listView;
	private String pid;
	private String phone;
	private String sid;
	private TextView project_boss_tv;
	private Button project_boss_bt;
	/**
	 * Rows with keys name and phone, in the order of the stored members array. The adapter and the
	 * manager dialog both index into it.
	 */
	private List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
	private SimpleAdapter adapter;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Toast.makeText(getActivity(), "未知错误", Toast.LENGTH_SHORT)
						.show();
				break;
			case 1:
				Toast.makeText(getActivity(), "参数列表不正确",
						Toast.LENGTH_SHORT).show();
				break;
			case 2:
				Toast.makeText(getActivity(), "权限不足",
						Toast.LENGTH_SHORT).show();
				break;
			case 88888:
				Toast.makeText(getActivity(), "操作成功", Toast.LENGTH_SHORT)
						.show();
				new Thread(new Runnable() {
					@Override
					public void run() {
						updata();
					}
				}).start();
				break;
			case 77777:
				Toast.makeText(getActivity(), "修改失败", Toast.LENGTH_SHORT)
				.show();
				break;
			case 88889:
				getlist();
				break;
			default:
				Toast.makeText(getActivity(), "操作失败", Toast.LENGTH_SHORT)
						.show();
				break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_member, container, false);

		listView = (ListView) view.findViewById(R.id.fragment_menber_list);
		project_boss_tv = (TextView)view.findViewById(R.id.project_boss_tv);
		project_boss_bt = (Button)view.findViewById(R.id.project_boss_bt);
		
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// These are the same extra keys the project lists put when they open
		// DetailProjectActivity. pid is parsed as an int before each request; a value that is not
		// a decimal integer ends every edit in the -1 toast and updata in a printed trace only.
		phone = getActivity().getIntent().getStringExtra("phone");
		pid = getActivity().getIntent().getStringExtra("pId");
		sid = getActivity().getIntent().getStringExtra("sId");
		
		// simple_list_item_2 shows name in text1 and phone in text2; the long-press handler reads
		// the member's phone back from text2.
		adapter = new SimpleAdapter(getActivity(), list,
				android.R.layout.simple_list_item_2,
				new String[] { "name", "phone" }, new int[] {
						android.R.id.text1, android.R.id.text2 });
		
		listView.setAdapter(adapter);
		
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// This local phone is the pressed member's number and shadows the field holding
				// the current user, so deleteParticipators gets the member to remove.
				String phone = ((TextView) 
						view.findViewById(android.R.id.text2)).getText().toString();
				
				// 长按成员后，弹出删除确认框
				new AlertDialog.Builder(getActivity())
					.setTitle("删除成员")
					.setMessage("确定删除该成员吗？")
					.setPositiveButton("确定", new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							new Thread(new Runnable() {
								@Override
								public void run() {
									try {
										// The request runs on a new thread and reaches the UI only
										// through handler. A parse or network exception is printed
										// and shows the generic failure toast.
										String result = HttpDataManager.getInstance(getActivity())
												.deleteParticipators(sid,Integer.parseInt(pid), phone);
										// 解析
										JSONObject json = new JSONObject(result);
										boolean success = json.getBoolean("success");
										if (success) {
											handler.sendEmptyMessage(88888);
										} else {
											int fail_code = json.getInt("fail_code");
											handler.sendEmptyMessage(fail_code);
										}
									} catch (NumberFormatException e) {
										e.printStackTrace();
										handler.sendEmptyMessage(-1);
									} catch (Exception e) {
										e.printStackTrace();
										handler.sendEmptyMessage(-1);
									}
								}
							}).start();
						}
					})
					.setNegativeButton("取消", null)
					.show();
				
				// Marks the long press as handled.
				return  true;
			}
		});
		
		project_boss_bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// 点击按钮时，弹出选择负责人的dialog
				final String[] names = new String[list.size()];
				final String[] phones = new String[list.size()];
				int i = 0;
				for (HashMap<String, String> map : list) {
					names[i] = map.get("name");
					phones[i] = map.get("phone");
					i++;
				}

				new AlertDialog.Builder(getActivity()).setTitle("更改负责人")
						.setItems(names, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									final int which) {
								// phone here is the chosen member, not the current user; it is
								// sent as the new manager.
								final String phone = phones[which];

								new Thread(new Runnable() {
									@Override
									public void run() {
										try {
											String result = HttpDataManager
													.getInstance(getActivity())
													.updateProjectBoss(sid,
															Integer.parseInt(pid),
															phone
															);
											// 解析
											JSONObject json = new JSONObject(result);
											boolean success = json.getBoolean("success");
											if (success) {
												handler.sendEmptyMessage(88888);
											} else {
												int fail_code = json.getInt("fail_code");
												handler.sendEmptyMessage(fail_code);
											}
										} catch (NumberFormatException e) {
											e.printStackTrace();
											handler.sendEmptyMessage(-1);
										} catch (Exception e) {
											e.printStackTrace();
											handler.sendEmptyMessage(-1);
										}
									}
								}).start();
							}
						}).show();
			}
		});

		// Fills the rows from the database at once; onResume then starts updata to refresh them
		// from the server.
		getlist();
	}


	@Override
	public void onResume() {
		// On each return to the page the project is fetched again. Because updata sleeps 2 s after
		// saving, fresh rows appear about 2 s after the fetch completes.
		new Thread(new Runnable() {
			@Override
			public void run() {
				updata();
			}
		}).start();
		super.onResume();
		MobclickAgent.onPageStart("项目成员列表");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("项目成员列表");
	}
	
	/**
	 * 从数据库中获取数据，更新视图
	 */
	public void getlist() {
		list.clear();
		// The stored project row is read for two fields: members, parsed as a JSON array of
		// objects with name and phone, and boss, compared against each member's phone.
		HashMap<String, String> map = DataBaseDataManager.getInstance(getActivity()).getProject(pid);
		String members = map.get("members");
		// With no members stored, the list stays empty and the manager label keeps its earlier
		// text. The label is also left as it was when no member's phone equals boss.
		if(members != null) {
			try {
				JSONArray jsonArray = new JSONArray(members);
				for(int i = 0; i < jsonArray.length(); i++) {
					HashMap<String, String> hashMap = new HashMap<String, String>();
					hashMap.put("name", jsonArray.getJSONObject(i).get("name").toString());
					hashMap.put("phone", jsonArray.getJSONObject(i).get("phone").toString());
					if(jsonArray.getJSONObject(i).get("phone").toString().equals(map.get("boss"))) {
						project_boss_tv.setText("管理员："+jsonArray.getJSONObject(i).get("name").toString());
					}
					list.add(hashMap);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * 网络请求数据，更新数据库
	 */
	public void updata() {
		try {
			// Fetches the single project, maps its data object to a TProject for this user and
			// updates that project's database row.
			String result = HttpDataManager.getInstance(getActivity())
					.getProject(sid, Integer.parseInt(pid));
			JSONObject json = new JSONObject(result);
			boolean success = json.getBoolean("success");
			if (success) {
				ContentValues cv = new ContentValues();
				JSONObject jsonObject = new JSONObject(json.getString("data"));
				TProject tProject = TProject.fromJsonObject(phone, jsonObject);
				cv = tProject.toFixedContentValues4ifeilu();
				DataBaseDataManager.getInstance(getActivity()).
							updateProject(phone, cv, pid);
				// Holds the 88889 reload back 2 s after the database write.
				Thread.sleep(2000);
				handler.sendEmptyMessage(88889);
			} else {
				// A fail_code goes to handler, but exceptions here are only printed, so no toast
				// appears for them.
				int fail_code = json.getInt("fail_code");
				handler.sendEmptyMessage(fail_code);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
