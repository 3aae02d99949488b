/*
 * Builds the image loader setup. The configuration takes getDisplayImageOptions as its default,
 * which shows default_head while loading, for an empty URI and on failure, and caches images in
 * memory and on disk.
 */
package com.brarefen.android.util;

import android.content.Context;

import com.brarefen.android.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Universal Image Loader 配置.
 */
public class ImageLoaderUtil {

	public static ImageLoaderConfiguration getSimpleConfig(Context context) {
		return new ImageLoaderConfiguration.Builder(context)
				.defaultDisplayImageOptions(getDisplayImageOptions()).build();
	}

	public static DisplayImageOptions getDisplayImageOptions() {
		return new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.default_head)
				.showImageForEmptyUri(R.drawable.default_head).showImageOnFail(R.drawable.default_head)
				.cacheInMemory(true).cacheOnDisk(true).build();
	}
}
