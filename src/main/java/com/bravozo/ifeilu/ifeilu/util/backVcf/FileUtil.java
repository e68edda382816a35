/*
 * Reads and writes text files under the external storage root, resolving every file or directory
 * name against the path captured once in the constructor. write2SDFromInput creates a file there
 * and copies a text stream into it as UTF-8. readFile loads any absolute path back as a string,
 * and closeQuietly closes readers without throwing.
 */
package com.bravozo.ifeilu.ifeilu.util.backVcf;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

public class FileUtil {
	/**
	 * The external storage root with a trailing slash; names are appended directly, so
	 * "backup/a.vcf" resolves to that root plus "backup/a.vcf".
	 */
	private String SDPATH;

	public String getSDPATH() {
		return SDPATH;
	}

	public FileUtil() {
		// 得到当前外部存储设备的目录

		SDPATH = Environment.getExternalStorageDirectory() + "/";

	}

	/**
	 * 在SD卡上创建文件
	 * 
	 */
	public File createSDFile(String fileName) throws IOException {
		File file = new File(SDPATH + fileName);
		// createNewFile returns false when the file already exists, and that result is ignored, so
		// an existing file is returned and later truncated by FileOutputStream; a missing parent
		// directory makes it throw IOException.
		file.createNewFile();
		return file;
	}

	/**
	 * 在SD卡上创建目录
	 * 
	 */
	public File createSDDir(String dirName) {
		File dir = new File(SDPATH + dirName);
		// mkdir creates only the last path segment, and its result is ignored, so the returned
		// File may not exist.
		dir.mkdir();
		return dir;
	}

	/**
	 * 判断SD卡上的文件是否存在
	 * 
	 */
	public boolean isFileExist(String fileName) {
		File file = new File(SDPATH + fileName);
		return file.exists();
	}

	/**
	 * 将一个InputStream里面的数据写入到SD卡中
	 */
	public File write2SDFromInput(String path, String fileName,
			InputStream input) {
		File file = null;
		OutputStream output = null;
		try {
			// If creation throws, the exception is printed and file stays null, which downFile
			// reports as -1.
			file = createSDFile(fileName);
			output = new FileOutputStream(file);
			OutputStreamWriter out = new OutputStreamWriter(output,"UTF-8");
			// The input is decoded with the platform default charset while the output is UTF-8.
			// Reading line by line turns every line ending into "\n", and one extra newline is
			// appended after the content.
			InputStreamReader urlInputStreamReader = new InputStreamReader(
					input);
			BufferedReader buffer = new BufferedReader(urlInputStreamReader);
			StringBuffer sb = new StringBuffer();
			String line = null;
			while ((line = buffer.readLine()) != null) {
				sb.append(line).append("\n");
			}
			String mStrVcard = sb.toString(); 
			out.write(mStrVcard);  //写入vcf文件
			out.write("\n");
			out.flush();
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				output.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return file;
	}

	/**
	 * 读取手机的vcf文件
	 */
	public static String readFile(String pathName){
		BufferedReader reader = null;
		String vcardString = "";
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(pathName), "UTF-8"));
			String line = null;
			while ((line = reader.readLine()) != null) {
				// On an open or read failure, the exception is printed and whatever was read so
				// far, possibly "", is returned, so callers cannot tell an empty file from a
				// failure.
				vcardString = vcardString + line + "\n";
			}
		} catch (UnsupportedEncodingException e) { 
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			closeQuietly(reader);
		}
		return vcardString;
	}

	/** Closes a stream that may not have been opened; a failed close is only printed. */
	public static void closeQuietly(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
