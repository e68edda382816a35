/*
 * Shows one group member's contact card, read by id from the local database and passed in through
 * the launching Intent. onCreate sets up the edge-to-edge window, the pull-to-zoom header and the
 * views, then initData fills each field from the cursor row, hides empty ones and collects a text
 * summary that initUMConfig turns into share content. The avatar is fetched by the first phone
 * number, and a blurred copy is made on a worker thread and posted back through the handler as the
 * header background. One click listener sends taps to call, SMS, email, tag, share and edit
 * actions, and onScrollChanged fades the top bar in as the page scrolls.
 */
package com.bravozo.ifeilu.ifeilu.activity.group;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.activity.setting.LockerActivity;
import com.bravozo.ifeilu.ifeilu.activity.sip.InComingPhoneActivity;
import com.bravozo.ifeilu.ifeilu.activity.sip.SipSettingsActivity;
import com.bravozo.ifeilu.ifeilu.activity.tag.TagActivity;
import com.bravozo.ifeilu.ifeilu.db.DataBaseDataManager;
import com.bravozo.ifeilu.ifeilu.util.BlurUtil;
import com.bravozo.ifeilu.ifeilu.util.DensityUtil;
import com.bravozo.ifeilu.ifeilu.util.HttpDataManager;
import com.bravozo.ifeilu.ifeilu.util.IfeiluPreference;
import com.bravozo.ifeilu.ifeilu.util.PhoneUtil;
import com.bravozo.ifeilu.ifeilu.util.SipManager;
import com.bravozo.ifeilu.ifeilu.util.pullZoomView.PullToZoomScrollViewEx;
import com.bravozo.ifeilu.ifeilu.view.MyDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.socialize.sso.UMWXHandler;

import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreFactory;

