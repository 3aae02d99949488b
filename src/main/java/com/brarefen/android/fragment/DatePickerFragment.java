package com.brarefen.android.fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.Calendar;

/**
 * 日期选择对话框, 默认今天, 选定后交给传入的监听器.
 */
public class DatePickerFragment extends DialogFragment {

	private DatePickerDialog.OnDateSetListener onDateSetListener;

	public DatePickerFragment(DatePickerDialog.OnDateSetListener onDateSetListener) {
		this.onDateSetListener = onDateSetListener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Calendar calendar = Calendar.getInstance();
		return new DatePickerDialog(getActivity(), onDateSetListener, calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
	}
}
