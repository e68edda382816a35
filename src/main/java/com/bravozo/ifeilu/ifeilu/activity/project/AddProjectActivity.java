/*
 * Shows a form that either creates a project or edits one, prefilled from intent extras; a
 * non-null "name" extra switches the screen into edit mode. The done button checks dates and name
 * on a worker thread and calls HttpDataManager to create or update the project. When a pid was
 * passed, it fetches that project again into the local database, then reloads the whole project
 * list. Every outcome is reported as an integer code posted to handler, which shows a toast and,
 * for 88888, closes the screen. onResume may open LockerActivity when the lock flag is set.
 */
package com.bravozo.ifeilu.ifeilu.activity.project;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.activity.ChooseFriendsActivity;
import com.bravozo.ifeilu.ifeilu.activity.setting.LockerActivity;
import com.bravozo.ifeilu.ifeilu.bean.TProject;
import com.bravozo.ifeilu.ifeilu.db.DataBaseDataManager;
import com.bravozo.ifeilu.ifeilu.util.DateTimePickerDialog;
import com.bravozo.ifeilu.ifeilu.util.HttpDataManager;
import com.bravozo.ifeilu.ifeilu.util.IfeiluPreference;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddProjectActivity extends Activity implements View.OnClickListener {

	private Button project_back_bt, doAdd;
	private EditText project_name_et,  project_target_et;
	private Button project_startDate_tv,
			project_endDate_tv, project_member_et;
	private RadioGroup project_visibility_rg;
	/**
	 * cid, sid and pid come from intent extras and are passed unchanged to the server calls; stime
	 * and etime hold the start and end times as shown on the picker buttons.
	 */
	private String cid, sid, pid, phone, name, target, startDate, endDate,
			members, stime, etime;
	private RelativeLayout rl_target, rl_startDate;
	/**
	 * Toast text shown on success; init swaps it for the edit wording when a name was passed.
	 */
	private String temp = "创建成功";
	/**
	 * 1 means the visible radio option and 2 any other; it starts at 1 and can be replaced by the
	 * intent extra and then by the radio group.
	 */
	private int visibility = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_project);
		phone = IfeiluPreference.getInstance(this).getCurrentUser();
		cid = getIntent().getStringExtra("cId");
		sid = getIntent().getStringExtra("sId");
		pid = getIntent().getStringExtra("pId");
		name = getIntent().getStringExtra("name");
		target = getIntent().getStringExtra("target");
		startDate = getIntent().getStringExtra("startDate");
		endDate = getIntent().getStringExtra("endDate");
		// The visibility extra must be an integer string, or parseInt throws a
		// NumberFormatException inside onCreate.
		if (getIntent().getStringExtra("visibility") != null)
			visibility = Integer.parseInt(getIntent().getStringExtra(
					"visibility"));
		members = getIntent().getStringExtra("members");

		init();
	}


	@SuppressLint("SimpleDateFormat")
	public void init() {

		project_back_bt = (Button) findViewById(R.id.project_back_bt);
		project_back_bt.setOnClickListener(this);
		doAdd = (Button) findViewById(R.id.project_done_bt);
		doAdd.setOnClickListener(this);

		project_target_et = (EditText) findViewById(R.id.project_target_et);
		project_name_et = (EditText) findViewById(R.id.project_name_et);
		project_name_et.setOnClickListener(this);
		rl_target = (RelativeLayout) findViewById(R.id.rl_target);
		rl_startDate = (RelativeLayout) findViewById(R.id.rl_startDate);
		// A passed name means edit mode, which changes the button text and the success toast. In
		// create mode the target and start-date rows are hidden and the target field gets fixed
		// label text.
		if (name != null) {
			project_name_et.setText(name);
			doAdd.setText("修改");
			temp = "修改成功";

		} else {
			rl_target.setVisibility(View.GONE);
			rl_startDate.setVisibility(View.GONE);
			project_target_et.setText("项目目标");
		}

		if (target != null) {
			project_target_et.setText(target);

		}
		project_target_et.setOnClickListener(this);

		project_startDate_tv = (Button) findViewById(R.id.project_startDate_tv);
		project_startDate_tv.setOnClickListener(this);
		project_endDate_tv = (Button) findViewById(R.id.project_endDate_tv);
		project_endDate_tv.setOnClickListener(this);
		project_visibility_rg = (RadioGroup) findViewById(R.id.project_visibility_rg);
		project_member_et = (Button) findViewById(R.id.project_member_et);
		// members is a JSON array of objects with a "phone" key. Each phone is appended to the
		// button followed by a comma, so [{phone:a},{phone:b}] gives "a,b," before trimming.
		if (members != null) {
			try {
				JSONArray jsonArray = new JSONArray(members);
				for (int i = 0; i < jsonArray.length(); i++) {
					HashMap<String, String> hashMap = new HashMap<String, String>();
					hashMap.put("name",
							jsonArray.getJSONObject(i).get("name").toString());
					hashMap.put("phone",
							jsonArray.getJSONObject(i).get("phone").toString());
					project_member_et.append(jsonArray.getJSONObject(i)
							.get("phone").toString()
							+ ",");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Removes only the trailing comma; if the array was empty or failed to parse, nothing
			// was appended and the text is left as it is.
			if (project_member_et.getText().toString() != null
					&& !project_member_et.getText().toString().equals("")) {
				project_member_et.setText(project_member_et.getText()
						.toString()
						.substring(0, project_member_et.getText().toString().length() - 1));
			}
		} else {
			// With no members extra, the current user's phone is the default member.
			project_member_et.append(phone);
		}
		project_member_et.setOnClickListener(this);
		Date sdate;
		// startDate and endDate are epoch milliseconds as strings; a missing value falls back to
		// the current time.
		if (startDate != null)
			sdate = new Date(Long.parseLong(startDate));
		else
			sdate = new Date();
		Date edate;
		if (endDate != null)
			edate = new Date(Long.parseLong(endDate));
		else
			edate = new Date();
		// Minute precision only; the done handler appends ":00" to parse these strings back.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		stime = sdf.format(sdate);
		etime = sdf.format(edate);

		project_startDate_tv.setText(stime);
		project_endDate_tv.setText(etime);
		phone = IfeiluPreference.getInstance(this)
				.getCurrentUser();

		project_visibility_rg
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// Any checked id other than the visible option counts as 2.
						if (checkedId == R.id.project_visibility_visable)
							visibility = 1;
						else
							visibility = 2;

					}
				});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Switches on resultCode, not requestCode; 0 is the value Android uses for
		// RESULT_CANCELED, and ChooseFriendsActivity is started with request code 0.
		switch (resultCode) {
		case 0:
			// The returned "list" extra is appended straight after the current member text with no
			// separator added here.
			if (data != null) {
				project_member_et.setText(project_member_et.getText()
						.toString() + data.getStringExtra("list") + "");
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.project_back_bt:
			finish();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			break;

		case R.id.project_done_bt:
			// The request runs off the main thread; results reach the user only through handler
			// message codes. Any exception here is printed and reported as an unknown error, and
			// the screen stays open.
			new Thread(new Runnable() {
				@SuppressLint("SimpleDateFormat")
				public void run() {

					try {
						SimpleDateFormat format = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss");
						// The picker buttons show "yyyy-MM-dd HH:mm", so ":00" is added to fit the
						// seconds pattern. Unparseable text throws and ends up as code 0.
						Date sdata = format
								.parse(project_startDate_tv.getText()
										.toString() + ":00");
						Date edata = format.parse(project_endDate_tv.getText()
								.toString() + ":00");
						// Equal start and end times are allowed; only a start later than the end
						// is rejected with 10000.
						if (sdata.getTime() > edata.getTime()) {
							handler.sendEmptyMessage(10000);
						} else {
							// An empty project name sends 10001 and no request is made.
							if (project_name_et.getText().toString() != null
									&& !project_name_et.getText().toString()
											.equals("")) {
								String result;
								// Create needs cid as an integer string, and update needs pid as
								// one. Otherwise parseInt throws and the exception is reported
								// as an unknown error.
								if (name == null) {
									result = HttpDataManager
											.getInstance(AddProjectActivity.this)
											.activeAddProject(
													sid,
													project_name_et.getText()
															.toString(),
													project_target_et.getText()
															.toString(),
													sdata.getTime() + "",
													edata.getTime() + "", phone,
													phone, visibility, Integer
															.parseInt(cid),
													project_member_et.getText()
															.toString());
								System.out.println(result);
								} else {
									result = HttpDataManager
											.getInstance(AddProjectActivity.this)
											.updateProject(
													sid,
													Integer.parseInt(pid),
													project_name_et.getText()
															.toString(),
													project_target_et.getText()
															.toString(),
													sdata.getTime() + "",
													edata.getTime() + "", phone,
													visibility, project_member_et
															.getText()
															.toString());
									System.out.println(result);
								
								}
								// The reply must hold a boolean "success". On failure its integer
								// "fail_code" becomes the message code, and codes the handler does
								// not know get the generic failure toast.
								JSONObject json = new JSONObject(result);
								if (json.getBoolean("success")) {
									// finish only asks for the activity to close, so the rest of
									// this block still runs on the worker thread.
									finish();
									// Refetches the saved project by pid and overwrites its local
									// row for this user, so the database matches the server.
									if(pid!=null){
										String rs = HttpDataManager.getInstance(AddProjectActivity.this).getProject(sid, Integer.parseInt(pid));
										JSONObject mJson = new JSONObject(rs);
										if(mJson.getBoolean("success")){
											JSONObject jsonObject = new JSONObject(mJson.getString("data"));
											TProject tProject = TProject.fromJsonObject(phone, jsonObject);
											DataBaseDataManager.getInstance(AddProjectActivity.this).updateProject(phone, tProject.toFixedContentValues4ifeilu(), pid);
										}
									}
									// Runs on this same worker thread, and its finally block posts
									// 88888 for the toast and close.
									loadList();
								} else {
									int fail_code = json.getInt("fail_code");
									handler.sendEmptyMessage(fail_code);
								}
							} else { // else of project name validation
								handler.sendEmptyMessage(10001);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						handler.sendEmptyMessage(0);
					}
				}
			}).start();
			break;
		case R.id.project_startDate_tv:

			DateTimePickerDialog sdateTimePicKDialog = new DateTimePickerDialog(
					this);
			sdateTimePicKDialog.dateTimePicKDialog(project_startDate_tv, 0);

			break;

		case R.id.project_endDate_tv:
			DateTimePickerDialog edateTimePicKDialog = new DateTimePickerDialog(
					this);
			edateTimePicKDialog.dateTimePicKDialog(project_endDate_tv, 0);

			break;

		case R.id.project_member_et:
			Intent intent = new Intent(this, ChooseFriendsActivity.class);
			intent.putExtra("cId", cid);
			intent.putExtra("temp", 1);
			startActivityForResult(intent, 0);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;

		default:
			break;
		}
	}

	/**
	 * Fetches every project for cid and the current user and hands both the raw reply and one
	 * ContentValues per project to saveTProject. A "null" data field saves a null list instead. It
	 * must not run on the main thread because it makes a network call, and cid must be an integer
	 * string.
	 */
	public void loadList() {
		 try {
			String result = HttpDataManager.getInstance(AddProjectActivity.this).getAllProject(sid,Integer.parseInt(cid),phone);
			JSONObject json = new JSONObject(result);
			if(json.getBoolean("success")) {
				// The data field can arrive as the literal text "null", which counts as no
				// projects.
				if(!"null".equals(json.getString("data")) && json.getString("data") != null) {
					ArrayList<ContentValues> list = new ArrayList<ContentValues>();
					JSONArray jsonArray = new JSONArray(json.getString("data"));
					for(int i = 0; i<jsonArray.length();i++) { // add every project to list
						TProject tProject = TProject.fromJsonObject(phone, jsonArray.getJSONObject(i));
						list.add(tProject.toFixedContentValues4ifeilu());
					}

					DataBaseDataManager.getInstance(AddProjectActivity.this).saveTProject(result, list);
				} else {
					DataBaseDataManager.getInstance(AddProjectActivity.this).saveTProject(result, null);
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println(e.getMessage());
		} finally {
			// Sent in every case, even when "success" is false or the refresh fails, so the
			// success toast and close still happen after the save.
			handler.sendEmptyMessage(88888);
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Success path: temp holds the create or edit wording set in init.
			case 88888:
				Toast.makeText(AddProjectActivity.this, temp, Toast.LENGTH_SHORT)
				.show();
				finish();
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
				break;
			case 784:
				Toast.makeText(AddProjectActivity.this, "企业未找到", Toast.LENGTH_SHORT).show();
				break;
			case 2307:
				Toast.makeText(AddProjectActivity.this, "项目已存在", Toast.LENGTH_SHORT).show();
				break;
			case 2050:
				Toast.makeText(AddProjectActivity.this, "时间格式化错误", Toast.LENGTH_SHORT).show();
				break;
			case 10000:
				Toast.makeText(AddProjectActivity.this, "结束时间不能小于开始时间", Toast.LENGTH_SHORT).show();
				break;
			case 10001:
				Toast.makeText(AddProjectActivity.this, "请输入项目名称", Toast.LENGTH_SHORT).show();
				break;
			case 1:
				Toast.makeText(AddProjectActivity.this, "参数列表不正确", Toast.LENGTH_SHORT).show();
				break;
			case 0:
				Toast.makeText(AddProjectActivity.this, "未知错误", Toast.LENGTH_SHORT).show();
				break;
			// Covers server fail codes not listed above.
			default:
				Toast.makeText(AddProjectActivity.this, "添加失败", Toast.LENGTH_SHORT).show();
			}

		}
	};
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("添加项目");
		MobclickAgent.onResume(this);
		
		// Locks only when a session and a stored password exist for the current user and the lock
		// flag is set. The flag is cleared after LockerActivity starts so it does not open again
		// on the next resume, and it is also cleared when no session or password exists.
		IfeiluPreference mPreference = IfeiluPreference.getInstance(this);
		String phone = mPreference.getCurrentUser();
		if (mPreference.containSession()
				&& mPreference.containsPassword(phone)) {
			if (mPreference.getIsLock()) {
				Intent lockerIntent = new Intent(this,
						LockerActivity.class);
				startActivity(lockerIntent);
				mPreference.putIsLock(false);
			}
		} else
			mPreference.putIsLock(false);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Page name matches the one started in onResume so the analytics page span is closed.
		MobclickAgent.onPageEnd("添加项目");
		MobclickAgent.onPause(this);
	}
	
}
