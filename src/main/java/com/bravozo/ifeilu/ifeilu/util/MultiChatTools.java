/*
 * Joins XMPP multi-user chat rooms over the shared XmppTool connection and attaches one message
 * listener to each room, keeping the room and its listener in two maps keyed by room name so that
 * a rejoin replaces the old listener. Each incoming room message that has a body and was not sent
 * by the current user becomes a ChatMSG. Its body is read as JSON, and the packet ID decides
 * whether an image or voice file is downloaded to external storage or plain text is taken. The
 * record is saved through DataBaseDataManager, and a "NewChat" broadcast carries the latest group
 * chat read back from the database.
 */
package com.bravozo.ifeilu.ifeilu.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.bravozo.ifeilu.ifeilu.bean.ChatMSG;
import com.bravozo.ifeilu.ifeilu.db.DataBaseDataManager;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 多人聊天工具
 */
public class MultiChatTools {
	/**
	 * Maps a room name to its current MultiListener; addMultiListener reads it together with
	 * multiUserChats to detach the old listener before storing a new one.
	 */
	private HashMap<String, Object> multiListeners;
	/**
	 * Maps a room name to the MultiUserChat that was last joined for it.
	 */
	private HashMap<String, Object> multiUserChats;
	private DataBaseDataManager dataBaseDataManager;// 数据库管理员
	private Context context;// 上下文对象
	private static volatile MultiChatTools instance = null;// 单例对象
	/**
	 * Read once, when the singleton is built; incoming messages whose sender nickname equals it
	 * are treated as this user's own echoes and skipped.
	 */
	private String pUSERID;// 定义类型变量，用于存储用户名

	private MultiChatTools(Context context) {
		// 初始化数据
		pUSERID = IfeiluPreference.getInstance(this.context).getCurrentUser();
		this.multiListeners = new HashMap<String, Object>();
		this.multiUserChats = new HashMap<String, Object>();
		this.context = context;
		this.dataBaseDataManager = DataBaseDataManager.getInstance(context);
	}

	/**
	 * 返回单例对象
	 * 
	 * @param context
	 * @return
	 */
	public static MultiChatTools getInstance(Context context) {
		// Double-checked locking on the volatile field; only the first caller's Context is kept,
		// and the Context passed on any later call is ignored.
		if (MultiChatTools.instance == null) {
			synchronized (MultiChatTools.class) {
				if (MultiChatTools.instance == null) {
					MultiChatTools.instance = new MultiChatTools(context);
				}
			}
		}
		return MultiChatTools.instance;
	}

