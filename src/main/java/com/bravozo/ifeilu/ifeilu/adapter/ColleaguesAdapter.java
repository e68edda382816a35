/*
 * Binds a colleague feed to a list: each row shows one post from list, plus that post's replies
 * from the clist entry at the same index. getView fills a recycled row through ViewHolder. It
 * loads the avatar and any attached images with the shared ImageLoader, and turns known emoji
 * tokens into image spans. It also wires taps for profile, reply, image viewer, permission and
 * copy actions. Deletes run on a worker thread and report back through handler; on success,
 * getlist reloads both lists from the local database and redraws.
 */
package com.bravozo.ifeilu.ifeilu.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.activity.chat.RoomClient;
import com.bravozo.ifeilu.ifeilu.activity.colleague.AddColleaguesActivity;
import com.bravozo.ifeilu.ifeilu.activity.colleague.ColleageCompetenceActivity;
import com.bravozo.ifeilu.ifeilu.activity.colleague.ColleaguesTalkActivity;
import com.bravozo.ifeilu.ifeilu.activity.colleague.ShowImagesActivity;
import com.bravozo.ifeilu.ifeilu.activity.contact.PersonDetailActivity;
import com.bravozo.ifeilu.ifeilu.bean.ListTemp;
import com.bravozo.ifeilu.ifeilu.db.DataBaseDataManager;
import com.bravozo.ifeilu.ifeilu.util.DensityUtil;
import com.bravozo.ifeilu.ifeilu.util.HttpDataManager;
import com.bravozo.ifeilu.ifeilu.util.TimeUtil;
import com.bravozo.ifeilu.ifeilu.view.NoScrollGridView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ColleaguesAdapter extends SimpleAdapter {

	/**
	 * Post rows, one map per post with keys such as id, name, phone, createDate and content. It is
	 * the same object handed to SimpleAdapter's constructor, so it must be changed in place rather
	 * than reassigned.
	 */
	private List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
	/**
	 * Replies, kept parallel to list: clist.get(i) holds the reply maps for the post at
	 * list.get(i), so both must stay the same length.
	 */
	private List<List<HashMap<String, String>>> clist = new ArrayList<List<HashMap<String, String>>>();
	private Context context;
	private String sid, userPhone, cid, key;
	private HttpDataManager httpDataManager;
	private DataBaseDataManager dataBaseDataManager;
	private Activity mActivity;

	/**
	 * Side length in pixels given to every attached image cell, which makes each thumbnail square.
	 */
	private int imageWidth;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Codes 1 and 784 come straight from a server fail_code and get their own messages.
			case 1:
				Toast.makeText(context, "参数列表不正确", Toast.LENGTH_SHORT).show();
				break;
			// Sent by both delete paths after the server and the local database row are updated;
			// reloading here keeps the visible list in step with the database.
			case 88889:
				Toast.makeText(context, "删除成功", Toast.LENGTH_SHORT).show();
				getlist();
				break;
			case 784:
				Toast.makeText(context, "企业未找到", Toast.LENGTH_SHORT).show();
				break;

			// Any other server fail_code, and 77777 from a caught exception, land here as a
			// generic failure toast.
			default:
				Toast.makeText(context, "操作失败", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	public ColleaguesAdapter(Activity mActivity, Context context,
			List<HashMap<String, String>> list, String sid, String cid,
			String phone, String key,
			List<List<HashMap<String, String>>> clist, int imageWidth) {
		// The empty from and to arrays make SimpleAdapter only inflate colleagues_item and bind
		// nothing itself; getView fills every field.
		super(context, list, R.layout.colleagues_item, new String[] {}, new int[] {});
		this.list = list;
		this.context = context;
		this.sid = sid;
		this.cid = cid;
		this.userPhone = phone;
		this.key = key;
		this.clist = clist;
		httpDataManager = HttpDataManager.getInstance(context);
		dataBaseDataManager = DataBaseDataManager.getInstance(context);
		// Stored in the field declared below getView and shared with ImageAdapter, so avatars and
		// attachments go through one loader.
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(context));
		this.mActivity = mActivity;
		this.imageWidth = imageWidth;
	}

	@Override
	public int getCount() {
		// A null list counts as empty instead of failing.
		return list == null ? 0 : list.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View v = null;
		if (list != null) {

			final HashMap<String, String> map = list.get(position);
			// Reads the reply list at the same index, which relies on clist being at least as long
			// as list.
			final List<HashMap<String, String>> mlist = clist.get(position);
			// SimpleAdapter reuses convertView when it is given one, so v is then that same view
			// and its tag is the holder read below.
			v = super.getView(position, convertView, parent);
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				holder.talk_name = (TextView) v.findViewById(R.id.talk_name);
				holder.talk_time = (TextView) v.findViewById(R.id.talk_time);
				holder.talk_content = (TextView) v
						.findViewById(R.id.talk_content);
				holder.talk_id = (TextView) v.findViewById(R.id.talk_id);
				holder.talk_reply = (LinearLayout) v
						.findViewById(R.id.talk_reply);
				holder.talk_del = (TextView) v.findViewById(R.id.talk_del);
				holder.talk_head = (ImageView) v.findViewById(R.id.talk_head);
				holder.talk_images = (NoScrollGridView) v
						.findViewById(R.id.talk_images);
				holder.talk_re = (TextView) v.findViewById(R.id.talk_re);
				v.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final String mid = map.get("id");
			holder.talk_id.setText(mid);
			holder.talk_name.setText(map.get("name"));
			// Resets the avatar before the async load so a recycled row does not briefly show the
			// previous poster's picture.
			holder.talk_head.setImageResource(R.drawable.person_icon);
			final String mphone = map.get("phone");
			// Rounded corners use a 25dp radius converted to pixels. The same placeholder covers
			// loading, an empty URI and failure.
			DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.person_icon)
					.showImageForEmptyUri(R.drawable.person_icon)
					.showImageOnFail(R.drawable.person_icon)
					.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.imageScaleType(ImageScaleType.EXACTLY)
					.displayer(new RoundedBitmapDisplayer(DensityUtil.dip2px(context, 25)))
					.build();
			// The avatar URL is built from the poster's phone number on the domain server, so each
			// poster has one image per phone.
			String path = httpDataManager.getDomainServerAddr()
					+ "/ifeilu/image/appUserImg/" + mphone + ".png";
			imageLoader.displayImage(path, holder.talk_head, imageOptions,
					new SimpleImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							super.onLoadingStarted(imageUri, view);
						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
							super.onLoadingFailed(imageUri, view, failReason);
						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							super.onLoadingComplete(imageUri, view,
									loadedImage);
						}
					}, new ImageLoadingProgressListener() {
						@Override
						public void onProgressUpdate(String imageUri,
								View view, int current, int total) {
						}
					});

			final String phone = map.get("phone");
			holder.talk_head.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mActivity,
							PersonDetailActivity.class);
					// Looks up the card id from the local database using the viewer's phone, the
					// poster's phone and the company id, and passes it to the detail screen.
					String cardId = dataBaseDataManager.getCardIDByphoneNumAndCid(userPhone, phone, cid);
					intent.putExtra("id", cardId);
					intent.putExtra("key", key);
					mActivity.startActivity(intent);
					mActivity.overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
				}
			});

			final String timeString = map.get("createDate");
			// createDate must be numeric text holding a long; Long.parseLong throws on anything
			// else, including null.
			long time = Long
					.parseLong(timeString);
			holder.talk_time.setText(TimeUtil.getTimeinTalk(time));
			String content = map.get("content");
			// Cleared because the emoji loop below only appends, and a recycled row would
			// otherwise keep the old text.
			holder.talk_content.setText("");
			holder.talk_re.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					Intent intent = new Intent(context,
							AddColleaguesActivity.class);
					intent.putExtra("parentId", mid);
					intent.putExtra("time", timeString);
					intent.putExtra("sid", sid);
					intent.putExtra("cid", cid);
					intent.putExtra("key", key);
					// Started for a result with REPLY_COLLEAGUE so the hosting activity can react
					// when the reply screen closes.
					mActivity.startActivityForResult(intent,
							ColleaguesTalkActivity.REPLY_COLLEAGUE);
					mActivity.overridePendingTransition(R.anim.push_up,
							R.anim.no_animation);
				}
			});

			String msg;
			try {
				// The content is tried as JSON with type and textValue. If parsing fails or a key
				// is missing, the catch falls back to showing the raw content as text.
				JSONObject jsonObject = new JSONObject(content);
				String type = jsonObject.getString("type");
				msg = jsonObject.getString("textValue");
				if ("image".equals(type)) {
					holder.talk_content.setVisibility(View.VISIBLE);
					String images = jsonObject.getString("images");
					// An image post with an empty images field shows no grid; the text view is
					// still shown.
					holder.talk_images.setVisibility(images != null && !"".equals(images) ? View.VISIBLE : View.GONE);
					if (images != null && !"".equals(images)) {
						DisplayImageOptions options = new DisplayImageOptions.Builder()
								.showImageOnFail(R.drawable.card_photofail)
								.cacheInMemory(true).cacheOnDisk(true)
								.considerExifParams(true)
								.bitmapConfig(Bitmap.Config.RGB_565)
								.build();
						// Hides the text view when an image post has no caption, so only the grid
						// remains.
						if (msg == null || "".equals(msg)) {
							holder.talk_content.setVisibility(View.GONE);
						}
						// images holds a JSON array string of image URLs, copied into paths for
						// both the grid and the full-screen viewer.
						JSONArray array = new JSONArray(images);
						final ArrayList<String> paths = new ArrayList<String>();
						for (int i = 0; i < array.length(); i++) {
							paths.add(array.getString(i));
						}
						holder.talk_images.setAdapter(new ImageAdapter(paths,
								options));
						holder.talk_images
								.setOnItemClickListener(new AdapterView.OnItemClickListener() {
									@Override
									public void onItemClick(
											AdapterView<?> parent, View view,
											int position, long id) {
										Intent intent = new Intent(context,
												ShowImagesActivity.class);
										// The viewer gets every image of the post plus the tapped
										// index, so it can open at that picture.
										intent.putStringArrayListExtra("paths",
												paths);
										intent.putExtra("position", position);
										context.startActivity(intent);
										mActivity.overridePendingTransition(
												R.anim.push_up,
												R.anim.no_animation);
									}
								});
					}
				} else if ("text".equals(type)) {
					// A JSON type other than image or text leaves both views as the recycled row
					// had them.
					holder.talk_content.setVisibility(View.VISIBLE);
					holder.talk_images.setVisibility(View.GONE);
				}
			} catch (JSONException e) {
				msg = content;
				holder.talk_content.setVisibility(View.VISIBLE);
				holder.talk_images.setVisibility(View.GONE);
			}

			// replace known [emoji] tokens with image spans, append other characters as text
			if (msg != null) {
				for (int i = 0; i < msg.length(); i++) {
					String temp = msg.substring(i, msg.length());
					int s = temp.indexOf("[");
					int e = temp.indexOf("]");
					// s == 0 means the rest of the text starts with '['. e is measured from the
					// same start, so the token runs from i to i + e. Example: at i = 0 in
					// "[smile]ab", e = 6 and the token is "[smile]"; if known, i += 6 plus the
					// loop's increment resumes at 'a'.
					if (s == 0 && e != -1) {
						temp = temp.substring(s, e + 1);
						if (RoomClient.emoji1name.contains(temp)) {
							ImageSpan span = new ImageSpan(
									context,
									RoomClient.emoji1icon[RoomClient.emoji1name
											.indexOf(temp)]);
							SpannableString spanStr = new SpannableString(temp);
							spanStr.setSpan(span, 0, temp.length(),
									Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
							holder.talk_content.append(spanStr);
							i += e;
						} else {
							holder.talk_content
									.append(msg.substring(i, i + 1));
						}
					} else {
						holder.talk_content.append(msg.substring(i, i + 1));
					}
				}
			}
			// Taken after the emoji pass; each image span carries its token as text, so copying
			// yields tokens like "[smile]" rather than pictures.
			final String contenttemp = holder.talk_content.getText().toString();
			holder.talk_head.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// The permission menu appears only for other people's posts. The listener
					// returns true in both cases, so a long press on one's own avatar is consumed
					// without a menu.
					if (!mphone.equals(userPhone)) {
						final String[] items = { "设置同事圈权限" };
						new AlertDialog.Builder(context).setItems(items,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										switch (which) {
										case 0:
											Intent intent = new Intent(context,
													ColleageCompetenceActivity.class);
											intent.putExtra("cid", cid);
											intent.putExtra("phone", mphone);
											intent.putExtra("key", key);
											context.startActivity(intent);
											break;
										}
									}
								}).show();
					}
					return true;
				}
			});

			holder.talk_content.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					final String[] items = { "复制文本" };
					new AlertDialog.Builder(context).setItems(items,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									switch (which) {
									case 0:
										@SuppressWarnings("deprecation")
										ClipboardManager clip = (ClipboardManager) context
												.getSystemService(Context.CLIPBOARD_SERVICE);
										// Uses the ClipboardManager setText call, which is why the
										// deprecation warning is suppressed.
										clip.setText(contenttemp);
										break;
									}
								}
							}).show();
					return true;
				}
			});

			// The delete button is shown and wired only when the post's phone matches the
			// signed-in user's phone; otherwise it is hidden so a recycled row cannot keep an old
			// listener visible.
			if (map.get("phone").equals(userPhone)) {
				holder.talk_del.setVisibility(View.VISIBLE);
				holder.talk_del.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						new AlertDialog.Builder(context).setTitle("是否确定删除？")
								.setPositiveButton("确定", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// The network call runs off the main thread; the results
										// reach the UI only through handler messages.
										new Thread(new Runnable() {
											@Override
											public void run() {
												try {
													String result = HttpDataManager.getInstance(context).deleteColleaguesTalk(sid, Integer.parseInt(mid),key);
													JSONObject json = new JSONObject(result);
													// On success the local row is removed and
													// ColleaguesTalkActivity.limit is lowered by one
													// before the reload, so getlist asks the database
													// for one fewer talk.
													if(json.getBoolean("success")){
														DataBaseDataManager.getInstance(context).delColleaguesTalk(mid);
														ColleaguesTalkActivity.limit--;
														handler.sendEmptyMessage(88889);
													}else{
														int fail_code = json.getInt("fail_code");
														handler.sendEmptyMessage(fail_code);
													}
												} catch (NumberFormatException e) {
													e.printStackTrace();
												} catch (Exception e) {
													e.printStackTrace();
													handler.sendEmptyMessage(77777);
												}
											}
										}).start();
									}
								}).setNegativeButton("取消", null).show();
					}
				});
			} else {
				holder.talk_del.setVisibility(View.GONE);
			}

			LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// Removes reply views left over from a recycled row before any replies are added.
			holder.talk_reply.removeAllViews();
			if (mlist != null && !mlist.isEmpty()) {
				holder.talk_reply.setVisibility(View.VISIBLE);
				holder.talk_reply.removeAllViews();
				for (HashMap<String, String> hashMap : mlist) {
					TextView text = new TextView(context);
					text.setTextColor(Color.BLACK);
					// Underscores in a reply are shown as spaces. The result is then tried as
					// JSON, and textValue is used if present; otherwise the plain text stays.
					String mContent = hashMap.get("content").replaceAll("_", " ");
					String mFor = "";
					try {
						JSONObject jsonObject = new JSONObject(mContent);
						mContent = jsonObject.getString("textValue");
					} catch (JSONException e) {
					}
					// A reply starting with '@' and containing a space is split at the first
					// space. Example: "@Li hi" gives mFor "@Li" and mContent " hi", so the label
					// reads "name :@Li" followed by " hi".
					if (mContent.indexOf("@") == 0&& mContent.indexOf(" ")!=-1) {
						mFor = mContent.substring(0,mContent.indexOf(" "));
						mContent = mContent.substring(mContent.indexOf(" "));
					}
					// The reply's own id, used by the delete option below, unlike mid which is the
					// parent post.
					final String id = hashMap.get("id");
					// The author name is colored through an HTML font tag, and any @target is
					// appended right after the colon.
					text.setText(Html.fromHtml("<font color=#336699>"
							+ hashMap.get("name") + " :</font> "+mFor));
					if (mContent != null) {
						// Same emoji scan as for the post body, appending into the reply's own
						// TextView.
						for (int i = 0; i < mContent.length(); i++) {
							String temp = mContent
									.substring(i, mContent.length());
							int s = temp.indexOf("[");
							int e = temp.indexOf("]");
							if (s == 0 && e != -1) {
								temp = temp.substring(s, e + 1);
								if (RoomClient.emoji1name.contains(temp)) {
									ImageSpan span = new ImageSpan(
											context,
											RoomClient.emoji1icon[RoomClient.emoji1name
													.indexOf(temp)]);
									SpannableString spanStr = new SpannableString(
											temp);
									spanStr.setSpan(span, 0, temp.length(),
											Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
									text.append(spanStr);
									i += e;
								} else {
									text.append(mContent.substring(i, i + 1));
								}
							} else {
								text.append(mContent.substring(i, i + 1));
							}
						}
					}
					text.setBackgroundResource(R.drawable.item_bg);
					// One LayoutParams object is shared by all reply views in this row; each
					// stretches to the row's width.
					text.setLayoutParams(linearParams);
					text.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(final View v) {
							Intent intent = new Intent(context,
									AddColleaguesActivity.class);
							intent.putExtra("parentId", mid);
							intent.putExtra("sid", sid);
							intent.putExtra("cid", cid);
							intent.putExtra("key", key);
							intent.putExtra("time", timeString);
							// Prefills the reply with "@" plus everything before the first colon
							// in the shown text, which is the author name together with the space
							// before " :".
							intent.putExtra("text", "@"
									+ ((TextView) v).getText().toString()
											.split(":")[0] + " ");
							mActivity
									.startActivityForResult(
											intent,
											ColleaguesTalkActivity.REPLY_COLLEAGUE);
							mActivity.overridePendingTransition(
									R.anim.push_up, R.anim.no_animation);
						}
					});
					text.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(final View v) {
							// Computed when the menu opens so the "reply" option can prefill the
							// same "@name" text as a plain tap.
							final String text = ((TextView) v).getText()
									.toString().split(":")[0];
							final String[] items = { "回复", "删除" };
							new AlertDialog.Builder(context).setItems(items,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											switch (which) {
											case 0:
												Intent intent = new Intent(
														context,
														AddColleaguesActivity.class);
												intent.putExtra("parentId", mid);
												intent.putExtra("sid", sid);
												intent.putExtra("cid", cid);
												intent.putExtra("key", key);
												intent.putExtra("time",
														timeString);
												intent.putExtra("text", "@"
														+ text + " ");
												mActivity
														.startActivityForResult(
																intent,
																ColleaguesTalkActivity.REPLY_COLLEAGUE);
												mActivity.overridePendingTransition(
																R.anim.push_up,
																R.anim.no_animation);
												break;
											case 1:
												new Thread(new Runnable() {
													@Override
													public void run() {
														try {
															// A non-numeric id is only logged, so the user gets
															// no message. The reply's own id is deleted, not the
															// parent post's.
															String result = HttpDataManager.getInstance(context).deleteColleaguesTalk(sid, Integer.parseInt(id),key);
															JSONObject json = new JSONObject(result);
															if(json.getBoolean("success")){
																// The reply deletion sends the same success code as
																// a post deletion, so the list is reloaded, but
																// ColleaguesTalkActivity.limit is left unchanged.
																DataBaseDataManager.getInstance(context).delColleaguesTalk(id);
																handler.sendEmptyMessage(88889);
															}else{
																int fail_code = json.getInt("fail_code");
																handler.sendEmptyMessage(fail_code);
															}
														} catch (NumberFormatException e) {
															e.printStackTrace();
														} catch (Exception e) {
															e.printStackTrace();
															handler.sendEmptyMessage(77777);
														}
													}
												}).start();
												
												break;
											}
										}
									}).show();
							return true;
						}
					});
					holder.talk_reply.addView(text);
				}
			} else {
				holder.talk_reply.setVisibility(View.GONE);
			}
		}
		return v;
	}

	private ImageLoader imageLoader;

	/**
	 * Reloads from the local database instead of the server, using the company id and
	 * ColleaguesTalkActivity.limit as the row count. Both lists are cleared and refilled in place
	 * so SimpleAdapter keeps its reference and the two stay parallel, then notifyDataSetChanged
	 * redraws.
	 */
	public void getlist() {
		list.clear();
		ListTemp listTemp = DataBaseDataManager.getInstance(context).getTalks(
				cid, ColleaguesTalkActivity.limit);
		System.out.println(listTemp.list);
		list.addAll(listTemp.list);
		clist.clear();
		clist.addAll(listTemp.clist);
		notifyDataSetChanged();
	}

	/**
	 * Fills a post's image grid, one square cell per URL, loaded through the outer adapter's
	 * imageLoader with the options chosen in getView.
	 */
	public class ImageAdapter extends BaseAdapter {

		private DisplayImageOptions options;

		private ArrayList<String> imageUrls;

		private LayoutInflater inflater = LayoutInflater.from(context);

		ImageAdapter(ArrayList<String> imageUrls,
				DisplayImageOptions options) {
			this.imageUrls = imageUrls;
			this.options = options;

		}

		@Override
		public int getCount() {
			return imageUrls.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns null for every position; the grid's click handler works from the position
			// and the outer paths list instead.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			final GViewHolder gHolder;
			if (view == null) {
				view = inflater.inflate(R.layout.item_grid_image, parent, false);
				gHolder = new GViewHolder();
				assert view != null;
				gHolder.imageView = (ImageView) view.findViewById(R.id.image);
				gHolder.progressBar = (ProgressBar) view.findViewById(R.id.progress);
				view.setTag(gHolder);
			} else {
				gHolder = (GViewHolder) view.getTag();
			}

			// Each cell is forced to imageWidth by imageWidth pixels, whatever the picture's own
			// size.
			RelativeLayout.LayoutParams imagebtn_params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			imagebtn_params.width = imageWidth;
			imagebtn_params.height = imageWidth;
			gHolder.imageView.setLayoutParams(imagebtn_params);

			String path = imageUrls.get(position);
			final GViewHolder holder = gHolder;
			imageLoader.displayImage(path, gHolder.imageView, options,
					new SimpleImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							// The progress bar is reset and shown at each start because recycled
							// cells may still hold the last image's value.
							holder.progressBar.setProgress(0);
							holder.progressBar.setVisibility(View.VISIBLE);
						}

						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							holder.progressBar.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							holder.progressBar.setVisibility(View.GONE);
						}
					}, new ImageLoadingProgressListener() {
						@Override
						public void onProgressUpdate(String imageUri,
								View view, int current, int total) {
							// Shows progress as a percentage; for example, 512 of 2048 bytes gives
							// round(25.0) = 25.
							holder.progressBar.setProgress(Math
									.round(100.0f * current / total));
						}
					});

			return view;
		}

	}

	/**
	 * Caches a grid cell's image and progress bar so recycled cells skip findViewById.
	 */
	private class GViewHolder {
		ImageView imageView;
		ProgressBar progressBar;
	}

	/**
	 * Cached row views, stored as the row's tag when the row is first inflated and read back from
	 * convertView on reuse.
	 */
	private class ViewHolder {
		TextView talk_name = null;
		TextView talk_time = null;
		TextView talk_content = null;
		LinearLayout talk_reply = null;
		TextView talk_id = null;
		TextView talk_del = null;
		ImageView talk_head = null;
		NoScrollGridView talk_images = null;
		TextView talk_re = null;
	}

}
