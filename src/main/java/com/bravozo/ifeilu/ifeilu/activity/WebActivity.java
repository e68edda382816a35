/*
 * Shows a page inside a WebView with JavaScript on. The path extra is loaded as a URL, or rendered
 * as HTML text when type is "Data". Link clicks stay in this view, the progress bar shows until
 * loading reaches 100, a load error swaps the WebView for the error text, and Back steps through
 * the page history before closing the screen.
 */
package com.bravozo.ifeilu.ifeilu.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bravozo.ifeilu.ifeilu.R;

/**
 * 网页显示：type 为 "Path" 时 path 是网址，为 "Data" 时 path 是 HTML 内容
 */
public class WebActivity extends Activity {

	private WebView activity_web_webview;
	private ProgressBar activity_web_pb;
	private TextView activity_web_error;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);
		String path = getIntent().getStringExtra("path");
		String type = getIntent().getStringExtra("type");
		((TextView) findViewById(R.id.activity_web_title)).setText(getIntent().getStringExtra("title"));
		activity_web_pb = (ProgressBar) findViewById(R.id.activity_web_pb);
		activity_web_error = (TextView) findViewById(R.id.activity_web_error);
		findViewById(R.id.activity_web_cancel).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			}
		});
		activity_web_webview = (WebView) findViewById(R.id.activity_web_webview);
		activity_web_webview.getSettings().setJavaScriptEnabled(true);
		activity_web_webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// 链接在本界面内打开
				view.loadUrl(url);
				// Returns true after loading the URL here, so it is treated as handled and no
				// other app opens it.
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// The error text takes the page's place on the screen.
				activity_web_webview.setVisibility(View.GONE);
				activity_web_error.setVisibility(View.VISIBLE);
			}
		});
		activity_web_webview.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				activity_web_pb.setProgress(newProgress);
				activity_web_pb.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
			}
		});
		if ("Data".equals(type)) {
			// The base URL is null, so the HTML is loaded without a page origin.
			activity_web_webview.loadDataWithBaseURL(null, path, "text/html", "utf-8", null);
		} else {
			// 没有协议的地址按 http 打开
			if (path != null && !path.contains("://")) {
				path = "http://" + path;
			}
			activity_web_webview.loadUrl(path);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 返回键先在网页内后退
		if (keyCode == KeyEvent.KEYCODE_BACK && activity_web_webview.canGoBack()) {
			activity_web_webview.goBack();
			// Consuming the key keeps the activity open while there is page history.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
