/*
 * Lets the signed-in user pick a company from a server-supplied list and join it locally. On
 * creation a worker thread fetches the companies and fills the parallel data and list arrays. It
 * then posts messages to the main-thread handler, which shows a loading dialog and afterwards
 * binds the list or an empty-state label. Tapping a company that is not yet stored saves it,
 * downloads and replaces its cards, may make it the current company and start the SIP service,
 * then closes the screen. A server error carrying the remote-login message instead forces a logout
 * to the login screen.
 */
package com.bravozo.ifeilu.ifeilu.activity.contact;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.android.pushservice.PushManager;
import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.activity.LoginActivity;
import com.bravozo.ifeilu.ifeilu.activity.MainActivity;
import com.bravozo.ifeilu.ifeilu.activity.setting.LockerActivity;
import com.bravozo.ifeilu.ifeilu.adapter.AddCompanyAdapter;
import com.bravozo.ifeilu.ifeilu.bean.TCard;
import com.bravozo.ifeilu.ifeilu.bean.TCompany;
import com.bravozo.ifeilu.ifeilu.db.DataBaseDataManager;
import com.bravozo.ifeilu.ifeilu.service.CCISipService;
import com.bravozo.ifeilu.ifeilu.service.XmppService;
import com.bravozo.ifeilu.ifeilu.util.HttpDataManager;
import com.bravozo.ifeilu.ifeilu.util.IfeiluInterfaceException;
import com.bravozo.ifeilu.ifeilu.util.IfeiluPreference;
import com.bravozo.ifeilu.ifeilu.util.XmppTool;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加新企业
 */
