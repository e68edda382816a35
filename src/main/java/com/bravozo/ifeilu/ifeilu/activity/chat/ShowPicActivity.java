/*
 * Full-screen viewer for one chat picture passed as the picPath extra. A value starting with "/"
 * is decoded from a local file at once. Any other value is treated as a server image name and
 * fetched by a background AsyncTask, which also saves a PNG copy on external storage and records
 * its path in the database under the original value. The progress bar shows until the image
 * appears, and tapping the cancel text closes the screen.
 */
package com.bravozo.ifeilu.ifeilu.activity.chat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.activity.setting.LockerActivity;
import com.bravozo.ifeilu.ifeilu.db.DataBaseDataManager;
import com.bravozo.ifeilu.ifeilu.util.HttpDataManager;
import com.bravozo.ifeilu.ifeilu.util.IfeiluPreference;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * 显示图片
 */
public class ShowPicActivity extends Activity {
	private ProgressBar bar;
	private ImageView show_pic_img;
	private TextView show_pic_cancel_btn;
	/**
	 * The original picPath value, also used as the key under which the saved copy's path is
	 * stored.
	 */
	private String path;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_showpic);
		show_pic_img = (ImageView) findViewById(R.id.show_pic_img);
		show_pic_cancel_btn = (TextView) findViewById(R.id.show_pic_cancel_btn);
		bar = (ProgressBar) findViewById(R.id.show_pic_progress);
		show_pic_cancel_btn.setOnClickListener(clickListener);
		path = getIntent().getStringExtra("picPath");
		// Local files are shown at once and the progress bar is hidden right away.
		if (path.startsWith("/")) {
			Bitmap bitmap = BitmapFactory.decodeFile(path);
			bar.setVisibility(View.GONE);
			show_pic_img.setVisibility(View.VISIBLE);
			show_pic_img.setImageBitmap(bitmap);
		} else {
			new DownloadImageTask().execute(path);
			System.out.println(path);
		}
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			ShowPicActivity.this.finish();

		}
	};

	/**
	 * doInBackground downloads off the main thread and onPostExecute shows the result on it; a
	 * null bitmap leaves the image view empty.
	 */
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

		@Override
		protected Bitmap doInBackground(String... urls) {
			return loadImageFromNetwork(urls[0]);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			bar.setVisibility(View.GONE);
			show_pic_img.setVisibility(View.VISIBLE);
			show_pic_img.setImageBitmap(result);
		}
	}

	private Bitmap loadImageFromNetwork(String imageUrl) {
		Bitmap bitmap = null;
		try {
			String savepicname, temp = null;
			// The name is cut at dots: the part before the first dot loses its last 6 characters
			// and the second part is kept as the extension, e.g. "abcdefgh123456.jpg" gives
			// "abcdefgh.jpg". If the first part has 6 characters or fewer, nothing is fetched and
			// null is returned.
			temp = imageUrl.split("\\.")[0];
			if (temp.length() > 6) {
				savepicname = temp.substring(0, temp.length() - 6) + "."
						+ imageUrl.split("\\.")[1];
				String url = HttpDataManager.getInstance(ShowPicActivity.this)
						.getDomainServerAddr()
						+ "/"
						+ savepicname;
				System.out.println("----" + url);
				InputStream is = new URL(url).openStream();
				try {
					bitmap = BitmapFactory.decodeStream(is);
				} finally {
					is.close();
				}
				try {
					// Folders are created when missing, and the file name joins the current user
					// with the time in milliseconds, so saved copies do not overwrite each other.
					File file = new File(Environment
							.getExternalStorageDirectory() + "/.Ifeilu");
					if (!file.exists()) {
						file.mkdirs();
					}
					File file1 = new File(Environment
							.getExternalStorageDirectory() + "/.Ifeilu/photo");
					if (!file1.exists()) {
						file1.mkdirs();
					}
					String bpath = Environment.getExternalStorageDirectory()
							+ "/.Ifeilu/photo/"
							+ IfeiluPreference.getInstance(ShowPicActivity.this).getCurrentUser()
							+ "_" + System.currentTimeMillis()
							+ ".png";
					File bigCaptureFile = new File(bpath);
					BufferedOutputStream bbos = new BufferedOutputStream(
							new FileOutputStream(bigCaptureFile));
					// If compress or flush throws, the partial file is deleted once the stream is
					// closed.
					boolean saved = false;
					try {
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, bbos);
						bbos.flush();
						saved = true;
					} finally {
						bbos.close();
						if (!saved) {
							bigCaptureFile.delete();
						}
					}
					// The path is recorded only after the write succeeds. Any failure in this
					// block, including a null bitmap, is caught here, so the decoded image is
					// still returned.
					DataBaseDataManager.getInstance(ShowPicActivity.this)
							.setBigImagePath(path, bpath);
				} catch (Exception e) {
					e.printStackTrace();

				}

			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}
	
	//统计用户活跃
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("显示图片");
		MobclickAgent.onResume(this);
		
		IfeiluPreference mPreference = IfeiluPreference.getInstance(this);
		String phone = mPreference.getCurrentUser();
		// Same lock handling as RoomSettingActivity: without a session or password the flag is
		// cleared; otherwise a set flag opens the locker once.
		if (!mPreference.containSession() || !mPreference.containsPassword(phone)) {
			mPreference.putIsLock(false);
			return ;
		}
		
		if (mPreference.getIsLock()) {
			Intent lockerIntent = new Intent(this, LockerActivity.class);
			startActivity(lockerIntent);
			
			mPreference.putIsLock(false);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("显示图片");
		MobclickAgent.onPause(this);
	}

}
