/*
 * Backs up the phone's contacts to the server as a vCard file and restores them from it, reporting
 * progress through dialogs. Each button starts a plain thread that does the slow work and only
 * posts numbered messages to mHandler, which owns both dialogs: 5 or 0 show a spinner, 1 dismisses
 * it, 10000 and 10001 show and dismiss the restore bar, 20001 and 40001 toast the backup result.
 * Both paths use one file named after the current user at the root of external storage, deleted
 * after the upload result or after a restore. Restore progress also arrives as "backVcf"
 * broadcasts.
 */
package com.bravozo.ifeilu.ifeilu.activity.setting;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.db.DataBaseDataManager;
import com.bravozo.ifeilu.ifeilu.util.HttpDataManager;
import com.bravozo.ifeilu.ifeilu.util.IfeiluPreference;
import com.bravozo.ifeilu.ifeilu.util.UploadUtil;
import com.bravozo.ifeilu.ifeilu.util.backVcf.BackContactHandler;
import com.bravozo.ifeilu.ifeilu.util.backVcf.ContactInfo;
import com.bravozo.ifeilu.ifeilu.util.backVcf.RestoreContactHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.auth.AuthenticationException;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("UseSparseArrays")
public class BackVcfActivity extends Activity implements View.OnClickListener, UploadUtil.OnUploadProcessListener {

	private Button backVcf, reductionVcf;
	private TextView aboutCancel_btn;
	private IfeiluPreference mPreference;
	private ProgressDialog proDialog;
	private ProgressDialog proDialogHORIZONTAL;
	private MyBroadcastReciver broadcastReciver;

	private DataBaseDataManager dataBaseDataManager;
	private HttpDataManager httpDataManager;

	/** Set in onDestroy: the backup and restore threads outlive the screen, and their later messages are dropped. */
	private boolean destroyed;

	/**
	 * Each show is guarded by a null check, so a repeated show does nothing while a dialog is up,
	 * and each dismiss nulls the field so the next show builds a new one.
	 */
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (destroyed) {
				return;
			}
			switch (msg.what) {
			case 0:
				if (proDialog == null) {
					proDialog = ProgressDialog.show(BackVcfActivity.this, null, "正在更新通讯录...", true, false);
				}
				break;
			case 1:
				if (proDialog != null) {
					proDialog.dismiss();
					proDialog = null;
				}
				break;
			case 5:
				if (proDialog == null) {
					proDialog = ProgressDialog.show(BackVcfActivity.this, null, "正在备份个人通讯录...", true, false);
				}
				break;
			case 10000:
				// The bar has no number text and cannot be cancelled, so it stays until message
				// 10001.
				if (proDialogHORIZONTAL == null) {
					proDialogHORIZONTAL = new ProgressDialog(BackVcfActivity.this);
					proDialogHORIZONTAL.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					proDialogHORIZONTAL.setCancelable(false);
					proDialogHORIZONTAL.setCanceledOnTouchOutside(false);
					proDialogHORIZONTAL.setMessage("正在恢复个人通讯录...");
					proDialogHORIZONTAL.setProgressNumberFormat("");
					proDialogHORIZONTAL.show();
				}
				break;
			case 10001:
				if (proDialogHORIZONTAL != null) {
					proDialogHORIZONTAL.dismiss();
					proDialogHORIZONTAL = null;
				}
				break;
			case 20001:
				Toast.makeText(BackVcfActivity.this, "备份成功", Toast.LENGTH_SHORT).show();
				break;
			case 40001:
				Toast.makeText(BackVcfActivity.this, "备份失败", Toast.LENGTH_SHORT).show();
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_backvcf);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("backVcf");
		broadcastReciver = new MyBroadcastReciver();
		// Registered here and unregistered in onDestroy, so progress broadcasts are heard only
		// while this activity exists.
		registerReceiver(broadcastReciver, intentFilter);
		aboutCancel_btn = (TextView) findViewById(R.id.aboutCancel_btn);
		backVcf = (Button) findViewById(R.id.backVcf);
		reductionVcf = (Button) findViewById(R.id.reductionVcf);
		aboutCancel_btn.setOnClickListener(this);
		backVcf.setOnClickListener(this);
		reductionVcf.setOnClickListener(this);
		mPreference = IfeiluPreference.getInstance(this);
		dataBaseDataManager = DataBaseDataManager.getInstance(this);