public class GroupMemberDetailActivity extends FragmentActivity implements
		SocializeListeners.SnsPostListener ,PullToZoomScrollViewEx.OnScrollViewListener{

	private Button pdCancel_btn;
	private TextView pdName_tv;
	private ImageView pdGender_iv;
	private TextView pdPost_tv;
	private TextView pdDeptName_tv;
	private RelativeLayout pdPhone1_info;
	private RelativeLayout pdPhone2_info;
	private RelativeLayout pdShortNum_info;
	private RelativeLayout pdTel1_info;
	private RelativeLayout pdTel2_info;
	private RelativeLayout pdFax_info;
	private RelativeLayout pdEmail_info;
	private RelativeLayout pdOther_info;
	private TextView pdPhone1_tv;
	private ImageView pdPhone1Msg_iv;
	private TextView pdPhone2_tv;
	private ImageView pdPhone2Msg_iv;
	private TextView pdShortNum_tv;
	private ImageView pdShortNumMsg_iv;
	private TextView pdTel1_tv;
	private TextView pdTel2_tv;
	private TextView pdFax_tv;
	private TextView pdEmail_tv;
	private ImageView pdEmailMsg_iv;
	private TextView pdOther_tv;
	private ImageView pdHead_iv;
	private TextView person_detail_send_msg;
	private TextView pd_more_tv;
	private DataBaseDataManager dataBaseDataManager;
	/**
	 * Cursor on the member row, kept open for the activity's whole life because the click handlers
	 * read columns from it directly; it is closed in onDestroy.
	 */
	private Cursor memeber;
	/**
	 * groupID selects the member row in getGroupMemberByID; gid is only forwarded to the edit
	 * screen.
	 */
	private String groupID,gid;
	/**
	 * The phone, tel, short-number and fax fields hold the raw column values, with the literal
	 * text "null" replaced by "" for every field except fax and email.
	 */
	private String phone1;
	private String phone2;
	private String shortNum;
	private String tel1;
	private String tel2;
	private String fax;
	private String email;
	/**
	 * Collects one "label：value\n" line per non-empty field in initData; initUMConfig passes it as
	 * the share text.
	 */
	private StringBuffer memeberInfo;
	private Button person_detail_tag;
	private String post;
	private String name;
	/**
	 * Read from the Intent with a default of false; only when true does the "more" dialog offer
	 * the edit button.
	 */
	private Boolean isCreator;
	private DisplayImageOptions options;
	private ImageLoader imageLoader;
	private RelativeLayout pd_address_info;
	private Button person_detail_share;
	private ImageView pdhead_bg_iv;
	/**
	 * One share controller per activity, set up in initUMConfig and used by the share dialog and
	 * by onActivityResult for the single-sign-on callback.
	 */
	final UMSocialService mController = UMServiceFactory
			.getUMSocialService("com.umeng.share",RequestType.SOCIAL);
	private String other;
	private String companyName;
	private TextView pdtitle_tv;
	private PullToZoomScrollViewEx scrollView;
	private RelativeLayout pd_top;
	/**
	 * Blurred avatar written by the worker thread in onLoadingComplete, read on the main thread
	 * when message 20002 arrives, and recycled in onDestroy.
	 */
	private Bitmap mBitmap;
	private View pd_bar_bg;

	@SuppressLint({ "NewApi", "InlinedApi" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this has to come first.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// On API 21 and above the layout extends under transparent status and navigation bars, so
		// the zoom header can draw behind the status bar.
		if (android.os.Build.VERSION.SDK_INT >= 21) {
			Window window = getWindow();
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
			window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(Color.TRANSPARENT);
			window.setNavigationBarColor(Color.TRANSPARENT);
		}
		setContentView(R.layout.activity_person_detail);
		// Every avatar state (loading, empty URI, failure) falls back to the same person icon, and
		// the image is drawn with rounded corners of 60 dp converted to pixels.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.person_icon)
				.showImageForEmptyUri(
						R.drawable.person_icon)
				.showImageOnFail(R.drawable.person_icon)
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.ARGB_8888)
				.imageScaleType(ImageScaleType.EXACTLY)
				.displayer(new RoundedBitmapDisplayer(DensityUtil.dip2px(this, 60)))
				.build();
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));
		dataBaseDataManager = DataBaseDataManager.getInstance(getBaseContext());
		scrollView = (PullToZoomScrollViewEx) findViewById(R.id.pd_scroll_view);
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		int mScreenWidth = displayMetrics.widthPixels;
		// The zoomable header is the full screen width and 300 dp tall.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				mScreenWidth, DensityUtil.dip2px(this, 300));
		scrollView.setHeaderLayoutParams(layoutParams);
		scrollView.setParallax(true);
		scrollView.setOnScrollViewListener(this);
		pdCancel_btn = (Button) findViewById(R.id.pdCancel_btn);
		pdName_tv = (TextView) scrollView.getRootView().findViewById(
				R.id.pdName_tv);
		pdGender_iv = (ImageView) scrollView.getRootView().findViewById(
				R.id.pdGender_iv);
		pdPost_tv = (TextView) scrollView.getRootView()
				.findViewById(R.id.pdPost_tv);
		pdDeptName_tv = (TextView) scrollView.getRootView().findViewById(
				R.id.pdDeptName_tv);
		pdPhone1_info = (RelativeLayout) scrollView.getRootView().findViewById(
				R.id.pd_phone1_info);
		pdPhone2_info = (RelativeLayout) scrollView.getRootView().findViewById(
				R.id.pd_phone2_info);
		pdShortNum_info = (RelativeLayout) scrollView.getRootView()
				.findViewById(R.id.pd_shortNum_info);
		pdTel1_info = (RelativeLayout) scrollView.getRootView().findViewById(
				R.id.pd_tel1_info);
		pdTel2_info = (RelativeLayout) scrollView.getRootView().findViewById(
				R.id.pd_tel2_info);
		pdFax_info = (RelativeLayout) scrollView.getRootView().findViewById(
				R.id.pd_fax_info);
		pdEmail_info = (RelativeLayout) scrollView.getRootView().findViewById(
				R.id.pd_email_info);
		pdOther_info = (RelativeLayout) scrollView.getRootView().findViewById(
				R.id.pd_other_info);
		pdPhone1_tv = (TextView) scrollView.getRootView().findViewById(
				R.id.pdPhone1_tv);
		pdPhone1Msg_iv = (ImageView) scrollView.getRootView().findViewById(
				R.id.pdPhone1Msg_iv);
		pdPhone2_tv = (TextView) scrollView.getRootView().findViewById(
				R.id.pdPhone2_tv);
		pdPhone2Msg_iv = (ImageView) scrollView.getRootView().findViewById(
				R.id.pdPhone2Msg_iv);
		pdShortNum_tv = (TextView) scrollView.getRootView().findViewById(
				R.id.pdShortNum_tv);
		pdShortNumMsg_iv = (ImageView) scrollView.getRootView().findViewById(
				R.id.pdShortNumMsg_iv);
		pdTel1_tv = (TextView) scrollView.getRootView()
				.findViewById(R.id.pdTel1_tv);
		pdTel2_tv = (TextView) scrollView.getRootView()
				.findViewById(R.id.pdTel2_tv);
		pdFax_tv = (TextView) scrollView.getRootView()
				.findViewById(R.id.pdFax_tv);
		pdEmail_tv = (TextView) scrollView.getRootView().findViewById(
				R.id.pdEmail_tv);
		pdEmailMsg_iv = (ImageView) scrollView.getRootView().findViewById(
				R.id.pdEmailMsg_iv);
		pdOther_tv = (TextView) scrollView.getRootView().findViewById(
				R.id.pdOther_tv);
		// The "other" row and the address row start hidden; initData never makes either of them
		// visible again.
		pdOther_info.setVisibility(View.GONE);
		pdHead_iv = (ImageView) scrollView.getRootView().findViewById(
				R.id.pdHead_iv);
		person_detail_send_msg = (TextView) scrollView.getRootView().findViewById(
				R.id.person_detail_send_msg);
		person_detail_send_msg.setVisibility(View.GONE);
		pd_more_tv = (TextView) findViewById(R.id.pd_more_tv);
		person_detail_tag = (Button) scrollView.getRootView().findViewById(
				R.id.person_detail_tag);
		person_detail_share = (Button) scrollView.getRootView().findViewById(
				R.id.person_detail_share);
		pdhead_bg_iv = (ImageView) scrollView.getRootView().findViewById(
				R.id.pdhead_bg_iv);
		pd_address_info = (RelativeLayout) scrollView.getRootView().findViewById(
				R.id.pd_address_info);
		pd_address_info.setVisibility(View.GONE);
		pdtitle_tv = (TextView) findViewById(R.id.pdtitle_tv);
		// The title starts fully transparent and the bar background gets alpha 0, which matches
		// what onScrollChanged sets for a scroll offset of 130 dp or less.
		pdtitle_tv.setTextColor(Color.argb(0,255,255,255));
		scrollView.getRootView().findViewById(R.id.person_detail_video).setVisibility(View.GONE);
		pd_bar_bg = findViewById(R.id.pd_bar_bg);
		pd_top = (RelativeLayout) findViewById(R.id.pd_top);
		pd_top.setBackgroundColor(Color.parseColor("#49b5fe"));
		pd_top.getBackground().setAlpha(0);
		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			// Forces software rendering for the avatar view on ICE_CREAM_SANDWICH and later.
			pdHead_iv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		if (android.os.Build.VERSION.SDK_INT >= 21) {
			// This view is only shown on API 21 and above, where the layout draws under the status
			// bar.
			pd_bar_bg.setVisibility(View.VISIBLE);
		}
		Intent myIntent = getIntent();
		// The extra name is used exactly as it stands; it must match the key used by whatever
		// starts this activity.
		groupID = myIntent.getStringExtra("groupmember_csoporttagId");
		gid= myIntent.getStringExtra("gid");
		isCreator = myIntent.getBooleanExtra("isCreator",false);
		// initData has to run before the listeners are attached, because it sets the values and
		// visibility of the views they are attached to.
		initData();
		pdDeptName_tv.setOnClickListener(onClickListener);
		pdCancel_btn.setOnClickListener(onClickListener);
		pdPhone1_tv.setOnClickListener(onClickListener);
		pdPhone1Msg_iv.setOnClickListener(onClickListener);
		pdPhone2_tv.setOnClickListener(onClickListener);
		pdPhone2Msg_iv.setOnClickListener(onClickListener);
		pdShortNum_tv.setOnClickListener(onClickListener);
		pdShortNumMsg_iv.setOnClickListener(onClickListener);
		pdTel1_tv.setOnClickListener(onClickListener);
		pdTel2_tv.setOnClickListener(onClickListener);
		pdFax_tv.setOnClickListener(onClickListener);
		pdEmail_tv.setOnClickListener(onClickListener);
		pdEmailMsg_iv.setOnClickListener(onClickListener);
		pd_more_tv.setOnClickListener(onClickListener);
		person_detail_tag.setOnClickListener(onClickListener);
		person_detail_share.setOnClickListener(onClickListener);
	}
	@Override
	public void onStart() {
		super.onStart(); // Always call the superclass method first
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 20000:
				Toast.makeText(GroupMemberDetailActivity.this, "发送成功", Toast.LENGTH_SHORT)
						.show();
				break;
			case 20001:
				Toast.makeText(GroupMemberDetailActivity.this, "发送失败", Toast.LENGTH_SHORT)
						.show();
				break;
			case 20002:
				// This guard skips the update when the blur thread stored null.
				if(mBitmap != null){
					pdhead_bg_iv.setImageBitmap(mBitmap);
				}
				break;
			}
		}
	};
	
	
	/**
	 * The number is dialled straight away unless a SIP core with a default proxy config exists. In
	 * that case a bottom sheet offers a normal call, a network call or cancel.
	 */
	private void dailPhone(String sipadd) {
        if(SipManager.getInstance()!= null && SipManager.getInstance().mLc != null && SipManager.getInstance().mLc.getDefaultProxyConfig() != null){
        	final MyDialog.Builder builder = new MyDialog.Builder(this);
			builder.setTitle("拨打电话")
					.addButton("普通电话",0, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							PhoneUtil.dialPhone(GroupMemberDetailActivity.this, sipadd);
							builder.dismiss();
						}
					})
					.addButton("网络电话",0, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The SIP state is checked again at click time, so if the account went
							// away while the sheet was open, the settings prompt in the else
							// branch is shown instead of a call attempt.
							if(SipManager.getInstance()!= null && SipManager.getInstance().mLc != null && SipManager.getInstance().mLc.getDefaultProxyConfig() != null){
				    			LinphoneCore lc = SipManager.getInstance().mLc;
					    		// A bare number gets the proxy's domain added. For example, "1001"
					    		// becomes "sip:1001@" followed by the domain, while an address
					    		// that already has "@" is used unchanged.
					    		String to = "sip:" + sipadd;
					    		if (!to.contains("@")) {
					    	          to += "@" + lc.getDefaultProxyConfig().getDomain();
					    	    }
					    	    try {
									LinphoneCallParams params = lc.createDefaultCallParameters();
									// The call is placed audio-only, with low-bandwidth mode off.
									// The in-call screen opens only if inviteAddressWithParams did
									// not throw.
									params.setVideoEnabled(false);
									params.enableLowBandwidth(false);
									lc.inviteAddressWithParams(LinphoneCoreFactory.instance().createLinphoneAddress(to),params);
									Intent intent = new Intent(GroupMemberDetailActivity.this,InComingPhoneActivity.class);
							    	startActivity(intent);
								} catch (Exception e) {
									e.printStackTrace();
									Toast.makeText(GroupMemberDetailActivity.this, "网络电话拨打失败", Toast.LENGTH_SHORT).show();
								}
				    		}else{
				    			new AlertDialog.Builder(GroupMemberDetailActivity.this)
				            	.setTitle("未设置网络电话账号")
				            	.setMessage("未设置网络电话账号，马上就去设置？")
				            	.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				                public void onClick(DialogInterface dialog, int whichButton) {
				                	Intent intent = new Intent(GroupMemberDetailActivity.this,SipSettingsActivity.class);
							    	startActivity(intent);
				                }
				            	})
				            	.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				                public void onClick(DialogInterface dialog, int whichButton) {
				                }
				            	})
				            	.setCancelable(false)
				            	.show();
				    		}
							// The bottom sheet is dismissed on both paths, whether the call was
							// placed or the settings prompt was shown.
							builder.dismiss();
						}
					})
					.addButton(R.string.card_tel_dialog_btn2,0, null)
					.setDialogGravity(Gravity.BOTTOM, true,false).show();
        }else{
        	PhoneUtil.dialPhone(this, sipadd);
        }
	}

	/**
	 * Initialize data
	 */
	private void initData() {
		memeberInfo = new StringBuffer();
		// When the cursor is empty, no view is filled and memeberInfo stays empty, but
		// initUMConfig still runs below, so the share content is an empty string.
		memeber = dataBaseDataManager.getGroupMemberByID(groupID);
		if (memeber.moveToFirst()) {
			name = memeber
					.getString(memeber
							.getColumnIndex("groupmember_name"));
			String gender = "";
			post = "";
			String deptName = "";
			phone1 = memeber
					.getString(memeber
							.getColumnIndex("groupmember_phone1"));
			// The database can hold the literal text "null"; turning it into "" lets the emptiness
			// checks below treat it as a missing value.
			if("null".equals(phone1)){
				phone1="";
			}
			pdHead_iv.setImageResource(R.drawable.person_icon);
			// The avatar URL is built from the server address and the first phone number. When
			// phone1 is empty, the path ends in "/.png" and the loader's fail image is shown.
			String url = HttpDataManager.getInstance(GroupMemberDetailActivity.this).getDomainServerAddr()+"/ifeilu/image/appUserImg/" + phone1 + ".png";
			imageLoader.displayImage(url, pdHead_iv,options,new SimpleImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					// 图片加载开始时调用该方法
				}

				@Override
				public void onLoadingFailed(String imageUri, View view,
						FailReason failReason) {
					// 图片加载失败时调用该方法

				}

				@Override
				public void onLoadingComplete(String imageUri, View view,Bitmap loadedImage) {
					// 加载完成时调用该方法
					final Bitmap source = loadedImage;
					  // Blurring runs off the main thread and stores the blurred copy in mBitmap;
					  // the view is only touched after message 20002 reaches the handler,
					  // which was created on the main thread.
					  new Thread(new Runnable(){    
					        @Override    
					        public void run() {    
					        	mBitmap = new BlurUtil().blurBitmap(GroupMemberDetailActivity.this,source);
					        	handler.sendEmptyMessage(20002);//在Handler的线程重去刷新图像    
					        }    
					    }).start(); 
				}
			}, new ImageLoadingProgressListener() {
				@Override
		        public void onProgressUpdate(String imageUri, View view, int current, int total) {
					// 加载进度时调用该方法
		        } }
			);
			phone2 = memeber
					.getString(memeber
							.getColumnIndex("groupmember_phone2"));
			if("null".equals(phone2)){
				phone2="";
			}
			shortNum = memeber
					.getString(memeber
							.getColumnIndex("groupmember_cornet"));
			if("null".equals(shortNum)){
				shortNum="";
			}
			tel1 = memeber
					.getString(memeber
							.getColumnIndex("groupmember_cellphone1"));
			if("null".equals(tel1)){
				tel1="";
			}
			tel2 = memeber
					.getString(memeber
							.getColumnIndex("groupmember_cellphone2"));
			if("null".equals(tel2)){
				tel2="";
			}
			fax = memeber
					.getString(memeber
							.getColumnIndex("groupmember_fax"));
			email = memeber
					.getString(memeber
							.getColumnIndex("groupmember_email"));

			// Every field below follows the same rule: it is shown and added to memeberInfo only
			// if it is neither "" nor "null"; otherwise its row is hidden. The order of these
			// blocks fixes the order of lines in the share text.
			if (!"".equals(name) && !"null".equals(name)) {
				pdName_tv.setText(name);
				pdtitle_tv.setText(name);
			
				memeberInfo.append("姓名：").append(name).append("\n");
			}
			// gender is set to "" a few lines above, so the view always takes the else branch and
			// the gender icon is hidden.
			if (!"".equals(gender)&& !"null".equals(gender)) {
				if("0".equals(gender)){
					pdGender_iv.setImageResource(R.drawable.gender_woman);
					pdGender_iv.setVisibility(View.VISIBLE);
					if (!"".equals(companyName)&& !"null".equals(companyName)) {
					memeberInfo.append("性别：").append("女").append("\n");
					}
				}else if("1".equals(gender)){
					pdGender_iv.setImageResource(R.drawable.gender_man);
					pdGender_iv.setVisibility(View.VISIBLE);
					memeberInfo.append("性别：").append("男").append("\n");
				}
			} else {
				pdGender_iv.setVisibility(View.GONE);
			}

			if (!"".equals(post) && !"null".equals(post)) {
				pdPost_tv.setText(post);
				memeberInfo.append("职位：").append(post).append("\n");
			} else {
				pdPost_tv.setText("");
			}

			if (!"".equals(deptName) && !"null".equals(deptName)) {
				pdDeptName_tv.setText(deptName);
			} else {
				pdDeptName_tv.setText("");
			}

			if (!"".equals(phone1) && !"null".equals(phone1)) {
				memeberInfo.append("手机1：").append(phone1).append("\n");
				pdPhone1_tv.setText(phone1);
				pdPhone1_info.setVisibility(View.VISIBLE);
				// The tag button uses phone1 as its key, so it is shown only when there is a first
				// phone number.
				person_detail_tag.setVisibility(View.VISIBLE);
			} else {
				pdPhone1_info.setVisibility(View.GONE);
				person_detail_tag.setVisibility(View.GONE);
			}

			if (!"".equals(phone2) && !"null".equals(phone2)) {
				memeberInfo.append("手机2：").append(phone2).append("\n");
				pdPhone2_tv.setText(phone2);
				pdPhone2_info.setVisibility(View.VISIBLE);
			} else {
				pdPhone2_info.setVisibility(View.GONE);
			}

			if (!"".equals(shortNum) && !"null".equals(shortNum)) {
				memeberInfo.append("短号：").append(shortNum).append("\n");
				pdShortNum_tv.setText(shortNum);
				pdShortNum_info.setVisibility(View.VISIBLE);
			} else {
				pdShortNum_info.setVisibility(View.GONE);
			}

			if (!"".equals(tel1) && !"null".equals(tel1)) {
				memeberInfo.append("电话1：").append(tel1).append("\n");
				pdTel1_tv.setText(tel1);
				pdTel1_info.setVisibility(View.VISIBLE);
			} else {
				pdTel1_info.setVisibility(View.GONE);
			}

			if (!"".equals(tel2) && !"null".equals(tel2)) {
				memeberInfo.append("电话2：").append(tel2).append("\n");
				pdTel2_tv.setText(tel2);
				pdTel2_info.setVisibility(View.VISIBLE);
			} else {
				pdTel2_info.setVisibility(View.GONE);
			}

			if (!"".equals(fax) && !"null".equals(fax)) {
				memeberInfo.append("传真：").append(fax).append("\n");
				pdFax_tv.setText(fax);
				pdFax_info.setVisibility(View.VISIBLE);
			} else {
				pdFax_info.setVisibility(View.GONE);
			}

			if (!"".equals(email) && !"null".equals(email)) {
				memeberInfo.append("邮箱：").append(email).append("\n");
				pdEmail_tv.setText(email);
				pdEmail_info.setVisibility(View.VISIBLE);
			} else {
				pdEmail_info.setVisibility(View.GONE);
			}

			// other is never assigned, so the else branch runs and the row stays hidden.
			if (!"".equals(other) && !"null".equals(other)) {
				pdOther_tv.setText(other);
			} else {
				pdOther_info.setVisibility(View.GONE);
			}
		}

		// Called after the fields are collected, because it reads memeberInfo as the share text.
		initUMConfig();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		System.out.println("---------SSO授权resultCode:" + resultCode);
		// Forwards the result to the single-sign-on handler registered for this request code, if
		// there is one; other request codes are ignored.
		UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(
				requestCode);
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.pdCancel_btn:
				finish();
				// The slide-right animation is applied after finish() so that it plays as this
				// screen closes.
				overridePendingTransition(R.anim.push_right_in,
						R.anim.push_right_out);
				break;
			case R.id.pd_more_tv:
				MyDialog.Builder mbuilder = new MyDialog.Builder(GroupMemberDetailActivity.this);
				// buttonMinWidth and buttonMinHeight are accessed through the class name, so these
				// sizes stay in effect for MyDialog builders created later.
				MyDialog.buttonMinWidth =300;
				MyDialog.buttonMinHeight =50;
				if(isCreator){
					mbuilder.addButton("编辑信息",0, new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent intent = new Intent(
											GroupMemberDetailActivity.this,
											GroupMemberDetailEditActivity.class);
									// The current field values go to the edit screen as extras.
									// This screen reads its data only in onCreate, so edits made
									// there do not show up here until the activity is created
									// again.
									intent.putExtra("phone1", phone1);
									intent.putExtra("phone2", phone2);
									intent.putExtra("shortNum", shortNum);
									intent.putExtra("tel1", tel1);
									intent.putExtra("tel2", tel2);
									intent.putExtra("fax", fax);
									intent.putExtra("name", name);
									intent.putExtra("email", email);
									intent.putExtra("gid", gid);
									startActivity(intent);
									overridePendingTransition(R.anim.push_up,R.anim.no_animation);
									mbuilder.dismiss();
								}
							});
				}
			
				mbuilder.addButton("保存本地",0, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// companyName and other are never assigned in this class, so they
								// are passed to the contact insert as null.
								PhoneUtil.openAddToContact(GroupMemberDetailActivity.this,name,phone1,shortNum,tel1,email,other,companyName,post);
								mbuilder.dismiss();
							}
						})
						.addButton(R.string.allcom_op_dialog_button4_str,0, null)
						.setDialogGravity(Gravity.BOTTOM, true,false).show();
				break;
			case R.id.pdPhone1Msg_iv:
				// The SMS, call and email actions below read the raw column from the cursor, not
				// the "null"-cleaned fields. Their views are hidden when the value is "" or
				// "null", so in practice these taps only happen for real values.
				PhoneUtil.sendMessage(GroupMemberDetailActivity.this,memeber
						.getString(memeber
								.getColumnIndex("groupmember_phone1")));
				break;
			case R.id.pdPhone1_tv:
				dailPhone(memeber.getString(memeber.getColumnIndex("groupmember_phone1")));
				break;
			case R.id.pdPhone2_tv:
				dailPhone(memeber.getString(memeber.getColumnIndex("groupmember_phone2")));
				break;
			case R.id.pdPhone2Msg_iv:
				PhoneUtil.sendMessage(GroupMemberDetailActivity.this,memeber
						.getString(memeber
								.getColumnIndex("groupmember_phone2")));
				break;
			case R.id.pdShortNum_tv:
				dailPhone(memeber.getString(memeber.getColumnIndex("groupmember_cornet")));
				break;
			case R.id.pdShortNumMsg_iv:
				PhoneUtil.sendMessage(GroupMemberDetailActivity.this,memeber
						.getString(memeber
								.getColumnIndex("groupmember_cornet")));
				break;
			case R.id.pdTel1_tv:
				dailPhone(memeber.getString(memeber.getColumnIndex("groupmember_cellphone1")));
				break;
			case R.id.pdTel2_tv:
				dailPhone(memeber.getString(memeber.getColumnIndex("groupmember_cellphone2")));
				break;
			case R.id.pdFax_tv:
				// The fax number goes through the same call path as the phone numbers.
				dailPhone(memeber.getString(memeber.getColumnIndex("groupmember_fax")));
				break;
			case R.id.pdEmail_tv:
				PhoneUtil.sendEmail(GroupMemberDetailActivity.this,
						memeber.getString(memeber.getColumnIndex("groupmember_email")),"","");
				break;
			case R.id.pdEmailMsg_iv:
				PhoneUtil.sendEmail(GroupMemberDetailActivity.this,
						memeber.getString(memeber.getColumnIndex("groupmember_email")),"","");
				break;
			case R.id.person_detail_tag:
				Intent iTag = new Intent(GroupMemberDetailActivity.this,
						TagActivity.class);
				iTag.putExtra("markphone", phone1);
				startActivity(iTag);
				overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
				break;
			case R.id.person_detail_share:
				final MyDialog.Builder builder = new MyDialog.Builder(GroupMemberDetailActivity.this);
				builder.setTitle(R.string.share_title_str)
						.addButton(R.string.share_btn_sms_str,0, new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// The share media is cleared before directShare, so only
										// the text set in initUMConfig is sent. This activity is
										// passed as the listener, so onComplete reports the
										// result.
										mController.setShareMedia(null);
										mController.directShare(GroupMemberDetailActivity.this, SHARE_MEDIA.SMS,GroupMemberDetailActivity.this);
										builder.dismiss();
									}
								})
						.addButton(R.string.share_btn_wechat_str,0, new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										mController.setShareMedia(null);
										mController.directShare(GroupMemberDetailActivity.this, SHARE_MEDIA.WEIXIN,GroupMemberDetailActivity.this);
										builder.dismiss();
									}
								})
						.addButton(R.string.contacts_edit_dialog_btn3_str,0, null)
						.setDialogGravity(Gravity.BOTTOM,true, false).show();
				break;
			default:
				break;
			}
		}
	};

	private void initUMConfig() {
		// The member summary collected in initData becomes the share text, and both the chat share
		// and the moments share get the same app id and link.
		mController.setShareContent(memeberInfo.toString());
		mController.setAppWebSite("http://www.app.example");
		mController
				.getConfig()
				.supportWXPlatform(
						this,
						"WX_APP_ID_PLACEHOLDER",
						"http://a.app.qq.com/o/simple.jsp?pkgname=com.bravozo.ifeilu.ifeilu&g_f=991653")
						.setWXTitle("飞录");
		UMWXHandler circleHandler = mController
				.getConfig()
				.supportWXCirclePlatform(
						this,
						"WX_APP_ID_PLACEHOLDER",
						"http://a.app.qq.com/o/simple.jsp?pkgname=com.bravozo.ifeilu.ifeilu&g_f=991653");
		circleHandler.setCircleTitle(getResources().getString(
				R.string.wx_share));
	}

	@Override
	public void onComplete(SHARE_MEDIA platform, int eCode,
			SocializeEntity entity) {
		// A toast appears only when the result code is 200; other codes give no feedback.
		if (eCode == 200) {
			Toast.makeText(this, "分享成功", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This page-start and resume tracking is paired with the page-end and pause calls in
		// onPause.
		MobclickAgent.onPageStart("群组成员详情");
		MobclickAgent.onResume(this);
		IfeiluPreference mPreference = IfeiluPreference.getInstance(this);
		String phone = mPreference.getCurrentUser();
		// The lock screen opens only when a session exists, a password is stored for the current
		// user and the lock flag is set. The flag is cleared on every path, so it triggers the
		// lock screen at most once, and a stale flag is dropped when there is no session or
		// password.
		if (mPreference.containSession()
				&& mPreference.containsPassword(phone)) {
			if (mPreference.getIsLock()) {
				Intent lockerIntent = new Intent(this, LockerActivity.class);
				startActivity(lockerIntent);
				mPreference.putIsLock(false);
			}
		} else {
			mPreference.putIsLock(false);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("群组成员详情");
		MobclickAgent.onPause(this);
	}
	
	@Override  
	protected void onDestroy() {  
	    super.onDestroy();   
	    // The blurred bitmap and the cursor are owned by this activity and released here, after
	    // which no click handler can run.
	    if(mBitmap!=null){  
	    	mBitmap.recycle();  
	    }  
	    if(memeber != null){
	    	memeber.close();
	    }
	}
	
	
	@Override
	public void onScrollChanged(int y) {
		// The scroll offset is converted to dp, and the bar fades linearly between 130 and 180 dp.
		// For example, at 155 dp the alpha is (155-130)*255/50 = 127 with integer division, so the
		// bar is about half opaque; at 180 dp it reaches 255.
		int ydip = DensityUtil.px2dip(this, y);
		if(ydip <=130){
			pd_top.getBackground().setAlpha(0);
			pdtitle_tv.setTextColor(Color.argb(0,255,255,255));
		}else if(ydip <= 180){
			// The background alpha and the title's text alpha use the same value, so the bar and
			// its title fade in together.
			pd_top.getBackground().setAlpha((ydip-130)*255/50);
			pdtitle_tv.setTextColor(Color.argb((ydip-130)*255/50,255,255,255));
		}else{
			pd_top.getBackground().setAlpha(255);
			pdtitle_tv.setTextColor(Color.argb(255,255,255,255));
		}
	}
}
