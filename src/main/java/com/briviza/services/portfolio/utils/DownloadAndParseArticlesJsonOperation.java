package com.briviza.services.portfolio.utils;

import com.briviza.services.portfolio.model.vo.ArticleDescriptor;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import javax.inject.Inject;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * An operation for downloading an articles.json and creating a List of
 * {@link ArticleDescriptor}`s based on that JSON.
 *
 */
public class DownloadAndParseArticlesJsonOperation {
	@Inject
	HttpUtils _httpUtils;
	@Inject
	ArticlesJsonParser _articlesJsonParser;
	@Inject
	BackgroundExecutor _executor;
	/**
	 * The background task writes this field, and execute reads it once the latch is released.
	 */
	private ArrayList<ArticleDescriptor> _articleDescriptors;

	/**
	 * Default constructor.
	 */
	public DownloadAndParseArticlesJsonOperation() {
	}

	/**
	 * Download and parse an articles.json, blocking until the background download has finished.
	 * 
	 * @param server
	 * @return an {@link ArrayList} of {@link ArticleDescriptor}`s
	 */
	public ArrayList<ArticleDescriptor> execute(final String server) {
		// The background task counts down in finally, so execute returns after success, a failed
		// response or an IOException.
		final CountDownLatch _latch = new CountDownLatch(1);
		_executor.execute(new Runnable() {
			@Override
			public void run() {
				String articlesJsonUrl = "http://" + server + "/articles.json";

				try {
					Request request = _httpUtils.createRequestBuilder().url(articlesJsonUrl).build();
					Response response = _httpUtils.getHttpClient().newCall(request).execute();
					ResponseBody body = response.body();

					try {
						// A non-2xx response leaves the field unchanged, so a new instance returns
						// null.
						if (response.isSuccessful()) {
							_articleDescriptors = _articlesJsonParser.parse(body.byteStream());
						}
					} finally {
						// The body is closed even when parsing throws.
						if (body != null) {
							body.close();
						}
					}
				} catch (IOException e) {
					// a failed download leaves the descriptors unset
					return;
				} finally {
					_latch.countDown();
				}
			}
		});

		try {
			_latch.await();
		} catch (InterruptedException e) {
			// keep the interrupt status and return without waiting for the result
			Thread.currentThread().interrupt();
			return null;
		}

		// This returns null when nothing was parsed on a new instance.
		return _articleDescriptors;
	}
}
