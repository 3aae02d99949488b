/*
 * Declares an empty DialogFragment subclass that adds no members.
 */
package com.brarefen.android.fragment;

import android.support.v4.app.DialogFragment;

public class MultiplePickerDialogFragment extends DialogFragment{
}