public class AddCompanyActivity extends Activity 
{
	/**
	 * 取消button
	 */
	private TextView addcomCancel_btn;
	/**
	 * 列表listview
	 */
    private ListView addcom_list_lv;
    /**
	 * http数据提供类
	 */
	private HttpDataManager httpDataManager;
    /**
	 * 服务端返回数据-对列表
	 */
	private ArrayList<ContentValues> data;
	/**
	 * 处理后的数据-对列表
	 */
	private ArrayList<HashMap<String, String>> list;
	/**
	 * 更新和加载框
	 */
	private ProgressDialog proDialog = null;
	/**
     * 本地数据库管理类
     */
    private DataBaseDataManager dataBaseDataManager;
    /**
     * Read once in onCreate and used only for the company-list request; getCards reads its own
     * copy from preferences.
     */
    String sessionId;
    /**
     * Set only by getCards: true when a downloaded card's first phone equals the current user. The
     * join thread reads it right after getCards returns.
     */
    Boolean isPhoneIn;
	String phone;
	/**
	 * 用户偏好设置
	 */
	private IfeiluPreference mPreference;	
	private TextView addcom_no_one_tv;    
	/**
	 * Comment text of the last server interface error, written on the loading thread before
	 * message 4 is sent so the handler can compare it.
	 */
	private String errMsg;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_company);
		addcomCancel_btn=(TextView)findViewById(R.id.addcomCancel_btn);
		addcom_list_lv=(ListView)findViewById(R.id.addcom_list_lv);
		addcom_no_one_tv=(TextView)findViewById(R.id.addcom_no_one_tv);
		//登录返回sid
		mPreference=IfeiluPreference.getInstance(this);
		sessionId = mPreference.getSessionId();
        phone=mPreference.getCurrentUser();
		//http数据提供类
		this.httpDataManager = HttpDataManager.getInstance(this);
		dataBaseDataManager=DataBaseDataManager.getInstance(getBaseContext());
		//数据数组
		data=new ArrayList<ContentValues>();
		list=new ArrayList<HashMap<String, String>>();
		//链接服务端，获取数据
		getCompanyList();
		addcomCancel_btn.setOnClickListener(addOnClickListener);
	}

	/**
     * 点击事件回调接口
     * */
	private View.OnClickListener addOnClickListener = new View.OnClickListener()
    {
        public void onClick(View v) 
        {
            switch(v.getId())
            {
            //取消实现
            case R.id.addcomCancel_btn:
            	AddCompanyActivity.this.finish();
            	overridePendingTransition(R.anim.no_animation, R.anim.push_down);
                break;
            }
        }
        
    };
	/**
	 * Runs on the main thread with these codes: 0 shows a non-cancelable loading dialog if none is
	 * open, 1 dismisses it and rebuilds the list, 3 closes the screen with the slide-down
	 * animation, and 4 may force a logout.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler()
	  {

		@Override
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);
			switch(msg.what)
			{
			
			case 0:
				// The null check stops a second 0 from stacking another dialog. Message 1 resets
				// the field, so the join thread can open a fresh one.
				if(proDialog == null){
					proDialog = ProgressDialog.show(AddCompanyActivity.this, null, "数据加载中...", true, false);
				}
				break;
			case 1:
				if(proDialog != null){
					proDialog.dismiss();
					proDialog = null;
				}
				// Also reached after a failed load, because getCompanyList always sends 1; with
				// empty data this only reveals the empty label.
				showList();
				break;
			case 3:
				AddCompanyActivity.this.finish();
				overridePendingTransition(R.anim.no_animation, R.anim.push_down);
				break;    
			case 4:
				// Only this exact server message triggers the forced logout; any other error text
				// leaves the screen as it is.
				if ("账号在别处已登录".equals(errMsg))
				{
					new AlertDialog.Builder(AddCompanyActivity.this).setTitle("警告").setMessage("您的账号在其他地方登录。请注意账号安全，如非本人操作请及时联系管理员")
					.setNegativeButton("确定", new DialogInterface.OnClickListener()
					{
						// Clears the stored SIP account, password, call-confirm, version and lock
						// flags and the session, and marks logout. It then stops XMPP, its service
						// and push, so the login screen starts with no live session.
						public void onClick(DialogInterface dialog, int which)
						{
							// 关闭音视频
							mPreference.putCCISip(phone, "");
							Intent sipIntent = new Intent(AddCompanyActivity.this, CCISipService.class);
							AddCompanyActivity.this.stopService(sipIntent);
							// 删除密码
							mPreference.removePassword(phone);
							mPreference.putConfirmBeforeCall(phone, false);
							mPreference.putHasNewVersion(false);
							mPreference.putIsLock(false);					
							// 清空SessionId
							mPreference.removeSession();
							mPreference.putIsLogout(true);
							// 断开xmpp
							XmppTool.closeConnection();
							// 关闭服务
							XmppService.stopService(AddCompanyActivity.this);
							// 关闭百度推送服务
							PushManager.stopWork(AddCompanyActivity.this);
							Intent intent = new Intent(AddCompanyActivity.this, LoginActivity.class);
							// CLEAR_TASK with NEW_TASK drops every activity in the task, so back
							// from the login screen cannot return to signed-in screens.
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
							AddCompanyActivity.this.startActivity(intent);
							AddCompanyActivity.this.finish();
						}
					}).setCancelable(false).show();
				}
				break;
			}
		}
	  };
	  /**
	     * 适配数据显示到列表
	     * 点击列表中某一项，保存数据到本地
	     * */
	    private void showList()
	    {
	    	// data and list are filled in step, so an adapter position built from list indexes the
	    	// same company in data.
	    	if(data!=null&&data.size()>0){
	    		addcom_list_lv.setAdapter(new AddCompanyAdapter(this,list));
	    	addcom_list_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					final ContentValues company =data.get(position);
					final String companyID=company.getAsString("cId");
					final String key=company.getAsString("cKey");
					// 如果该企业已存在，则不能加入
					if ("".equals(dataBaseDataManager.getCompanyNameByID(companyID, phone,key))) {
						
						new Thread(new Runnable() {
                            public void run() {
                            	// Opens a new loading dialog; the one from the initial load was
                            	// cleared by message 1.
                            	handler.sendEmptyMessage(0);
                                //将加入的企业信息添加到本地
                    			dataBaseDataManager.saveCompany(company,phone,key);                
                                // Must run before the isPhoneIn check below, because getCards is
                                // what sets that flag.
                                getCards(companyID,key);
                                // Becomes the current company only when none is chosen yet (stored
                                // as "0" or empty) and the user's own card was found in it.
                                if(mPreference.getCompany(phone).equals("0")||mPreference.getCompany(phone).equals(""))
                				{
                					if(isPhoneIn)
                					{
                						//将最后登录企业的信息保存到本地
                	        			mPreference.putCompany(phone,companyID);
                	        			mPreference.putVlanCid(companyID);
                	        			mPreference.putKey(phone,key);
                	        			mPreference.putVlanKey(key);
                					}
                					
                				}
                                // When the user has no SIP account yet, the one stored for this
                                // company's card is saved. The SIP service is then stopped and
                                // started again.
                                if("".equals(mPreference.getCCISip(mPreference.getCurrentUser())))
                				{
                					HashMap<String,String> hashMap = dataBaseDataManager.getCCIByCid(phone, companyID);
                					if (hashMap!=null)
                					{
                						mPreference.putCCISip(phone, hashMap.get("uCCI"));
                						System.out.println(hashMap.toString());
                						Intent sipIntent = new Intent(AddCompanyActivity.this, CCISipService.class);
                    					AddCompanyActivity.this.stopService(sipIntent);
                						// startService runs only if the service is no longer
                						// reported running after the stop request.
                						if (!MainActivity.isServiceRunning(AddCompanyActivity.this, "com.bravozo.ifeilu.ifeilu.service.CCISipService"))
                						{
                							AddCompanyActivity.this.startService(sipIntent);
                						}
                					}
                				}
                                
                                // Message 1 rebuilds the list before message 3 closes the screen;
                                // both are queued in this order on the main thread.
                                handler.sendEmptyMessage(1);
                                handler.sendEmptyMessage(3);
                            }
								}).start();
					}
					
					
					
				}
			});
	    }
	    else{
	    	addcom_no_one_tv.setVisibility(View.VISIBLE);
	    }
	    }
	    /**
	     * 连接服务端，调用接口，获取数据
	     * 
	     * */
		public void getCompanyList(){
			// Fills data and list on this worker thread. The main thread reads them only after the
			// message 1 sent at the end.
			new Thread(){
				public void run(){
					handler.sendEmptyMessage(0);
					try {
						String result = httpDataManager.getCompanyList(sessionId);
						System.out.println("getCompanyList======"+result);
						JSONArray jsonArray;
						jsonArray = new JSONArray(result);
						for (int i = 0; i < jsonArray.length(); i++) {
							// Each JSON object yields two forms of one company at the same index:
							// ContentValues kept for saving on tap, and a string map for the
							// adapter.
							TCompany c = TCompany.fromJsonObject(phone, jsonArray
									.getJSONObject(i));					
							ContentValues company = c.toFixedContentValues4ifeilu();	
							HashMap<String,String> hashMap=c.toFixedMapValues4ifeilu();
							data.add(company);
							list.add(hashMap);
							
						}
					} catch (IOException e) {
						e.printStackTrace();
					} catch (IfeiluInterfaceException e) {
						// Message 4 is followed by the unconditional message 1 below, so the
						// dialog closes and the empty label shows behind the logout prompt.
						errMsg = e.getError().getComment();
						handler.sendEmptyMessage(4);
					}
					catch (JSONException e) {
						e.printStackTrace();
					}catch (Exception e) {
						e.printStackTrace();
					}

					// Sent on every path, success or caught error, so the loading dialog is always
					// dismissed.
					handler.sendEmptyMessage(1);
					
				}
			}.start();
		}   
		
		/**
		 * 获取某个企业的名片列表
		 * 
		 * @param cid
		 */
		public void getCards(String cid,String key) {
			// Re-read from preferences rather than taken from the fields; these locals shadow
			// sessionId and phone.
			String sessionId = mPreference.getSessionId();
			String phone= mPreference.getCurrentUser();
	        try {
	        // Reset first, so a failed or card-less download leaves the flag false.
	        isPhoneIn=false;
			String cards=httpDataManager.getAllCards(sessionId, cid,key);
			// Success is judged by the character right after "success": in the raw text. With
			// "success":true it is t and the cards are processed; any other value leaves stored
			// cards untouched.
			System.out.println(cards);
			//如果调用成功
			if ("t".equals(cards.charAt(cards.indexOf("\"success\":")+"\"success\":".length())+"")){
			//如果有名片数据
			if (cards.contains("}]\""))
			{
				//获取名片返回结果，跳过"data":后的引号和开头的[{
				String array=cards.substring(cards.indexOf("\"data\":")+10, cards.indexOf("}]\""));
				//替换部分字符
				array=array.replaceAll("'", "\"");
				// After single quotes become double quotes, each pair of backslashes followed by a
				// double quote is turned into a single quote.
				array=array.replaceAll("\\\\\\\\\"", "'");
				//分割名片获得名片数组字符串
				String[] mlist=array.split("\\},\\{");
				ArrayList<ContentValues> list = new ArrayList<ContentValues>();
				ArrayList<ContentValues> parsed = new ArrayList<ContentValues>();
				// Records whether any card's first phone equals the current user; it is copied to
				// isPhoneIn only after every card parses.
				boolean phoneFound = false;
				for (int i = 0; i < mlist.length; i++) {
					//转换成json对象
					String json="{"+mlist[i]+"}";
					JSONObject jsonObject=new JSONObject(json);
					TCard card = TCard.fromJsonObject(phone, jsonObject,key);
					if(phone.equals(card.getPhone1()))
					{
						phoneFound=true;
					}
					parsed.add(card.toFixedContentValues4ifeilu());
				}
				isPhoneIn=phoneFound;
				// Old cards for this company are removed only once the response holds card data
				// and every card has been parsed, then replaced by the new ones.
				dataBaseDataManager.delAllCardByCid(cid,mPreference.getCurrentUser(),key);
				for (int i = 0; i < parsed.size(); i++) {
					ContentValues values = parsed.get(i);
					// 每10000条分批存储
					if (i % 10000 == 0) {
						System.out.println(i);
						list.add(values);
						dataBaseDataManager.saveCard(list);
						list.clear();
					} else {
						list.add(values);
					}
				}
					// Saves the remainder, which is empty when the last index was a multiple of
					// 10000.
					dataBaseDataManager.saveCard(list);
					String cardId = dataBaseDataManager.getCompanyID(cid, key);
					// The stored count is read back from the database after saving, not taken from
					// the number of parsed cards.
					int count = dataBaseDataManager.getPeopelCount(cid, mPreference.getCurrentUser(),key);
					dataBaseDataManager.saveCompanySum(cid, mPreference.getCurrentUser(), key, String.valueOf(count));
					dataBaseDataManager.saveCompanyCardId(cid, mPreference.getCurrentUser(),key, cardId);
					}
			else
			{
				// 如果该企业名片个数为0，则删除本地已存在名片
				dataBaseDataManager.delAllCardByCid(cid,mPreference.getCurrentUser(),key);
				// A successful response without card data still resets the stored count and card
				// id to "0".
				dataBaseDataManager.saveCompanySum(cid, mPreference.getCurrentUser(),key, "0");
				dataBaseDataManager.saveCompanyCardId(cid, mPreference.getCurrentUser(),key, "0");
			}
			}

			
		} catch (ClientProtocolException e) {
			// Errors are only printed; isPhoneIn keeps its reset value and the caller carries on.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}catch (JSONException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		// The page start here pairs with the page end in onPause.
		MobclickAgent.onPageStart("添加企业");
		MobclickAgent.onResume(this);
		IfeiluPreference mPreference=IfeiluPreference.getInstance(this);
		String phone= mPreference.getCurrentUser();
		// Without a stored session or password, the lock flag is just cleared. Otherwise a set
		// flag opens the lock screen once and is cleared, so it does not reopen on the next
		// resume.
		if (!mPreference.containSession()
				|| !mPreference.containsPassword(phone)) {
			mPreference.putIsLock(false);
		} else {
			if (mPreference.getIsLock()) {
				Intent lockerIntent = new Intent(AddCompanyActivity.this, LockerActivity.class);
				startActivity(lockerIntent);
				mPreference.putIsLock(false);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("添加企业");
		MobclickAgent.onPause(this);
	}

}
