/*
 * Shows one contact or department card read from the local database, chosen by the "id" and "key"
 * intent extras, and offers actions on it. onCreate reads the cursor once into String fields,
 * fills the views and hides every row whose value is empty. It also builds cardInfo, which
 * initUMConfig then sets as the share text. One click listener dispatches on view id to calls
 * (system or SIP through Linphone), SMS, email, chat, video call, tagging, correction and sharing,
 * and each handler reads the fields set in onCreate. The avatar is blurred on a worker thread and
 * handed back to the main thread through handler message 20000. Scroll callbacks fade in the title
 * bar.
 */
package com.bravozo.ifeilu.ifeilu.activity.contact;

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

import com.bravozo.ifeilu.ifeilu.MyApplication;
import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.activity.chat.FriendClient;
import com.bravozo.ifeilu.ifeilu.activity.colleague.ColleageCompetenceActivity;
import com.bravozo.ifeilu.ifeilu.activity.setting.CorrectionActivity;
import com.bravozo.ifeilu.ifeilu.activity.setting.LockerActivity;
import com.bravozo.ifeilu.ifeilu.activity.sip.InComingPhoneActivity;
import com.bravozo.ifeilu.ifeilu.activity.sip.InComingVideoActivity;
import com.bravozo.ifeilu.ifeilu.activity.sip.SipSettingsActivity;
import com.bravozo.ifeilu.ifeilu.activity.tag.TagActivity;
import com.bravozo.ifeilu.ifeilu.bean.User;
import com.bravozo.ifeilu.ifeilu.db.DataBaseDataManager;
import com.bravozo.ifeilu.ifeilu.service.XmppService;
import com.bravozo.ifeilu.ifeilu.util.BlurUtil;
import com.bravozo.ifeilu.ifeilu.util.DensityUtil;
import com.bravozo.ifeilu.ifeilu.util.HttpDataManager;
import com.bravozo.ifeilu.ifeilu.util.IfeiluPreference;
import com.bravozo.ifeilu.ifeilu.util.PhoneUtil;
import com.bravozo.ifeilu.ifeilu.util.SipManager;
import com.bravozo.ifeilu.ifeilu.util.XmppTool;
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

/**
 * Implements SnsPostListener so onComplete receives the results of directShare, and
 * OnScrollViewListener so onScrollChanged can drive the title-bar fade.
 */
public class PersonDetailActivity extends FragmentActivity implements SocializeListeners.SnsPostListener, PullToZoomScrollViewEx.OnScrollViewListener{
	/**
	 * Share controller shared by initUMConfig (content and platforms), the share dialog buttons,
	 * and onActivityResult for SSO callbacks.
	 */
	final UMSocialService mController = UMServiceFactory.getUMSocialService(
			"com.umeng.share", RequestType.SOCIAL);
	private Button pdCancel_btn;
	private TextView  pdName_tv, pdPost_tv, pdDeptName_tv, pdPhone1_tv, pdPhone2_tv, pdShortNum_tv, pdTel1_tv,
	pdTel2_tv, pdFax_tv, pdEmail_tv, pdOther_tv;
	private ImageView pdGender_iv, pdPhone1Msg_iv,pdPhone2Msg_iv,pdShortNumMsg_iv,pdHead_iv,pdTel1Msg_iv,
	pdTel2Msg_iv,pdFaxMsg_iv,pdEmailMsg_iv,pdhead_bg_iv;
	private RelativeLayout pdPhone1_info, pdPhone2_info, pdShortNum_info, pdTel1_info, pdTel2_info, pdFax_info,
	pdEmail_info, pdOther_info,pd_address_info,pd_top;
	private View pd_bar_bg;
	private Button person_detail_tag,person_detail_share;
	
	public static final String CARD = "card";
	/**
	 * Card values are assigned only in onCreate from the cursor row, and the click handlers read
	 * them later. Some of them are normalised from the literal text "null" to an empty string.
	 */
	private String isdept, name, gender, post, parentID, deptName,
	companyID, companyName, phone, phone1, phone2, shortNum, tel1,
	tel2, fax, email, other, isOpen,cardID, key,address, info;
	/**
	 * Passed to the video SDK's call and used as the caller display name. When it is null, empty
	 * or "null", the video button is hidden.
	 */
	private String cyAcc;//云名片ID
	private TextView pdaddress_tv;
	private DataBaseDataManager dataBaseDataManager;
	private Cursor card;
	/**
	 * Holds "label：value\n" lines, appended in onCreate only for fields that have a value.
	 * initUMConfig snapshots it as the share text, so it must be complete before initUMConfig
	 * runs.
	 */
	private StringBuffer cardInfo = new StringBuffer();
	
	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		 // 请求窗口扩展
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // On API 21 and up the content is laid out behind the status and navigation bars, and both
        // bars are made transparent so the header image shows beneath them. pd_bar_bg is made
        // visible on the same API level further down.
        if (Build.VERSION.SDK_INT >= 21) {  
	    	Window window = getWindow(); 
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			//将原来状态栏中的部分颜色设置成透明的。  
			window.setStatusBarColor(0);
			//将原来导航栏中的部分颜色设置成透明的。  
			window.setNavigationBarColor(0);  
        }
        setContentView(R.layout.activity_person_detail);
		// The logged-in user's number. It is used to look up the company name and is compared with
		// phone1 to decide whether the permission button appears.
		phone = IfeiluPreference.getInstance(PersonDetailActivity.this)
				.getCurrentUser();