		httpDataManager = HttpDataManager.getInstance(this);

		proDialog = null;
		proDialogHORIZONTAL = null;

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		destroyed = true;
		unregisterReceiver(broadcastReciver);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.aboutCancel_btn:
			finish();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			break;
		case R.id.backVcf:
			new Thread(new Runnable() {

				@Override
				public void run() {

					// Spinner first; BackContactHandler then gathers the contacts and writes the
					// file, and a false result ends the thread with a failure toast and no upload.
					mHandler.sendEmptyMessage(5);

					BackContactHandler backContactHandler = BackContactHandler.getInstance();
					List<ContactInfo> backInfos = backContactHandler.getContactInfo(BackVcfActivity.this);
					if (!backContactHandler.backupContacts(BackVcfActivity.this, backInfos)) {
						mHandler.sendEmptyMessage(40001);
						mHandler.sendEmptyMessage(1);
						return;
					}

					Map<String, String> params = new HashMap<String, String>();
					params.put("sessionId", mPreference.getSessionId());
					UploadUtil uploadUtil = UploadUtil.getInstance();
					String RequestURL = httpDataManager.getDomainServerAddr() + "/ifeilu-api/commInterface/backups";
					// The result returns through onUploadDone, which also removes the file and the
					// spinner.
					uploadUtil.setOnUploadProcessListener(BackVcfActivity.this);

					uploadUtil.uploadFile(Environment.getExternalStorageDirectory() + "/" + mPreference.getCurrentUser() + ".vcf", RequestURL, params);
				}
			}).start();
			break;
		case R.id.reductionVcf:

