/*
 * Shows a project's posts, each with its replies beneath, and lets the user delete posts and
 * replies or answer a reply. Row i binds map i of list and reply list i of clist. A delete runs
 * its HTTP call on a worker thread and reports back through handler. On success (88888) a worker
 * calls downLoadList to refresh the local database, and then 88889 runs getlist and
 * notifyDataSetChanged on the handler's thread. The two lists are cleared and refilled in place,
 * so the parent SimpleAdapter, which holds the same list, sees the new rows.
 */
package com.bravozo.ifeilu.ifeilu.adapter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.activity.project.AddDynamicActivity;
import com.bravozo.ifeilu.ifeilu.bean.ListTemp;
import com.bravozo.ifeilu.ifeilu.bean.TDynamic;
import com.bravozo.ifeilu.ifeilu.db.DataBaseDataManager;
import com.bravozo.ifeilu.ifeilu.util.HttpDataManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class DynamicAdapter extends SimpleAdapter {
	/**
	 * Top-level post maps; replaced by the constructor's list, which is also the one handed to
	 * SimpleAdapter.
	 */
	private List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
	/**
	 * Replies per post, kept parallel to list by index; it needs at least as many entries as list
	 * or getView fails.
	 */
	private List<List<HashMap<String, String>>> clist = new ArrayList<List<HashMap<String, String>>>();
	private Context context;
	private String cid;
	private String pid;
	private String sid;
	private String phone;
	/**
	 * Built with the no-argument constructor, so messages run on the thread that creates the
	 * adapter; list updates and toasts happen here, not on workers.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		// what is either a server fail_code (0, 1 and 2 get their own toasts) or one of the
		// adapter's own codes 77777, 88888 and 88889.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Toast.makeText(context, "未知错误", Toast.LENGTH_SHORT).show();
				break;
			case 1:
				Toast.makeText(context, "参数列表不正确", Toast.LENGTH_SHORT).show();
				break;
			case 2:
				Toast.makeText(context, "权限不足", Toast.LENGTH_SHORT).show();
				break;
			case 77777:
				Toast.makeText(context, "删除失败", Toast.LENGTH_SHORT).show();
				break;
			case 88888:// 删除成功，重新加载列表
				Toast.makeText(context, "删除成功", Toast.LENGTH_SHORT).show();
				// Download first so the local query sees the fresh rows. The query and the notify
				// then run together on the main thread.
				new Thread(new Runnable() {

					@Override
					public void run() {
						downLoadList();
						handler.sendEmptyMessage(88889);
					}
				}).start();
				break;
			case 88889:// 下载完毕，本地查询并刷新
				getlist();
				notifyDataSetChanged();
				break;
			// Any fail_code without its own case lands here.
			default:
				Toast.makeText(context, "操作失败", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	/**
	 * sid, cid and pid are sent to the server; phone identifies the user whose own posts may be
	 * deleted.
	 */
	public DynamicAdapter(Context context, List<HashMap<String, String>> list, String sid, String phone, String cid,
			String pid, List<List<HashMap<String, String>>> clist) {
		// Empty from/to arrays: SimpleAdapter only inflates dynamic_item, and getView binds every
		// field itself.
		super(context, list, R.layout.dynamic_item, new String[] {}, new int[] {});
		this.list = list;
		this.clist = clist;
		this.context = context;
		this.sid = sid;
		this.phone = phone;
		this.cid = cid;
		this.pid = pid;
	}

	@Override
	public int getCount() {
		// A null list gives an empty view rather than an exception.
		return list == null ? 0 : list.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		if (list != null) {
			final HashMap<String, String> map = list.get(position);
			// Replies for this post come from the parallel list at the same position.
			final List<HashMap<String, String>> mlist = clist.get(position);
			view = super.getView(position, convertView, parent);
			ViewHolder holder = null;
			// A fresh view gets a holder in its tag; a recycled view reuses it, so every field
			// below must be set or cleared on each call.
			if (convertView == null) {
				holder = new ViewHolder();
				holder.dynamic_name = (TextView) view.findViewById(R.id.dynamic_name);
				holder.dynamic_time = (TextView) view.findViewById(R.id.dynamic_time);
				holder.dynamic_content = (TextView) view.findViewById(R.id.dynamic_content);
				holder.dynamic_reply = (LinearLayout) view.findViewById(R.id.dynamic_reply);
				holder.dynamic_id = (TextView) view.findViewById(R.id.dynamic_id);
				holder.dynamic_del = (TextView) view.findViewById(R.id.dynamic_del);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final String mid = map.get("id");
			// Shadows the pid field: deletes and replies use the project id stored on this post.
			final String pid = map.get("projectId");
			holder.dynamic_id.setText(mid);
			holder.dynamic_name.setText(map.get("name"));
			// createDate must be a millisecond number string; TDynamic pads second values before
			// storage.
			long time = Long.parseLong(map.get("createDate"));
			Date date = new Date(time);
			Date datenow = new Date();
			// 按日历日期判断是否为今天
			SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd");
			String nowday = dayFormat.format(datenow);
			SimpleDateFormat format = null;
			// Both dates are formatted as yyyyMMdd, so only a same calendar day counts as today;
			// that shows HH:mm, while older posts show month and day.
			if (dayFormat.format(date).equals(nowday)) {
				format = new SimpleDateFormat("HH:mm");
			} else {
				format = new SimpleDateFormat("MM月dd日");
			}
			holder.dynamic_time.setText(format.format(date));
			holder.dynamic_content.setText(map.get("content"));
			// Only the current user's own posts get a delete button.
			if (map.get("phone").equals(phone)) {
				holder.dynamic_del.setVisibility(View.VISIBLE);
				holder.dynamic_del.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						new AlertDialog.Builder(context).setTitle("确定删除?").setPositiveButton("确定", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								new Thread(new Runnable() {

									@Override
									public void run() {
										try {
											String result = HttpDataManager.getInstance(context).deleteDynamic(sid,
													Integer.parseInt(pid), Integer.parseInt(mid));
											JSONObject json = new JSONObject(result);
											if (json.getBoolean("success")) {
												// 删除成功
												handler.sendEmptyMessage(88888);
											} else {
												// The server's code goes to handler as the message's
												// what, which picks the toast.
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
				// A recycled row may still show a button from another post, so it must be hidden.
				holder.dynamic_del.setVisibility(View.GONE);
			}
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// Drops reply views left from the post this row showed before.
			holder.dynamic_reply.removeAllViews();
			if (mlist == null || mlist.isEmpty()) {
				holder.dynamic_reply.setVisibility(View.GONE);
			} else {
				holder.dynamic_reply.setVisibility(View.VISIBLE);
				for (HashMap<String, String> hashMap : mlist) {
					String mContent = "";
					String mFor = "";
					TextView text = new TextView(context);
					// Underscores become spaces before the mention is split off.
					mContent = hashMap.get("content").replaceAll("_", " ");
					// Content starting with "@" and holding a space is split: "@Tom_hi" becomes
					// "@Tom hi", so mFor is "@Tom" and mContent is " hi".
					if (mContent.indexOf("@") == 0 && mContent.indexOf(" ") != -1) {
						mFor = mContent.substring(0, mContent.indexOf(" "));
						mContent = mContent.substring(mContent.indexOf(" "));
					}
					final String id = hashMap.get("id");
					// The author name plus colon is colored, and then the mention and text follow,
					// so the line shows "name:@Tom hi".
					text.setText(Html.fromHtml("<font color=#336699>" + hashMap.get("name") + ":" + "</font>" + mFor
							+ mContent));
					text.setBackgroundResource(R.drawable.item_bg);
					text.setLayoutParams(params);
					text.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(context, AddDynamicActivity.class);
							intent.putExtra("pid", pid);
							intent.putExtra("cid", cid);
							// parentId is the post's id, not the reply's, so the new reply hangs
							// under the same post.
							intent.putExtra("parentId", mid);
							intent.putExtra("phone", phone);
							intent.putExtra("sid", sid);
							// The text up to the first colon is the reply's author name, so the
							// editor opens prefilled with "@name ".
							intent.putExtra("text", "@" + ((TextView) v).getText().toString().split(":")[0] + " ");
							context.startActivity(intent);
						}
					});
					text.setOnLongClickListener(new View.OnLongClickListener() {

						@Override
						public boolean onLongClick(View v) {
							// A long press deletes this reply by its own id, with the same flow
							// and messages as deleting a post.
							new AlertDialog.Builder(context).setTitle("确定删除?").setPositiveButton("确定", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									new Thread(new Runnable() {

										@Override
										public void run() {
											try {
												String result = HttpDataManager.getInstance(context).deleteDynamic(
														sid, Integer.parseInt(pid), Integer.parseInt(id));
												JSONObject json = new JSONObject(result);
												if (json.getBoolean("success")) {
													// 删除成功
													handler.sendEmptyMessage(88888);
												} else {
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
							// Returning true consumes the long press, so the click handler does
							// not also fire.
							return true;
						}
					});
					holder.dynamic_reply.addView(text);
				}
			}
		}
		return view;
	};

	/**
	 * Caches the row's child views in the view tag, so findViewById runs only when a row is first
	 * inflated.
	 */
	private class ViewHolder {
		TextView dynamic_name = null;
		TextView dynamic_time = null;
		TextView dynamic_content = null;
		LinearLayout dynamic_reply = null;
		TextView dynamic_id = null;
		TextView dynamic_del = null;
	}

	/**
	 * Reloads this project's posts and replies from the local database into the existing lists; it
	 * touches adapter data, so callers run it on the handler's thread.
	 */
	public void getlist() {
		list.clear();
		ListTemp temp = DataBaseDataManager.getInstance(context).getAllDynamic(pid);
		list.addAll(temp.list);
		clist.clear();
		clist.addAll(temp.clist);

	}

	/**
	 * Makes a blocking HTTP request, so it runs on a worker thread; it saves the server's posts
	 * for this project into the database and does not touch the lists.
	 */
	public void downLoadList() {
		try {
			String result = HttpDataManager.getInstance(context).getAllDynamic(sid, Integer.parseInt(cid),
					Integer.parseInt(pid));
			JSONObject json = new JSONObject(result);
			if (json.getBoolean("success")) {
				// A data field of "null" still calls saveTDynamic, with a null list in place of
				// rows.
				if ("null".equals(json.getString("data")) || null == json.getString("data")) {
					DataBaseDataManager.getInstance(context).saveTDynamic(phone, null, pid);
				} else {
					ArrayList<ContentValues> list = new ArrayList<ContentValues>();
					JSONArray jsonArray = new JSONArray(json.getString("data"));
					for (int i = 0; i < jsonArray.length(); i++) {
						// 存储
						TDynamic tDynamic = TDynamic.fromJsonObject(phone, jsonArray.getJSONObject(i));
						// Each post is turned into database values, with seconds padded to
						// milliseconds on the way.
						list.add(tDynamic.toFixedContentValues4ifeilu(context));
					}
					DataBaseDataManager.getInstance(context).saveTDynamic(phone, list, pid);
				}
			} else {
				int fail_code = json.getInt("fail_code");
				// A server refusal is shown through handler; exceptions are only logged, and no
				// toast follows.
				handler.sendEmptyMessage(fail_code);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println(e.getMessage());
		}
	}
}
