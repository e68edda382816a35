/*
 * Builds the user's profile page. It loads the avatar from the server by phone number, blurs it
 * into the header background, and reads the user's card and company from the local database on a
 * worker thread, which posts the results to a main-thread Handler. The VoIP and CCI rows show
 * their state through icons, and two broadcast actions refresh them. One shared click listener
 * opens the settings screens, the company and contact-filter pickers, or a password check that
 * runs in an AsyncTask. onCreateView looks up the views and does a first load, onActivityCreated
 * attaches most listeners, and onResume reloads the data each time the page is shown.
 */
package com.bravozo.ifeilu.ifeilu.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.activity.LoginActivity;
import com.bravozo.ifeilu.ifeilu.activity.MainActivity;
import com.bravozo.ifeilu.ifeilu.activity.setting.BackVcfActivity;
import com.bravozo.ifeilu.ifeilu.activity.setting.CorrectionActivity;
import com.bravozo.ifeilu.ifeilu.activity.setting.HeadActivity;
import com.bravozo.ifeilu.ifeilu.activity.setting.MyColleaguesTalkActivity;
import com.bravozo.ifeilu.ifeilu.activity.setting.SetPasswordActivity;
import com.bravozo.ifeilu.ifeilu.activity.setting.SettingActivity;
import com.bravozo.ifeilu.ifeilu.activity.sip.CCISipListActivity;
import com.bravozo.ifeilu.ifeilu.activity.sip.SipSettingsActivity;
import com.bravozo.ifeilu.ifeilu.activity.tag.AllTagActivity;
import com.bravozo.ifeilu.ifeilu.bean.TCompany;
import com.bravozo.ifeilu.ifeilu.db.DataBaseDataManager;
import com.bravozo.ifeilu.ifeilu.service.CCISipService;
import com.bravozo.ifeilu.ifeilu.util.BlurUtil;
import com.bravozo.ifeilu.ifeilu.util.DensityUtil;
import com.bravozo.ifeilu.ifeilu.util.HttpDataManager;
import com.bravozo.ifeilu.ifeilu.util.IfeiluInterfaceException;
import com.bravozo.ifeilu.ifeilu.util.IfeiluPreference;
import com.bravozo.ifeilu.ifeilu.util.NetUtil;
import com.bravozo.ifeilu.ifeilu.util.SipManager;
import com.bravozo.ifeilu.ifeilu.util.pullZoomView.PullToZoomScrollViewEx;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;

/**
 * The suppression covers the password dialog, whose layout is inflated with a null parent.
 */
@SuppressLint("InflateParams")
public class CenterFragment extends Fragment {
	
	/**
	 * Root view inflated in onCreateView and returned to the framework; scrollView is looked up
	 * inside it.
	 */
	private View view;
	
	private Button mycen_site_bt;
	private ImageView mycenHead_iv, center_bg,myGender_iv;
	private TextView mycenCurrentDept, mycenCurrentName,mycenComp_tv, my_wrong_tv, myaccCompany_tv, onCompany_tv,
					my_password_info,my_all_tag,my_all_colleage,my_center_backVcf,mycenVlan_tv;
	
	private TextView my_sip,my_ccisip;
	private String name = "";
	private String dept = "";
	private String company = "";
	private String gender = "";
	/**
	 * Id of the user's card in the current company, set by inithead's worker thread; "0" means no
	 * card row was found, and the correction click checks for it.
	 */
	private String cardID;
	/**
	 * Text from the password dialog, stored here because CheckPassWord.doInBackground reads this
	 * field instead of taking a parameter, so it must be set before execute().
	 */
	private String oldPassword;
	
	private IfeiluPreference mPreference;
	private DataBaseDataManager database;
	/**
	 * Running password-check task, or null once it has finished or been cancelled.
	 */
	private CheckPassWord checkPassWord;
	
	/**
	 * Current user's phone from preferences. It is the key for every per-user preference and
	 * database lookup, and the file name of the avatar image.
	 */
	private String phone;
	
	private ImageLoader imageLoader ;
	private DisplayImageOptions options ;
	private PullToZoomScrollViewEx scrollView;
	/**
	 * Holds the loaded avatar, then its blurred copy; the handler shows it on message 20000.
	 */
	private Bitmap mBitmap;
	
