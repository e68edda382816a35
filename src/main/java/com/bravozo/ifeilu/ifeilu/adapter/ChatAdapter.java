/*
 * Renders each row of a chat list from a cursor. A row goes on the right when its chat_user equals
 * chat_from and on the left otherwise, and shows either text with inline emoji images, a picture
 * decoded from a local file, or a voice icon. getView reads the previous and current cursor rows
 * to decide whether a time header shows, fills a cached ChatHolder, loads round avatars through
 * the ImageLoader singleton, and attaches click listeners. One MediaPlayer and the volatile isStop
 * flag are shared by all rows: startPlaying and stopPlaying manage the player, while a background
 * thread cycles the tapped row's voice icon until isStop turns true.
 */
package com.bravozo.ifeilu.ifeilu.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.activity.chat.RoomClient;
import com.bravozo.ifeilu.ifeilu.activity.chat.ShowPicActivity;
import com.bravozo.ifeilu.ifeilu.activity.contact.PersonDetailActivity;
import com.bravozo.ifeilu.ifeilu.db.DataBaseDataManager;
import com.bravozo.ifeilu.ifeilu.util.DensityUtil;
import com.bravozo.ifeilu.ifeilu.util.HttpDataManager;
import com.bravozo.ifeilu.ifeilu.util.IfeiluPreference;
import com.bravozo.ifeilu.ifeilu.util.TimeUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.IOException;

public class ChatAdapter extends SimpleCursorAdapter {
	private Context context = null;
	/**
	 * The same cursor the base adapter holds, kept here so getView can move it to neighbouring
	 * positions; swapCursor keeps it in step.
	 */
	private Cursor listMsg = null;
	/**
	 * Holder for the row being bound; getView resets and refills it on every call, so it is only
	 * meaningful during that call.
	 */
	private ChatHolder chatHolder = null;
	/**
	 * Player shared by every row; null means nothing is playing, which is what the click listeners
	 * test to choose between starting and stopping.
	 */
	private MediaPlayer mPlayer = null;
	/**
	 * Written on the UI thread and read by the icon animation thread, hence volatile; true ends
	 * the animation loop.
	 */
	private volatile Boolean isStop = false;
	/**
	 * chat_time of the row above, or 0 for the first row, used for the five-minute header rule.
	 */
	private long lasttime = 0;
	// 头像
	private ImageLoader imageLoader;
	private DisplayImageOptions options;

	public ChatAdapter(Context context, Cursor cursor) {
		// Empty from/to arrays mean the base class binds no columns; it only inflates
		// R.layout.formclient_chat and positions the cursor, while getView does all the binding.
		super(context, R.layout.formclient_chat, cursor, new String[] {},
				new int[] {}, 0);
		this.context = context;
		listMsg = cursor;
		// Avatars load through this singleton; the options below show person_icon on failure,
		// cache in memory and on disk, decode as RGB_565 and round corners with a 20 dp radius
		// converted to pixels.
		imageLoader = ImageLoader.getInstance();
		// 加载头像
		options = new DisplayImageOptions.Builder()
				.showImageOnFail(R.drawable.person_icon)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(
						new RoundedBitmapDisplayer(DensityUtil.dip2px(context,
								20f))).build();
		//初始化ImageLoader
		imageLoader.init(ImageLoaderConfiguration.createDefault(context));
		// Assigned here though declared at the end of the class; the avatar click listener uses it
		// to read the current user's key.
		mPreference = IfeiluPreference.getInstance(context);
	}

	@Override
	public Cursor swapCursor(Cursor newCursor) {
		// Updating listMsg before delegating keeps getCount and getView reading the new cursor;
		// super returns the previous one.
		listMsg = newCursor;
		return super.swapCursor(newCursor);
	}

