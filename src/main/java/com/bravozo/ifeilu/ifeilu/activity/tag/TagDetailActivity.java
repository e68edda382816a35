/*
 * Shows one saved memo (tag) read from the local database by the tag_id extra. It renders the
 * memo's tag_content JSON as plain text, as text with a grid of remote images, or as a playable
 * voice clip, and shows the raw content when it is not valid JSON. For image memos it starts one
 * download thread per path that fills the shared static Bimp lists. clearBimp, called on cancel,
 * back and a successful delete, stops late downloads from writing there. Voice playback is driven
 * by mPlayer and the isStop flag, with a background loop posting frame codes to handler, which
 * also receives the result of the remote delete offered in the More menu.
 */
package com.bravozo.ifeilu.ifeilu.activity.tag;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.activity.colleague.ShowImagesActivity;
import com.bravozo.ifeilu.ifeilu.activity.contact.EditTagActivity;
import com.bravozo.ifeilu.ifeilu.activity.contact.PersonDetailActivity;
import com.bravozo.ifeilu.ifeilu.adapter.TagImageAdapter;
import com.bravozo.ifeilu.ifeilu.db.DataBaseDataManager;
import com.bravozo.ifeilu.ifeilu.util.Bimp;
import com.bravozo.ifeilu.ifeilu.util.DensityUtil;
import com.bravozo.ifeilu.ifeilu.util.HttpDataManager;
import com.bravozo.ifeilu.ifeilu.util.IfeiluPreference;
import com.bravozo.ifeilu.ifeilu.view.MyDialog;
import com.bravozo.ifeilu.ifeilu.view.NoScrollGridView;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 备忘详情
 * 
 */
public class TagDetailActivity extends FragmentActivity {

	private TextView tag_detail_tv;
	private NoScrollGridView tag_detail_gv;
	private Button tag_detail_cancel_btn;
	private LinearLayout tag_detail_voice;
	private ImageView tag_detail_voice_iv;
	private LinearLayout tag_detail_image;
	private TextView tag_detail_more_tv;
	private TextView tag_detail_title_tv;

	private DataBaseDataManager dataBaseDataManager;
	private IfeiluPreference mPreference;
	private DisplayMetrics dm;
	private int width;

	/**
	 * Taken from the tag_id intent extra; keys both the local lookup and the remote delete.
	 */
	private String tag_id;

	private TagImageAdapter adapter;
	private HttpDataManager httpDataManager;

	/**
	 * Row returned by getTagByID; the keys read are tag_markedname, tag_marked and tag_content.
	 */
	private HashMap<String, String> hashMap;
	private HashMap<String, String> card;
	/**
	 * Passed to the edit screen; it stays null for voice memos and when tag_content cannot be
	 * parsed.
	 */
	private String textValue;
	/**
	 * Stays null when tag_content is not JSON or has no type, which hides the edit option in the
	 * More menu.
	 */
	private String type;

	private String tag_name;// 本地备注名

