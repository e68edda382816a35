/*
 * Composes and sends a text post to the colleague feed, or a reply to one post when the starting
 * intent carries parentId. onCreate reads the session, company, key, parent and time extras and
 * can prefill the editor from a text extra. The OK button starts a worker thread that wraps the
 * text as JSON, calls HttpDataManager and posts a result code to the handler. The handler runs on
 * the main thread, shows the outcome and, on success, returns RESULT_OK with the time extra before
 * closing.
 */
package com.bravozo.ifeilu.ifeilu.activity.colleague;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.util.HttpDataManager;

import org.json.JSONObject;

/**
 * 发表同事圈；带 parentId 时为回复该条同事圈
 */
public class AddColleaguesActivity extends Activity implements View.OnClickListener {

	private EditText add_colleagues_et;
	/**
	 * All five are copied from the starting intent in onCreate and read later by the worker
	 * thread; cid and parentId must hold decimal integers, since they are parsed before either
	 * request is made.
	 */
	private String sid, cid, key, parentId, time;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 88888 is the code the worker sends on success; any other code, a server fail_code or
			// 0 after an exception, falls to the failure toast and leaves the screen open.
			case 88888:
				Toast.makeText(AddColleaguesActivity.this, "发送成功", Toast.LENGTH_SHORT).show();
				// 回复时把原同事圈的时间带回，列表从该时间起重新加载
				Intent data = new Intent();
				data.putExtra("time", time);
				setResult(RESULT_OK, data);
				finish();
				overridePendingTransition(R.anim.no_animation, R.anim.push_down);
				break;
			default:
				Toast.makeText(AddColleaguesActivity.this, "发送失败", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_colleagues);
		sid = getIntent().getStringExtra("sid");
		cid = getIntent().getStringExtra("cid");
		key = getIntent().getStringExtra("key");
		parentId = getIntent().getStringExtra("parentId");
		time = getIntent().getStringExtra("time");
		add_colleagues_et = (EditText) findViewById(R.id.add_colleagues_et);
		((Button) findViewById(R.id.add_colleagues_back)).setOnClickListener(this);
		((Button) findViewById(R.id.add_colleagues_ok)).setOnClickListener(this);
		if (parentId != null) {
			((TextView) findViewById(R.id.add_colleagues_title)).setText("回复");
		}
		String text = getIntent().getStringExtra("text");
		if (text != null) {
			add_colleagues_et.setText(text);
			add_colleagues_et.setSelection(text.length());
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.add_colleagues_back:
			finish();
			overridePendingTransition(R.anim.no_animation, R.anim.push_down);
			break;
		case R.id.add_colleagues_ok:
			final String text = add_colleagues_et.getText().toString();
			// Whitespace-only input is rejected here, but the text that gets sent is the untrimmed
			// original.
			if (text.trim().length() == 0) {
				Toast.makeText(this, "请输入内容", Toast.LENGTH_SHORT).show();
				break;
			}
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// 内容格式与 ColleaguesAdapter 读取的一致：{"type":"text","textValue":...}
						JSONObject content = new JSONObject();
						content.put("type", "text");
						content.put("textValue", text);
						HttpDataManager http = HttpDataManager.getInstance(AddColleaguesActivity.this);
						String result;
						if (parentId != null) {
							result = http.addCReply(sid, content.toString(), Integer.parseInt(cid),
									Integer.parseInt(parentId), key);
						} else {
							result = http.addColleagues(sid, content.toString(), Integer.parseInt(cid), key);
						}
						JSONObject json = new JSONObject(result);
						if (json.getBoolean("success")) {
							handler.sendEmptyMessage(88888);
						} else {
							// optInt gives 0 when the reply has no fail_code, which still takes
							// the failure branch.
							handler.sendEmptyMessage(json.optInt("fail_code"));
						}
					} catch (Exception e) {
						// A non-numeric cid or parentId, a network error, or a reply that is not
						// JSON or lacks "success" all end here and are reported with code 0.
						e.printStackTrace();
						handler.sendEmptyMessage(0);
					}
				}
			}).start();
			break;
		default:
			break;
		}
	}
}
