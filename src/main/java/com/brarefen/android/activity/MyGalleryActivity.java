/*
 * Shows a MyCircleFragment in the layout's fragmentContainer, placed by a single replace
 * transaction committed in onCreate.
 */
package com.brarefen.android.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.brarefen.android.R;
import com.brarefen.android.fragment.MyCircleFragment;

/**
 * 我的信息墙Activity
 */
public class MyGalleryActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_gallery);

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		Fragment myCircleFragment = new MyCircleFragment();
		// replace removes any fragment already in the container, so a recreated activity shows one
		// instance instead of stacking them.
		ft.replace(R.id.fragmentContainer, myCircleFragment);
		ft.commit();
	}

}