		// Avatar options: person_icon is shown while loading, for an empty URI and on failure.
		// Images are cached in memory and on disk, and corners are rounded with a 60dp radius
		// converted to pixels.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.person_icon) // resource or drawable
				.showImageForEmptyUri(R.drawable.person_icon) // resource or drawable
				.showImageOnFail(R.drawable.person_icon) // resource or drawable
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.bitmapConfig(Bitmap.Config.ARGB_8888)
				.imageScaleType(ImageScaleType.EXACTLY)
				.displayer(new RoundedBitmapDisplayer(DensityUtil.dip2px(PersonDetailActivity.this, 60f)))// 是否设置为圆角,弧度为多少
				.build();
		//获取ImageLoader 的实例 
		imageLoader=ImageLoader.getInstance(); 
		
		//初始化imageLoader，传入所创建的ImageLoaderConfiguration对象 
		imageLoader.init(ImageLoaderConfiguration.createDefault(this)); 
		scrollView = (PullToZoomScrollViewEx) findViewById(R.id.pd_scroll_view);
		
		DisplayMetrics mDisplayMetrics = new DisplayMetrics();  
		getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);  
		// The zoom header spans the full screen width and is 300dp tall. For example, a
		// 1080px-wide screen at density 3 gets a 1080×900px header.
		mScreenWidth  = mDisplayMetrics.widthPixels ;  
		LinearLayout.LayoutParams headParams = new LinearLayout.LayoutParams(
				mScreenWidth, DensityUtil.dip2px(this, 300f));
		scrollView.setHeaderLayoutParams(headParams);
		scrollView.setParallax(true);
		scrollView.setOnScrollViewListener(this);
		pdCancel_btn = (Button) findViewById(R.id.pdCancel_btn);
		// Views are looked up from the window's root view, so ids in both the zoom header and the
		// scroll content resolve.
		pdName_tv = (TextView) scrollView.getRootView().findViewById(R.id.pdName_tv);
		pdGender_iv = (ImageView) scrollView.getRootView().findViewById(R.id.pdGender_iv);
		pdPost_tv = (TextView) scrollView.getRootView().findViewById(R.id.pdPost_tv);
		pdDeptName_tv = (TextView) scrollView.getRootView().findViewById(R.id.pdDeptName_tv);
		person_detail_send_msg = (TextView) scrollView.getRootView().findViewById(R.id.person_detail_send_msg);
		pdPhone1_info = (RelativeLayout) scrollView.getRootView().findViewById(R.id.pd_phone1_info);
		pdPhone2_info = (RelativeLayout) scrollView.getRootView().findViewById(R.id.pd_phone2_info);
		pdShortNum_info = (RelativeLayout) scrollView.getRootView().findViewById(R.id.pd_shortNum_info);
		pdTel1_info = (RelativeLayout) scrollView.getRootView().findViewById(R.id.pd_tel1_info);
		pdTel2_info = (RelativeLayout) scrollView.getRootView().findViewById(R.id.pd_tel2_info);
		pdFax_info = (RelativeLayout) scrollView.getRootView().findViewById(R.id.pd_fax_info);
		pdEmail_info = (RelativeLayout) scrollView.getRootView().findViewById(R.id.pd_email_info);
		pdOther_info = (RelativeLayout) scrollView.getRootView().findViewById(R.id.pd_other_info);
		pdPhone1_tv = (TextView) scrollView.getRootView().findViewById(R.id.pdPhone1_tv);
		pdPhone1Msg_iv = (ImageView) scrollView.getRootView().findViewById(R.id.pdPhone1Msg_iv);
		pdPhone2_tv = (TextView) scrollView.getRootView().findViewById(R.id.pdPhone2_tv);
		pdPhone2Msg_iv = (ImageView) scrollView.getRootView().findViewById(R.id.pdPhone2Msg_iv);
		pdShortNum_tv = (TextView) scrollView.getRootView().findViewById(R.id.pdShortNum_tv);
		pdShortNumMsg_iv = (ImageView) scrollView.getRootView().findViewById(R.id.pdShortNumMsg_iv);
		pdTel1_tv = (TextView) scrollView.getRootView().findViewById(R.id.pdTel1_tv);
		pdTel2_tv = (TextView) scrollView.getRootView().findViewById(R.id.pdTel2_tv);
		pdFax_tv = (TextView) scrollView.getRootView().findViewById(R.id.pdFax_tv);
		pdEmail_tv = (TextView) scrollView.getRootView().findViewById(R.id.pdEmail_tv);
		pdEmailMsg_iv = (ImageView) scrollView.getRootView().findViewById(R.id.pdEmailMsg_iv);
		pdOther_tv = (TextView) scrollView.getRootView().findViewById(R.id.pdOther_tv);
		pdHead_iv = (ImageView) scrollView.getRootView().findViewById(R.id.pdHead_iv);
		person_detail_tag = (Button) scrollView.getRootView().findViewById(R.id.person_detail_tag);
		pd_more_tv = (TextView) findViewById(R.id.pd_more_tv);
		pdTel1Msg_iv = (ImageView) scrollView.getRootView().findViewById(R.id.pdTel1Msg_iv);
		pdTel2Msg_iv = (ImageView) scrollView.getRootView().findViewById(R.id.pdTel2Msg_iv);
		pdFaxMsg_iv = (ImageView) scrollView.getRootView().findViewById(R.id.pdFaxMsg_iv);
		person_detail_video = (TextView) scrollView.getRootView().findViewById(R.id.person_detail_video);
		person_detail_share = (Button) scrollView.getRootView().findViewById(R.id.person_detail_share);
		pdhead_bg_iv = (ImageView) scrollView.getRootView().findViewById(R.id.pdhead_bg_iv);
		pdaddress_tv = (TextView) scrollView.getRootView().findViewById(R.id.pdaddress_tv);
		pd_address_info = (RelativeLayout) scrollView.getRootView().findViewById(R.id.pd_address_info);
		pd_top = (RelativeLayout) findViewById(R.id.pd_top);
		// The top bar gets an opaque colour but background alpha 0, and the title text gets alpha
		// 0, so both start invisible. onScrollChanged raises the alpha as the page scrolls.
		pd_top.setBackgroundColor(Color.parseColor("#49b5fe"));
		pd_top.getBackground().setAlpha(0);
		pdtitle_tv = (TextView) findViewById(R.id.pdtitle_tv);
		pdtitle_tv.setTextColor(Color.argb(0, 255, 255, 255));
		pd_bar_bg = findViewById(R.id.pd_bar_bg);
		
		if (Build.VERSION.SDK_INT >= 14){
			pdHead_iv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		if (Build.VERSION.SDK_INT >= 21){
			pd_bar_bg.setVisibility(View.VISIBLE);
		}
		pdDeptName_tv.setOnClickListener(onClickListener);
		pdCancel_btn.setOnClickListener(onClickListener);
		person_detail_send_msg.setOnClickListener(onClickListener);
		pdPhone1_tv.setOnClickListener(onClickListener);
		pdPhone1Msg_iv.setOnClickListener(onClickListener);
		pdPhone2_tv.setOnClickListener(onClickListener);
		pdPhone2Msg_iv.setOnClickListener(onClickListener);
		pdShortNum_tv.setOnClickListener(onClickListener);
		pdShortNumMsg_iv.setOnClickListener(onClickListener);
		pdTel1_tv.setOnClickListener(onClickListener);
		pdTel1Msg_iv.setOnClickListener(onClickListener);
		pdTel2_tv.setOnClickListener(onClickListener);
		pdTel2Msg_iv.setOnClickListener(onClickListener);
		pdFax_tv.setOnClickListener(onClickListener);
		pdEmail_tv.setOnClickListener(onClickListener);
		pdEmailMsg_iv.setOnClickListener(onClickListener);
		person_detail_tag.setOnClickListener(onClickListener);
		pd_more_tv.setOnClickListener(onClickListener);
		
		pdFaxMsg_iv.setOnClickListener(onClickListener);
		person_detail_video.setOnClickListener(onClickListener);
		person_detail_share.setOnClickListener(onClickListener);
		// The "id" and "key" pair selects the card. The same key is passed on to the correction,
		// permission and department screens.
		Intent myIntent = getIntent();
		cardID = myIntent.getStringExtra("id");
		key = myIntent.getStringExtra("key");
		dataBaseDataManager = DataBaseDataManager.getInstance(getBaseContext());
		card = dataBaseDataManager.getCardByID(cardID, key);
		// If the cursor has no row, every card field stays null, the views keep their layout
		// contents, and the share text stays empty.
		if (card.moveToFirst()) {
			//查询到云名片ID
			cyAcc = card.getString(card.getColumnIndex("cyAcc"));
			System.out.println("cyAcc "+cyAcc);
			parentID = card.getString(card.getColumnIndex("parentId"));
			name = card.getString(card.getColumnIndex("name"));
			gender = card.getString(card.getColumnIndex("gender"));
			post = card.getString(card.getColumnIndex("post"));
			companyID = card.getString(card.getColumnIndex("cId"));
			companyName = dataBaseDataManager.getCompanyNameByID(companyID,
					phone, key);
			deptName = dataBaseDataManager.getpNameByID(parentID, key);
			
			address = card.getString(card.getColumnIndex("adr"));
			pdaddress_tv.setText(address);
			// The department line becomes "company - department" unless the two names are equal.
			// For example, company A with department Sales shows "A - Sales".
			if (!deptName.equals(companyName)) {
				deptName = companyName + " - " + deptName;
			}
			
			// A value of "1" makes the message button open an in-app chat; any other value offers
			// an SMS invite instead.
			isOpen = card.getString(card
					.getColumnIndex("openfireState"));
			phone1 = card.getString(card.getColumnIndex("phone1"));
			// phone1 maps both a SQL null and the text "null" to an empty string, so later
			// comparisons with it do not see null from the row.
			if(phone1 == null || "null".equals(phone1)){
				phone1 = "";
			}
			// The video button is hidden if any one of three checks holds: the card is the current
			// user's own, the card has no cyAcc, or the current user's stored SIP value is empty.
			if(IfeiluPreference.getInstance(this).getCurrentUser().equals(phone1)){
				person_detail_video.setVisibility(View.GONE);
			}
			//去掉手机视频
			if(cyAcc == null || "".equals(cyAcc) || "null".equals(cyAcc)){
				person_detail_video.setVisibility(View.GONE);
			}
			if("".equals(IfeiluPreference.getInstance(PersonDetailActivity.this).getCCISip(IfeiluPreference.getInstance(PersonDetailActivity.this).getCurrentUser()))){
				person_detail_video.setVisibility(View.GONE);
			}
			// The avatar URL is the domain server address plus a fixed image path, named by phone1
			// with ".png".
			String url =HttpDataManager.getInstance(this).getDomainServerAddr()+"/ifeilu/image/appUserImg/"+phone1+".png";
			imageLoader.displayImage(
					url,
					pdHead_iv, options, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
				}

				@Override
				public void onLoadingFailed(String imageUri, View view,
						FailReason failReason) {
				}

				@Override
				public void onLoadingComplete(String imageUri, View view,
						final Bitmap loadedImage) {
					// The loaded bitmap is stored first, then blurred on a new thread so the UI
					// thread is not blocked. Message 20000 brings the result back, because only
					// the main thread may set it on a view.
					mBitmap = loadedImage;
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							mBitmap = new BlurUtil().blurBitmap(PersonDetailActivity.this, mBitmap);

							//处理完后，发送消息
							handler.sendEmptyMessage(20000);
						}
					}).start();
				}
				}, new ImageLoadingProgressListener() {
				@Override
				public void onProgressUpdate(String imageUri, View view, int current, int total) {
				}
				});
			// Unlike phone1, these fields map only the text "null" to an empty string; a SQL null
			// stays null.
			phone2 = card.getString(card.getColumnIndex("phone2"));
			if("null".equals(phone2)){
				phone2 = "";
			}
			shortNum = card.getString(card.getColumnIndex("shortNum"));
			if("null".equals(shortNum)){
				shortNum = "";
			}
			tel1 = card.getString(card.getColumnIndex("telephone1"));
			if("null".equals(tel1)){
				tel1 = "";
			}
			tel2 = card.getString(card.getColumnIndex("telephone2"));
			if("null".equals(tel2)){
				tel2 = "";
			}
			fax = card.getString(card.getColumnIndex("fax"));
			email = card.getString(card.getColumnIndex("email"));
			other = card.getString(card.getColumnIndex("note"));
			// An isDept value of "1" marks a department card. It hides the department link, labels
			// the name as a department in cardInfo, and hides the message button.
			isdept = card.getString(card.getColumnIndex("isDept"));
			if("1".equals(isdept)){
				pdDeptName_tv.setVisibility(View.GONE);
			}

			if(!"".equals(name) && !"null".equals(name)){
				pdName_tv.setText(name);
				pdtitle_tv.setText(name);
				if("1".equals(isdept)){
					cardInfo.append("部门：").append(name).append("\n");
				}else{
					cardInfo.append("姓名：").append(name).append("\n");
				}
			}
			
			// Gender "0" shows the woman icon and "1" the man icon, each with a share line. Any
			// other non-empty value leaves the icon as the layout set it and adds no line.
			if("".equals(gender)|| "null".equals(gender)){
				pdGender_iv.setVisibility(View.GONE);
			}else{
				if ("0".equals(gender)) {
					pdGender_iv
					.setImageResource(R.drawable.gender_woman);
					pdGender_iv.setVisibility(View.VISIBLE);
					cardInfo.append("性别：").append("女").append("\n");

				} else if ("1".equals(gender)) {
					pdGender_iv
					.setImageResource(R.drawable.gender_man);
					pdGender_iv.setVisibility(View.VISIBLE);
					cardInfo.append("性别：").append("男").append("\n");
				}
			}
			
			//职位
			if(!"".equals(post)&& !"null".equals(post)){
				// The post is wrapped in parentheses, so "Manager" is shown as "(Manager)".
				pdPost_tv.setText("("+post+")");
				cardInfo.append("职位：").append(post).append("\n");
			}else{
				pdPost_tv.setText("");
			}
			
			//部门
			if(!"".equals(deptName)&& !"null".equals(deptName)){
				pdDeptName_tv.setText(deptName);
				// For a department card the name was already added with the department label, so
				// the parent department line is not added again.
				if(!"1".equals(isdept)){
					cardInfo.append("部门：").append(deptName).append("\n");
				}
			}
			
			//公司名称
			if(!"".equals(companyName)&& !"null".equals(companyName)){
				cardInfo.append("单位：").append(companyName).append("\n");
			}
			
			//处理状态
			if (IfeiluPreference.getInstance(this).getCurrentUser().equals(phone1)) {
				person_detail_send_msg.setVisibility(View.GONE);	
			} else if("1".equals(isdept)){
				person_detail_send_msg.setVisibility(View.GONE);	
			}else if (phone1 == null || phone1.equals("") || "null".equals(phone1)) {
				person_detail_send_msg.setVisibility(View.GONE);	
			} 
			
			//手机1
			if("".equals(phone1) || "null".equals(phone1)){
				pdPhone1_info.setVisibility(View.GONE);
				person_detail_tag.setVisibility(View.GONE);
			}else{
				cardInfo.append("手机1：").append(phone1).append("\n");
				pdPhone1_tv.setText(phone1);
				person_detail_tag.setVisibility(View.VISIBLE);
			}
			
			//手机2
			if("".equals(phone2) || "null".equals(phone2)){
				pdPhone2_info.setVisibility(View.GONE);
			}else{
				cardInfo.append("手机2：").append(phone2).append("\n");
				pdPhone2_tv.setText(phone2);
			}
			
			//短号
			if("".equals(shortNum) || "null".equals(shortNum)){
				pdShortNum_info.setVisibility(View.GONE);
			}else{
				cardInfo.append("短号：").append(shortNum).append("\n");
				pdShortNum_tv.setText(shortNum);
			}
			
			//电话1
			if("".equals(tel1) || "null".equals(tel1)){
				pdTel1_info.setVisibility(View.GONE);
			}else{
				cardInfo.append("电话1：").append(tel1).append("\n");
				pdTel1_tv.setText(tel1);
			}
			
			//电话2
			if("".equals(tel2) || "null".equals(tel2)){
				pdTel2_info.setVisibility(View.GONE);
			}else{
				cardInfo.append("电话2：").append(tel2).append("\n");
				pdTel2_tv.setText(tel2);
			}
			
			//传真
			if("".equals(fax) || "null".equals(fax)){
				pdFax_info.setVisibility(View.GONE);
			}else{
				cardInfo.append("传真：").append(fax).append("\n");
				pdFax_tv.setText(fax);
			}
			
			//邮箱
			if("".equals(email) || "null".equals(email)){
				pdEmail_info.setVisibility(View.GONE);
			}else{
				cardInfo.append("邮箱：").append(email).append("\n");
				pdEmail_tv.setText(email);
			}
			
			//备注
			if("".equals(other) || "null".equals(other)){
				pdOther_info.setVisibility(View.GONE);
			}else{
				cardInfo.append("备注：").append(other).append("\n");
				pdOther_tv.setText(other);
			}
			
			// The address text was already set when it was read, so this check only hides the row
			// and decides whether a share line is added.
			if(address == null || "".equals(address)|| "null".equals(address)){
				pd_address_info.setVisibility(View.GONE);
			}else{
				cardInfo.append("地址：").append(address).append("\n");
			}

		}
		// All needed values were copied into String fields above, so the cursor can be closed here
		// for both the found and the empty case.
		card.close();
		
		// A person card ("0") gets a correction prefix with name and department. Any other value,
		// including null when no row was found, uses the department form.
		if("0".equals(isdept)){
			//人
			info = "姓名:" + name + ";  所在部门:" + deptName
					+ ";  纠错内容:";
		}else{
			//部门
			info = "部门名称:" + name+";  纠错内容:";
		}
		
		// Runs last so that the share text includes every line appended above.
		initUMConfig();
	}

	@Override
	public void onStart() {
		super.onStart();
	}
	
	/**
	 * If the SIP manager has a core with a default proxy, the user chooses between a normal call
	 * and a network call. Otherwise PhoneUtil dials at once.
	 */
	private void dailPhone(final String sipadd) {
		if(SipManager.getInstance() != null && SipManager.getInstance().mLc != null && SipManager.getInstance().mLc.getDefaultProxyConfig() != null){
			final MyDialog.Builder builder = new MyDialog.Builder(this);
			builder.setTitle("拨打电话")
			.addButton("普通电话", 0, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					PhoneUtil.dialPhone(PersonDetailActivity.this,
							sipadd);
					builder.dismiss();
				}
			})
			.addButton("网络电话", 0, new View.OnClickListener() {


				@Override
				public void onClick(View v) {
					// The SIP state is rechecked when the button is tapped. If it is no longer
					// available, the user is offered the SIP settings screen instead.
					if(SipManager.getInstance() != null && SipManager.getInstance().mLc != null && SipManager.getInstance().mLc.getDefaultProxyConfig() != null){

						LinphoneCore lc = SipManager.getInstance().mLc;

						String sipAddress = "sip:" + sipadd;

						if(!sipAddress.contains("@")) {
							sipAddress += "@" + lc.getDefaultProxyConfig().getDomain();
						}
						try {


							// The call is audio only with low-bandwidth mode off. If anything in
							// the invite throws, a toast is shown and the in-call screen is not
							// opened.
							LinphoneCallParams params = lc.createDefaultCallParameters();

							params.setVideoEnabled(false);

							params.enableLowBandwidth(false);     /* disable low bandwidth mode*/
							lc.inviteAddressWithParams(LinphoneCoreFactory.instance().createLinphoneAddress(sipAddress), params);

							Intent intent = new Intent(PersonDetailActivity.this,InComingPhoneActivity.class);
							startActivity(intent);
						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(PersonDetailActivity.this, "网络电话拨打失败", Toast.LENGTH_SHORT).show();
						}


					} else {
						new AlertDialog.Builder( PersonDetailActivity.this)
						.setTitle("未设置网络电话账号")
						.setMessage("未设置网络电话账号，马上就去设置？")
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								Intent intent = new Intent(PersonDetailActivity.this,SipSettingsActivity.class);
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

					// The chooser is dismissed on both branches, after the call or the settings
					// prompt has started.
					builder.dismiss();
				}
			}).addButton(R.string.card_tel_dialog_btn2, 0, null).setDialogGravity(Gravity.BOTTOM,true,false).show();
		}else{
			PhoneUtil.dialPhone(this, sipadd);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 使用SSO授权必须添加如下代码
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		//根据requestCode获取对应的SsoHandler
		System.out.println("---------SSO授权resultCode:"+resultCode);
		// The request code selects the SSO handler. A null handler means the result did not come
		// from a share login, so nothing more is done.
		UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode);
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	/**
	 * One listener serves every clickable view and dispatches on the view id. The handlers read
	 * the card fields set in onCreate.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			Intent iTag;
			switch (v.getId()) {
			case R.id.pd_more_tv:
				final MyDialog.Builder mbuilder = new MyDialog.Builder(PersonDetailActivity.this);
				mbuilder.addButton("信息纠错", 0, new View.OnClickListener() {

					@Override
					public void onClick(View v) { 
						Intent iCorrection = new Intent(PersonDetailActivity.this,
								CorrectionActivity.class);
						iCorrection.putExtra("id", cardID);
						iCorrection.putExtra("info",
								info);
						iCorrection.putExtra("key", key);
						iCorrection.putExtra("companyID", companyID);
						startActivity(iCorrection);
						overridePendingTransition(R.anim.push_left_in,
								R.anim.push_left_out);
						mbuilder.dismiss();
					}
				}).addButton("保存本地", 0, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						PhoneUtil.openAddToContact(PersonDetailActivity.this,
								name, phone1, shortNum, tel1, email, other, companyName, post);
						mbuilder.dismiss();
					}
				});
				// The permission button is added only when the card has a phone1 that differs from
				// the current user's number.
				if ((phone1 != null && !"".equals(phone1)) && !phone.equals(phone1)) {
					mbuilder.addButton("设置权限", 0, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(PersonDetailActivity.this,
									ColleageCompetenceActivity.class);
							intent.putExtra("cid", companyID);
							intent.putExtra("phone", phone1);
							intent.putExtra("key", key);
							startActivity(intent);
							overridePendingTransition(R.anim.push_left_in,
									R.anim.push_left_out);
							mbuilder.dismiss();
						}
					}); 
				} 
				mbuilder.addButton(R.string.allcom_op_dialog_button4_str, 0, null).setDialogGravity(Gravity.BOTTOM,true,false).show();
				break;
			case R.id.pdCancel_btn:
				PersonDetailActivity.this.finish();
				overridePendingTransition(R.anim.push_right_in,
						R.anim.push_right_out);
				break;
			case R.id.person_detail_send_msg:
				IfeiluPreference mIfeiluPreference = IfeiluPreference.getInstance(PersonDetailActivity.this);
				// An open IM state with a live XMPP connection starts a chat. An open state
				// without a connection shows an offline dialog, and a closed state offers an SMS
				// invite.
				if ("1".equals(isOpen)) {
					if (XmppService.isConnection) {
						User mUser = new User();
						mUser.name = name;
						// The chat address is phone1 joined to the connection's service name, for
						// example 1001@host. The same address is passed to FriendClient as "user".
						mUser.user = phone1 + "@" +XmppTool.getConnection().getServiceName();
						mUser.msgNum = 0;
						// The contact is saved as a friend before the chat opens, under the
						// card's company and the current user.
						dataBaseDataManager.saveFriend(mUser, companyID, mIfeiluPreference.getCurrentUser());
						Intent chat = new Intent(PersonDetailActivity.this,	FriendClient.class);
						chat.putExtra("USERID", mIfeiluPreference.getCurrentUser());
						chat.putExtra("user", phone1 + "@"
								+ XmppTool.getConnection().getServiceName());
						chat.putExtra("name", name);
						startActivity(chat);
						overridePendingTransition(R.anim.push_left_in,
								R.anim.push_left_out);
						// The detail screen finishes, so going back from the chat skips it.
						finish();
					} else {
						new AlertDialog.Builder(PersonDetailActivity.this).setTitle("IM已下线")
						.setMessage("请检查网络连接，确保网络连接稳定！")
						.setNegativeButton("确定", null).show();
					}

				} else {
					new AlertDialog.Builder(PersonDetailActivity.this)
					.setTitle("短信通知")
					.setMessage(R.string.im_invite_msg_title)
					.setNegativeButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The invite is sent only when the dialog's button is pressed, not
							// when the dialog opens.
							PhoneUtil.sendMessage(PersonDetailActivity.this,
									phone1, getResources().getString(R.string.im_invite_msg));
						}
					}).show();
				}
				break;
			case R.id.pdDeptName_tv:
				// Opens another instance of this activity for the parent department, using
				// parentID as the card id under the same key.
				Intent intent = new Intent(PersonDetailActivity.this,
						PersonDetailActivity.class);
				intent.putExtra("id", parentID);
				intent.putExtra("key", key);
				startActivity(intent);
				overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
				break;
			case R.id.person_detail_tag:
				iTag = new Intent(PersonDetailActivity.this,
						TagActivity.class);
				iTag.putExtra("markphone", phone1);
				iTag.putExtra("markedName",
						name);
				startActivity(iTag);
				overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
				break;
			case R.id.pdPhone1_tv:
				dailPhone(phone1);
				break;
			case R.id.pdPhone1Msg_iv:
				PhoneUtil.sendMessage(PersonDetailActivity.this, phone1);
				break;
			case R.id.pdPhone2_tv:
				dailPhone(phone2);
				break;
			case R.id.pdPhone2Msg_iv:
				PhoneUtil.sendMessage(PersonDetailActivity.this, phone2);
				break;
			case R.id.pdShortNum_tv:
				dailPhone(shortNum);
				break;
			case R.id.pdShortNumMsg_iv:
				PhoneUtil.sendMessage(PersonDetailActivity.this, shortNum);
				break;
			case R.id.pdTel1_tv:
				dailPhone(tel1);
				break;
			case R.id.pdTel1Msg_iv:
				PhoneUtil.sendMessage(PersonDetailActivity.this, tel1);
				break;
			case R.id.pdTel2_tv:
				dailPhone(tel2);
				break;
			case R.id.pdTel2Msg_iv:
				PhoneUtil.sendMessage(PersonDetailActivity.this, tel2);
				break;
			case R.id.pdFax_tv:
				dailPhone(fax);
				break;
			case R.id.pdFaxMsg_iv:
				PhoneUtil.sendMessage(PersonDetailActivity.this, fax);
				break;
			case R.id.pdEmail_tv:
				PhoneUtil.sendEmail(PersonDetailActivity.this, email, "", "");
				break;
			case R.id.pdEmailMsg_iv:
				PhoneUtil.sendEmail(PersonDetailActivity.this, email, "", "");
				break;
			case R.id.person_detail_video:
				//进行视频通话
				if(((MyApplication)getApplicationContext()).getCCISIPSDK() == null){
					new AlertDialog.Builder(PersonDetailActivity.this)
					.setMessage("您尚未开通视频功能, 如需开通请联系管理员")
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					})
					.setCancelable(false)
					.show();
				}else{
					String sessionId = ((MyApplication)getApplicationContext()).getCCISIPSDK().call(cyAcc, true);
					Intent mintent  = new Intent(PersonDetailActivity.this,InComingVideoActivity.class);
					mintent.putExtra("sessionId", sessionId);
					mintent.putExtra("isIncomingPhone", false);
					mintent.putExtra("callerDisplayName", cyAcc);
					startActivity(mintent);
				}
				
				break;
			case R.id.person_detail_share:
				final MyDialog.Builder builder = new MyDialog.Builder(PersonDetailActivity.this);
				//自定义友盟分享面板
				builder.setTitle(R.string.share_title_str)
				.addButton(R.string.share_btn_sms_str, 0, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mController.setShareMedia(null);//针对短信的特殊操作
						mController.directShare(PersonDetailActivity.this ,SHARE_MEDIA.SMS ,PersonDetailActivity.this);
						builder.dismiss();
					}
				})
				.addButton(R.string.share_btn_wechat_str, 0, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The same reset as for SMS is done before a WeChat share. directShare
						// reports its result to onComplete because this activity is passed as the
						// listener.
						mController.setShareMedia(null);
						mController.directShare(PersonDetailActivity.this ,SHARE_MEDIA.WEIXIN ,PersonDetailActivity.this);
						builder.dismiss();
					}
				})
				.addButton(R.string.contacts_edit_dialog_btn3_str, 0, null).setDialogGravity(Gravity.BOTTOM, true, false).show();	

				break;
			default:
				break;
			}
		}
	};
	private PullToZoomScrollViewEx scrollView;
	private int mScreenWidth;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	/**
	 * Created on the main thread, so it runs there. It takes message 20000 from the blur thread
	 * and sets the blurred bitmap as the header background when it is not null.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 20000:
				if(mBitmap != null){
					pdhead_bg_iv.setImageBitmap(mBitmap);
				}
				break;
			default:
				break;
			}
		};
	};
	private TextView pdtitle_tv;
	private TextView person_detail_send_msg;
	private TextView person_detail_video;
	private TextView pd_more_tv;
	/**
	 * Written by the loader callback and the blur thread, and read by the handler.
	 */
	private Bitmap mBitmap;

	/**
	 * umeng配置
	 */
	private void initUMConfig(){
		// 设置分享内容
		mController.setShareContent(cardInfo.toString());
		mController.setAppWebSite("http://www.contacts-app.example");


		// 添加微信平台
		mController.getConfig().supportWXPlatform(this, "YOUR_WECHAT_APP_ID",
				"http://a.app.qq.com/o/simple.jsp?pkgname=com.bravozo.ifeilu.ifeilu&g_f=991653").setWXTitle("名片夹");

		// 支持微信朋友圈
		UMWXHandler circleHandler = mController.getConfig().supportWXCirclePlatform(this, "YOUR_WECHAT_APP_ID",
				"http://a.app.qq.com/o/simple.jsp?pkgname=com.bravozo.ifeilu.ifeilu&g_f=991653");
		circleHandler.setCircleTitle(this.getResources().getString(R.string.wx_share));



	}

	@Override
	public void onComplete(SHARE_MEDIA platform, int eCode,
			SocializeEntity entity) {
		// Only code 200 shows a success toast; every other code is silent.
		if (eCode == 200) {
			Toast.makeText(this, "分享成功", Toast.LENGTH_SHORT).show();
		}
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The page-start and resume analytics calls are paired with the page-end and pause calls
		// in onPause.
		MobclickAgent.onPageStart("企业人员详情"); // 统计页面
		MobclickAgent.onResume(this); 
		IfeiluPreference mPreference = IfeiluPreference.getInstance(this);
		String phone = mPreference.getCurrentUser();
		// When the user is logged in with a stored password and the lock flag is set, the lock
		// screen opens and the flag is cleared so it shows once. Without a login the flag is
		// always cleared.
		if(mPreference.containSession() && mPreference.containsPassword(phone)){//已经登录并设置了密码,防止退出登录没有重置
			if(mPreference.getIsLock()){//不是第一次启动，并已经锁定状态
				Intent lockerIntent = new Intent(this, LockerActivity.class);
				startActivity(lockerIntent);
				mPreference.putIsLock(false);
			}
		}else{//没有登录,则锁屏状态置为false
			mPreference.putIsLock(false);
		}
	}


	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("企业人员详情");
		MobclickAgent.onPause(this);
	}
	@Override
	public void onScrollChanged(int y) {
		// The scroll offset is converted to dp. Up to 130dp the bar and title stay transparent,
		// above 180dp they are opaque, and in between alpha rises linearly; for example, 155dp
		// gives (155-130)*255/50 = 127.
		int ydip = DensityUtil.px2dip(this, y);
		if(ydip<=130){
			pd_top.getBackground().setAlpha(0);
			pdtitle_tv.setTextColor(Color.argb(0, 255, 255, 255));
		}else if(ydip<=180){
			pd_top.getBackground().setAlpha((ydip-130)*255/50);
			
			
			pdtitle_tv.setTextColor(Color.argb((ydip-130)*255/50, 255, 255, 255));
		}else{
			
			pd_top.getBackground().setAlpha(255);
			pdtitle_tv.setTextColor(Color.argb(255, 255, 255, 255));
		}
		
	}
}