	@Override
	public int getCount() {
		// A null cursor gives an empty list instead of a crash.
		return listMsg != null ? listMsg.getCount() : 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// super.getView moves the cursor to position and inflates a new row when convertView is
		// null; that row is used as convertView below.
		View view = super.getView(position, convertView, parent);
		chatHolder = null;
		// First use of a row: every child view is looked up once and stored in the tag so recycled
		// rows skip findViewById.
		if (convertView == null) {
			chatHolder = new ChatHolder();
			convertView = view;
			chatHolder.leftview = (LinearLayout) convertView
					.findViewById(R.id.left);
			chatHolder.rightview = (LinearLayout) convertView
					.findViewById(R.id.right);
			chatHolder.formclient_row_userid_l = (TextView) convertView
					.findViewById(R.id.formclient_row_userid_l);
			chatHolder.formclient_row_userid_r = (TextView) convertView
					.findViewById(R.id.formclient_row_userid_r);
			chatHolder.formclient_row_date_l = (TextView) convertView
					.findViewById(R.id.formclient_row_date_l);
			chatHolder.formclient_row_date_r = (TextView) convertView
					.findViewById(R.id.formclient_row_date_r);
			chatHolder.formclient_row_date = (TextView) convertView
					.findViewById(R.id.formclient_row_date);
			chatHolder.formclient_row_msg_l = (TextView) convertView
					.findViewById(R.id.formclient_row_msg_l);
			chatHolder.formclient_row_msg_r = (TextView) convertView
					.findViewById(R.id.formclient_row_msg_r);
			chatHolder.formclient_row_msg_l_voice = (ImageView) convertView
					.findViewById(R.id.formclient_row_msg_l_voice);
			chatHolder.formclient_row_msg_r_voice = (ImageView) convertView
					.findViewById(R.id.formclient_row_msg_r_voice);
			chatHolder.formclient_row_msg_l_img = (ImageView) convertView
					.findViewById(R.id.formclient_row_msg_l_img);
			chatHolder.formclient_row_msg_r_img = (ImageView) convertView
					.findViewById(R.id.formclient_row_msg_r_img);
			chatHolder.formclient_type = (TextView) convertView.findViewById(R.id.formclient_type);
			chatHolder.formclient_path = (TextView) convertView.findViewById(R.id.formclient_path);
			chatHolder.formclient_info = (TextView) convertView.findViewById(R.id.formclient_info);
			chatHolder.formclient_row_msg_r_head = (ImageView) convertView.findViewById(R.id.formclient_row_msg_r_head);
			chatHolder.formclient_row_msg_l_head = (ImageView) convertView.findViewById(R.id.formclient_row_msg_l_head);
			chatHolder.formclient_row_msg_l_ll = (LinearLayout) convertView.findViewById(R.id.formclient_row_msg_l_ll);
			chatHolder.formclient_row_msg_r_ll = (LinearLayout) convertView.findViewById(R.id.formclient_row_msg_r_ll);
			
			convertView.setTag(chatHolder);
		} else {
			chatHolder = (ChatHolder) convertView.getTag();
		}
		
		// Position 0 compares against 0, so its header shows; other rows read chat_time from the
		// row above. Example: previous 1,000,000 and current 1,200,000 differ by 200,000 ms, under
		// 300,000, so the header is hidden.
		if (position == 0) {
			lasttime = 0;
		} else {
			listMsg.moveToPosition(position - 1);
			lasttime = Long.parseLong(listMsg.getString(listMsg
					.getColumnIndex("chat_time")));
		}
		// The cursor must be moved back to this row after reading the previous one; every read
		// below depends on it.
		listMsg.moveToPosition(position);
		long time = Long.parseLong(listMsg.getString(listMsg
				.getColumnIndex("chat_time")));
		String timeShow = TimeUtil.getTimeinChat(time);
		chatHolder.formclient_row_date.setText(timeShow);
		// 与上一条消息间隔不足5分钟时不显示时间
		if ((time - lasttime) < 300000L) {
			chatHolder.formclient_row_date.setVisibility(View.GONE);
		} else {
			chatHolder.formclient_row_date.setVisibility(View.VISIBLE);
		}
		
		// formclient_type and formclient_path receive the raw chat_msgtype and chat_body of this
		// row.
		chatHolder.formclient_type.setText(listMsg.getString(listMsg
				.getColumnIndex("chat_msgtype")));
		
		chatHolder.formclient_path.setText(listMsg.getString(listMsg
				.getColumnIndex("chat_body")));
		
		// A message whose chat_user matches chat_from is laid out on the right; all others go on
		// the left.
		if (listMsg.getString(listMsg.getColumnIndex("chat_user"))
				.equals(listMsg.getString(listMsg
						.getColumnIndex("chat_from")))) {
			chatHolder.leftview.setVisibility(View.GONE);
			chatHolder.rightview.setVisibility(View.VISIBLE);
			// The name and date labels of the right side are filled and then hidden; only the
			// shared header above shows a time.
			chatHolder.formclient_row_userid_r.setText("我");
			chatHolder.formclient_row_userid_r.setVisibility(View.GONE);
			chatHolder.formclient_row_date_r.setText(timeShow);
			chatHolder.formclient_row_date_r.setVisibility(View.GONE);
			// The listener sits on the message container, so taps on the text, picture or voice
			// icon all reach it.
			chatHolder.formclient_row_msg_r_ll.setOnClickListener(new View.OnClickListener() {
					// These fields are set when the listener is built, while the cursor still sits
					// at this row; reading the cursor at click time would give whatever row it was
					// last moved to.
					String textpath = listMsg
						.getString(listMsg
								.getColumnIndex("chat_info"));
					String type = listMsg
						.getString((listMsg
								.getColumnIndex("chat_msgtype")));
					@SuppressLint("HandlerLeak")
					@Override
					public void onClick(final View mView) {
						System.out.println("textpath----" + textpath + ";;"
								+ type);
						// Voice: a tap starts playback only when no player exists; while any row
						// plays, a tap on any voice row stops it.
						if ("Voice".equals(type)) {
							if (mPlayer == null) {
								System.out.println(textpath);
								
								stopPlaying();
								// Reset after stopPlaying, which sets isStop to true, and before
								// startPlaying, so a failed start sets it back to true and the
								// animation loop below ends.
								isStop = false;
								startPlaying(textpath);
								// A Handler built without a Looper binds to the thread running
								// onClick, the UI thread, so the worker can change the icon
								// through it. Message 10000 restores the idle icon; 10001 to 10003
								// show the three animation frames.
								final Handler handler = new Handler() {
	
									@Override
									public void handleMessage(Message msg) {
										switch (msg.what) {
										case 10000:
											ImageView vcimg1 = (ImageView) mView
													.findViewById(R.id.formclient_row_msg_r_voice);
											vcimg1.setImageResource(R.drawable.voice_left_icon);
											break;
	
										case 10001:
											ImageView vcimg2 = (ImageView) mView
													.findViewById(R.id.formclient_row_msg_r_voice);
											vcimg2.setImageResource(R.drawable.voice_left_icon1);
											break;
	
										case 10002:
											ImageView vcimg3 = (ImageView) mView
													.findViewById(R.id.formclient_row_msg_r_voice);
											vcimg3.setImageResource(R.drawable.voice_left_icon2);
											break;
	
										case 10003:
											ImageView vcimg4 = (ImageView) mView
													.findViewById(R.id.formclient_row_msg_r_voice);
											vcimg4.setImageResource(R.drawable.voice_left_icon3);
											break;
										default:
											break;
										}
									}
								};
	
								// The worker posts a frame every 300 ms: temp runs 0, 1, 2 and
								// wraps to 0 through temp %= 3, giving 10001, 10002, 10003, 10001
								// and so on. When stopPlaying sets isStop, on completion, a failed
								// start or a second tap, the loop ends and 10000 resets the icon.
								new Thread(new Runnable() {
	
									@Override
									public void run() {
										int temp = 0;
										try {
											while (!isStop) {
												temp %= 3;
												handler.sendEmptyMessage(temp + 10001);
												Thread.sleep(300);
												temp++;
											}
											handler.sendEmptyMessage(10000);
	
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}
								}).start();
							} else {
								// Setting isStop lets the running animation thread leave its loop;
								// the tapped view's icon is reset here at once.
								isStop = true;
								ImageView mv = (ImageView) mView
										.findViewById(R.id.formclient_row_msg_r_voice);
								mv.setImageResource(R.drawable.voice_left_icon);
								stopPlaying();
							}
						}else if("Image".equals(type)){
							// Image: the chat_info value captured above is handed to
							// ShowPicActivity as picPath.
							Intent intent = new Intent(context, ShowPicActivity.class);
							intent.putExtra("picPath", textpath);
							context.startActivity(intent);
						}
	
					}
				});
			
			// 头像
			String url = HttpDataManager.getInstance(context)
					.getDomainServerAddr()
					+ "/"
					+ "ifeilu/image/appUserImg/"
					+ IfeiluPreference.getInstance(context).getCurrentUser()
					+ ".png";
			// The own avatar URL is named after the current user from IfeiluPreference; the
			// listener and progress callbacks are empty, and a failed load shows person_icon
			// through the options.
			imageLoader.displayImage(url,
					chatHolder.formclient_row_msg_r_head, options,
					new SimpleImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {

						}

						@Override
						public void onLoadingFailed(String imageUri,
								View view, FailReason failReason) {

						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {

						}
					}, new ImageLoadingProgressListener() {
						@Override
						public void onProgressUpdate(String imageUri,
								View view, int current, int total) {

						}
					});
			// chat_body is decoded as a file path for Image rows and scanned for emoji tokens for
			// text rows.
			String msg = listMsg.getString(listMsg
					.getColumnIndex("chat_body"));
			//图片
			if("Image".equals(listMsg.getString(listMsg
					.getColumnIndex("chat_msgtype")))){
				// For pictures chat_info goes to formclient_info, while chat_body is the file that
				// gets decoded.
				chatHolder.formclient_info.setText(listMsg.getString(listMsg
				.getColumnIndex("chat_info")));
				chatHolder.formclient_row_msg_r_img.setVisibility(View.VISIBLE);
				chatHolder.formclient_row_msg_r_voice.setVisibility(View.GONE);
				chatHolder.formclient_row_msg_r.setVisibility(View.GONE);
				
				// When the file cannot be decoded, the image view is cleared.
				Bitmap bitmap = BitmapFactory.decodeFile(msg);
				System.out.println(msg);
				if (bitmap != null) {
					chatHolder.formclient_row_msg_r_img
							.setImageBitmap(bitmap);
				} else {
					chatHolder.formclient_row_msg_r_img.setImageDrawable(null);
				}
			}
			//录音
			else if("Voice".equals(listMsg.getString(listMsg
					.getColumnIndex("chat_msgtype")))){
				chatHolder.formclient_info.setText(listMsg.getString(listMsg
						.getColumnIndex("chat_body")));
				chatHolder.formclient_row_msg_r.setVisibility(View.GONE);
				chatHolder.formclient_row_msg_r_img.setVisibility(View.GONE);
				chatHolder.formclient_row_msg_r_voice.setVisibility(View.VISIBLE);
				// The idle icon is set so a recycled row does not keep an animation frame from an
				// earlier message.
				chatHolder.formclient_row_msg_r_voice.setImageResource(R.drawable.voice_left_icon);
			}
			//文本信息
			else{
				chatHolder.formclient_row_msg_r.setVisibility(View.VISIBLE);
				chatHolder.formclient_row_msg_r_img.setVisibility(View.GONE);
				chatHolder.formclient_row_msg_r_voice.setVisibility(View.GONE);
				if(msg != null){
					// Cleared first because the loop below only appends, and a recycled row still
					// holds its old text.
					chatHolder.formclient_row_msg_r.setText("");
					for (int i = 0; i < msg.length(); i++) {
						SpannableString spanStr;
						ImageSpan span;
						// At each index the rest of the message is checked: if it starts with "["
						// and has a later "]", the bracketed token is looked up in
						// RoomClient.emoji1name and, when found, replaced by the icon at the same
						// index in emoji1icon.
						String temp = msg.substring(i, msg.length());
						int s = temp.indexOf("[");
						int e = temp.indexOf("]");
						if (s == 0 && e != -1) {
							temp = temp.substring(s, e + 1);
							if (RoomClient.emoji1name.contains(temp)) {
								span = new ImageSpan(context,
										RoomClient.emoji1icon[RoomClient.emoji1name
												.indexOf(temp)]);
								spanStr = new SpannableString(temp);
								spanStr.setSpan(span, 0, temp.length(),
										Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
								chatHolder.formclient_row_msg_r.append(spanStr);
								// e is the offset of "]" inside the rest, so i + e lands on "]"
								// and the loop's i++ moves past it. Example: at i = 1 with rest
								// "[xy]b", e = 3, i becomes 4, then 5, the "b".
								i = i + e;
								continue;
							}
						}
						// Any other character, including a "[" that does not start a listed token,
						// is appended alone.
						chatHolder.formclient_row_msg_r.append(msg.substring(i, i+1));
					}
				}
			}
			
		} else {
			// The sender name from chat_name and the date are filled into the left labels and then
			// hidden, as on the right side.
			chatHolder.leftview.setVisibility(View.VISIBLE);
			chatHolder.rightview.setVisibility(View.GONE);
			chatHolder.formclient_row_userid_l.setText(listMsg
					.getString(listMsg.getColumnIndex("chat_name")));
			chatHolder.formclient_row_userid_l.setVisibility(View.GONE);
			chatHolder.formclient_row_date_l.setText(timeShow);
			chatHolder.formclient_row_date_l.setVisibility(View.GONE);
			// 聊天内容监听（语音点击）/聊天内容图片点击
			chatHolder.formclient_row_msg_l_ll.setOnClickListener(new View.OnClickListener() {
				// Captured at build time, for the same reason as on the right side.
				String textpath = listMsg
						.getString(listMsg
								.getColumnIndex("chat_info"));
				String type = listMsg
					.getString((listMsg
							.getColumnIndex("chat_msgtype")));
				@SuppressLint("HandlerLeak")
				@Override
				public void onClick(final View mView) {
					System.out.println("textpath----" + textpath + ";;"
							+ type);
					if ("Voice".equals(type)) {
						if (mPlayer == null) {
							System.out.println(textpath);
							
							stopPlaying();
							// Reset between stopPlaying and startPlaying so only a failed start
							// ends the animation right away.
							isStop = false;
							startPlaying(textpath);
							// Same frame scheme as the right side, but drawing the
							// voice_right_icon drawables on the left voice view.
							final Handler handler = new Handler() {

								@Override
								public void handleMessage(Message msg) {
									switch (msg.what) {
									case 10000:
										ImageView vcimg1 = (ImageView) mView
												.findViewById(R.id.formclient_row_msg_l_voice);
										vcimg1.setImageResource(R.drawable.voice_right_icon);
										break;

									case 10001:
										ImageView vcimg2 = (ImageView) mView
												.findViewById(R.id.formclient_row_msg_l_voice);
										vcimg2.setImageResource(R.drawable.voice_right_icon1);
										break;

									case 10002:
										ImageView vcimg3 = (ImageView) mView
												.findViewById(R.id.formclient_row_msg_l_voice);
										vcimg3.setImageResource(R.drawable.voice_right_icon2);
										break;

									case 10003:
										ImageView vcimg4 = (ImageView) mView
												.findViewById(R.id.formclient_row_msg_l_voice);
										vcimg4.setImageResource(R.drawable.voice_right_icon3);
										break;
									default:
										break;
									}
								}
							};

							new Thread(new Runnable() {

								@Override
								public void run() {
									int temp = 0;
									try {
										while (!isStop) {
											temp %= 3;
											handler.sendEmptyMessage(temp + 10001);
											Thread.sleep(300);
											temp++;
										}
										handler.sendEmptyMessage(10000);

									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
							}).start();
						} else {
							isStop = true;
							ImageView mv = (ImageView) mView
									.findViewById(R.id.formclient_row_msg_l_voice);
							mv.setImageResource(R.drawable.voice_right_icon);
							stopPlaying();
						}
					}else if("Image".equals(type)){
						Intent intent = new Intent(context, ShowPicActivity.class);
						intent.putExtra("picPath", textpath);
						context.startActivity(intent);
					}

				}
			});
			

			// 头像
			String phone = listMsg
					.getString(listMsg.getColumnIndex("chat_from"))
					.split("@")[0];
			// The sender's id is chat_from up to the first "@", e.g. "abc@host" gives "abc"; it
			// names the avatar file and is the key for the detail lookup.
			String url = HttpDataManager.getInstance(context)
					.getDomainServerAddr()
					+ "/"
					+ "ifeilu/image/appUserImg/"
					+ phone
					+ ".png";
			imageLoader.displayImage(url,
					chatHolder.formclient_row_msg_l_head, options,
					new SimpleImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {

						}

						@Override
						public void onLoadingFailed(String imageUri,
								View view, FailReason failReason) {

						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {

						}
					}, new ImageLoadingProgressListener() {
						@Override
						public void onProgressUpdate(String imageUri,
								View view, int current, int total) {

						}
					});
			// A tap looks up the card id for this sender; when the lookup returns an empty string
			// nothing opens, otherwise the id and the current user's key are passed to
			// PersonDetailActivity.
			chatHolder.formclient_row_msg_l_head.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, PersonDetailActivity.class);
					String cardid = DataBaseDataManager.getInstance(context).getCardIDByphoneNum(phone);
					if (!"".equals(cardid)) {
						intent.putExtra("id", cardid);
						intent.putExtra("key", mPreference.getKey(mPreference.getCurrentUser()));
						context.startActivity(intent);
					}
				}
			});
			// As on the right side, a file path for pictures and the text for text messages.
			String msg = listMsg.getString(listMsg
					.getColumnIndex("chat_body"));
			
			//图片
			if("Image".equals(listMsg.getString(listMsg
					.getColumnIndex("chat_msgtype")))){
				chatHolder.formclient_info.setText(listMsg.getString(listMsg
				.getColumnIndex("chat_info")));
				chatHolder.formclient_row_msg_l_img.setVisibility(View.VISIBLE);
				chatHolder.formclient_row_msg_l_voice.setVisibility(View.GONE);
				chatHolder.formclient_row_msg_l.setVisibility(View.GONE);
				// The file is decoded on the UI thread each time the row is bound; a file that
				// cannot be decoded clears the view.
				Bitmap bitmap = BitmapFactory.decodeFile(msg);
				if (bitmap != null) {
					chatHolder.formclient_row_msg_l_img
							.setImageBitmap(bitmap);
				} else {
					chatHolder.formclient_row_msg_l_img.setImageDrawable(null);
				}
			}
			
			//录音
			else if("Voice".equals(listMsg.getString(listMsg
					.getColumnIndex("chat_msgtype")))){
				chatHolder.formclient_info.setText(listMsg.getString(listMsg
						.getColumnIndex("chat_body")));
				chatHolder.formclient_row_msg_l.setVisibility(View.GONE);
				chatHolder.formclient_row_msg_l_voice.setVisibility(View.VISIBLE);
				chatHolder.formclient_row_msg_l_img.setVisibility(View.GONE);
				// The idle icon is set so a recycled row does not keep an animation frame.
				chatHolder.formclient_row_msg_l_voice.setImageResource(R.drawable.voice_right_icon);
			}
			//文本信息
			else {
				chatHolder.formclient_row_msg_l.setVisibility(View.VISIBLE);
				chatHolder.formclient_row_msg_l_img.setVisibility(View.GONE);
				chatHolder.formclient_row_msg_l_voice.setVisibility(View.GONE);
				if(msg != null){
					chatHolder.formclient_row_msg_l.setText("");
					// Same emoji scan as the right side: a listed "[...]" token becomes an
					// ImageSpan, everything else is appended one character at a time.
					for (int i = 0; i < msg.length(); i++) {
						SpannableString spanStr;
						ImageSpan span;
						String temp = msg.substring(i, msg.length());
						int s = temp.indexOf("[");
						int e = temp.indexOf("]");
						if (s == 0 && e != -1) {
							temp = temp.substring(s, e + 1);
							if (RoomClient.emoji1name.contains(temp)) {
								span = new ImageSpan(context,
										RoomClient.emoji1icon[RoomClient.emoji1name
												.indexOf(temp)]);
								spanStr = new SpannableString(temp);
								spanStr.setSpan(span, 0, temp.length(),
										Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
								chatHolder.formclient_row_msg_l.append(spanStr);
								i = i + e ;
								continue;
							}
						}
						chatHolder.formclient_row_msg_l.append(msg.substring(i, i+1));
					}
				}
			}
		}
		// Returned whether freshly inflated or recycled; the tag always holds its ChatHolder.
		return convertView;
	}
	
	/**
	 * 播放语音
	 */
	private void startPlaying(String path) {
		// A new player per start; prepare blocks until the source is ready, so a slow source
		// delays the UI thread.
		mPlayer = new MediaPlayer();
		try {
			mPlayer.setDataSource(path);
			mPlayer.prepare();
			mPlayer.start();
			// On completion stopPlaying sets isStop, which ends the animation loop, and clears
			// mPlayer so the next tap starts again.
			mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					stopPlaying();
				}
			});
		} catch (IOException e) {
			e.printStackTrace();
			// After an IOException the player is released and isStop set, so the animation started
			// by the listener stops, and a short error toast is shown.
			stopPlaying();
			Toast.makeText(context, "文件错误", Toast.LENGTH_SHORT).show();
		}
	}

	private void stopPlaying() {
		// isStop is set even when nothing plays, which is why the click listeners set it back to
		// false after calling this.
		isStop = true;
		if (mPlayer != null) {
			mPlayer.release();
		}
		// Clearing the field is what lets the next tap start playback again.
		mPlayer = null;
	}

	/**
	 * Caches the child views of one chat row in its tag. Both left and right views exist in every
	 * row, and getView hides one side and, within the shown side, shows just one of text, picture
	 * or voice.
	 */
	class ChatHolder {
		LinearLayout leftview = null; // 左侧窗口
		LinearLayout rightview = null; // 右侧窗口
		TextView formclient_row_userid_l = null; // 用户ID
		TextView formclient_row_userid_r = null; // 用户ID
		TextView formclient_row_date_l = null; // 聊天时间
		TextView formclient_row_date_r = null; // 聊天时间
		TextView formclient_row_msg_l = null; // 聊天内容
		TextView formclient_row_msg_r = null; // 聊天内容
		ImageView formclient_row_msg_l_voice = null; // 聊天内容语音左侧
		ImageView formclient_row_msg_r_voice = null; // 聊天内容语音右侧
		ImageView formclient_row_msg_l_img = null; // 聊天内容图像左侧
		ImageView formclient_row_msg_r_img = null; // 聊天内容图像右侧
		TextView formclient_type = null;//聊天内容类型
		TextView formclient_path = null;//聊天内容路径
		TextView formclient_info = null;//聊天内容描述
		
		ImageView formclient_row_msg_r_head = null; // 右侧头像
		ImageView formclient_row_msg_l_head = null; // 左侧头像
		
		LinearLayout formclient_row_msg_l_ll = null; // 聊天内容左侧
		LinearLayout formclient_row_msg_r_ll = null; // 聊天内容右侧
		
		TextView formclient_row_date = null; // 聊天时间
	}
	// 个人信息接口
	private IfeiluPreference mPreference;
}
