/*
 * Adds a text tag to another user's phone number, reusing the add-colleague layout with its own
 * title. The markedphone and markedName extras identify the target. Pressing OK rejects blank
 * input, then a worker thread wraps the text as {"type":"Plain","textValue":...} and calls
 * HttpDataManager.addOtherTag with the session id. The handler, created on the main thread, shows
 * the result and closes the screen only on success.
 */
package com.bravozo.ifeilu.ifeilu.activity.tag;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.util.HttpDataManager;
import com.bravozo.ifeilu.ifeilu.util.IfeiluPreference;

import org.json.JSONObject;

/**
 * 给号码 markedphone 添加文字标签
 */
public class AddTagActivity extends Activity implements View.OnClickListener {

	private EditText add_colleagues_et;
	/**
	 * Both come from the intent and are passed unchanged to addOtherTag.
	 */
	private String markedphone, markedName;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// 88888 marks success; a server fail_code or 0 from an exception both show the failure
			// toast.
			if (msg.what == 88888) {
				Toast.makeText(AddTagActivity.this, "发送成功", Toast.LENGTH_SHORT).show();
				finish();
				overridePendingTransition(R.anim.no_animation, R.anim.push_down);
			} else {
				Toast.makeText(AddTagActivity.this, "发送失败", Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_colleagues);
		markedphone = getIntent().getStringExtra("markedphone");
		markedName = getIntent().getStringExtra("markedName");
		((TextView) findViewById(R.id.add_colleagues_title)).setText("添加标签");
		add_colleagues_et = (EditText) findViewById(R.id.add_colleagues_et);
		findViewById(R.id.add_colleagues_back).setOnClickListener(this);
		findViewById(R.id.add_colleagues_ok).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.add_colleagues_back) {
			finish();
			overridePendingTransition(R.anim.no_animation, R.anim.push_down);
			return;
		}
		final String text = add_colleagues_et.getText().toString();
		// Whitespace-only input is refused, but the untrimmed text is what gets sent.
		if (text.trim().length() == 0) {
			Toast.makeText(this, "请输入内容", Toast.LENGTH_SHORT).show();
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// 与 TagDetailActivity 读取的格式一致
					JSONObject content = new JSONObject();
					content.put("type", "Plain");
					content.put("textValue", text);
					String result = HttpDataManager.getInstance(AddTagActivity.this).addOtherTag(
							IfeiluPreference.getInstance(AddTagActivity.this).getSessionId(),
							markedphone, content.toString(), markedName);
					JSONObject json = new JSONObject(result);
					handler.sendEmptyMessage(json.getBoolean("success") ? 88888 : json.optInt("fail_code"));
				} catch (Exception e) {
					// A network error, or a reply that is not JSON or lacks "success", ends here
					// and is reported with code 0.
					e.printStackTrace();
					handler.sendEmptyMessage(0);
				}
			}
		}).start();
	}
}