	/**
	 * Companies this phone belongs to, filled by inithead's worker thread. It is null until that
	 * thread has run, and the colleague-circle click uses it to choose between two messages.
	 */
	private List<HashMap<String, String>> list;
	/**
	 * Kept so onDestroy can unregister the same instance that was registered.
	 */
	private MyBroadcastReciver broadcastReciver;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.activity_my_center, container, false);
		
		// 注册广播
		IntentFilter intentFilter = new IntentFilter();
		// Each action maps to a refresh method in MyBroadcastReciver: this one to setVoIP, the
		// next to setCCISip.
		intentFilter.addAction("registrationState");
		intentFilter.addAction("CCISipSDKListener");
		// The null check stops a second registration when the view is recreated while the fragment
		// instance survives.
		if (broadcastReciver == null) {
			broadcastReciver = new MyBroadcastReciver();
			getActivity().registerReceiver(broadcastReciver, intentFilter);
		}
		
		database = DataBaseDataManager.getInstance(getActivity());
		mPreference = IfeiluPreference.getInstance(getActivity().getBaseContext());
		phone = mPreference.getCurrentUser();
		
		 //初始化
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.person_icon)  //设置图片Uri为空或是错误的时候显示的图片
				.showImageOnFail(R.drawable.person_icon)   //设置图片加载或解码过程中发生错误显示的图片
				.cacheInMemory(true)  //设置下载的图片是否缓存在内存中
				.cacheOnDisk(true)    //设置下载的图片是否缓存在SD卡中
				.considerExifParams(true)   //是否考虑JPEG图像EXIF参数（旋转，翻转）
				.bitmapConfig(Bitmap.Config.ARGB_8888)   //设置图片的解码类型
				.imageScaleType(ImageScaleType.EXACTLY)
				.displayer(new RoundedBitmapDisplayer(DensityUtil.dip2px(getActivity(), 55))) //是否设置为圆角
				.build();
		// ImageLoader is a process-wide singleton; here it is given the library's default
		// configuration before its first displayImage call in inithead.
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(
				getActivity()));
			
		scrollView = (PullToZoomScrollViewEx) view.findViewById(R.id.mycen_scroll_view);
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		// The zoom header fills the screen width and stays 215 dp tall, whatever the device
		// density.
		int mScreenWidth = displayMetrics.widthPixels;
		LinearLayout.LayoutParams headerLayoutParams = new LinearLayout.LayoutParams(
				mScreenWidth, DensityUtil.dip2px(getActivity(),215));
		scrollView.setHeaderLayoutParams(headerLayoutParams);
		scrollView.setParallax(true);
		
		mycen_site_bt = (Button) view.findViewById(R.id.mycen_site_bt);
		
		mycenCurrentDept = (TextView) scrollView.getRootView().findViewById(R.id.myPost_tv);//我的部门
		mycenCurrentName = (TextView) scrollView.getRootView().findViewById(R.id.myName_tv);//我的姓名
		myGender_iv = (ImageView) scrollView.getRootView().findViewById(R.id.myGender_iv);//我的性别图标
		mycenHead_iv = (ImageView) scrollView.getRootView().findViewById(R.id.myHead_iv);//我的头像
		mycenComp_tv = (TextView) scrollView.getRootView().findViewById(R.id.myDeptName_tv);//我的默认企业
		
		my_wrong_tv = (TextView) scrollView.getRootView().findViewById(R.id.my_wrong_tv);//我的纠错
		
		myaccCompany_tv = (TextView) scrollView.getRootView().findViewById(R.id.myaccCompany_tv);//当前企业
		onCompany_tv = (TextView) scrollView.getRootView().findViewById(R.id.onCompany_tv);
		
		my_password_info = (TextView) scrollView.getRootView().findViewById(R.id.my_password_info);//我的安全密码
		my_all_tag = (TextView) scrollView.getRootView().findViewById(R.id.my_all_tag); //全部标签
		my_all_colleage = (TextView) scrollView.getRootView().findViewById(R.id.my_all_colleage);//通讯圈
		center_bg = (ImageView) scrollView.getRootView().findViewById(R.id.center_bg);//背景图
		my_center_backVcf = (TextView) scrollView.getRootView().findViewById(R.id.my_center_backVcf);//vcf备份恢复
		mycenVlan_tv = (TextView) scrollView.getRootView().findViewById(R.id.mycenVlan_tv);//通讯录过滤
		
		// my_sip and my_ccisip get their listeners here, while the other rows get theirs in
		// onActivityCreated.
		my_sip = (TextView) scrollView.getRootView().findViewById(R.id.my_sip); //网络电话
		my_sip.setOnClickListener(onClickListener);
		
		my_ccisip = (TextView) scrollView.getRootView().findViewById(R.id.my_ccisip);//云视频
		my_ccisip.setOnClickListener(onClickListener);
		
		if (Build.VERSION.SDK_INT >= 14) {
			//后台处理高斯过程不能使用GPU处理图片
		    mycenHead_iv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		
		// First load of the avatar, card, company and call status; onResume calls inithead again,
		// so the page refreshes after returning from any screen it opened.
		inithead();
		return view;
	}
	
	/**
	 * Registered on the activity in onCreateView, so onReceive runs on the main thread and can
	 * change the views directly.
	 */
	private class MyBroadcastReciver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("registrationState".equals(intent.getAction())) {			
				setVoIP();
			} else if ("CCISipSDKListener".equals(intent.getAction())) {
				setCCISip();
			}
		}
	}
	
	/**
	 * Picks one of three looks for the VoIP row. If VoIP is enabled and SipManager has a default
	 * proxy config, the row shows the saved account name with a 13 dp on or off icon chosen by
	 * SipManager.isSipON. Otherwise it shows a plain label with the 11x19 dp arrow icon. The row
	 * is made visible in every case.
	 */
	private void setVoIP() {
		if(mPreference.getIsOpenVOIP()) {
			my_sip.setVisibility(View.VISIBLE);
			if(SipManager.getInstance() != null 
					&& SipManager.getInstance().mLc != null 
					&& SipManager.getInstance().mLc.getDefaultProxyConfig() != null)
			{
				// The account name shown comes from the "sipdemo" preferences file; an empty
				// string is used when no name is stored.
				SharedPreferences prefs = getActivity().getSharedPreferences("sipdemo",Context.MODE_APPEND);	
	    		if (SipManager.isSipON) {
	    			my_sip.setText("网络电话账号: " + prefs.getString("name", ""));
	    			Drawable d1 = getResources().getDrawable(R.drawable.sip_on);
	    			d1.setBounds(0, 0, DensityUtil.dip2px(getActivity(), 13), DensityUtil.dip2px(getActivity(), 13));
	    			my_sip.setCompoundDrawables(null, null, d1, null);
	    		} else {
	    			my_sip.setText("网络电话账号: " + prefs.getString("name", ""));
	    			Drawable d1 = getResources().getDrawable(R.drawable.sip_off);
	    			d1.setBounds(0, 0, DensityUtil.dip2px(getActivity(), 13), DensityUtil.dip2px(getActivity(), 13));
	    			my_sip.setCompoundDrawables(null, null, d1, null);
	    		}
			} else {
				my_sip.setText("网络电话账号");
				Drawable d2 = getResources().getDrawable(R.drawable.mycen_icon_to);
				d2.setBounds(0, 0, DensityUtil.dip2px(getActivity(), 11), DensityUtil.dip2px(getActivity(), 19));
				my_sip.setCompoundDrawables(null, null, d2, null);
			}
		} else {
			my_sip.setVisibility(View.VISIBLE);
			my_sip.setText("网络电话账号");
			Drawable d2 = getResources().getDrawable(R.drawable.mycen_icon_to);
			d2.setBounds(0, 0, DensityUtil.dip2px(getActivity(), 11), DensityUtil.dip2px(getActivity(), 19));
			my_sip.setCompoundDrawables(null, null, d2, null);
		}
	}
	
	/**
	 * Same three looks as setVoIP, for the cloud video row. If the feature is on and the current
	 * user has a non-empty CCI account, the icon follows CCISipService.isCCISipON; if the account
	 * is empty or the feature is off, it falls back to the arrow.
	 */
	private void setCCISip() {
		if(mPreference.getIsOpenCCI()) {
			my_ccisip.setVisibility(View.VISIBLE);
			
			if ("".equals(mPreference.getCCISip(mPreference.getCurrentUser()))) {
				Drawable d2 = getResources().getDrawable(R.drawable.mycen_icon_to);
				d2.setBounds(0, 0, DensityUtil.dip2px(getActivity(), 11), DensityUtil.dip2px(getActivity(), 19));
				my_ccisip.setCompoundDrawables(null, null, d2, null);
			} else {
				if (CCISipService.isCCISipON) {
	    			Drawable d1 = getResources().getDrawable(R.drawable.sip_on);
	    			d1.setBounds(0, 0, DensityUtil.dip2px(getActivity(), 13), DensityUtil.dip2px(getActivity(), 13));
	    			my_ccisip.setCompoundDrawables(null, null, d1, null);
	    		} else {
	    			Drawable d1 = getResources().getDrawable(R.drawable.sip_off);
	    			d1.setBounds(0, 0, DensityUtil.dip2px(getActivity(), 13), DensityUtil.dip2px(getActivity(), 13));
	    			my_ccisip.setCompoundDrawables(null, null, d1, null);
	    		}
			}
		} else {
			my_ccisip.setVisibility(View.VISIBLE);
			Drawable d2 = getResources().getDrawable(R.drawable.mycen_icon_to);
			d2.setBounds(0, 0, DensityUtil.dip2px(getActivity(), 11), DensityUtil.dip2px(getActivity(), 19));
			my_ccisip.setCompoundDrawables(null, null, d2, null);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Analytics page tracking; the start here is paired with onPageEnd in onPause under the
		// same page name.
		MobclickAgent.onPageStart("我的");
		
		inithead();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		MobclickAgent.onPageEnd("我的");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Unregisters the receiver that onCreateView registered on the same activity.
		getActivity().unregisterReceiver(broadcastReciver);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Attached here, after onCreateView, because that method is where these view fields are
		// assigned.
		mycenHead_iv.setOnClickListener(onClickListener);
		
		myaccCompany_tv.setOnClickListener(onClickListener);
		my_wrong_tv.setOnClickListener(onClickListener);
		mycen_site_bt.setOnClickListener(onClickListener);
		my_password_info.setOnClickListener(onClickListener);
		mycenVlan_tv.setOnClickListener(onClickListener);
		my_all_tag.setOnClickListener(onClickListener);
		my_all_colleage.setOnClickListener(onClickListener);
		my_center_backVcf.setOnClickListener(onClickListener);
		
	}

	/**
	 * One listener for the whole page that dispatches on the clicked view id.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {

			case R.id.mycen_site_bt:// 设置
				Intent setting = new Intent(getActivity(), SettingActivity.class);
				startActivity(setting);
				getActivity().overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
				break;

			case R.id.myHead_iv:
				Intent head = new Intent(getActivity(), HeadActivity.class);
				startActivity(head);
				getActivity().overridePendingTransition(R.anim.push_up,
						R.anim.no_animation);
				break;

			case R.id.myaccCompany_tv:
				// Company picker: lists the companies this phone is in by their "cName" values.
				// Position i in the dialog is row i of arrayList, so "which" indexes straight back
				// into it. An empty result shows a toast instead.
				final ArrayList<HashMap<String, String>> arrayList = DataBaseDataManager
						.getInstance(getActivity()).getCompanyListMyPhoneIn(
								phone);
				String[] names = new String[arrayList.size()];
				for (int i = 0; i < arrayList.size(); i++) {
					names[i] = arrayList.get(i).get("cName");
				}
				if (names.length > 0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle("请选择企业");
					builder.setItems(names, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Saves the chosen company id and key as the user's current company,
							// then inithead reloads the card and company names for the new choice.
							mPreference.putCompany(phone, arrayList.get(which)
									.get("cId"));
							mPreference.putKey(phone, arrayList.get(which)
									.get("cKey"));
							inithead();
							// 设置默认企业CCI账号
							HashMap<String, String> ccimap = database
									.getCCIByCid(phone, arrayList.get(which)
											.get("cId"));
							if (ccimap != null) {
								mPreference.putCCISip(phone,
										ccimap.get("uCCI"));
								System.out.println(ccimap.toString());
								
								// 启动sip服务
								Intent ccisipIntent = new Intent(
										getActivity().getApplicationContext(),
										CCISipService.class);
								// Stops the service first, then starts it only if the name check
								// reports it is not running.
								getActivity().stopService(ccisipIntent);
								if (!MainActivity
										.isServiceRunning(
												getActivity(),
												"com.bravozo.ifeilu.ifeilu.service.CCISipService")) {
									System.out
											.println("Sip服务++++++++++++++++++++++");
									getActivity().startService(ccisipIntent);
								}
							}
						}
					}).show();
				} else {
					Toast.makeText(getActivity(), "未找到您加入的通讯录", Toast.LENGTH_SHORT)
							.show();
				}

				break;

			case R.id.my_wrong_tv:
				// "0" is the placeholder inithead stores when the current company holds no card
				// for this user, so there is nothing to correct.
				if ("0".equals(cardID)) {
					Toast.makeText(getActivity(), "未找到您加入的通讯录",
							Toast.LENGTH_SHORT).show();
				} else {
					Intent wrong = new Intent(getActivity(), CorrectionActivity.class);
					wrong.putExtra("id", cardID);
					wrong.putExtra("key", mPreference.getKey(phone));
					wrong.putExtra("companyID", mPreference.getCompany(phone));
					startActivity(wrong);
					getActivity().overridePendingTransition(R.anim.push_left_in,
							R.anim.push_left_out);
				}

				break;

			// Old-password prompt. The input is rejected if it is empty, shorter than 6 or longer
			// than 100 characters, or contains anything other than word characters; the last two
			// cases also clear the field. For example, "abc12" (5 characters) fails the length
			// check, and "abc 123" fails the pattern because of the space.
			case R.id.my_password_info:
				LayoutInflater factory = LayoutInflater.from(getActivity());
				View textEntryView = factory.inflate(R.layout.my_cen_item, null);
				final EditText old_Password_et = (EditText) textEntryView
						.findViewById(R.id.dialog_cen_name);
				AlertDialog.Builder dialog = new AlertDialog.Builder(
						getActivity());
				dialog.setTitle(R.string.myacc_set_pwd_dialog_title_str)
						.setView(textEntryView)
						.setPositiveButton(R.string.myacc_set_pwd_dialog_button1_str,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										oldPassword = old_Password_et
												.getText().toString();
										if (TextUtils.isEmpty(oldPassword)) {
											Toast.makeText(
													getActivity(),
													R.string.myacc_set_pwd_dialog_title_str,
													Toast.LENGTH_SHORT).show();
										} else if (oldPassword.length() < 6 
												|| oldPassword.length() > 100) {
											Toast.makeText(getActivity(),
													R.string.setpwd_tip1_str,
													Toast.LENGTH_SHORT).show();
											old_Password_et.setText("");
										} else if (!oldPassword.matches("^\\w+$")) {
											Toast.makeText(getActivity(),
													R.string.setpwd_tip3_str,
													Toast.LENGTH_SHORT).show();
											old_Password_et.setText("");
										} else {
											// The server check needs a connection; without one the
											// user is sent to the system wireless settings.
											if (NetUtil
													.isNetworkConnected(getActivity())) {
												checkPassWord = new CheckPassWord();
												checkPassWord.execute();
											} else {
												Toast.makeText(getActivity(),
														"请先连接网络", Toast.LENGTH_SHORT)
														.show();
												Intent in = new Intent(
														Settings.ACTION_WIRELESS_SETTINGS);
												startActivity(in);
											}
										}
									}

								})
						.setNegativeButton(R.string.myacc_set_pwd_dialog_button2_str,
								null).show();
				break;
			case R.id.mycenVlan_tv:
				setVlan();
				break;
			case R.id.my_sip:
				// Opens the VoIP settings only when the feature is enabled; otherwise a dialog
				// tells the user where to enable it.
				if(mPreference.getIsOpenVOIP()) {
					Intent sipIntent = new Intent(getActivity(), SipSettingsActivity.class);
					startActivity(sipIntent);
					getActivity().overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
				} else {
					new AlertDialog.Builder(getActivity())
					   .setTitle("网络电话未启用")
					   .setMessage("请进入 \"设置->功能->网络电话\" 启用功能")
					   .setPositiveButton("确定", null)
					   .show();
				}
				
				break;
			case R.id.my_ccisip:
				if(mPreference.getIsOpenCCI()) {
					Intent ccisipIntent = new Intent(getActivity(), CCISipListActivity.class);
					startActivity(ccisipIntent);
					getActivity().overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
				} else {
					new AlertDialog.Builder(getActivity())
					   .setTitle("云视频未启用")
					   .setMessage("请进入  \"设置->功能->云视频 \" 启用功能")
					   .setPositiveButton("确定", null)
					   .show();
				}
				
				break;
			case R.id.my_all_colleage: //通讯圈
				// A company id of "0" means no current company is set. If the user does belong to
				// companies, the message asks them to pick one; otherwise it says none were found.
				if ("0".equals(mPreference.getCompany(mPreference
						.getCurrentUser()))) {
					if (list != null && list.size() != 0) {
						Toast.makeText(getActivity(), "请在 \"当前企业\" 中设置企业",
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getActivity(), "未找到您加入的通讯录",
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Intent collIntent = new Intent(getActivity(), MyColleaguesTalkActivity.class);
					startActivity(collIntent);
					getActivity().overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
				}
				break;
			case R.id.my_all_tag: //全部标签
				Intent tagIntent = new Intent(getActivity(), AllTagActivity.class);
				startActivity(tagIntent);
				getActivity().overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
				break;
			case R.id.my_center_backVcf://vcf备份
				Intent backIntent = new Intent(getActivity(), BackVcfActivity.class);
				startActivity(backIntent);
				getActivity().overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Builds the avatar URL as the server address, then "/ifeilu/image/appUserImg/", then the
	 * phone and ".png". The image loader shows it rounded in the head view, using the default
	 * person icon on an empty URI or a failure. When loading completes, the bitmap is blurred on a
	 * new thread and message 20000 sets it as the background.
	 */
	private void inithead() {
		String url = HttpDataManager.getInstance(getActivity()).getDomainServerAddr() +  "/ifeilu/image/appUserImg/" + phone + ".png";  
		
		imageLoader.displayImage(url, mycenHead_iv, options, 
			new SimpleImageLoadingListener() {  
			    @Override  
			    public void onLoadingStarted(String imageUri, View view) {  
			         
			    }  
			    @Override  
			    public void onLoadingFailed(String imageUri, View view,  
			            FailReason failReason) {  
			        
			    }  
			    @Override  
			    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {  
			    	
			        mBitmap = loadedImage;  
			        // The blur runs off the main thread; the view is updated only from the
			        // handler.
			        new Thread(new Runnable() {  
			            @Override  
			            public void run() {  
			                mBitmap = new BlurUtil()  
			                        .blurBitmap(getActivity(), mBitmap);  
			                handler.sendEmptyMessage(20000); 
			            }  
			        }).start();  
			    }  
			}, new ImageLoadingProgressListener() {  
			    @Override  
			    public void onProgressUpdate(String imageUri, View view, int current, int total) {  
			         
			    }  
			});  
		
			// The database reads run on a worker thread, and the results reach the views only
			// through handler message 10000.
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					list = database.getCompanyListMyPhoneIn(phone);
					// When no current company is stored ("0") and the user belongs to at least
					// one, the first company in the list becomes the current one, so the card and
					// company lookups below use it.
					if ("0".equals(mPreference.getCompany(phone))) {
						if (list.size() != 0) {
							mPreference.putCompany(phone, list.get(0).get("cId"));
						}
					}
					
					// 设置姓名部门
					Cursor cursor = database.getMyCard(phone, mPreference.getCompany(phone), mPreference.getKey(phone));
					// With no matching card, the page shows the phone number as the name and
					// leaves department and gender empty.
					if (cursor.moveToFirst()) {
						cardID = cursor.getString(cursor.getColumnIndex("id"));
						name = cursor.getString(cursor.getColumnIndex("name"));
						dept = cursor.getString(cursor.getColumnIndex("post"));
						gender = cursor.getString(cursor.getColumnIndex("gender"));
					} else {
						cardID = "0";
						name = phone;
						dept = "";
						gender = "";
					}
					// Closed on both paths, after the values have been copied into fields.
					cursor.close();
					// 设置企业
					company = database.getCompanyNameByID(
							mPreference.getCompany(phone), phone, mPreference.getKey(phone));
					// Tells the handler that name, dept, company, gender and cardID are ready to
					// display.
					handler.sendEmptyMessage(10000);
					
				}
			}).start();
			
			// These run at once on the calling thread, without waiting for the worker threads
			// above.
			setVoIP();
			setCCISip();
	}
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 10000:
				mycenCurrentName.setText(name);
				// The department is prefixed with two spaces as spacing inside the text.
				mycenCurrentDept.setText("  " + dept);
				mycenComp_tv.setText(company);
				// This header row uses a separate lookup by company id and key; a null, empty or
				// literal "null" result shows the no-company text.
				String company1 = database.getCompanyNameByCid(
						mPreference.getCompany(phone), mPreference.getKey(phone));
				if (company1 == null || "".equals(company1) || "null".equals(company1)) {
					onCompany_tv.setText("暂无企业");
				} else {
					onCompany_tv.setText(company1);
				}
				
				//显示性别图标
				if(!"".equals(gender) && !"null".equals(gender)) {
					if("0".equals(gender)) {
						myGender_iv.setImageResource(R.drawable.gender_woman);
						myGender_iv.setVisibility(View.VISIBLE);
					} else if("1".equals(gender)) {
						myGender_iv.setImageResource(R.drawable.gender_man);
						myGender_iv.setVisibility(View.VISIBLE);
					} else {
						myGender_iv.setVisibility(View.GONE);
					}
				} else {
					myGender_iv.setVisibility(View.GONE);
				}
				
				break;
				
			case 20000:
				// Nothing is shown while no bitmap has been loaded.
				if(mBitmap != null) {
					center_bg.setImageBitmap(mBitmap);
				}
				break;

			default:
				break;
			}
		};
	};
	
	/**
	 * 选择用于通讯录过滤的企业（vlan），可选择"不选择"以清除过滤
	 */
	@SuppressLint("UseSparseArrays")
	public void setVlan(){
		/**
		 * 1.找到当前用户下对应的vlan;
		 * 2.点击弹出用户所在的企业列表 ， 选择列表 ，可取消 
		 */
		List<TCompany> list = database.getCompanyListByPhone(getActivity(), phone);
		if(list.size()>0){
			/**
			 * 将CompanyList 中的卡片数据传递到对话框显示
			 */
			
			final Map<Integer,Object> map = new HashMap<Integer,Object>();
			// Entry 0 is the "no selection" choice and entry i+1 is company i. map uses the same
			// indexes, so a dialog position looks up its TCompany directly.
			String [] chars = new String[list.size()+1]; //对话框中显示
			chars[0]="不选择";
			map.put(0, chars[0]);
			for (int i = 0; i < list.size(); i++) {
				chars[i+1]=list.get(i).cname;
				map.put(i+1,list.get(i));
			}
			//寻找当前用户的vlan cid key  存在即返回 表示选择的项目
			String vlancid = mPreference.getVlanCid();  //不为"0" 说明需要进行过滤
			String vlankey = mPreference.getVlanKey();
			// Pre-selects the stored filter company, matched on both cid and key. For example, if
			// the stored pair matches list index 2, check becomes 3; with no match it stays 0.
			int check = 0;
			if(vlancid !="0"){
				for (int j = 1; j <map.size(); j++) {
					if(((TCompany)map.get(j)).cid.equals(vlancid) && ((TCompany)map.get(j)).key.equals(vlankey)){
						check = j;
						break;
					}
				}
			}
		    // 对话框 选择一个点作为vlan 存入当前手机用户的系统参数
		    new AlertDialog.Builder(getActivity())
		    .setTitle(R.string.mycen_vlan_dialog_title_str)
		    .setSingleChoiceItems(chars, check, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Position 0 clears the filter by storing "0" for both cid and key; any other
					// position stores that company's cid and key. Either way the dialog closes at
					// once, and the negative button closes it without a change.
					if(which !=0){
						TCompany t =  (TCompany)map.get(which);
						String id = t.cid;
						String key = t.key;
						// 存储vlan 到当前手机用户的系统参数
						mPreference.putVlanCid(id);
						mPreference.putVlanKey(key);
						dialog.dismiss();
					}else{
						//清除vlan
						mPreference.putVlanCid("0");
						mPreference.putVlanKey("0");
						dialog.dismiss();
					}

				}
			}).setNegativeButton(R.string.mycen_vlan_dialog_button1_str, null).show();
		}else{
			// Shown when the user belongs to no company, since there is nothing to filter by.
			Toast.makeText(getActivity(), R.string.mycen_vlan_dialog_message1_str, Toast.LENGTH_SHORT).show();
		}
	}
	
	//验证密码
	public class CheckPassWord extends AsyncTask<Void, Void, Boolean> {
		private HttpDataManager httpManager = HttpDataManager
				.getInstance(getActivity());
		/**
		 * Default message; the I/O exceptions below leave success false without changing it, so
		 * timeouts and protocol errors show this text.
		 */
		String errMsg = "请求超时";

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean success = false;
			try {
				String str = httpManager.validatePassword(
						IfeiluPreference.getInstance(getActivity())
								.getSessionId(), oldPassword);
				if (str.equals("true")) {
					success = true;
				} else {
					success = false;
					errMsg = "密码错误";
				}
			} catch (IfeiluInterfaceException e) {
				success = false;
				// The server's error comment becomes the message; onPostExecute compares it to the
				// "logged in elsewhere" text.
				errMsg = e.getError().getComment();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return success;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			// Clears the reference on completion, matching onCancelled.
			checkPassWord = null;

			if (success) {
				Intent intent = new Intent(getActivity(),
						SetPasswordActivity.class);
				intent.putExtra("phone", phone);
				intent.putExtra("sessionId", IfeiluPreference.getInstance(
						getActivity()).getSessionId());
				// flag 1 is passed to SetPasswordActivity along with the phone and session id.
				intent.putExtra("flag", 1);
				startActivity(intent);
			} else {
				// When the server reports a login from another device, confirming the warning
				// wipes the stored password, session and filter company, deletes all local cards
				// and companies, and returns to the login screen.
				if ("账号在别处已登录".equals(errMsg)) {
					new AlertDialog.Builder(getActivity())
							.setTitle("警告")
							.setMessage(
									"您的账号在其他地方登录。请注意账号安全，如非本人操作请及时联系管理员")
							.setNegativeButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {

									IfeiluPreference mPreference = IfeiluPreference
											.getInstance(getActivity());
									String phone = mPreference
											.getCurrentUser();
									mPreference.removePassword(phone);
									mPreference.putIsLock(true);
									mPreference.putConfirmBeforeCall(phone,
											false);
									mPreference.putHasNewVersion(false);
									mPreference.putIsLock(false);
									mPreference.putVlanCid("0");
									mPreference.removeSession();

									DataBaseDataManager dbManager = DataBaseDataManager
											.getInstance(getActivity());
									dbManager.delAllCard();
									dbManager.delAllCompany();

									Intent intent = new Intent(
											getActivity(),
											LoginActivity.class);
									// NEW_TASK together with CLEAR_TASK starts LoginActivity in a
									// fresh task, so the back stack is discarded and the user
									// cannot go back into the signed-out screens.
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
											| Intent.FLAG_ACTIVITY_CLEAR_TASK);
									startActivity(intent);
									getActivity().finish();
								}
							}).show();
				} else {
					Toast.makeText(getActivity(), errMsg, Toast.LENGTH_SHORT)
							.show();
				}
			}
		}

		@Override
		protected void onCancelled() {
			// A cancelled task clears the reference the same way a finished one does.
			checkPassWord = null;
		}
	}
}
