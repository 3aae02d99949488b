/*
 * Builds AlertDialogs for text or number input and for picking from a list, and reports the result
 * through the generic callback. Both input variants go through showInputDialog and differ only in
 * input type. The list variants report on the first row tap.
 */
package com.brarefen.android.util;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.widget.EditText;

import com.brarefen.android.R;
import com.ralrovan.api.dto.view.CountryView;

import java.util.List;

/**
 * 常用对话框: 输入框对话框与列表选择对话框, 确认后把结果交给回调.
 */
public class DialogUtil {

	/**
	 * Generic so that text dialogs can pass the entered String and the country picker can pass an
	 * Integer id.
	 */
	public interface OnEditTextDialogConfirmBtnClick<T> {
		void onClick(T data);
	}

	public static void showEditTextDialog(Context context, OnEditTextDialogConfirmBtnClick<String> listener) {
		showEditTextDialog(context, null, listener);
	}

	public static void showEditTextDialog(Context context, String title,
			OnEditTextDialogConfirmBtnClick<String> listener) {
		showInputDialog(context, title, InputType.TYPE_CLASS_TEXT, listener);
	}

	/** 输入步骤预计花费时间(分钟), 只能输入数字. */
	public static void showSetStepPeriodEditTextDialog(Context context, String title,
			OnEditTextDialogConfirmBtnClick<String> listener) {
		// With no extra flags, TYPE_CLASS_NUMBER limits the keyboard to digits, but the value
		// still reaches the callback as a String, which may be empty.
		showInputDialog(context, title, InputType.TYPE_CLASS_NUMBER, listener);
	}

	public static void showSexListViewDialog(Context context, final OnEditTextDialogConfirmBtnClick<String> listener) {
		final String[] sexes = context.getResources().getStringArray(R.array.sexList);
		new AlertDialog.Builder(context).setItems(sexes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is the tapped row index, and it matches the array position because the
				// same array built the rows.
				listener.onClick(sexes[which]);
			}
		}).show();
	}

	public static void showCountryListViewDialog(Context context, final List<CountryView> countryList,
			final OnEditTextDialogConfirmBtnClick<Integer> listener) {
		String[] names = new String[countryList.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = countryList.get(i).getCnName();
		}
		new AlertDialog.Builder(context).setItems(names, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Rows were built in list order, so which indexes countryList directly and the
				// callback gets that country's id.
				listener.onClick(countryList.get(which).getId());
			}
		}).show();
	}

	private static void showInputDialog(Context context, String title, int inputType,
			final OnEditTextDialogConfirmBtnClick<String> listener) {
		final EditText editText = new EditText(context);
		editText.setInputType(inputType);
		new AlertDialog.Builder(context).setTitle(title).setView(editText)
				.setPositiveButton(R.string.dialog_confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Called only on confirm, with the text as typed, so an empty field gives
						// an empty string. Cancel closes the dialog without calling the listener.
						listener.onClick(editText.getText().toString());
					}
				}).setNegativeButton(R.string.dialog_cancel, null).show();
	}
}
