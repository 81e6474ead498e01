/*
 * Wraps each OkHttp call to log it through PerformanceLogger. It opens a timing mark keyed by the
 * URL and records the outgoing connection and headers. It then forwards the request down the
 * chain. Afterwards it closes the mark with the X-Cache header and the status code, and logs the
 * elapsed time.
 */
package com.briviza.services.portfolio.utils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Logs timing and headers of each network request.
 */
public class LoggingInterceptor implements Interceptor
{

	@Override
	public Response intercept(Chain chain) throws IOException
	{
		Request request = chain.request();
		long t1 = System.nanoTime();
		PerformanceLogger.startTimeStamp("NETWORK_REQUEST", "Network Log" + PerformanceLogger.URL + request.url());

		PerformanceLogger.addNetworkLog(String.format("Sending request %s on %s %s\n", request.url(), chain.connection(), request.headers()));

		Response response = chain.proceed(request);
		long t2 = System.nanoTime();
		PerformanceLogger.endTimeStamp("NETWORK_REQUEST", "Network Log" + PerformanceLogger.URL + request.url(), response.headers().get("X-Cache"), response.code());
		
		// (t2 - t1) / 1e6d turns nanoseconds into milliseconds, e.g. 2,500,000 ns gives 2.5.
		PerformanceLogger.addNetworkLog("Received response for " + response.request().url() + " in " + (t2 - t1) / 1e6d
				+ " " + response.headers() + "\n");

		return response;
	}
}
