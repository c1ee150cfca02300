/*
 * Sends statistics pings as HTTP GET requests whose query carries the app variant, a transaction
 * name and optional data. The request is handed to the shared HTTP client with a processor and
 * handler that discard the result, so callers get nothing back.
 */
package com.garteren.android.adacmap;

import android.content.Context;

import com.garteren.android.asynchttp.AsyncHttpRequest;
import com.garteren.android.asynchttp.AsyncResponseHandler;
import com.garteren.android.asynchttp.AsyncResponseProcessor;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class Statistics {
	/**
	 * Ignores the response body and yields null, so the handler receives no data.
	 */
	private static AsyncResponseProcessor mmResponseProcessor = new AsyncResponseProcessor() {
		@Override
		public Object processResponse(AsyncHttpRequest httpRequest,
				HttpResponse response, InputStream content, byte[] responseBody)
				throws Exception {
			return null;
		}
	};

	/**
	 * Does nothing on success or on error, so a failed request goes unnoticed by callers.
	 */
	private static AsyncResponseHandler mmResponseHandler = new AsyncResponseHandler() {
		@Override
		public void handleResponse(AsyncHttpRequest httpRequest,
				HttpResponse response, Object data) throws Exception {
		}

		@Override
		public void handleError(AsyncHttpRequest httpRequest, Exception ex)
				throws Exception {
		}
	};

	public static void sendStatisticsRequest(Context context,
			String transactionNames, String data) {
		StringBuilder sb = new StringBuilder();

		String url = GlobalResources.getGlobalResources().getURLManager()
				.getString("statistics-service");

		if (url != null) {
			sb.append(url);
		}

		// The first matching flag wins: gas prices, then members, then pre-installed, otherwise
		// plain Android.
		if (Globals.isGasPriceVersion(context)) {
			sb.append("?source=AndroidGasPrices");
		} else if (Globals.isMembersVersion(context)) {
			sb.append("?source=AndroidForMembers");
		} else if (Globals.isPreInstalledVersion(context)) {
			sb.append("?source=AndroidSamsung");
		} else {
			sb.append("?source=Android");
		}

		// Transaction name and data are appended as given; e.g. transaction start with no data on
		// the plain variant ends in ?source=Android&transactionName=start.
		sb.append("&transactionName=");
		sb.append(transactionNames);
		
		if (data != null) {
			sb.append("&data=");
			sb.append(data);
		}

		GlobalResources.getGlobalResources()
				.getHttpClient()
				.execute(
						new AsyncHttpRequest(new HttpGet(sb.toString()),
								mmResponseProcessor, mmResponseHandler));
	}

	/**
	 * Same request without the data parameter.
	 */
	public static void sendStatisticsRequest(Context context,
			String transactionNames) {
		sendStatisticsRequest(context, transactionNames, null);
	}
}
