/*
 * Builds and shows a dialog with a date picker and a 24-hour time picker, both read from
 * R.layout.datetime. It reads the initial value from a TextView and, on confirm, writes the chosen
 * minute back in the same text format. The pickers are stored in fields that the confirm listener
 * reads later, so that listener uses whatever the most recent call created.
 */
package com.bravozo.ifeilu.ifeilu.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.bravozo.ifeilu.ifeilu.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 日期时间选择对话框：以控件上的时间（"yyyy-MM-dd HH:mm"）为初值，确定后按同一格式写回控件。
 */
@SuppressLint("SimpleDateFormat")
public class DateTimePickerDialog {

	/**
	 * The same pattern is used for parsing and formatting. Seconds are never shown, so the text
	 * round-trips.
	 */
	private static final String FORMAT = "yyyy-MM-dd HH:mm";
	private Activity activity;
	/**
	 * Replaced on every dateTimePicKDialog call.
	 */
	private DatePicker datePicker;
	private TimePicker timePicker;

	public DateTimePickerDialog(Activity activity) {
		this.activity = activity;
	}

	/**
	 * 弹出选择框，确定后把选中的时间写入 inputDate。type 目前调用处都传 0。
	 */
	@SuppressWarnings("deprecation")
	public AlertDialog dateTimePicKDialog(final TextView inputDate, int type) {
		View layout = activity.getLayoutInflater().inflate(R.layout.datetime, null);
		datePicker = (DatePicker) layout.findViewById(R.id.datepicker);
		timePicker = (TimePicker) layout.findViewById(R.id.timepicker);
		// This must be set before the hour is filled in, so that values 0–23 show directly.
		timePicker.setIs24HourView(true);

		// This starts at the current time, and a successful parse overwrites it.
		Calendar calendar = Calendar.getInstance();
		try {
			calendar.setTime(new SimpleDateFormat(FORMAT).parse(inputDate
					.getText().toString()));
		} catch (ParseException e) {
			// 控件上不是时间时从当前时间开始
		}
		// Calendar.MONTH is zero-based, as DatePicker expects, so it is passed through unchanged.
		// No change listener is registered.
		datePicker.init(calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH), null);
		timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));

		// The returned dialog has already been shown. Cancel only dismisses it and leaves the
		// TextView unchanged.
		return new AlertDialog.Builder(activity).setTitle("选择时间")
				.setView(layout)
				.setPositiveButton("设置", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// A fresh calendar is used for the result. Its seconds and milliseconds
						// stay at "now", but the format drops them.
						Calendar c = Calendar.getInstance();
						c.set(datePicker.getYear(), datePicker.getMonth(),
								datePicker.getDayOfMonth(),
								timePicker.getCurrentHour(),
								timePicker.getCurrentMinute());
						inputDate.setText(new SimpleDateFormat(FORMAT).format(c
								.getTime()));
					}
				}).setNegativeButton("取消", null).show();
	}
}
