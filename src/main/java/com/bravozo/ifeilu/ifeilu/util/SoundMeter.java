/*
 * Wraps one MediaRecorder at a time for voice clips: start opens it, stop closes it, and
 * getAmplitude polls the level while it is open. A null recorder means not recording; each method
 * checks for that.
 */
package com.bravozo.ifeilu.ifeilu.util;

import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;

/**
 * 按住说话的录音：把麦克风录成 AMR 文件，并给出音量（最大振幅，0-32767）。
 */
public class SoundMeter {

	/**
	 * Non-null only between a start that succeeded and the next stop.
	 */
	private MediaRecorder mRecorder = null;

	/** 开始录音到 path，所在目录不存在时先建好 */
	public void start(String path) {
		// A start while already recording is ignored; the second path is not used.
		if (mRecorder != null) {
			return;
		}
		// getParentFile is null for a bare file name, so no directory is created in that case.
		File parent = new File(path).getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		mRecorder = new MediaRecorder();
		// MediaRecorder requires source, then format, then encoder and output before prepare;
		// reordering these calls makes it throw.
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		mRecorder.setOutputFile(path);
		try {
			mRecorder.prepare();
			mRecorder.start();
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			mRecorder.release();
			mRecorder = null;
		}
	}

	public void stop() {
		if (mRecorder != null) {
			try {
				mRecorder.stop();
			} catch (RuntimeException e) {
				// 录音时间太短时 stop 会抛异常，文件无效
				e.printStackTrace();
			}
			// Release runs even when stop threw, so the recorder is always freed and the state
			// returns to idle.
			mRecorder.release();
			mRecorder = null;
		}
	}

	/** 自上次调用以来的最大振幅，未在录音时为 0 */
	public double getAmplitude() {
		if (mRecorder != null) {
			return mRecorder.getMaxAmplitude();
		}
		return 0;
	}
}
