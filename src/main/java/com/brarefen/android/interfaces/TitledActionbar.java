/*
 * Lets a screen's action bar receive a title string through setTitle.
 */
package com.brarefen.android.interfaces;

public interface TitledActionbar {
	
	public void setTitle(String text);

}