	/**
	 * Non-null only while a clip is loaded, so the voice tap uses it as the play/stop toggle.
	 */
	private MediaPlayer mPlayer = null;
	// 控制线程,播放停止控制
	private Boolean isStop = false;
	// 图片状态已清空后,不再写入后台下载的图片
	private boolean bimpCleared = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tag_detail);

		// 计算图片详情时图片宽度
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		width = dm.widthPixels;
		// The pixel width goes through px2dip, has 30 subtracted, is divided by 3 and goes back
		// through dip2px. For example, a px2dip result of 360 gives (360 - 30) / 3 = 110 before
		// conversion back. The result is the cell width handed to TagImageAdapter.
		width = DensityUtil.dip2px(this,
				(DensityUtil.px2dip(this, width) - 30) / 3);

		dataBaseDataManager = DataBaseDataManager.getInstance(this);
		mPreference = IfeiluPreference.getInstance(this);
		httpDataManager = HttpDataManager.getInstance(this);

		tag_detail_tv = (TextView) findViewById(R.id.tag_detail_tv);
		tag_detail_gv = (NoScrollGridView) findViewById(R.id.tag_detail_gv);
		tag_detail_cancel_btn = (Button) findViewById(R.id.tag_detail_cancel_btn);
		tag_detail_voice = (LinearLayout) findViewById(R.id.tag_detail_voice);
		tag_detail_voice_iv = (ImageView) findViewById(R.id.tag_detail_voice_iv);
		tag_detail_image = (LinearLayout) findViewById(R.id.tag_detail_image);
		tag_detail_more_tv = (TextView) findViewById(R.id.tag_detail_more_tv);
		tag_detail_title_tv = (TextView) findViewById(R.id.tag_detail_title_tv);

		// Must be read before the database lookup below; the edit and delete actions reuse it.
		tag_id = getIntent().getStringExtra("tag_id");

		tag_detail_cancel_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clears the shared image state first, so downloads still running for this memo
				// stop adding to it.
				clearBimp();
				finish();
				overridePendingTransition(R.anim.push_right_in,
						R.anim.push_right_out);
			}
		});

		// Looked up for the current user. The title shows tag_markedname unless it is null, empty
		// or the literal text "null"; otherwise it shows tag_marked.
		hashMap = dataBaseDataManager.getTagByID(
				mPreference.getCurrentUser(), tag_id);
		tag_name = hashMap.get("tag_markedname");

		if (tag_name != null && !"null".equals(tag_name)
				&& !"".equals(tag_name))
			tag_detail_title_tv.setText(tag_name);
		else
			tag_detail_title_tv.setText(hashMap.get("tag_marked"));

		// The contact for tag_marked. Its id and key open PersonDetailActivity, so the title link
		// and the 详情 menu item are only added when id is non-empty.
		card = dataBaseDataManager.getCardIDAndKeyByphoneNum(hashMap
				.get("tag_marked"));

		if (card.get("id") != null && !"".equals(card.get("id"))) {
			tag_detail_title_tv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(TagDetailActivity.this,
							PersonDetailActivity.class);
					intent.putExtra("id", card.get("id"));
					intent.putExtra("key", card.get("key"));
					startActivity(intent);
					overridePendingTransition(R.anim.push_fragment_left_in,
							R.anim.push_fragment_left_out);
				}
			});
		}

		try {
			// The type field selects the layout: Plain and Image show textValue, Image also lists
			// imgPaths, and Voice uses voicePath. Any other type leaves the default layout, and a
			// JSONException falls to the catch.
			JSONObject jsonObject = new JSONObject(hashMap.get("tag_content"));

			type = jsonObject.getString("type");
			if ("Plain".equals(type)) {
				tag_detail_image.setVisibility(View.VISIBLE);
				tag_detail_voice.setVisibility(View.GONE);

				textValue = jsonObject.getString("textValue");

				tag_detail_tv.setText(textValue);
			} else if ("Image".equals(type)) {
				tag_detail_image.setVisibility(View.VISIBLE);
				tag_detail_voice.setVisibility(View.GONE);

				textValue = jsonObject.getString("textValue");
				tag_detail_tv.setText(textValue);

				String imagePaths = jsonObject.getString("imgPaths");
				System.out.println(imagePaths);
				ArrayList<HashMap<String, String>> arrayList = new ArrayList<HashMap<String, String>>();
				final ArrayList<String> paths = new ArrayList<String>();

				// imgPaths is a JSON array stored as a string, so it is read as text and parsed
				// again.
				JSONArray array = new JSONArray(imagePaths);
				// The shared Bimp state is reset before the downloads start, so only this memo's
				// images end up in it.
				Bimp.drr.clear();
				Bimp.bmp.clear();
				Bimp.max = 0;
				for (int i = 0; i < array.length(); i++) {
					HashMap<String, String> hashMap = new HashMap<String, String>();
					hashMap.put("imagePath", array.getString(i));

					final String path = array.getString(i);
					// Each relative path becomes domain + "/" + path; paths collects the same full
					// URLs, in array order, for the image viewer.
					final String url = httpDataManager.getDomainServerAddr()
							+ "/" + array.getString(i);
					paths.add(httpDataManager.getDomainServerAddr() + "/"
							+ array.getString(i));

					// 开启子线程获取网络图片
					new Thread(new Runnable() {

						@Override
						public void run() {
							try {
								URL aryURI = new URL(url);
								URLConnection conn = aryURI.openConnection();
								conn.connect();
								InputStream is = conn.getInputStream();

								Bitmap bitmap = BitmapFactory.decodeStream(is);
								// Entries are appended under the Bimp class lock in the order
								// downloads finish, so drr and bmp stay paired but may not follow
								// imgPaths order. Once bimpCleared is set nothing more is added,
								// and a failed download only prints its error.
								synchronized (Bimp.class) {
									if (!bimpCleared) {
										Bimp.bmp.add(bitmap);
										Bimp.drr.add(path);
										Bimp.max++;
									}
								}

								is.close();
							} catch (MalformedURLException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}).start();
					// The grid is built from the relative paths at once and does not wait for the
					// downloads.
					arrayList.add(hashMap);
				}

				adapter = new TagImageAdapter(this, arrayList, width);
				tag_detail_gv.setAdapter(adapter);
				tag_detail_gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Intent intent = new Intent(TagDetailActivity.this,
								ShowImagesActivity.class);
						// The viewer gets the full URL list and the tapped position, whatever has
						// finished downloading into Bimp.
						intent.putStringArrayListExtra("paths", paths);
						intent.putExtra("position", position);
						startActivity(intent);
						overridePendingTransition(R.anim.push_up,
								R.anim.no_animation);
					}
				});
			} else if ("Voice".equals(type)) {
				tag_detail_image.setVisibility(View.GONE);
				tag_detail_voice.setVisibility(View.VISIBLE);

				final String voicePath = HttpDataManager.getInstance(this)
						.getDomainServerAddr()
						+ "/"
						+ jsonObject.getString("voicePath");
				tag_detail_voice.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// A null mPlayer means nothing is loaded, so this tap starts playback; a
						// loaded player makes the tap stop it instead.
						if (mPlayer == null) {
							stopPlaying();
							// This must come after stopPlaying, because stopPlaying sets isStop to
							// true and would end the animation loop at once. It comes before
							// startPlaying so that a load error can still end the loop.
							isStop = false;
							startPlaying(voicePath);

							// 启动线程实现动画
							new Thread(new Runnable() {

								@Override
								public void run() {
									try {
										int temp = 0;
										// Cycles temp through 0, 1, 2, posting 10001, 10002, 10003
										// every 300 ms. When isStop turns true the loop ends and
										// 10000 sets the resting icon.
										while (!isStop) {
											temp = temp % 3;
											handler.sendEmptyMessage(10001
													+ temp);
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
							// Set before release so the animation loop ends on its next check.
							isStop = true;
							tag_detail_voice_iv
									.setImageResource(R.drawable.voice_left_icon);
							stopPlaying();
						}
					}
				});
			}

		} catch (JSONException e) {
			e.printStackTrace();

			// Content that is not valid JSON is shown as plain text.
			tag_detail_image.setVisibility(View.VISIBLE);
			tag_detail_voice.setVisibility(View.GONE);
			tag_detail_tv.setText(hashMap.get("tag_content"));
		}

		tag_detail_more_tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final MyDialog.Builder mbuilder = new MyDialog.Builder(TagDetailActivity.this);
				// These are static MyDialog fields, so the sizes stay in effect for later dialogs
				// built anywhere.
				MyDialog.buttonMinWidth = 300;
				MyDialog.buttonMinHeight = 50;

				// Editing is offered only for a known non-voice type. It passes textValue and
				// tag_id and finishes this screen rather than returning to it.
				if (type != null && !type.equals("Voice")) {
					mbuilder.addButton("编辑", 0, new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(TagDetailActivity.this,
									EditTagActivity.class);
							intent.putExtra("text", textValue);
							intent.putExtra("id", tag_id);
							startActivity(intent);
							overridePendingTransition(R.anim.push_up,
									R.anim.no_animation);
							finish();
							mbuilder.dismiss();
						}
					});
				}
				if (card.get("id") != null && !"".equals(card.get("id"))) {
					mbuilder.addButton("详情", 0, new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(TagDetailActivity.this,
									PersonDetailActivity.class);
							intent.putExtra("id", card.get("id"));
							intent.putExtra("key", card.get("key"));
							startActivity(intent);
							overridePendingTransition(
									R.anim.push_fragment_left_in,
									R.anim.push_fragment_left_out);
							mbuilder.dismiss();
						}
					});
				}
				// This button only asks for confirmation; the network call runs on its own thread
				// after 确定, and the menu is dismissed as soon as the confirmation dialog shows.
				mbuilder.addButton("删除", 0, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// 创建删除确认对话框
						AlertDialog deleteDialog = new AlertDialog.Builder(
								TagDetailActivity.this).create();
						// 设置对话框标题
						deleteDialog.setTitle("删除备忘");
						// 设置对话框消息
						deleteDialog.setMessage("确定删除该备忘?");
						// 添加选择按钮并注册监听
						deleteDialog.setButton("确定",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// 开启线程删除远程备忘
										new Thread(new Runnable() {

											@Override
											public void run() {
												try {
													// The delete result is reported through the handler:
													// 80000 for success, 40000 for failure. Network or
													// parse errors are also reported as failure.
													String result = httpDataManager
															.deleteOtherTag(
																	mPreference
																			.getSessionId(),
																	tag_id);
													JSONObject jsonObject = new JSONObject(
															result);
													if (jsonObject
															.getBoolean("success")) {
														handler.sendEmptyMessage(80000);
													} else {
														handler.sendEmptyMessage(40000);
													}
												} catch (Exception e) {
													e.printStackTrace();
													handler.sendEmptyMessage(40000);
												}
											}
										}).start();
									}
								});
						deleteDialog.setButton2("取消",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
									}
								});
						// 显示对话框
						deleteDialog.show();
						mbuilder.dismiss();
					}
				}).addButton(R.string.allcom_op_dialog_button4_str,
						0, null)
						.setDialogGravity(Gravity.BOTTOM, true, false).show();
			}
		});
	}

	/**
	 * Back clears the shared image state, finishes and plays the slide-out animation; false is
	 * returned for every key, back included.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			clearBimp();
			finish();
			overridePendingTransition(R.anim.push_right_in,
					R.anim.push_right_out);
		}
		return false;
	}

	/**
	 * Runs under the same Bimp class lock as the download threads, so no download can add an entry
	 * between the flag being set and the lists being emptied.
	 */
	private void clearBimp() {
		synchronized (Bimp.class) {
			bimpCleared = true;
			Bimp.drr.clear();
			Bimp.bmp.clear();
			Bimp.max = 0;
		}
	}

	/**
	 * Releases any loaded clip and sets isStop, which also ends a running animation loop.
	 */
	@Override
	protected void onDestroy() {
		stopPlaying();
		super.onDestroy();
	}

	/**
	 * prepare() runs synchronously on the calling thread, here the UI thread, while the clip at
	 * the URL loads. On IOException the player is released and a toast is shown.
	 */
	private void startPlaying(String path) {
		mPlayer = new MediaPlayer();
		try {
			mPlayer.setDataSource(path);
			mPlayer.prepare();
			mPlayer.start();
			// On completion stopPlaying nulls mPlayer, so the next tap plays the clip again from
			// the start.
			mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					stopPlaying();
				}
			});
		} catch (IOException e) {
			e.printStackTrace();
			stopPlaying();
			Toast.makeText(this, "文件错误", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Can be called when nothing is loaded. Nulling mPlayer is what makes the next voice tap start
	 * playback.
	 */
	private void stopPlaying() {
		isStop = true;
		if (mPlayer != null) {
			mPlayer.release();
		}
		mPlayer = null;
	}

	/**
	 * Created on the main thread with the default constructor, so it binds to that thread's looper
	 * and handleMessage runs there. Background threads post codes here instead of touching views
	 * themselves.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 80000 and 40000 come from the delete thread, and 10000 to 10003 from the voice
			// animation loop; other codes are ignored.
			switch (msg.what) {
			case 80000:
				// A successful delete leaves the screen the same way as cancel and back do.
				clearBimp();
				finish();
				overridePendingTransition(R.anim.push_right_in,
						R.anim.push_right_out);
				break;

			case 40000:
				Toast.makeText(TagDetailActivity.this, "删除失败",
						Toast.LENGTH_SHORT).show();
				break;

			case 10000:
				tag_detail_voice_iv
						.setImageResource(R.drawable.voice_right_icon);
				break;

			case 10001:
				tag_detail_voice_iv
						.setImageResource(R.drawable.voice_right_icon1);
				break;

			case 10002:
				tag_detail_voice_iv
						.setImageResource(R.drawable.voice_right_icon2);
				break;

			case 10003:
				tag_detail_voice_iv
						.setImageResource(R.drawable.voice_right_icon3);
				break;

			default:
				break;
			}
		}
	};
}
