/*
 * Receives one-to-one XMPP chat messages, stores them, and announces them to the rest of the app
 * by broadcast. setlistener attaches a SingleChatListener to the ChatManager of the current
 * XmppTool connection. Each chat that listener is told about gets a MessageListener that turns
 * message stanzas into ChatMSG rows. The packet ID selects Image, Voice or Plain handling: media
 * is fetched from the domain server and written under external storage, then the row is saved
 * through DataBaseDataManager and a "NewChat" broadcast is sent. Messages of type normal whose XML
 * contains "invite" are handled as room invitations on a new thread instead.
 */
package com.bravozo.ifeilu.ifeilu.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.bravozo.ifeilu.ifeilu.bean.ChatMSG;
import com.bravozo.ifeilu.ifeilu.bean.Room;
import com.bravozo.ifeilu.ifeilu.db.DataBaseDataManager;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * xmpp单人聊天相关
 */
@SuppressWarnings("unused")
public class SingleChatTools 
{

	private Context context;
	private DataBaseDataManager dataBaseDataManager;

	private ChatManager chatManager = null;
	private SingleChatListener chatManagerListener;

	/**
	 * Detaches the listener from the previously stored ChatManager, then fetches the manager of
	 * the current connection and attaches a fresh listener. Calling this again therefore leaves
	 * one listener from this class rather than stacking several on the same manager.
	 */
	public void setlistener()
	{
		if (chatManager!=null) {
			System.out.println("移除原有监听");
			chatManager.removeChatListener(chatManagerListener);
		}
		chatManager = XmppTool.getConnection().getChatManager();
		System.out.println(chatManager);
		chatManagerListener=new SingleChatListener();
		chatManager.addChatListener(chatManagerListener);
	}
	/**
	 * Private, so instances come only from getInstance; the DataBaseDataManager is looked up once
	 * here and reused for every message.
	 */
	private SingleChatTools(Context context2) {
		this.context = context2;
		dataBaseDataManager= DataBaseDataManager.getInstance(context);
	}

	private static SingleChatTools instance;

	/**
	 * Lazily creates the shared instance; the context passed on the first call is kept, and
	 * contexts passed later are ignored.
	 */
	public static SingleChatTools getInstance(Context context) 
	{
		if (instance == null) 
			instance = new SingleChatTools(context);
		 return instance;
	}


	/**
	 * Attaches a message listener to each chat the manager reports, whether the chat was opened
	 * locally or by an incoming message.
	 */
	class SingleChatListener implements ChatManagerListener 
	{

