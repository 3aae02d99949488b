/*
 * Shrinks an image file in two stages, a power-of-two sample while decoding and then an exact
 * scale, and writes the result as JPEG.
 */
package com.brarefen.android.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片压缩工具类.
 */
public class BitmapUtil {

	/** 把图片缩小到不超过 maxWidth x maxHeight, 以给定质量压缩为JPEG写入文件. */
	public static void compressBitmapToFile(String srcPath, int quality, int maxWidth, int maxHeight, File dest)
			throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(srcPath, options);
		int sampleSize = 1;
		// Doubles the sample only while both halved sides stay at or above the limits. Example:
		// 4000x3000 with limits of 1000x1000 stops at 2 and decodes to 2000x1500.
		while (options.outWidth / (sampleSize * 2) >= maxWidth && options.outHeight / (sampleSize * 2) >= maxHeight) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		Bitmap bitmap = BitmapFactory.decodeFile(srcPath, options);
		if (bitmap == null) {
			throw new IOException("not an image: " + srcPath);
		}
		// Never enlarges. Continuing the example, scale is min(0.5, 0.667) = 0.5, which gives
		// 1000x750.
		float scale = Math.min(1f, Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight()));
		if (scale < 1f) {
			// Math.max keeps each side at least one pixel for very thin images.
			bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
					Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
		}
		FileOutputStream out = new FileOutputStream(dest);
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		} finally {
			out.close();
		}
	}
}
