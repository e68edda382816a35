/*
 * Keeps the app logged in to an XMPP chat server in the background and turns chat broadcasts into
 * notifications. When the stored logout flag is off, onCreate registers one receiver and starts
 * connectionXmpp. That method's AsyncTask connects and logs in off the main thread, then publishes
 * the outcome as a ConnectionStateChange broadcast from onPostExecute. A failure or missing
 * network schedules another attempt through the handler five seconds later. A Closed connection
 * event or a network change restarts the attempt after two seconds. All these paths share the
 * static isConnection flag and the isLogining guard, which stops the receiver from starting a
 * second attempt while one is pending.
 */
package com.bravozo.ifeilu.ifeilu.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.bravozo.ifeilu.ifeilu.activity.chat.FriendClient;
import com.bravozo.ifeilu.ifeilu.bean.Room;
import com.bravozo.ifeilu.ifeilu.util.IfeiluPreference;
import com.bravozo.ifeilu.ifeilu.util.MyConnextionListener;
import com.bravozo.ifeilu.ifeilu.util.NetUtil;
import com.bravozo.ifeilu.ifeilu.util.NotificationUtil;
import com.bravozo.ifeilu.ifeilu.util.SingleChatTools;
import com.bravozo.ifeilu.ifeilu.util.XmppTool;

import java.util.ArrayList;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;

public class XmppService extends Service {
	public static ArrayList<Room> roomList = new ArrayList<Room>();//群组列表
	public ArrayList<Room> mRoomList=new ArrayList<Room>();
	/**
	 * Static so other classes can read it; it is set true only after a successful result and
	 * cleared on every failure, close event, network change, destroy or stopService.
	 */
	public static Boolean isConnection=false;//聊天服务器是否可用
	private IfeiluPreference mPreference;
	private MyBroadcastReciver broadcastReciver=null;
	/**
	 * Set when a failure or reconnect is pending and cleared only on a successful result; while it
	 * is true the receiver starts no new attempt, though the handler's timed retries still run.
	 */
	private Boolean isLogining=false;//正在登陆中,防止重复登录
	/**
	 * Type name of the last available network; it stays null until the first such connectivity
	 * broadcast, which lets the receiver tell that first report from a later change.
	 */
	private String mName=null; //当前网络名称
	@Override
	public IBinder onBind(Intent detailIntent) {
		// Returns null, so the service cannot be bound and is used only by starting and stopping
		// it.
		return null;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		System.out.println("------onCreate------");
		mPreference = IfeiluPreference.getInstance(this);
		System.out.println("------onStart------"+mPreference.getIsLogout());
		// getIsLogout defaults to true, so with nothing stored the service registers no receiver
		// and never connects.
		if(!mPreference.getIsLogout())
		{
			//注册广播接受者
			IntentFilter intentFilter=new IntentFilter();
			intentFilter.addAction("Connection");
			intentFilter.addAction("NewChat");
			intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			broadcastReciver=new MyBroadcastReciver();
			// Registered on the application context; onDestroy unregisters it only when this field
			// is non-null, which matches the case where it was registered.
			this.getApplicationContext().registerReceiver(broadcastReciver, intentFilter);
			new Thread(new Runnable() {
				@Override
				public void run() {
					connectionXmpp();
				}
			}).start();
		}

	}

