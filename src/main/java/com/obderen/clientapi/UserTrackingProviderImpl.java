/*
 * Sends both kinds of tracking through one path. send checks the calling thread: a worker thread
 * posts right away and gets the answer, while the main thread queues the post and gets null. post
 * writes the form body with a fixed length and reads the answer with
 * ObderenClientImpl.readResponse. Every failure is logged and gives null.
 */
package com.obderen.clientapi;

import android.os.AsyncTask;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts the parameters as a URL-encoded form to the given sdkdata URL. The SDK calls it on the UI
 * thread (startSession, sendUserData), where no network call may block: there the post goes to
 * AsyncTask's serial executor, in call order, and null is returned. Failed requests are logged
 * and give null.
 */
public class UserTrackingProviderImpl implements UserTrackingProvider {

	private static final String TAG = "com.obderen.clientapi";

	@Override
	public String sendUserData(String url, ObderenHttpApiParameters parameters) {
		return send(url, parameters);
	}

	@Override
	public String sendEventData(String url, ObderenHttpApiParameters parameters) {
		return send(url, parameters);
	}

	private static String send(final String url, final ObderenHttpApiParameters parameters) {
		// Off the main thread, blocking is allowed, so the server's answer is returned.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			return post(url, parameters);
		}
		// The serial executor runs one task at a time, so queued posts go out in call order. Their
		// answers are discarded.
		AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
			public void run() {
				post(url, parameters);
			}
		});
		return null;
	}

	private static String post(String url, ObderenHttpApiParameters parameters) {
		HttpURLConnection connection = null;
		try {
			Log.d(TAG, "POST " + url);
			// Encoded before connecting so the length is known for fixed-length streaming.
			byte[] body = parameters.toQueryString().getBytes("UTF-8");
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(ObderenClientImpl.TIMEOUT_MS);
			connection.setReadTimeout(ObderenClientImpl.TIMEOUT_MS);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			// Sends a Content-Length header instead of chunked encoding. The body written must be
			// exactly this many bytes.
			connection.setFixedLengthStreamingMode(body.length);
			OutputStream out = connection.getOutputStream();
			try {
				out.write(body);
			} finally {
				out.close();
			}
			// Returns the body of a 200 answer, otherwise null.
			return ObderenClientImpl.readResponse(connection);
		} catch (IOException e) {
			Log.e(TAG, "Request to " + url + " failed: " + e.getMessage());
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
