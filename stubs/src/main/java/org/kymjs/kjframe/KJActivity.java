// Stands in for KJFrame's org.kymjs.kjframe.KJActivity (library not available): only the members
// ChatActivity and GroupChatActivity use - the setRootView/initData/initWidget start-up order and
// the aty field.
package org.kymjs.kjframe;

import android.app.Activity;
import android.os.Bundle;

public abstract class KJActivity extends Activity {

	/**
	 * This activity, for code inside listeners.
	 */
	protected Activity aty;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		aty = this;
		super.onCreate(savedInstanceState);
		setRootView();
		initData();
		initWidget();
	}

	/**
	 * Sets the content view; called first in onCreate.
	 */
	public abstract void setRootView();

	/**
	 * Called after setRootView.
	 */
	public void initData() {
	}

	/**
	 * Called after initData; the views of the content view can be looked up here.
	 */
	public void initWidget() {
	}
}
