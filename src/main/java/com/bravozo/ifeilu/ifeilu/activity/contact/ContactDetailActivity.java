/*
 * Shows one contact's details, found by the contact_id intent extra, and lets the user edit, tag
 * or share that contact. showDetailList loads the contact's rows through ContactDao, fills the
 * header views, hands the rows to a list adapter and builds cardInfo, a plain-text card used as
 * the share text. It runs in onCreate and again in every onResume, so the screen and card pick up
 * edits made elsewhere. One click listener serves the cancel, more, tag and share views, and the
 * shared mController sends shares whose results come back through onComplete and onActivityResult.
 */
package com.bravozo.ifeilu.ifeilu.activity.contact;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.activity.setting.LockerActivity;
import com.bravozo.ifeilu.ifeilu.activity.tag.TagActivity;
import com.bravozo.ifeilu.ifeilu.adapter.ContactDetailAdadper;
import com.bravozo.ifeilu.ifeilu.dao.ContactDao;
import com.bravozo.ifeilu.ifeilu.util.IfeiluPreference;
import com.bravozo.ifeilu.ifeilu.util.PhoneUtil;
import com.bravozo.ifeilu.ifeilu.view.MyDialog;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.socialize.sso.UMWXHandler;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Registers itself as the share listener, so directShare results arrive in onComplete.
 */
