// Stands in for KJFrame's org.kymjs.kjframe.utils.FileUtils (library not available): only
// uri2File, as ChatActivity and GroupChatActivity use it to get the picked or taken image as a file.
package org.kymjs.kjframe.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileUtils {

	private FileUtils() {
	}

	/**
	 * Returns the file behind a file:// or content:// Uri. A content Uri is resolved through its
	 * MediaStore DATA column; when that gives no readable file, the content is copied into a file in
	 * the cache directory and that copy is returned. Returns null when the content cannot be read.
	 */
	public static File uri2File(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		String scheme = uri.getScheme();
		if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
			return new File(uri.getPath());
		}
		File file = queryDataFile(context, uri);
		if (file != null && file.canRead()) {
			return file;
		}
		return copyToCache(context, uri);
	}

	private static File queryDataFile(Context context, Uri uri) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null,
					null, null);
			if (cursor != null && cursor.moveToFirst()) {
				int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
				if (index >= 0) {
					String path = cursor.getString(index);
					if (path != null) {
						return new File(path);
					}
				}
			}
		} catch (Exception e) {
			// no DATA column, or no permission to read it
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	private static File copyToCache(Context context, Uri uri) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = context.getContentResolver().openInputStream(uri);
			if (in == null) {
				return null;
			}
			String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(
					context.getContentResolver().getType(uri));
			File file = File.createTempFile("uri", "." + (extension == null ? "jpg" : extension),
					context.getCacheDir());
			out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			return file;
		} catch (IOException e) {
			return null;
		} finally {
			close(in);
			close(out);
		}
	}

	private static void close(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
			}
		}
	}
}
