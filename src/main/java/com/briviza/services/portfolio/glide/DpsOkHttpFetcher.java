package com.briviza.services.portfolio.glide;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.entitlement.EntitlementHelper;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.util.ContentLengthInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.inject.Inject;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * A Glide DataFetcher that loads a GlideUrl, with its headers, through the app's OkHttpClient.
 * 
 */
public class DpsOkHttpFetcher implements DataFetcher<InputStream> {

	@Inject
	OkHttpClient _httpClient;

	@Inject
	EntitlementHelper _entitlementHelper;

	private final GlideUrl _url;
	private volatile Call _call = null;
	private ResponseBody _responseBody = null;
	private InputStream _stream = null;

	/**
	 * Construct the fetcher for the given url.
	 * @param url the GlideUrl to load; its headers are sent with the request.
	 */
	public DpsOkHttpFetcher(GlideUrl url) {
		_url = url;

		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	/**
	 * Runs the request on the calling (Glide's background) thread.
	 * @throws IOException if the request fails or the server does not answer with a 2xx code.
	 */
	@Override
	public InputStream loadData(Priority priority) throws Exception {
		final Response response;
		if (_url instanceof DpsGlideUrl) {
			// A content element's thumbnail carries the element's edge auth token.
			response = _entitlementHelper.performGlideHttpRequest(_url.toStringUrl(),
					((DpsGlideUrl) _url).getContentElement(), _url.getHeaders()).response;
		} else {
			Request.Builder requestBuilder = new Request.Builder().url(_url.toStringUrl());
			for (Map.Entry<String, String> header : _url.getHeaders().entrySet()) {
				requestBuilder.addHeader(header.getKey(), header.getValue());
			}

			Call call = _httpClient.newCall(requestBuilder.build());
			_call = call;
			response = call.execute();
		}
		_responseBody = response.body();
		if (!response.isSuccessful()) {
			DpsLog.w(DpsLogCategory.NETWORK, "Thumbnail request failed with code %d: %s", response.code(), _url.toStringUrl());
			throw new IOException("Request failed with code: " + response.code());
		}

		_stream = ContentLengthInputStream.obtain(_responseBody.byteStream(), _responseBody.contentLength());
		return _stream;
	}

	@Override
	public void cleanup() {
		// Closes the stream and the body; close failures are ignored.
		if (_stream != null) {
			try {
				_stream.close();
			}
			catch (IOException io) {
				// ignore
			}
			_stream = null;
		}
		if (_responseBody != null) {
			_responseBody.close();
			_responseBody = null;
		}
	}

	@Override
	public String getId() {
		// uniquely identify the source data for this request
		return _url.getCacheKey();
	}

	@Override
	public void cancel() {
		Call call = _call;
		if (call != null) {
			call.cancel();
		}
	}
}