	@Override
	public void onDestroy() {
		XmppTool.closeConnection();
		isConnection=false;
		// Null when the service was created in the logged-out state, so there is nothing to
		// unregister.
		if(broadcastReciver!=null)
		{
			this.getApplicationContext().unregisterReceiver(broadcastReciver);
		}
		super.onDestroy();
	}
	/**
	 * Asks the system to stop the service and clears isConnection at once, without waiting for
	 * onDestroy.
	 */
	public static void stopService(Context c)
	{
		Intent iService = new Intent(c, XmppService.class); 
		c.stopService(iService);
		isConnection=false;
	}
	public void connectionXmpp() {
		// Each call builds and runs a new task; doInBackground returns one of four state strings
		// (success, failure, no network, logged out) and onPostExecute acts on that string.
		AsyncTask<String, String, String> asyncTask = new AsyncTask<String, String, String>() {

			@Override
			protected String doInBackground(String... params) {
				// Starts as the failure state, so any path that does not reach a successful login
				// reports failure, including exceptions and a null connection.
				String state="失败";//默认是失败
				if(!mPreference.getIsLogout())//不是登出
				{
					if(NetUtil.isNetworkConnected(XmppService.this))//网络可用
					{
						// Tells listeners a login attempt has begun before any connection work is
						// done.
						Intent i=new Intent();
						i.setAction("ConnectionStateChange");
						i.putExtra("type","logining");
						XmppService.this.sendBroadcast(i);
						XMPPConnection con=XmppTool.getConnection();
						System.out.println("------连接XMPP------"+con);//log
						// A null or disconnected connection from XmppTool skips login and leaves
						// the failure state.
						if(con!=null&&con.isConnected())//有可用的server和XMPPConnection
						{
							System.out.println("------连接XMPP------是否成功登录："+XmppTool.getConnection().isAuthenticated());
							if(!XmppTool.getConnection().isAuthenticated())
							{
								try {
									System.out.println("登录账号："+mPreference.getCurrentUser());
									XmppTool.getConnection().login(mPreference.getCurrentUser(), "123456");
									Presence presence = new Presence(Presence.Type.available);//创建一个状态广播
									XmppTool.getConnection().sendPacket(presence);//发送广播
									System.out.println("------连接XMPP------登录成功");
									// The connection listener and chat listener are attached only
									// after login succeeds.
									con.addConnectionListener(MyConnextionListener.getInstance(XmppService.this));//连接状态监听
									SingleChatTools.getInstance(XmppService.this).setlistener();
									isConnection=true;
									state="成功";
								} catch (XMPPException e) {
									System.out.println("------连接XMPP------XMPPException "+state);//log
									e.printStackTrace();
								}
								catch (Exception e)
								{
									System.out.println("------连接XMPP------Exception "+state);//log
									e.printStackTrace();
								}
							}
							else
							{
								// Already authenticated: only setlistener is called and the result
								// is success, without sending presence again.
								SingleChatTools.getInstance(XmppService.this).setlistener();
								state="成功";
							}
						}
						else
						{
							System.out.println("------连接XMPP------getConnection"+state);//log
						}
					}
					else
					{
						state="无网络";
					}
				}
				else
				{
					state="登出";
				}
				return state;
			}  
			@Override
			protected void onPostExecute(String result) {
				System.out.println(result);
				// The logged-out result matches none of the branches, so nothing is broadcast and
				// no retry is scheduled.
				if(result.equals("成功"))
				{
					isConnection=true;
					isLogining=false;
					Intent i=new Intent();
					i.setAction("ConnectionStateChange");
					i.putExtra("type","loginend");
					XmppService.this.sendBroadcast(i);
				}
				else if(result.equals("无网络"))
				{
					isConnection=false;
					isLogining=true;
					// Posts a message with what 20000 after 5000 ms; handleMessage maps 20000 to
					// another connectionXmpp call, so attempts repeat every five seconds until one
					// succeeds or the user is logged out.
					handler.sendEmptyMessageDelayed(20000, 5000);//5秒后再次连接
					Intent i=new Intent();
					i.setAction("ConnectionStateChange");
					i.putExtra("type","NoNetWork");
					XmppService.this.sendBroadcast(i);
				}
				else if(result.equals("失败"))
				{
					isConnection=false;
					isLogining=true;
					// Unlike the no-network branch, failure also closes the connection before the
					// retry is scheduled, and it reports loginend rather than NoNetWork.
					XmppTool.closeConnection();//关闭连接
					handler.sendEmptyMessageDelayed(20000, 5000);//5秒后再次连接
					Intent i=new Intent();
					i.setAction("ConnectionStateChange");
					i.putExtra("type","loginend");
					XmppService.this.sendBroadcast(i);
				}
				super.onPostExecute(result);
			}
		};
		asyncTask.execute("");
	}
	/**
	 * Handles the three actions registered in onCreate: connection-closed events, new-chat notices
	 * and connectivity changes.
	 */
	private class MyBroadcastReciver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context c, Intent i) {
			String action=i.getAction();
			if(action.equals("Connection"))
			{
				// The state travels in an extra whose key is also Connection; only the value
				// Closed is acted on.
				String type=i.getStringExtra("Connection");
				if("Closed".equals(type))
				{
					System.out.println("commonFragment------连接断开");
							isConnection=false;
							// The guard and the flag are set together, so repeated close events
							// start a single reconnect, which runs two seconds later on a new
							// thread.
							if(!isLogining)
							{
								isLogining=true;
								XmppTool.closeConnection();//关闭连接
								new Thread(new Runnable() {
									@Override
									public void run() {
										try {
											Thread.sleep(2000);
											connectionXmpp();
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}
								}).start();
							}
				}
			}
			else if(action.equals("NewChat"))
			{
				System.out.println(FriendClient.showName);
				// Notifies unless the chat screen is open on the same ChatName; for example, with
				// the chat for friend X on screen, a message from X is skipped but one from friend
				// Y is notified.
				if(!FriendClient.isShow||!FriendClient.showName.equals(i.getStringExtra("ChatName")))//不显示好友的聊天框,或者不是该好友的消息
				{
					System.out.println("通知栏提醒");
					String type=i.getStringExtra("ChatType");
					System.out.println(type);
					// Single chats use notification id 20000, while group messages and room
					// invitations both pass 20001; any other ChatType gets no notification.
					if("SingleChat".equals(type))
					{
						NotificationUtil.sendMSG(XmppService.this, i.getStringExtra("ChatName"), i.getStringExtra("ChatMSG"), 20000, 1);
					}
					else if("MultiChat".equals(type))
					{
						NotificationUtil.sendMSG(XmppService.this,"收到群消息", i.getStringExtra("ChatMSG"), 20001, 1);
					}
					else if("NewRoom".equals(type))
					{
						NotificationUtil.sendMSG(XmppService.this,"收到群聊邀请", "您已被加入群:"+i.getStringExtra("ChatName"), 20001, 1);
					}
				}

			}
			else if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION))
			{
				ConnectivityManager connectivityManager=(ConnectivityManager) XmppService.this.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo activeNetInfo=connectivityManager.getActiveNetworkInfo();
				// Broadcasts without an available network are ignored and leave mName unchanged.
				if(activeNetInfo!=null&&activeNetInfo.isAvailable())
				{
					String name=activeNetInfo.getTypeName();//获取网络名称
					System.out.println("当前网络名称："+name);//当前使用的网络。。。。
					// The first available-network broadcast only records the name; every later one
					// forces a reconnect, even when the name is the same, e.g. WIFI followed by
					// WIFI again.
					if(mName!=null)//不是获取初始化的网络
					{
						isConnection=false;
						if(!isLogining)//不是正在登录中的，需要登录到聊天服务器
						{
							isLogining=true;
							XmppTool.closeConnection();//关闭连接
							new Thread(new Runnable() {
								@Override
								public void run() {
									try {
										Thread.sleep(2000);
										connectionXmpp();
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
							}).start();
							
						}
					}
					mName=name;
				}
				
			}
		}
	}
	/**
	 * 定时器
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			// Only what 20000 is handled; it comes from the five-second retries in onPostExecute.
			switch (msg.what) {
				case 20000://重新连接聊天服务器
					System.out.println("--------重新连接connectionXmpp!!!!!!!!!!!!");
					connectionXmpp();
					break;
			}
		}};
}
