/*
 * Fetches text over HTTP with HttpURLConnection. download returns a URL's body as a string.
 * downFile opens the stream through getInputStreamFromUrl and hands it to
 * FileUtil.write2SDFromInput to save it under external storage. The last requested URL is kept in
 * a shared field.
 */
package com.bravozo.ifeilu.ifeilu.util.backVcf;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpDownloader {
	private URL url = null;

	/**
	 * 根据URL下载数据，并将其附加到String返回
	 * 
	 * */
	public String download(String urlStr) {
		StringBuffer sb = new StringBuffer();
		String line = null;
		BufferedReader buffer = null;
		try {
			url = new URL(urlStr);
			HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
 
			// Failures, including bad URLs or the IOException that getInputStream raises for HTTP
			// error statuses, are only printed, and the text read up to that point is returned,
			// often "".
			InputStream urlInputStream = urlConn.getInputStream();
			InputStreamReader urlInputStreamReader = new InputStreamReader(urlInputStream);
			buffer = new BufferedReader(urlInputStreamReader);

			while ((line = buffer.readLine()) != null) {
				sb.append(line).append("\n");
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				buffer.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	/**
	 * 下载文件并保存到手机
	 * 
	 * */
	public int downFile(String urlStr, String path, String fileName) {
		InputStream inputStream = null;
		try {
			FileUtil fileUtil = new FileUtil();
			inputStream = getInputStreamFromUrl(urlStr);
			File resultFile = fileUtil.write2SDFromInput(path, fileName,
					inputStream);
			// Returns -1 only when the file could not be created; an exception from opening the
			// URL is printed, and the method still returns 0.
			if (resultFile == null) {
				return -1;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				// The stream from getInputStreamFromUrl is closed here, since write2SDFromInput
				// closes only its output.
				inputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return 0;
	}

	/**
	 * 根据URL得到输入流
	 * 
	 * */
	public InputStream getInputStreamFromUrl(String urlStr)
			throws MalformedURLException, IOException {
		url = new URL(urlStr);
		HttpURLConnection urlCon = (HttpURLConnection) url.openConnection();
		InputStream inputStream = urlCon.getInputStream();
		return inputStream;
	}
}