public class ContactDetailActivity extends FragmentActivity implements
		SocializeListeners.SnsPostListener {

	private TextView cdCancel_btn, cdName_tv,cdPost_tv,cdDeptName_tv,cd_more_tv;
	private Button person_detail_share,person_detail_tag;
	private ListView cd_content_lv;

	private ContactDetailAdadper contactDetailAdadper;
	/**
	 * Row 0 supplies the display name, and each row's data_type decides which data keys are read.
	 */
	private ArrayList<HashMap<String, String>> contact;
	/**
	 * Rebuilt from empty on each showDetailList call, with one labelled line per field, each
	 * ending in a newline.
	 */
	private StringBuffer cardInfo;
	/**
	 * Built with the instance, before onCreate, and shared by initUMConfig, the share buttons,
	 * onResume and onActivityResult.
	 */
	final UMSocialService mController = UMServiceFactory.getUMSocialService(
			"com.umeng.share", RequestType.SOCIAL);
	private ContactDao contactDao = ContactDao.getInstance();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_detail);

		cdCancel_btn = (TextView) findViewById(R.id.cdCancel_btn);
		cdName_tv = (TextView) findViewById(R.id.cdName_tv);
		cdPost_tv = (TextView) findViewById(R.id.cdPost_tv);
		cdDeptName_tv = (TextView) findViewById(R.id.cdDeptName_tv);
		cd_content_lv = (ListView) findViewById(R.id.cd_content_lv);
		person_detail_share=(Button)findViewById(R.id.person_detail_share);
		person_detail_tag=(Button)findViewById(R.id.person_detail_tag);
		cd_more_tv=(TextView)findViewById(R.id.cd_more_tv);
		contactId = this.getIntent().getStringExtra("contact_id");
		// Must run before initUMConfig, which reads cardInfo; calling them the other way round
		// would dereference a null cardInfo.
		showDetailList();

		initUMConfig();
	}

	/**
	 * name comes from row 0 only; phone is overwritten by each phone row, so it ends as the last
	 * phone number in the list, or null if there is none.
	 */
	private String name,phone;
	private String contactId;
	private void showDetailList() {
		contact = contactDao.getContactById(this, contactId);
		// Created before the empty check, so cardInfo is never null when initUMConfig runs, even
		// for a missing contact that finishes the activity.
		cardInfo = new StringBuffer();
	
		if(contact!=null && contact.size()>0){
			name = contact.get(0).get("display_name");
			if(!TextUtils.isEmpty(name)){
				cdName_tv.setText(name);
				cardInfo.append("姓名：").append(name).append("\n");
			}
		}else{
			Toast.makeText(this, R.string.cd_no_contact_exception_str, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		
		
		// Walks every row, row 0 included, so a name row can also add org, phone or other lines.
		for (int i = 0; i < contact.size(); i++) {
			HashMap<String, String> item = contact.get(i);
			String dataType = item.get("data_type");
			if ("type_org".equals(dataType)) {
				String post = item.get("data4");
				// A missing part counts as an empty string, so dept is empty only when both parts
				// are missing or empty.
				String dept = (item.get("data1") == null ? "" : item.get("data1"))
						+ (item.get("data5") == null ? "" : item.get("data5"));
				// Each org row with a post adds its own card line, but the view keeps only the
				// last one set.
				if(post!=null && !TextUtils.isEmpty(post) && !"".equals(post)){
					cdPost_tv.setText(post);
					cardInfo.append("职位：").append(post).append("\n");
				}
				// The two parts join with no separator, so data1 "Sales" and data5 "East" give
				// "SalesEast".
				if(dept !=null && !TextUtils.isEmpty(dept) && !"".equals(dept)){
					cdDeptName_tv.setText(dept);
					cardInfo.append("部门：").append(dept).append("\n");
				}
			}
			if ("type_phone".equals(dataType)) {
				String phoneNum = item.get("data1");
				phone = phoneNum;
				// Codes 1 to 5 each choose their own label; any other value, null included, falls
				// to the last label.
				if("1".equals(item.get("data2"))){
					cardInfo.append("住宅：").append(phoneNum).append("\n");
				}else if("2".equals(item.get("data2"))){
					cardInfo.append("手机：").append(phoneNum).append("\n");
				}else if("3".equals(item.get("data2"))){
					cardInfo.append("单位：").append(phoneNum).append("\n");
				}else if("4".equals(item.get("data2"))){
					cardInfo.append("单位传真：").append(phoneNum).append("\n");
				}else if("5".equals(item.get("data2"))){
					cardInfo.append("住宅传真：").append(phoneNum).append("\n");
				}else{
					cardInfo.append("其他：").append(phoneNum).append("\n");
				}
				
			} else if ("type_email".equals(dataType)) {
				String emailStr = item.get("data1");
				// A null data1 is appended by StringBuffer as the text null, so the line is
				// written either way.
				cardInfo.append("邮箱：").append(emailStr).append("\n");
			} else if ("type_im".equals(dataType)) {
				String imLable = item.get("data1");
				cardInfo.append("即时通讯：").append(imLable).append("\n");
			} else if ("type_note".equals(dataType)) {
				cardInfo.append("备注：").append(item.get("data1")).append("\n");
			}
		}
		// The adapter gets the whole row list, the same rows used for the card.
		contactDetailAdadper = new ContactDetailAdadper(this, contact);
		cd_content_lv.setAdapter(contactDetailAdadper);
		
		
		cdCancel_btn.setOnClickListener(onClickListener);
		cd_more_tv.setOnClickListener(onClickListener);
		person_detail_share.setOnClickListener(onClickListener);
		person_detail_tag.setOnClickListener(onClickListener);
	}
	
	View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.cdCancel_btn:
				finish();
				overridePendingTransition(R.anim.push_right_in,
						R.anim.push_right_out);
				break;
			case R.id.cd_more_tv:
				final MyDialog.Builder  mbuilder =new MyDialog.Builder(ContactDetailActivity.this);
				// These are set on the MyDialog class itself, not on this builder, before the
				// dialog is built.
				MyDialog.buttonMinWidth=300;
				MyDialog.buttonMinHeight=50;
				mbuilder.addButton("编辑联系人", 0, new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// After the editor returns, onResume reloads the rows, so changes show
						// without extra code.
						PhoneUtil.openEditContact(ContactDetailActivity.this, contactId);
						mbuilder.dismiss();
					}
				}).addButton(R.string.allcom_op_dialog_button4_str, 0, null)
				.setDialogGravity(Gravity.BOTTOM, true, false).show();
				break;
			case R.id.person_detail_tag:
				Intent iTag = new Intent(ContactDetailActivity.this, TagActivity.class);
				// phone stays null when the contact has no phone rows, hence the guard.
				if (phone != null) {
					// Writes back to the field, so "138 0000 1111" becomes "13800001111" for this
					// and every later tap.
					phone=phone.replaceAll(" ", "");//空格替换
				}
				// name can be null when row 0 has no display_name.
				iTag.putExtra("markedName", name);
				iTag.putExtra("markphone", phone);
				startActivity(iTag);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				break;
			case R.id.person_detail_share:
				final MyDialog.Builder builder = new MyDialog.Builder(ContactDetailActivity.this);
				builder.setTitle(R.string.share_title_str)
							   .addButton(R.string.share_btn_sms_str,0,new View.OnClickListener(){
								@Override
								public void onClick(View v) {
							       mController.setShareMedia(null);
							       // The text sent is whatever cardInfo held at the last onResume.
							       mController.directShare(ContactDetailActivity.this, SHARE_MEDIA.SMS, ContactDetailActivity.this);
							       builder.dismiss();
								}
								   
							   }).addButton(R.string.share_btn_wechat_str, 0, new View.OnClickListener(){

									@Override
									public void onClick(View v) {
								       mController.setShareMedia(null);
								       mController.directShare(ContactDetailActivity.this, SHARE_MEDIA.WEIXIN, ContactDetailActivity.this);
								       builder.dismiss();
								       
									}
							   
							   }).addButton(R.string.contacts_edit_dialog_btn3_str, 0, null)
					 						    .setDialogGravity(Gravity.BOTTOM, true, false)
					 						    .show();
				break;
			default:
				break;
			}

		}
	};

	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		System.out.println("---------SSO授权resultCode:" + resultCode);
		/* SSO授权回调 */
		UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(
				requestCode);
		// The lookup is keyed by request code; results that match no SSO handler are ignored.
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	/**
	 * Runs once from onCreate, registering the site and two WeChat handlers with the same app id
	 * and page.
	 */
	private void initUMConfig() {
		// The share text is first set here at creation; each reload in onResume refreshes it.
		mController.setShareContent(cardInfo.toString());
		mController.setAppWebSite("http://www.app.example");
		// 微信开放平台注册应用的AppID
		mController
				.getConfig()
				.supportWXPlatform(
						this,
						"WECHAT_APP_ID",
						"http://a.app.qq.com/o/simple.jsp?pkgname=com.bravozo.ifeilu.ifeilu&g_f=991653")
				.setWXTitle(
								"飞录");
		UMWXHandler circleHandler = mController
				.getConfig()
				.supportWXCirclePlatform(
						this,
						"WECHAT_APP_ID",
						"http://a.app.qq.com/o/simple.jsp?pkgname=com.bravozo.ifeilu.ifeilu&g_f=991653");

				// Only the moments handler is kept, for its title; the title comes from a string
				// resource.
				circleHandler.setCircleTitle(getResources().getString(
				R.string.wx_share));
	}



	@Override
	public void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity) {
		// Only code 200 shows a toast; every other code is ignored silently.
		if (eCode == 200) {
			Toast.makeText(this, "分享成功", Toast.LENGTH_SHORT).show();
		} 
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
			MobclickAgent.onPageStart("本地通讯录详情");
			MobclickAgent.onResume(this);
				// Reloading here rebuilds the card, so setting the share text must follow this
				// call to send the fresh card.
				showDetailList();
				mController.setShareContent(cardInfo.toString());
				//已登录且设置了密码时，按需显示锁屏
				IfeiluPreference  mPreference = IfeiluPreference.getInstance(this);
				// This local phone is the current user's key and hides the contact's phone field
				// inside this method.
				String phone = mPreference.getCurrentUser();
				// In every branch the lock flag ends false, so one set flag opens the lock screen
				// at most once.
				if ( mPreference.containSession()&&mPreference.containsPassword(phone)) {
					if(mPreference.getIsLock()){
						Intent lockerIntent = new Intent(this,LockerActivity.class);
						startActivity(lockerIntent);
						mPreference.putIsLock(false);
						}
					}else{
						mPreference.putIsLock(false);
						
					}
		}
	
	@Override
	protected void onPause() {
		super.onPause();
			// Ends the page that onResume started, under the same page name.
			MobclickAgent.onPageEnd("本地通讯录详情");
				MobclickAgent.onPause(this);
	}
}
