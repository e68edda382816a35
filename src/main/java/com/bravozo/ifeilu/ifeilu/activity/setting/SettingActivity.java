/*
 * Runs the settings screen: it binds its buttons and three switches to per-user preferences,
 * starts the lock, feedback, about and features screens, and handles clearing caches, sharing,
 * checking for updates and logging out. The current user's phone is read once in onCreate and used
 * as the key for every per-user preference. onResume reads the preferences again, then applies the
 * pending lock and the sharing setup. The share buttons in onClick depend on initUMConfig having
 * set up mController first. CheckVersion fetches the version data in the background and shows the
 * outcome on the UI thread.
 */
package com.bravozo.ifeilu.ifeilu.activity.setting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.android.pushservice.PushManager;
import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.activity.LoginActivity;
import com.bravozo.ifeilu.ifeilu.service.CCISipService;
import com.bravozo.ifeilu.ifeilu.service.XmppService;
import com.bravozo.ifeilu.ifeilu.util.HttpDataManager;
import com.bravozo.ifeilu.ifeilu.util.IfeiluInterfaceException;
import com.bravozo.ifeilu.ifeilu.util.IfeiluPreference;
import com.bravozo.ifeilu.ifeilu.util.NetUtil;
import com.bravozo.ifeilu.ifeilu.util.XmppTool;
import com.bravozo.ifeilu.ifeilu.view.CheckSwitchButton;
import com.bravozo.ifeilu.ifeilu.view.MyDialog;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.socialize.sso.UMWXHandler;

import java.io.File;
import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the share listener, so onComplete receives the result of every share started from
 * this screen.
 */
