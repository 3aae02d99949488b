/*
 * Shows a time picker dialog that starts at the current hour and minute and hands the chosen time
 * to the listener given at construction.
 */
package com.brarefen.android.fragment;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;

import java.util.Calendar;

/**
 * 时间选择对话框, 默认当前时间, 选定后交给传入的监听器.
 */
public class TimePickerFragment extends DialogFragment {

	private TimePickerDialog.OnTimeSetListener onTimeSetListener;

	public TimePickerFragment(TimePickerDialog.OnTimeSetListener onTimeSetListener) {
		this.onTimeSetListener = onTimeSetListener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Calendar calendar = Calendar.getInstance();
		// The clock style follows the device's 24-hour setting, and the listener gets hourOfDay in
		// 0-23 either way.
		return new TimePickerDialog(getActivity(), onTimeSetListener, calendar.get(Calendar.HOUR_OF_DAY),
				calendar.get(Calendar.MINUTE), DateFormat.is24HourFormat(getActivity()));
	}
}