		@Override
		public void chatCreated(Chat chat, boolean able)
		{
			chat.addMessageListener(new MessageListener() 
			{
				
				@SuppressLint("SimpleDateFormat")
				@Override
				public void processMessage(Chat chat, Message message) 
				{

					System.out.print(message.toXML());

					// Any type other than normal (for example chat) is stored as a conversation
					// message; normal messages are only checked for room invitations below.
					if (!message.getType().toString().equals("normal")) 
					{
						ChatMSG chatMSG=new ChatMSG();
						// Drops the resource part of the sender JID, so "user@server/res" is
						// stored as "user@server".
						chatMSG.from=message.getFrom().split("/")[0];
						chatMSG.to=message.getTo();
						String msgbody=message.getBody();
						JSONObject msgJson = new JSONObject();
						// If the body is not JSON, the empty object is kept. The getString calls
						// below then throw and are caught, leaving body as it was before them and
						// info as the raw body.
						try {
							msgJson = new JSONObject(msgbody);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// packetID 中携带消息类型（Image/Voice/Plain）
						String bodytype = message.getPacketID();
						System.out.println(bodytype);
						chatMSG.msgtype=bodytype;
						chatMSG.type=message.getType().toString();
						chatMSG.user=IfeiluPreference.getInstance(context).getCurrentUser();
						chatMSG.info=msgbody;
						chatMSG.time=System.currentTimeMillis();
						// Image: body and info are set to the server-relative path first, so if
						// the download or decode fails the row still points at the remote image
						// rather than a local file.
						if ("Image".equals(bodytype)){
							try {
								String imgPath = msgJson.getString("imgPath");
								chatMSG.body=imgPath;
								chatMSG.info=imgPath;
								String url=HttpDataManager.getInstance(context).getDomainServerAddr()+"/"+imgPath;
								System.out.println("url-----"+url);
								InputStream is;

								URL Url;
								Url = new URL(url);
								is = Url.openStream();

								// Reads the whole response into memory in 1024-byte chunks; the
								// stream is closed in finally even if a read fails.
								ByteArrayOutputStream baos = new ByteArrayOutputStream();
								byte[] b = new byte[1024];
								try {
									while (true) {
										int len = is.read(b, 0, 1024);
										if (len == -1) {

											break;
										}
										baos.write(b, 0, len);
										baos.flush();
									}
								} finally {
									is.close();
								}
								byte[] bytes = baos.toByteArray();

								Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
								// decodeByteArray returns null for data it cannot decode; throwing
								// here skips writing the file and keeps body as the remote path.
								if (bitmap == null) {
									throw new IOException("bitmap decode failed");
								}


								File file = new File(Environment.getExternalStorageDirectory()+"/.Ifeilu");
								if (!file.exists()) {
									file.mkdirs();
								}
								File file1 = new File(Environment.getExternalStorageDirectory()+"/.Ifeilu"+"/photo");
								if (!file1.exists()) {
									file1.mkdirs();
								}
								// Named <user>_<millis>_small.png in .Ifeilu/photo. The bitmap is
								// re-encoded as PNG at quality 100 rather than saving the
								// downloaded bytes, and body switches to this local path only
								// after the write completes.
								String pathString=Environment.getExternalStorageDirectory()+"/.Ifeilu"+"/photo/"+IfeiluPreference.getInstance(context).getCurrentUser()+"_"+System.currentTimeMillis()+"_small.png";
								File bigCaptureFile=new File(pathString);

								BufferedOutputStream bbos =  new BufferedOutputStream(new FileOutputStream(bigCaptureFile));
								bitmap.compress(Bitmap.CompressFormat.PNG, 100, bbos);
								bbos.flush();
								bbos.close();
								chatMSG.body=pathString;
							}catch (IOException e){
								e.printStackTrace();
							}catch (Exception e){
								e.printStackTrace();
							}

						}else if ("Voice".equals(bodytype)){
							try {
								// Voice: the audio is streamed straight to an .amr file without
								// decoding. body and info are set to the local path only on
								// success, so on any failure body stays unset and info keeps the
								// raw JSON body.
								String voicep = msgJson.getString("voicePath");
								String url=HttpDataManager.getInstance(context).getDomainServerAddr()+"/"+voicep;
								System.out.println(url);
								File file = new File(Environment.getExternalStorageDirectory()+"/.Ifeilu");
								if (!file.exists()) {
									file.mkdirs();
								}
								File file1 = new File(Environment.getExternalStorageDirectory()+"/.Ifeilu"+"/voice");
								if (!file1.exists()) {
									file1.mkdirs();
								}
								String vpath=Environment.getExternalStorageDirectory()+"/.Ifeilu"+"/voice/"+IfeiluPreference.getInstance(context).getCurrentUser()+"_"+System.currentTimeMillis()+".amr";
								InputStream is=new URL(url).openConnection().getInputStream();
								byte[] bs=new byte[1024];
								OutputStream os=null;
								try {
									os=new FileOutputStream(vpath);
									int len;
									while((len=is.read(bs))!=-1){
										os.write(bs,0,len);
									}
								} finally {
									// Both streams are closed even when the copy fails; os is
									// still null if the file could not be opened.
									if (os!=null) {
										os.close();
									}
									is.close();
								}
								chatMSG.body=vpath;
								chatMSG.info=vpath;
							}catch (Exception e){
								e.printStackTrace();
							}

						}else if ("Plain".equals(bodytype)){
							try {
								// Plain text is taken from the "Plain" key; a missing key leaves
								// body unset.
								String Plain = msgJson.getString("Plain");
								chatMSG.body=Plain;
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}


						//只要收到聊天消息，就立即保存数据库
						dataBaseDataManager.saveChats(chatMSG,false,IfeiluPreference.getInstance(context).getCompany(IfeiluPreference.getInstance(context).getCurrentUser()),IfeiluPreference.getInstance(context).getCurrentUser());
						
					}else 
					{
						// A normal message whose XML mentions "invite" is taken as a room
						// invitation, and the sender's local part is used as the room name for
						// getRoomInfo and joinRoom.
						if (message.toXML().contains("invite"))
						{
							System.out.println("invite");
							final String name=message.getFrom().split("@")[0];
							System.out.println(name);
							// The HTTP lookup, database save and room join run on a new thread.
							// The early return below means no SingleChat broadcast is sent for
							// invitations.
							new Thread(new Runnable() {
								
								@Override
								public void run() {
									try 
									{
										String result=HttpDataManager.getInstance(context).getRoomInfo(IfeiluPreference.getInstance(context).getSessionId(), name);
										JSONObject jsonObject=new JSONObject(result);
										// A Room row is created only when the response has success
										// true and a data object holding subject and room; any
										// failure is printed and dropped.
										if (jsonObject.getBoolean("success")) 
										{
											Room room2=new Room();
											JSONObject data=new JSONObject(jsonObject.getString("data"));
											room2.user=IfeiluPreference.getInstance(context).getCurrentUser();
											room2.name=data.getString("subject");
											room2.JID=data.getString("room");
											dataBaseDataManager.saveRooms(room2);
											MultiChatTools.getInstance(context).joinRoom(room2.user, null, name);
											
											Intent intent=new Intent();
											intent.setAction("NewChat");
											intent.putExtra("ChatType", "NewRoom");
											intent.putExtra("ChatName", data.getString("subject"));
											context.sendBroadcast(intent);
										}
									}catch (XMPPException e){
										e.printStackTrace();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}).start();
							return;
							
						}
					}
					// Reached for every stored chat message and also for normal messages that are
					// not invitations, which are broadcast without being saved.
					Intent intent=new Intent();
					intent.setAction("NewChat");
					intent.putExtra("ChatType", "SingleChat");
					// ChatName is the card name looked up by the sender's local part, e.g. "user"
					// from "user@server/res".
					intent.putExtra("ChatName", dataBaseDataManager.getCardNameByPhone(message.getFrom().split("@")[0]));
					intent.putExtra("ChatMSG", dataBaseDataManager.getLastChatByOneToOne(IfeiluPreference.getInstance(context).getCurrentUser(), message.getTo(),message.getType().toString()));
					context.sendBroadcast(intent);
				}
				
			});
			
		}

	}


}