	/**
	 * 加入房间
	 * 
	 * @param username
	 * @param password
	 * @param roomname
	 * @return
	 */
	public Boolean joinRoom(String username, String password, String roomname) {

		try {
			// 连接ifeilu服务器多人聊天服务 conference
			System.out.println(XmppTool.getConnection() + ";;;;"
					+ XmppTool.getConnection().getServiceName() + ";;;roomName:"+roomname);

			MultiUserChat muc = new MultiUserChat(XmppTool.getConnection(),
					roomname + "@conference."
							+ XmppTool.getConnection().getServiceName());
			DiscussionHistory history = new DiscussionHistory();
			history.setMaxStanzas(10);
			// A since-date of zero sets no time limit, so the cap of 10 stanzas alone bounds the
			// history the server replays on join.
			history.setSince(new Date(0l));
			// Blocks until the server answers or the reply timeout passes; a failure throws, so
			// the listener below is not added and false is returned.
			muc.join(username, password, history,
					SmackConfiguration.getPacketReplyTimeout());
			System.out.println("加入房间" + muc.getRoom() + "成功");
			// 添加多人聊天监听
			addMultiListener(muc, roomname);
			return true;
		} catch (Exception e) {
			System.out.println("会议室加入失败");
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 添加MSGBean多人聊天监听类
	 * 
	 * @param muc
	 * @param roomName
	 */
	private void addMultiListener(MultiUserChat muc, String roomName) {
		// 如果该房间已有监听，先移除旧的监听
		if (multiListeners.containsKey(roomName)) {
			// 从键值对获取消息对象
			MultiUserChat tempMuc = (MultiUserChat) multiUserChats.get(roomName);
			// Both maps are filled together in this method, so a key present here is expected in
			// multiUserChats as well.
			MultiListener mlistener = (MultiListener) multiListeners.get(roomName);
			tempMuc.removeMessageListener(mlistener);
		}
		MultiListener mlistener = new MultiListener();
		// 将新的监听对象保存在哈希表中
		multiListeners.put(roomName, mlistener);
		//将muc添加多人消息监听
		muc.addMessageListener(mlistener);
		// 将新的聊天室对象保存到哈希表中
		multiUserChats.put(roomName, muc);
	}

	/**
	 * 
	 * 监听类
	 */
	public class MultiListener implements PacketListener {
		@SuppressLint("SimpleDateFormat")
		@Override
		public void processPacket(Packet packet) {
			// The cast relies on the listener being registered through addMessageListener, which
			// delivers message packets.
			Message message = (Message) packet;// 获取MSGBean事件对象;
			System.out.println(message.toXML());
			// 获取发送者通道
			String from = StringUtils.parseResource(message.getFrom());
			String fromRoomName = StringUtils.parseName(message.getFrom());
			System.out.println("fragment收到的聊天室信息：" + message.getBody()
					+ "; from:" + from + "; fromRoomName:" + fromRoomName
					+ "; type:" + message.getType() + "");
			System.out.println(pUSERID);
			// 没有内容的消息（如进入房间时的主题）不是聊天消息
			if (!pUSERID.equals(from) && message.getBody() != null) {
				ChatMSG chatMSG = new ChatMSG();
				chatMSG.from = from;
				chatMSG.to = fromRoomName.split("/")[0];
				// 获取MSGBean的内容
				String msgbody = message.getBody();
				// 从json数据中获取json中的字段
				JSONObject json = new JSONObject();
				// If the body is not JSON, the error is printed and json stays empty, so the
				// getString calls in the branches below throw and body is left unset.
				String time = "";
				try {
					json = new JSONObject(msgbody);
					time = json.getString("time");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				// The packet ID carries the content type: "Image", "Voice" and "Plain" each select
				// a branch, and any other value saves the message with only info set.
				String bodytype = message.getPacketID();
				chatMSG.msgtype = bodytype;
				chatMSG.type = message.getType().toString();
				chatMSG.user = IfeiluPreference.getInstance(context)
						.getCurrentUser();
				chatMSG.info = msgbody;
				SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyy-MM-dd/HH:mm:ss");
				Date d = null;
				try {
					d = sdf.parse(time);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				// The stored time is the local time of receipt, not the JSON "time" field.
				chatMSG.time = System.currentTimeMillis();

				// body and info first hold the server-relative image path; body becomes the local
				// file path only after the download, decode and write all succeed.
				if ("Image".equals(bodytype)) {
					String url;
					try {
						String img = json.getString("imgPath");
						chatMSG.body = img;
						chatMSG.info = img;
						url = HttpDataManager.getInstance(context)
								.getDomainServerAddr() + "/" + img;
						InputStream is = null;
						// 根据URL取得输入流
						is = new URL(url).openStream();
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						// 从输入流中读取字节流，然后写到baos中
						byte[] buf = new byte[1024];
						int len = -1;
						// Copies the stream in 1 KB chunks until read returns -1; the download
						// runs on the listener's thread, so packet handling waits for it.
						while ((len = is.read(buf, 0, 1024)) != -1) {
							baos.write(buf, 0, len);
							baos.flush();
						}
						is.close();
						byte[] bitmapByte = baos.toByteArray();
						// 从得到的将字节数组中解析得到bitmap
						Bitmap bitmap = BitmapFactory.decodeByteArray(
								bitmapByte, 0, bitmapByte.length);
						try {
							if (bitmap == null) {
								// Jumps to the inner catch, which leaves body set to the remote
								// path.
								throw new IOException("图片解码失败");
							}

							File destDir = new File(Environment
									.getExternalStorageDirectory()
									+ "/Ifeilu");
							if (!destDir.exists()) {
								destDir.mkdirs();
							}
							File destDir1 = new File(Environment
									.getExternalStorageDirectory()
									+ "/Ifeilu/photo");
							if (!destDir1.exists()) {
								destDir1.mkdirs();
							}
							// The file name is the current user, an underscore, the current
							// milliseconds and "_small.png", so repeated images from the same user
							// get distinct names.
							String bpath = Environment
									.getExternalStorageDirectory()
									+ "/Ifeilu/photo/"
									+ IfeiluPreference.getInstance(context)
											.getCurrentUser()
									+ "_"
									+ System.currentTimeMillis() + "_small.png";
							File b = new File(bpath);

							BufferedOutputStream bbos = new BufferedOutputStream(
									new FileOutputStream(b));
							// The image is re-encoded as PNG whatever its source format; the
							// quality value has no effect for lossless PNG.
							bitmap.compress(Bitmap.CompressFormat.PNG, 100,
									bbos);
							bbos.flush();
							bbos.close();

							chatMSG.body = bpath;
						} catch (Exception e) {
							e.printStackTrace();
						}

					} catch (IOException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else if ("Voice".equals(bodytype)) {
					try {
						String voice = json.getString("voicePath");
						String urlvoice = HttpDataManager.getInstance(context)
								.getDomainServerAddr() + "/" + voice;
						File destDir1 = new File(Environment
								.getExternalStorageDirectory()
								+ "/Ifeilu");
						if (!destDir1.exists()) {
							destDir1.mkdirs();
						}
						File destDir2 = new File(Environment
								.getExternalStorageDirectory()
								+ "/Ifeilu/voice");
						if (!destDir2.exists()) {
							destDir2.mkdirs();
						}
						String vPath = Environment
								.getExternalStorageDirectory()
								+ "/Ifeilu/voice/"
								+ IfeiluPreference.getInstance(context)
										.getCurrentUser()
								+ "_"
								+ System.currentTimeMillis() + ".amr";
						URL url = new URL(urlvoice);
						URLConnection conn = url.openConnection();
						// The content length is only logged and does not limit the copy below.
						int length = conn.getContentLength();
						System.out.println("长度 :" + length);
						InputStream is = conn.getInputStream();
						byte[] buf = new byte[1024];
						OutputStream os = null;
						try {
							os = new FileOutputStream(vPath);
							while (true) {
								int c = is.read(buf);
								if (c == -1)
									break;
								os.write(buf, 0, c);
							}
						} finally {
							if (os != null)
								os.close();
							is.close();
						}
						// Set only after the whole file is written; on any failure, info keeps the
						// raw JSON and body stays unset.
						chatMSG.body = vPath;
						chatMSG.info = vPath;

					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if ("Plain".equals(bodytype)) {
					try {
						String Plain = json.getString("Plain");
						chatMSG.body = Plain;
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// false marks the message as received rather than sent, and it is filed under the
				// current user's company.
				dataBaseDataManager.saveChats(chatMSG, false,
						IfeiluPreference.getInstance(context).getCompany(pUSERID),
						IfeiluPreference.getInstance(context).getCurrentUser());
				System.out.println("发送广播");
				Intent intent = new Intent();
				intent.setAction("NewChat");
				intent.putExtra("ChatType", "MultiChat");
				// Reads back the latest "groupchat" record between the current user and the
				// sender's nickname, not the room, and sends it with the broadcast.
				intent.putExtra("ChatMSG",
						dataBaseDataManager.getLastChatByOneToOne(
								IfeiluPreference.getInstance(context)
										.getCurrentUser(), from, "groupchat"));
				context.sendBroadcast(intent);
			}
		}
	}
}
