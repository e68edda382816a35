/*
 * Posts a file and string fields as a multipart HTTP request and reports the outcome to one
 * registered OnUploadProcessListener. uploadFile checks the path and starts a new thread that runs
 * doload. doload builds a DefaultHttpClient with the instance's timeouts and sends the request. It
 * then calls onUploadDone with the status and body, or with 400 on an I/O failure. The listener
 * must be set before uploading, since every outcome goes through sendMessage.
 */
package com.bravozo.ifeilu.ifeilu.util;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class UploadUtil
{
    private static final String TAG = "UploadUtil";
    private static int requestTime = 0;
    /**
     * Defaults copied into each instance's fields: a 30 s socket read timeout and a 10 s connect
     * timeout, in milliseconds.
     */
    private static final int READ_TIME_OUT = 30 * 1000;
    private static final int CONNECT_TIME_OUT = 10 * 1000;

    protected static final int WHAT_TO_UPLOAD = 1;
    protected static final int WHAT_UPLOAD_DONE = 2;

    private int readTimeOut = READ_TIME_OUT;
    private int connectTimeout = CONNECT_TIME_OUT;

    public static final int UPLOAD_SUCCESS_CODE = 1;
    public static final int UPLOAD_FILE_NOT_EXISTS_CODE = 2;
    public static final int UPLOAD_SERVER_ERROR_CODE = 3;

    /**
     * Set to false after a 200 response and to true after a protocol or I/O error; a non-200
     * status leaves it unchanged.
     */
    Boolean isNetError = true;

    private UploadUtil() {
    }

    /**
     * Lazily creates the shared instance; the timeouts and listener set on it apply to all later
     * uploads.
     */
    public static UploadUtil getInstance() {
    	if (null == uploadUtil) {
    		uploadUtil = new UploadUtil();
		}
        return uploadUtil;
    }

	/**
	 * Returns at once. A null path is reported synchronously with code 2; otherwise the upload
	 * runs on a new thread, and its result reaches the listener from that thread. The file's
	 * existence is not checked here.
	 */
	public void uploadFile(final String filePath, final String RequestURL, final Map<String, String> param) {

		if (filePath == null) {
			sendMessage(UPLOAD_FILE_NOT_EXISTS_CODE, "文件不存在");
			return;
		}
		try {
			File file = new File(filePath);
			Log.i(TAG, "请求的URL=" + RequestURL);
			Log.i(TAG, "请求的fileName=" + file.getName());
			new Thread(new Runnable() {
				@Override
				public void run() {
					doload(RequestURL, filePath, param);
				}
			}).start();

		} catch (Exception e) {
			sendMessage(UPLOAD_FILE_NOT_EXISTS_CODE, "文件不存在");
			e.printStackTrace();
			return;
		}
	}



	private static UploadUtil uploadUtil;

	// android上传文件到服务器  
	public String doload(String urlAdds, String imagePath, Map<String, String> param) {

		// Returns the response body on 200, an empty string on any other status, and null when an
		// exception is caught; the same outcome is passed to the listener.
		String regString = null;

		HttpPost httpRequest = new HttpPost(urlAdds);
		DefaultHttpClient httpClient = new DefaultHttpClient();
		// The timeouts are read when the client is built, so setter changes take effect on the
		// next upload, not on one already running.
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), connectTimeout);
		HttpConnectionParams.setSoTimeout(httpClient.getParams(), readTimeOut);

		try {
			System.out.println("路径===" + imagePath);
			MultipartEntity entity = new MultipartEntity();

			// param must not be null; each entry becomes a text part named by its key.
			for(Map.Entry<String, String> entry : param.entrySet()) {
				entity.addPart(entry.getKey(), new StringBody(entry.getValue()));
			}

			if (imagePath!=null) {
				File file = new File(imagePath);
				entity.addPart("file", new FileBody(file));
				// fileType keeps the dot, so "voice/a.amr" sends ".amr"; a path with no dot sends
				// an empty string.
				int i=imagePath.lastIndexOf(".");
				String fileType=i >= 0 ? imagePath.substring(i) : "";
				System.out.println("-------------"+fileType);
				entity.addPart("fileType", new StringBody(fileType));
			}

			httpRequest.setEntity(entity);
			// 取得HttpResponse  
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			// HttpStatus.SC_OK表示连接成功  
			// 对返回的结果进行处理
			System.out.println("状态吗=====" + httpResponse.getStatusLine().getStatusCode());
			// Only 200 counts as success; any other status is passed through as the response code
			// with an empty message.
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				isNetError=false;
				regString = EntityUtils.toString(httpResponse.getEntity());
				sendMessage(200, regString);
			} else {
				regString = "";
				sendMessage(httpResponse.getStatusLine().getStatusCode(), regString);
			}

			return regString;

		} catch (ClientProtocolException e) {
			// Failures before a response is read, such as timeouts or a file that cannot be read,
			// are all reported as code 400 with message "Error".
			isNetError=true;
			sendMessage(400, "Error");
		} catch (UnsupportedEncodingException e) {
			isNetError=true;
			sendMessage(400, "Error");
		} catch (IOException e) {
			isNetError=true;
			sendMessage(400, "Error");
		} finally {
			// Shuts down the connection manager on every path, because each call creates its own
			// client.
			httpClient.getConnectionManager().shutdown();
		}
		return regString;
	}


	/**
	 * Every outcome goes to onUploadDone, so the listener must be set beforehand.
	 */
	private void sendMessage(int responseCode, String responseMessage) {
		onUploadProcessListener.onUploadDone(responseCode, responseMessage);
	}

	public  interface OnUploadProcessListener {
	    /**
	     * 上传响应
		 *    @param totalSize  上传数据的长度
	     */
		public void initUpload(int totalSize);
	    /**
	     * 上传进度的响应
	     */
		public void onUploadProcess(int uploadSize);
	    /**
	     * 上传完成
	     */
		public void onUploadDone(int responseCode, String message);
	}

	private OnUploadProcessListener onUploadProcessListener;

	public void setOnUploadProcessListener(OnUploadProcessListener onUploadProcessListener) {
		this.onUploadProcessListener = onUploadProcessListener;
	}
	public int getReadTimeOut() {
		return readTimeOut;
	}

	public void setReadTimeOut(int readTimeOut) {
		this.readTimeOut = readTimeOut;
	}

	public int getConnectTimeout() {
		return connectTimeout;
	}

	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public static int getRequestTime() {
		System.out.println("上传使用的时间: " + requestTime);
		return requestTime;
	}
}
