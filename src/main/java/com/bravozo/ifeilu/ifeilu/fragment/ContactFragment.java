/*
 * Hosts the contacts tab: a two-page ViewPager with a local-contacts list and a company-contacts
 * list, plus an indicator that slides under the two tab labels. Page setup is deferred until after
 * the activity is created. Selecting the local page wires up add and edit buttons; the edit menu
 * can re-import phone contacts or open ChooseContactsActivity. Background work and upload
 * callbacks post integer codes to mHandler, which shows or dismisses progress dialogs, toggles the
 * progress bar and shows toasts on the thread that created the fragment.
 */
package com.bravozo.ifeilu.ifeilu.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.activity.ChooseContactsActivity;
import com.bravozo.ifeilu.ifeilu.db.DataBaseDataManager;
import com.bravozo.ifeilu.ifeilu.util.DensityUtil;
import com.bravozo.ifeilu.ifeilu.util.IfeiluPreference;
import com.bravozo.ifeilu.ifeilu.util.PhoneUtil;
import com.bravozo.ifeilu.ifeilu.util.UploadUtil;
import com.bravozo.ifeilu.ifeilu.view.MyDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactFragment extends Fragment implements View.OnClickListener, UploadUtil.OnUploadProcessListener {

	private View view;
	private MyPagerAdapter adapter;
	private ViewPager fragment_contact_viewpager;
	private TextView fragment_contact_tv;
	private TextView fragment_contact_local;
	private TextView fragment_contact_company;

	private IfeiluPreference mPreference;

	private ProgressBar fragment_contact_pb;
	/**
	 * The same list object is handed to MyPagerAdapter, so clearing or filling it here also
	 * changes what the adapter serves.
	 */
	private ArrayList<Fragment> fragmentList = new ArrayList<Fragment>();

	/**
	 * Each dialog field is non-null only while its dialog is showing; the handler checks for null
	 * so a second dialog is never stacked, and resets the field to null on dismiss.
	 */
	private ProgressDialog proDialog;
	private ProgressDialog proDialogHORIZONTAL;

	private DataBaseDataManager dataBaseDataManager;

	// 通讯录
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Messages can arrive after the fragment has left its activity, for example when the
			// update thread finishes late; with no activity there is nothing to show dialogs or
			// toasts on, so the message is dropped.
			if (getActivity() == null) {
				return;
			}
			switch (msg.what) {
			case 0:
				// show the "updating contacts" dialog
				if (proDialog == null) {
					proDialog = ProgressDialog.show(getActivity(), null, "正在更新通讯录...", true, false);
				}

				break;

			// Codes 0 and 5 both store their dialog in proDialog, so code 1 closes either one;
			// onUploadDone ends by sending it.
			case 1:
				// hide the dialog and notify listeners to reload local contacts
				if (proDialog != null) {
					proDialog.dismiss();
					proDialog = null;
				}

				Intent it = new Intent();
				it.setAction("LocalFlash");
				getActivity().sendBroadcast(it);
				break;
			case 2:
				// Codes 2 and 3 only toggle the inline progress bar and leave the dialogs alone.
				fragment_contact_pb.setVisibility(View.VISIBLE);
				break;
			case 3:
				fragment_contact_pb.setVisibility(View.GONE);
				break;
			case 10000:
				// show the horizontal progress dialog for restoring contacts
				if (proDialogHORIZONTAL == null) {
					proDialogHORIZONTAL = new ProgressDialog(getActivity());
					proDialogHORIZONTAL.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					proDialogHORIZONTAL.setCancelable(false);
					proDialogHORIZONTAL.setCanceledOnTouchOutside(false);
					proDialogHORIZONTAL.setMessage("正在恢复个人通讯录...");
					// An empty number format hides the current/max count text, leaving only the
					// bar and percentage.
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
			case 5:
				// show the "backing up contacts" dialog
				if (proDialog == null) {
					proDialog = ProgressDialog.show(getActivity(), null, "正在备份个人通讯录...", true, false);
				}
				break;

			// Codes 20001 and 40001 are sent by onUploadDone to report the backup result.
			case 20001:
				Toast.makeText(getActivity(), "备份成功", Toast.LENGTH_SHORT).show();
				break;
			case 40001:
				Toast.makeText(getActivity(), "备份失败", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}

	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_contact, container, false);
		fragment_contact_viewpager = (ViewPager) view.findViewById(R.id.fragment_contact_viewpager);
		fragment_contact_tv = (TextView) view.findViewById(R.id.fragment_contact_tv);
		fragment_contact_local = (TextView) view.findViewById(R.id.fragment_contact_local);
		fragment_contact_company = (TextView) view.findViewById(R.id.fragment_contact_company);

		fragment_contact_pb = (ProgressBar) view.findViewById(R.id.fragment_contact_pb);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		mPreference = IfeiluPreference.getInstance(getActivity());
		dataBaseDataManager = DataBaseDataManager.getInstance(getActivity());
		fragment_contact_local.setOnClickListener(this);
		fragment_contact_company.setOnClickListener(this);
		// Reset so the handler's null checks start fresh for this view instead of acting on
		// dialogs from an earlier one.
		proDialog = null;
		proDialogHORIZONTAL = null;

		// The pages share the activity's FragmentManager (no nested fragments in support-v4 r7), so they are
		// set up once the main pager has finished its own transaction.
		fragment_contact_viewpager.post(new Runnable() {
			public void run() {
				initView();
			}
		});
	}

	private void initView() {

		// Clearing first means a repeated initView builds exactly two new pages rather than
		// appending to old ones.
		fragmentList.clear();

		fragmentList.add(new LocalContactListFragment());
		fragmentList.add(new CompanyContactListFragment());

		adapter = new MyPagerAdapter(getFragmentManager(), fragmentList);

		fragment_contact_viewpager.setAdapter(adapter);
		fragment_contact_viewpager.setOnPageChangeListener(new MyOnPageChangeListener());
		// Opens on the company page, index 1; index 0 is the local page.
		fragment_contact_viewpager.setCurrentItem(1);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Marks the local contacts as needing an update once this fragment is destroyed.
		mPreference.setNeedUpdateLocalContact(true);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.fragment_contact_local:

			fragment_contact_viewpager.setCurrentItem(0);
			break;
		case R.id.fragment_contact_company:
			fragment_contact_viewpager.setCurrentItem(1);
			break;

		default:
			break;
		}
	}

	class MyPagerAdapter extends FragmentStatePagerAdapter {

		private List<Fragment> fragmentList;

		public MyPagerAdapter(FragmentManager fm, List<Fragment> fragmentList) {
			super(fm);
			this.fragmentList = fragmentList;
		}

		@Override
		public Fragment getItem(int position) {

			// With an empty list getCount is 0, so this null return is only a guard.
			if (fragmentList == null || fragmentList.size() == 0) {
				return null;
			}
			return fragmentList.get(position);
		}

		/**
		 * Not calling super means pages that scroll out of range are not removed or saved by the
		 * state adapter.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {

		}

		@Override
		public int getCount() {
			return fragmentList == null ? 0 : fragmentList.size();
		}

	}

	class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			RelativeLayout.LayoutParams lpDirection = (RelativeLayout.LayoutParams) fragment_contact_tv.getLayoutParams();
			// The indicator moves 55dp per page from a 5dp start: halfway from page 0 to page 1
			// (position 0, offset 0.5) gives about 5 + 27.5 = 32.5dp; on page 1 it gives 60dp.
			lpDirection.leftMargin = (int) (DensityUtil.dip2px(getActivity(), 5) + DensityUtil.dip2px(getActivity(), 55) * positionOffset
					+ DensityUtil.dip2px(getActivity(), 55) * position);
			fragment_contact_tv.setLayoutParams(lpDirection);
		}

		@Override
		public void onPageSelected(final int position) {

			// The add and edit buttons exist only for the local page; their listeners are rebuilt
			// on each selection, replacing earlier ones.
			if (position == 0) {
				view.findViewById(R.id.contacts_add_tv).setVisibility(View.VISIBLE);

				View.OnClickListener addContact = new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						PhoneUtil.openAddContact(getActivity(), "");

					}
				};
				view.findViewById(R.id.contacts_add_tv).setOnClickListener(addContact);

				view.findViewById(R.id.contacts_edit_tv).setVisibility(View.VISIBLE);

				View.OnClickListener editContact = new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						final MyDialog.Builder mBuilder = new MyDialog.Builder(getActivity());
						// buttonMinWidth is a static field on MyDialog, so this width applies to
						// dialogs built after this point, not just this one.
						MyDialog.buttonMinWidth = 300;
						mBuilder.setTitle(R.string.contacts_edit_dialog_title_str)
								.addButton("通讯录更新", 0, new View.OnClickListener() {

									@Override
									public void onClick(View v) {


										// copyphone runs off the main thread; codes 0 and 1
										// bracket it so the blocking dialog shows for the whole
										// copy and closes, with a LocalFlash broadcast, when it
										// ends.
										new Thread(new Runnable() {

											@Override
											public void run() {
												mHandler.sendEmptyMessage(0);
												dataBaseDataManager.copyphone(getActivity());
												mHandler.sendEmptyMessage(1);

											}
										}).start();

										// The menu closes at once, without waiting for the copy
										// thread.
										mBuilder.dismiss();
									}

								})
								.addButton(R.string.contacts_edit_dialog_btn1_str, 0, new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										Intent intent = new Intent(getActivity(), ChooseContactsActivity.class);
										// ChooseContactsActivity receives "1" here and "2" from
										// the red button below to choose its mode.
										intent.putExtra("STATE", "1");
										getActivity().startActivity(intent);
										getActivity().overridePendingTransition(R.anim.push_up, R.anim.no_animation);
										mBuilder.dismiss();
									}
								})
								.addButton(R.string.contacts_edit_dialog_btn2_str, MyDialog.TEXT_RED_COLOR, new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										Intent intent = new Intent(getActivity(), ChooseContactsActivity.class);
										intent.putExtra("STATE", "2");
										getActivity().startActivity(intent);
										getActivity().overridePendingTransition(R.anim.push_up, R.anim.no_animation);
										mBuilder.dismiss();
									}
								}).addButton(R.string.contacts_edit_dialog_btn3_str, 0, null)
								.setDialogGravity(Gravity.BOTTOM, true, false)
								.show();
					}
				};
				view.findViewById(R.id.contacts_edit_tv).setOnClickListener(editContact);
			} else {
				view.findViewById(R.id.contacts_add_tv).setVisibility(View.GONE);
				view.findViewById(R.id.contacts_edit_tv).setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onUploadDone(int responseCode, String message) {
		// Success needs both HTTP 200 and a JSON body whose "success" is true; any other code, a
		// false flag, or a missing key or bad JSON (JSONException) reports failure.
		if (responseCode == 200) {
			System.out.println(message);
			try {
				JSONObject js = new JSONObject(message);
				boolean success = js.getBoolean("success");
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
		// remove the temporary vCard file that was uploaded
		File cfile = new File(Environment.getExternalStorageDirectory() + "/" + mPreference.getCurrentUser() + ".vcf");
		if (cfile.isFile()) {
			cfile.delete();
		}
		cfile.exists();
		// Sent on every path, success or failure, so the backup dialog from code 5 is always
		// closed and local contacts are told to reload.
		mHandler.sendEmptyMessage(1);
	}

	@Override
	public void initUpload(int fileSize) {

	}

	@Override
	public void onUploadProcess(int uploadSize) {

	}

}