			new Thread(new Runnable() {

				@SuppressWarnings("unused")
				@TargetApi(Build.VERSION_CODES.HONEYCOMB)
				@Override
				public void run() {
					// Order: show the bar, snapshot local contacts, download the backup, parse it,
					// match names against the snapshot, write contacts, then swap the bar for a
					// spinner while the database copy runs, delete the file and dismiss.
					mHandler.sendEmptyMessage(10000);
					// VCard 起止列表
					List<String> vcardItemList = new ArrayList<String>();
					// VCard 的Contact字段列表
					List<String> vcardItemContactNameList = new ArrayList<String>();
					List<String> FNList = new ArrayList<String>();
					List<String> name_idList = new ArrayList<String>();

					HashMap<Integer, String> rawId_DName_map = new HashMap<Integer, String>();

					RestoreContactHandler restoreContactHandler = RestoreContactHandler.getInstance();
					long time = System.currentTimeMillis();

					// Maps each non-deleted raw contact id to its primary display name, later used
					// to find backup entries whose names already exist locally.
					Cursor cur = getContentResolver().query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID, RawContacts.DISPLAY_NAME_PRIMARY }, RawContacts.DELETED + "= 0", null,
							RawContacts.SORT_KEY_PRIMARY);
					if (cur.moveToFirst()) {
						do {
							rawId_DName_map.put(cur.getInt(cur.getColumnIndex(RawContacts._ID)), cur.getString(cur.getColumnIndex(RawContacts.DISPLAY_NAME_PRIMARY)));
						} while (cur.moveToNext());
					}

					System.err.println("还原时查询得本地通讯录 ==" + cur.getCount());
					cur.close();

					String bakfileName = mPreference.getCurrentUser() + ".vcf";
					String file = Environment.getExternalStorageDirectory() + "/" + bakfileName;
					try {
						// An authentication failure is only logged; the restore then goes on with
						// whatever file is at that path.
						httpDataManager.recover(mPreference.getSessionId(), file, bakfileName);
					} catch (AuthenticationException e) {
						e.printStackTrace();
					}

					// One string per vCard, each parsed into lists kept inside the handler.
					vcardItemList = restoreContactHandler.getList(file);
					System.err.println("将begin:vcard ... end:vcard作为list元素加入到list " + (System.currentTimeMillis() - time));

					for (int i = 0; i < vcardItemList.size(); i++) {

						String vcarditem = vcardItemList.get(i).toString();

						restoreContactHandler.parse(vcarditem);
					}
					System.err.println("将vCardItem转为ContactValue并加入到contactList " + (System.currentTimeMillis() - time));
					proDialogHORIZONTAL.setProgress(5);

					List<ContactInfo> contactList = restoreContactHandler.getContactList();
					FNList = restoreContactHandler.getFNlist();
					// The backup's FN names are matched against the local snapshot, and the result
					// goes to createContactEntry with the parsed contacts.
					name_idList = restoreContactHandler.getSame(rawId_DName_map, FNList);

					proDialogHORIZONTAL.setProgress(10);
					System.err.println("FNList中有和本地重名的索引 " + (System.currentTimeMillis() - time));
					restoreContactHandler.createContactEntry(contactList, name_idList, BackVcfActivity.this);

					System.err.println("回复完成 " + (System.currentTimeMillis() - time));
					// 10001 before 0 so the bar gives way to the spinner while copyphone runs on
					// this thread.
					mHandler.sendEmptyMessage(10001);
					mHandler.sendEmptyMessage(0);

					dataBaseDataManager.copyphone(BackVcfActivity.this);
					// 删除已存储的文件
					File mfile = new File(Environment.getExternalStorageDirectory() + "/" + mPreference.getCurrentUser() + ".vcf");

					if (mfile.isFile()) {
						mfile.delete();
					}
					mfile.exists();
					mHandler.sendEmptyMessage(1);
				}
			}).start();
			break;

		default:
			break;
		}
	}

	/**
	 * Only HTTP 200 with a JSON body whose success is true counts; another status, a false or
	 * missing flag, or an unparseable body all toast failure.
	 */
	@Override
	public void onUploadDone(int responseCode, String message) {
		if (responseCode == 200) {
			System.out.println(message);
			try {
				JSONObject jo = new JSONObject(message);
				boolean success = jo.getBoolean("success");
				if (success) {
					mHandler.sendEmptyMessage(20001);
				} else {
					mHandler.sendEmptyMessage(40001);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(40001);
			}
		} else {
			mHandler.sendEmptyMessage(40001);
		}

		// The local vCard is removed whatever the outcome, then message 1 dismisses the spinner
		// from message 5.
		File file = new File(Environment.getExternalStorageDirectory() + "/" + mPreference.getCurrentUser() + ".vcf");
		if (file.isFile()) {
			file.delete();
		}
		file.exists();
		mHandler.sendEmptyMessage(1);
	}

	/**
	 * Upload progress is not shown; the spinner stays until onUploadDone.
	 */
	@Override
	public void onUploadProcess(int uploadSize) {

	}

	@Override
	public void initUpload(int fileSize) {

	}

	/**
	 * 从备份还原，广播接收器
	 * */

	private class MyBroadcastReciver extends BroadcastReceiver {

		/**
		 * Sets the restore bar to the broadcast's progress value, 10 when the extra is missing;
		 * ignored when no bar is showing.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			System.out.println("+++++++++++++++++++++++++++" + action);
			if (action.equals("backVcf")) {
				int progress = intent.getIntExtra("progress", 10);
				if (proDialogHORIZONTAL != null) {
					proDialogHORIZONTAL.setProgress(progress);
				}

			}

		}

	}
}
