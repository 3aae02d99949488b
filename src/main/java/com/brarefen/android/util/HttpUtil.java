/*
 * Sends GET, form POST and multipart upload requests asynchronously through one shared
 * OkHttpClient, delivering results to the given Callback. Every public method builds its request
 * with builder, which sets the URL and adds the token header when a token is given, then hands it
 * to enqueue. The non-token variants pass a null token.
 */
package com.brarefen.android.util;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.io.File;
import java.util.Map;

/**
 * 异步HTTP请求工具类. *WithToken 方法在请求头 accessToken 中携带访问令牌.
 */
public class HttpUtil {

	public static final String HEADER_ACCESS_TOKEN = "accessToken";

	/**
	 * A single client lets all requests share its connection pool and dispatcher.
	 */
	private static final OkHttpClient client = new OkHttpClient();

	public static void asyncGet(String url, Callback callback) {
		asyncGetWithToken(url, null, callback);
	}

	public static void asyncGetWithToken(String url, String accessToken, Callback callback) {
		enqueue(builder(url, accessToken).get(), callback);
	}

	public static void asyncPost(String url, Map<String, String> params, Callback callback) {
		asyncPostWithToken(url, null, params, callback);
	}

	public static void asyncPostWithToken(String url, String accessToken, Map<String, String> params,
			Callback callback) {
		FormEncodingBuilder form = new FormEncodingBuilder();
		// A null map sends an empty form, and entries with null values are left out of the body.
		if (params != null) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				if (entry.getValue() != null) {
					form.add(entry.getKey(), entry.getValue());
				}
			}
		}
		enqueue(builder(url, accessToken).post(form.build()), callback);
	}

	public static void asyncUploadWithParamWithToken(String url, String accessToken, Map<String, String> params,
			File file, Callback callback) {
		MultipartBuilder multipart = new MultipartBuilder().type(MultipartBuilder.FORM);
		if (params != null) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				if (entry.getValue() != null) {
					multipart.addFormDataPart(entry.getKey(), entry.getValue());
				}
			}
		}
		// The file goes last, after all parameter parts, in a part named file, with its own name
		// as the filename and a generic binary type.
		multipart.addFormDataPart("file", file.getName(),
				RequestBody.create(MediaType.parse("application/octet-stream"), file));
		enqueue(builder(url, accessToken).post(multipart.build()), callback);
	}

	private static Request.Builder builder(String url, String accessToken) {
		Request.Builder builder = new Request.Builder().url(url);
		if (accessToken != null) {
			builder.header(HEADER_ACCESS_TOKEN, accessToken);
		}
		return builder;
	}

	private static void enqueue(Request.Builder builder, Callback callback) {
		// enqueue returns at once; OkHttp calls the callback later on one of its background
		// threads, not the UI thread.
		client.newCall(builder.build()).enqueue(callback);
	}
}
