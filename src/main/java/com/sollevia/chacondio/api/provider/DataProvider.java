/*
 * Sends blocking HTTP requests through one shared OkHttpClient, which init must set before any
 * request. The GET and POST helpers add an optional Content-Type and any extra headers. They run
 * each call on a clone with its own connect timeout and return the body stream, status code and
 * header map as a Response. The downloadAndParse methods pass that stream to a Parser and then
 * close it. makeUrlEncodedParams builds form-style bodies for the POST path.
 */
package com.sollevia.chacondio.api.provider;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.sollevia.chacondio.api.parser.Parser;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class DataProvider {

	private static final int DEFAULT_CONNECTION_TIMEOUT = 5000;

	/**
	 * Null until init is called; every request clones it, so settings made on it after init reach
	 * later calls.
	 */
	private static OkHttpClient sClient;

	private DataProvider() {
		// hide me
	}

	public static void init(OkHttpClient client) {
		DataProvider.sClient = client;
	}

	/**
	 * Blocks the calling thread. The status code is not checked, so the parser also sees the body
	 * of an error response.
	 */
	public static <T> Response<T> downloadAndParseWithPost(String url, String contentType, String postRawData,
			Map<String, String> headers, Parser<T> parser, int connectionTimeout) throws Exception {

		Response<InputStream> response = makePostRequest(url, contentType, postRawData, headers, connectionTimeout);
		return downloadAndParseWithResponse(response, parser);
	}

	public static <T> Response<T> downloadAndParseWithGet(String url, String contentType,
			Map<String, String> headers, Parser<T> parser, int connectionTimeout) throws Exception {

		Response<InputStream> response = makeGetRequest(url, contentType, headers, connectionTimeout);
		return downloadAndParseWithResponse(response, parser);
	}

	/**
	 * Returns null for a null response. With null data, the result keeps the code and headers but
	 * has null data. The stream is closed in finally even when parse throws, close failures are
	 * ignored, and parser exceptions reach the caller.
	 */
	public static <T> Response<T> downloadAndParseWithResponse(Response<InputStream> response, Parser<T> parser) throws Exception {
		Response<T> result = null;
		if (response != null) {

			try {
				result = Response.create(
						response.data != null ? parser.parse(response.data) : null,
						response.responseCode,
						response.headers
				);
			} finally {
				if (response.data != null) {
					try {
						response.data.close();
					} catch (IOException ignored) {
					}
				}
			}
		}
		return result;
	}


	/**
	 * addHeader appends, so a Content-Type entry in headers is sent as a second value next to
	 * contentType.
	 */
	public static Response<InputStream> makeGetRequest(String url, String contentType,
			Map<String, String> headers, int connectionTimeout) throws IOException {
		Request.Builder builder = new Request.Builder()
				.url(url);

		if (contentType != null) {
			builder.addHeader("Content-Type", contentType);
		}

		if (headers != null) {
			for (String key : headers.keySet()) {
				builder.addHeader(key, headers.get(key));
			}
		}

		// Set on a copy of the shared client, so other calls keep their own timeout. 0 or less
		// means 5000 ms.
		OkHttpClient client = sClient.clone();
		client.setConnectTimeout(connectionTimeout > 0 ? connectionTimeout : DEFAULT_CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS);

		com.squareup.okhttp.Request request = builder.build();
		request.cacheControl().noCache();

		com.squareup.okhttp.Response response = client.newCall(request).execute();

		int responseCode = response.code();
		// The caller owns the returned stream and must close it; network failures surface as
		// IOException from execute.
		return Response.create(response.body().byteStream(), responseCode, response.headers().toMultimap());
	}

	public static Response<InputStream> makePostRequest(String url, String contentType,
			String rawData, Map<String, String> headers, int connectionTimeout) throws IOException {
		// With no charset in the content type, OkHttp encodes rawData as UTF-8 and adds that
		// charset to the type.
		RequestBody body = RequestBody.create(contentType != null ? MediaType.parse(contentType) : null, rawData);

		Request.Builder builder = new Request.Builder()
				.url(url).post(body);

		if (contentType != null) {
			builder.addHeader("Content-Type", contentType);
		}

		if (headers != null) {
			for (String key : headers.keySet()) {
				builder.addHeader(key, headers.get(key));
			}
		}

		OkHttpClient client = sClient.clone();
		client.setConnectTimeout(connectionTimeout > 0 ? connectionTimeout : DEFAULT_CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS);

		com.squareup.okhttp.Request request = builder.build();
		request.cacheControl().noCache();

		com.squareup.okhttp.Response response = client.newCall(request).execute();
		int responseCode = response.code();
		return Response.create(response.body().byteStream(), responseCode, response.headers().toMultimap());
	}

	/**
	 * Creates a url-encoded key-value pairs string with the params contained in the map.
	 * E.g. with {"param1": "value1", "param2": "value2"} returns "param1=value1&param2=value2"
	 *
	 * @param params the params to encode
	 * @return the url-encoded params string
	 */
	public static String makeUrlEncodedParams(Map<String, Object> params) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Object> entry : params.entrySet()) {
			try {
				if (sb.length() > 0) {
					sb.append('&');
				}
				// Only values are encoded, and keys are appended as they are: {"q": "a b", "n":
				// null} gives "q=a+b&n=null". Pairs follow the map's iteration order, and an empty
				// map gives "".
				sb.append(entry.getKey()).append('=').append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF8"));

			} catch (UnsupportedEncodingException ignored) {
			}
		}

		return sb.toString();
	}

	public static class Response<T> {

		public T data;
		public int responseCode;
		public Map<String, List<String>> headers;

		private Response(T data, int responseCode, Map<String, List<String>> headers) {
			this.data = data;
			this.responseCode = responseCode;
			this.headers = headers;
		}

		public static <T> Response<T> create(T data, int responseCode, Map<String, List<String>> headers) {
			return new Response<>(data, responseCode, headers);
		}

	}
}