public class SettingActivity extends FragmentActivity implements
		View.OnClickListener, SocializeListeners.SnsPostListener {

	private Button mycen_back_bt;
	private TextView my_clear;
	private TextView my_share_tv;
	private TextView mycenQuit_tv;
	private TextView mycenAbout_tv;
	private TextView my_features_tv;
	/**
	 * For all three switches, "checked" means the feature is off and "unchecked" means it is on,
	 * so every read and write of these switches inverts the preference.
	 */
	private CheckSwitchButton mycenIsLock_sbtn;
	private CheckSwitchButton mycenIsDial_sbtn;
	private CheckSwitchButton mycenAutoUpdate_sbtn;
	private TextView mycenFeedback_tv;
	private TextView mycenVersion_tv;
	private ImageView mycenNewVersion_iv;

	/**
	 * Per-user settings store; its reads and writes are keyed by phone.
	 */
	private IfeiluPreference mPreference;
	/**
	 * Phone of the signed-in user, read once in onCreate and used as the preference key
	 * afterwards.
	 */
	private String phone;
	/**
	 * Shared between onCreate, which loads it from preferences, and CheckVersion, which overwrites
	 * it with the server result.
	 */
	boolean hasNewVersion;
	/**
	 * Holds the running version check and is set back to null when the check finishes or is
	 * cancelled.
	 */
	private CheckVersion checkVersion;

	private ImageLoader imageLoader;

	public static final String appWebSite = "http://www.sample-app.example";

	public static final String wxAppID = "YOUR_WX_APP_ID";

	public static final String wxContentUrl ="http://a.app.qq.com/o/simple.jsp?pkgname=com.bravozo.ifeilu.ifeilu&g_f=991653";

	public static final String wxTitle = "飞录";

	/**
	 * Created once with the activity; initUMConfig configures it and the share buttons and
	 * onActivityResult use it.
	 */
	final UMSocialService mController = UMServiceFactory.getUMSocialService(
			"com.umeng.share", RequestType.SOCIAL);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);

		imageLoader = ImageLoader.getInstance();
		// The shared ImageLoader is set up here so that the clear-cache action can later clear its
		// disk and memory caches.
		imageLoader.init(ImageLoaderConfiguration.createDefault(SettingActivity.this));

		mPreference = IfeiluPreference.getInstance(this);
		phone = mPreference.getCurrentUser();
		mycen_back_bt = (Button) findViewById(R.id.mycen_back_bt);
		mycen_back_bt.setOnClickListener(this);

		my_clear = (TextView) findViewById(R.id.my_clear);
		my_clear.setOnClickListener(this);

		my_share_tv = (TextView) findViewById(R.id.my_share_tv);
		my_share_tv.setOnClickListener(this);
		mycenQuit_tv = (TextView) findViewById(R.id.mycenQuit_tv);
		mycenQuit_tv.setOnClickListener(this);
		mycenAbout_tv = (TextView) findViewById(R.id.mycenAbout_tv);
		mycenAbout_tv.setOnClickListener(this);
		my_features_tv = (TextView) findViewById(R.id.my_features_tv);
		my_features_tv.setOnClickListener(this);
		
		mycenIsLock_sbtn = (CheckSwitchButton) findViewById(R.id.mycenIsLock_sbtn);
		// A stored lock password shows the switch unchecked (lock on); no password shows it
		// checked (lock off).
		if (mPreference.containsPassword(phone)) {
			mycenIsLock_sbtn.setCheck(false);
		} else {
			mycenIsLock_sbtn.setCheck(true);
		}

		mycenIsLock_sbtn
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						Intent lockerIntent = new Intent(SettingActivity.this,
								LockerActivity.class);
						// Unchecking (turning the lock on) passes DOWHAT 1 to LockerActivity and
						// checking passes 2; the preference itself is not changed here.
						if (!isChecked) {
							lockerIntent.putExtra("DOWHAT", 1);
						} else {
							lockerIntent.putExtra("DOWHAT", 2);
						}
						startActivity(lockerIntent);
						overridePendingTransition(R.anim.push_left_in,
								R.anim.push_left_out);
					}
				});

		mycenIsDial_sbtn = (CheckSwitchButton) findViewById(R.id.mycenIsDial_sbtn);
		mycenIsDial_sbtn
				.setCheck(mPreference.getConfirmBeforeCall(phone) ? false : true);
		mycenIsDial_sbtn
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Turning confirm-before-call on asks first: the positive button saves
						// true; the negative button saves false and re-checks the switch;
						// dismissing the dialog only re-checks the switch and saves nothing.
						if (!isChecked) {
							new AlertDialog.Builder(SettingActivity.this)
									.setTitle(
											R.string.mycen_dial_confirm_dialog_title_str)
									.setMessage(
											R.string.mycen_dial_confirm_dialog_message_str)
									.setPositiveButton(
											R.string.mycen_dial_confirm_dialog_button4_str,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													mPreference
															.putConfirmBeforeCall(
																	phone, true);
													dialog.dismiss();
												}
											})
									.setNegativeButton(
											R.string.mycen_dial_confirm_dialog_button3_str,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													mPreference
															.putConfirmBeforeCall(
																	phone,
																	false);
													mycenIsDial_sbtn
															.setCheck(true);
													dialog.dismiss();
												}
											})
									.setOnCancelListener(
											new DialogInterface.OnCancelListener() {
												@Override
												public void onCancel(
														DialogInterface dialog) {
													mycenIsDial_sbtn
															.setCheck(true);
												}
											}).show();
						} else {
							// Checked means off, so false is stored with no prompt.
							mPreference.putConfirmBeforeCall(phone, false);
						}
					}
				});
		
		mycenAutoUpdate_sbtn = (CheckSwitchButton) findViewById(R.id.mycenAutoUpdate_sbtn);
		mycenAutoUpdate_sbtn
				.setCheck(mPreference.getAutoUpdate(phone) ? false : true);
		mycenAutoUpdate_sbtn
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Same confirm pattern as the dial switch. Note that putAutoUpdate takes
						// the value first and the phone second, the reverse of
						// putConfirmBeforeCall.
						if (!isChecked) {
							new AlertDialog.Builder(SettingActivity.this)
									.setTitle(
											"通讯录自动更新")
									.setMessage(
											"自动更新会影响应用的启动速度，是否确认开启？")
									.setPositiveButton(
											R.string.mycen_dial_confirm_dialog_button4_str,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													mPreference
															.putAutoUpdate(
																	true, phone);
													dialog.dismiss();
												}
											})
									.setNegativeButton(
											R.string.mycen_dial_confirm_dialog_button3_str,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													mPreference
															.putAutoUpdate(
																	false, phone);
													mycenAutoUpdate_sbtn
															.setCheck(true);
													dialog.dismiss();
												}
											})
									.setOnCancelListener(
											new DialogInterface.OnCancelListener() {
												@Override
												public void onCancel(
														DialogInterface dialog) {
													mycenAutoUpdate_sbtn
															.setCheck(true);
												}
											}).show();
						} else {
							mPreference.putAutoUpdate(false, phone);
						}
					}
				});

		mycenFeedback_tv = (TextView) findViewById(R.id.mycenFeedback_tv);
		mycenFeedback_tv.setOnClickListener(this);

		mycenVersion_tv = (TextView) findViewById(R.id.mycenVersion_tv);
		String versionName = mPreference.getCurrentVersionName();
		// The version suffix is added only when a name is stored and is not the literal text
		// "null". For example, with versionName "2.1" the label becomes its layout text followed
		// by " v2.1".
		if (!TextUtils.isEmpty(versionName) && !"null".equals(versionName)) {
			mycenVersion_tv.setText(mycenVersion_tv.getText() + " v" + versionName);
		}
		mycenVersion_tv.setOnClickListener(this);
		mycenNewVersion_iv = (ImageView) findViewById(R.id.mycenNewVersion_iv);
		hasNewVersion = mPreference.getHasNewVersion();
		// The new-version badge reflects the flag saved by the last CheckVersion run; this screen
		// sets it only here.
		if (hasNewVersion) {
			mycenNewVersion_iv.setVisibility(View.VISIBLE);
		} else {
			mycenNewVersion_iv.setVisibility(View.GONE);
		}

	}

	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// The switches are re-synced from preferences on every resume, so changes saved while
		// another screen such as LockerActivity was on top show up on return.
		if (mPreference.containsPassword(phone)) {
			mycenIsLock_sbtn.setCheck(false);
		} else {
			mycenIsLock_sbtn.setCheck(true);
		}
		mycenIsDial_sbtn
				.setCheck(mPreference.getConfirmBeforeCall(phone) ? false : true);
		mycenAutoUpdate_sbtn
		.setCheck(mPreference.getAutoUpdate(phone) ? false : true);
		/*****-- lock start --*****/
		String phone = mPreference.getCurrentUser();
		// The locker opens only when there is a session, a lock password exists and the lock flag
		// is set; the flag is then cleared so it opens once. In any other case the flag is forced
		// to false.
		if (mPreference.containSession()
				&& mPreference.containsPassword(phone)) {
			if (mPreference.getIsLock()) {
				Intent lockerIntent = new Intent(SettingActivity.this,
						LockerActivity.class);
				startActivity(lockerIntent);
				mPreference.putIsLock(false);
			}
		} else {
			// 未登录或未设置锁屏密码，则为false
			mPreference.putIsLock(false);
		}
		/*****-- lock end --*****/

		initUMConfig();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Closes the screen with the right-slide animation, the reverse of the left-slide used
		// when opening child screens.
		case R.id.mycen_back_bt:
			finish();
			overridePendingTransition(R.anim.push_right_in,
					R.anim.push_right_out);
			break;
		case R.id.my_clear:
			new AlertDialog.Builder(SettingActivity.this)
					.setMessage("确定清除缓存吗？")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Internal cache files are always removed; external ones are
									// removed only when storage is mounted.
									deleteFilesByDirectory(getCacheDir());
									if (Environment.getExternalStorageState()
											.equals(Environment.MEDIA_MOUNTED)) {
										deleteFilesByDirectory(getExternalCacheDir());
										// deleteFilesByDirectory removes only the direct children
										// of a folder, and File.delete fails on a folder that is
										// not empty. For that reason the photo and voice
										// subfolders are each passed in separately so their files
										// are removed too.
										deleteFilesByDirectory(new File(Environment
												.getExternalStorageDirectory()
												+ "/.Ifeilu"));
										deleteFilesByDirectory(new File(Environment
												.getExternalStorageDirectory()
												+ "/.Ifeilu/photo"));
										deleteFilesByDirectory(new File(Environment
												.getExternalStorageDirectory()
												+ "/.Ifeilu/voice"));
									}

									// Both ImageLoader caches are cleared as well, so images are
									// not served from memory after their files are gone.
									ImageLoader.getInstance().clearDiskCache();
									ImageLoader.getInstance().clearMemoryCache();

									Toast.makeText(SettingActivity.this, "清除完成", Toast.LENGTH_SHORT)
											.show();
								}
							}).setNegativeButton("取消", null).show();
			break;
		case R.id.my_share_tv:
			final MyDialog.Builder builder = new MyDialog.Builder(this);
			// buttonMinWidth is static, so this width stays in effect for any later MyDialog built
			// in the process.
			MyDialog.buttonMinWidth = 300;
			builder.setTitle(R.string.share_title_str)
					.addButton(R.string.share_btn_sms_str, 0,
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {

									// Setting the media to null makes the SMS share carry only the
									// text content set in initUMConfig.
									mController.setShareMedia(null);
					
									mController.directShare(SettingActivity.this, SHARE_MEDIA.SMS,
											SettingActivity.this);

									builder.dismiss();
								}
							})
					.addButton(
							R.string.share_btn_wechat_str,
							0,
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {

									// WeChat chat and Moments shares attach the launcher icon as
									// the image; the shared text and link come from initUMConfig.
									UMImage image = new UMImage(SettingActivity.this,
											R.drawable.ic_launcher);
									mController.setShareMedia(image);
									mController.directShare(SettingActivity.this, SHARE_MEDIA.WEIXIN,
											SettingActivity.this);

									builder.dismiss();
								}

							})
					.addButton(R.string.share_btn_friend_str, 0,
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {

									UMImage image1 = new UMImage(SettingActivity.this,
											R.drawable.ic_launcher);
									mController.setShareMedia(image1);
									mController.directShare(SettingActivity.this, SHARE_MEDIA.WEIXIN_CIRCLE,SettingActivity.this);

									builder.dismiss();
								}
							})
					.addButton(R.string.contacts_edit_dialog_btn3_str, 0, null)
					.setDialogGravity(Gravity.BOTTOM, true, false).show();
			break;
		case R.id.mycenFeedback_tv:
			Intent feedback = new Intent(this, FeedbackActivity.class);
			startActivity(feedback);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		case R.id.mycenVersion_tv:
			// The check runs only with a connection; otherwise a toast asks the user to connect
			// and the wireless settings screen is opened.
			if (NetUtil.isNetworkConnected(this)) {
				checkVersion = new CheckVersion();
				checkVersion.execute();
			} else {
				Toast.makeText(SettingActivity.this, "请先连接网络",
						Toast.LENGTH_SHORT).show();
				Intent in = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
				startActivity(in);
			}
			break;
		case R.id.mycenAbout_tv:
			Intent aboutIntent = new Intent(SettingActivity.this,
					AboutActivity.class);
			startActivity(aboutIntent);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		case R.id.my_features_tv:
			Intent features = new Intent(SettingActivity.this,
					FeaturesActivity.class);
			startActivity(features);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		case R.id.mycenQuit_tv:
			new AlertDialog.Builder(this)
					.setMessage(R.string.mycen_quit_dialog_title_str)
					.setPositiveButton(R.string.mycen_quit_dialog_button1_str,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Logout clears the SIP value and stops its service, removes
									// the lock password, resets the call-confirm, new-version and
									// lock flags, drops the session and marks the user as logged
									// out. It then closes XMPP, stops its service and stops push.
									mPreference.putCCISip(phone, "");
									Intent sipIntent = new Intent(
											SettingActivity.this,
											CCISipService.class);
									SettingActivity.this.stopService(sipIntent);
									mPreference.removePassword(phone);
									mPreference.putConfirmBeforeCall(
											phone, false);
									mPreference.putHasNewVersion(false);
									mPreference.putIsLock(false);
									mPreference.removeSession();
									mPreference.putIsLogout(true);
									XmppTool.closeConnection();
									XmppService.stopService(SettingActivity.this);
									// 停止推送服务
									PushManager.stopWork(SettingActivity.this);
									Intent intent = new Intent(
											SettingActivity.this,
											LoginActivity.class);
									// NEW_TASK together with CLEAR_TASK removes every activity in
									// the task, so Back from the login screen cannot return to a
									// signed-in screen.
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
											| Intent.FLAG_ACTIVITY_CLEAR_TASK);
									SettingActivity.this.startActivity(intent);
									SettingActivity.this.finish();
								}
							})
					.setNegativeButton(R.string.mycen_quit_dialog_button2_str,
							null).show();
			break;
		}
	}

	/**
	 * Deletes the files directly inside directory. It does nothing when directory is null, does
	 * not exist or is not a folder. Subfolders are not entered.
	 */
	private static void deleteFilesByDirectory(File directory) {
		if (directory != null && directory.exists() && directory.isDirectory()) {
			for (File item : directory.listFiles()) {
				item.delete();
			}
		}
	}

	/**
	 * Fetches version data off the UI thread and writes the result to the outer hasNewVersion and
	 * to preferences before onPostExecute shows it.
	 */
	public class CheckVersion extends AsyncTask<Void, Void, Boolean> {
		int currentVcode;
		String url;
		/**
		 * Shown on failure; only IfeiluInterfaceException replaces it with the server's comment,
		 * while network and JSON errors keep this default.
		 */
		String errMsg = "请求超时";
		HttpDataManager httpDataManager = HttpDataManager
				.getInstance(SettingActivity.this);
		boolean isForceUpdate = false;

		@Override
		protected Boolean doInBackground(Void... param) {
			try {
				String result = httpDataManager.checkVerson();
				Log.d("TAG", result);
				JSONObject obj = new JSONObject(result);
				// The "data" field holds JSON as a string, so it is read as text and then parsed a
				// second time to reach url, versionCode and forceUpdate.
				String data = obj.getString("data");
				obj = new JSONObject(data);
				url = obj.getString("url");
				int versionCode = obj.getInt("versionCode");
				isForceUpdate = obj.getBoolean("forceUpdate");
				currentVcode = mPreference.getCurrentVersion();
				// Compares integer version codes: for example, server 12 against installed 11
				// gives true, and an equal or lower code gives false.
				hasNewVersion = versionCode > currentVcode ? true : false;
				mPreference.putHasNewVersion(hasNewVersion);
				return true;
			} catch (IfeiluInterfaceException e) {
				errMsg = e.getError().getComment();
				return false;
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return false;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			// Cleared first so another check can be started after this one reports.
			checkVersion = null;

			if (success) {
				if (hasNewVersion) {
					AlertDialog.Builder dialog = new AlertDialog.Builder(SettingActivity.this);
					dialog.setTitle(R.string.mycen_update_version_dialog_title_str)
							.setPositiveButton(
									R.string.mycen_update_version_dialog_button1_str,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
												int which) {
											Uri uri = Uri
													.parse(url);
											Intent it = new Intent(
													Intent.ACTION_VIEW, uri);
											startActivity(it);
											dialog.dismiss();
										}
									});
					// For a forced update no dismiss button is added, leaving only the button that
					// opens the download url.
					if (!isForceUpdate) {
						dialog.setNegativeButton(
								R.string.mycen_update_version_dialog_button2_str, null);
					}
					dialog.show();
				} else {
					Toast.makeText(SettingActivity.this,
							R.string.mycen_update_version_tip_str, Toast.LENGTH_SHORT)
							.show();
				}
			} else {
				// Reached for every failure path in doInBackground, since all of them return
				// false.
				Toast.makeText(SettingActivity.this, errMsg, Toast.LENGTH_SHORT)
						.show();
			}
		}

		@Override
		protected void onCancelled() {
			checkVersion = null;
		}

	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    System.out.println("---------SSO授权resultCode:"+resultCode);
	    // Passes the SSO login result to the handler registered for this requestCode; other
	    // request codes are ignored.
	    UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(
	            requestCode);
	    if (ssoHandler != null) {
	       ssoHandler.authorizeCallBack(requestCode, resultCode, data);
	    }
	}

	/**
	 * Sets the shared text and site, then registers WeChat chat and Moments with the same app id
	 * and content url. It runs on every onResume.
	 */
	private void initUMConfig() {

		mController.setShareContent(getResources().getString(R.string.wx_share));
		mController.setAppWebSite(appWebSite);

		// 添加微信平台
		mController.getConfig().supportWXPlatform(
				SettingActivity.this, wxAppID, wxContentUrl)
				.setWXTitle(wxTitle);


		// 支持微信朋友圈
		UMWXHandler wxCircleHandler = mController.getConfig()
				.supportWXCirclePlatform(SettingActivity.this, wxAppID,
						wxContentUrl);
		// The Moments title is the share text itself rather than wxTitle.
		wxCircleHandler.setCircleTitle(getResources().getString(R.string.wx_share));
	}
	
	@Override
	public void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity) {
		// Only code 200 gives feedback; every other result finishes with no message.
		if (eCode == 200) {
			Toast.makeText(this, "分享成功", Toast.LENGTH_SHORT).show();
		}
	}
	
}
