/*
 * Edits the text of an existing tag, reusing the add-colleague layout under a different title. The
 * tag id and current text come from the intent. Pressing OK starts a worker thread that loads the
 * stored tag content for the current user from the local database, replaces only its textValue and
 * sends the result to HttpDataManager.updateOtherTag. The main-thread handler reports the outcome
 * and closes the screen on success.
 */
package com.bravozo.ifeilu.ifeilu.activity.contact;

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
import com.bravozo.ifeilu.ifeilu.db.DataBaseDataManager;
import com.bravozo.ifeilu.ifeilu.util.HttpDataManager;
import com.bravozo.ifeilu.ifeilu.util.IfeiluPreference;

import org.json.JSONObject;

/**
 * 修改标签 id 的文字；标签的其它内容（类型、图片）保持不变
 */
public class EditTagActivity extends Activity implements View.OnClickListener {

	private EditText add_colleagues_et;
	private String id;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// 88888 is the worker's success code; a server fail_code or 0 after an exception is
			// reported as failure and leaves the screen open.
			if (msg.what == 88888) {
				Toast.makeText(EditTagActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
				finish();
				overridePendingTransition(R.anim.no_animation, R.anim.push_down);
			} else {
				Toast.makeText(EditTagActivity.this, "修改失败", Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_colleagues);
		id = getIntent().getStringExtra("id");
		String text = getIntent().getStringExtra("text");
		((TextView) findViewById(R.id.add_colleagues_title)).setText("编辑标签");
		add_colleagues_et = (EditText) findViewById(R.id.add_colleagues_et);
		if (text != null) {
			add_colleagues_et.setText(text);
			add_colleagues_et.setSelection(text.length());
		}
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
		// Any click other than back reaches here; the text is read on the main thread before the
		// worker starts.
		final String text = add_colleagues_et.getText().toString();
		new Thread(new Runnable() {
			@Override
			public void run() {
				IfeiluPreference mPreference = IfeiluPreference.getInstance(EditTagActivity.this);
				// 以本地保存的标签内容为底，只替换 textValue
				String old = DataBaseDataManager.getInstance(EditTagActivity.this)
						.getTagByID(mPreference.getCurrentUser(), id).get("tag_content");
				try {
					JSONObject content;
					try {
						// When the stored content is not valid JSON, a new object of type "Plain"
						// is used instead, matching the shape AddTagActivity creates.
						content = new JSONObject(old);
					} catch (Exception e) {
						content = new JSONObject();
						content.put("type", "Plain");
					}
					content.put("textValue", text);
					String result = HttpDataManager.getInstance(EditTagActivity.this)
							.updateOtherTag(mPreference.getSessionId(), id, content.toString());
					JSONObject json = new JSONObject(result);
					// optInt yields 0 when the server gives no fail_code, which still counts as
					// failure.
					handler.sendEmptyMessage(json.getBoolean("success") ? 88888 : json.optInt("fail_code"));
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(0);
				}
			}
		}).start();
	}
}
