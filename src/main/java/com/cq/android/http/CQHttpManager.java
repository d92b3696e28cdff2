/*
 * Sends GET or form-encoded POST requests with 15-second connect and read timeouts and returns the
 * response body as UTF-8 text. Both methods open the connection through open and read it through
 * readBody, which rejects any status outside 200 to 299. Each disconnects in a finally block, so a
 * failure also releases the connection.
 */
package com.cq.android.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Talks HTTP to the CQ data service. Every failure (bad URL, no connection, an error status)
 * throws; callers catch and log.
 */
public class CQHttpManager {

	private static final int TIMEOUT_MS = 15000;

	/**
	 * @param url the request URL
	 * @return the body of an HTTP GET of the URL
	 */
	public String getData(String url) throws IOException {
		HttpURLConnection connection = open(url);
		try {
			return readBody(connection);
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * @param url the request URL
	 * @param params the pairs to post form-encoded; null posts none
	 * @return the body of an HTTP POST of the pairs to the URL
	 */
	public String getDataParams(String url, List<NameValuePair> params) throws IOException {
		// Pairs are joined with & and each name and value is URL-encoded, a null value being sent
		// as empty; the pairs (q, "a b") and (id, null) give "q=a+b&id=".
		StringBuilder form = new StringBuilder();
		if (params != null) {
			for (NameValuePair pair : params) {
				if (form.length() > 0) {
					form.append('&');
				}
				form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
						.append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), "UTF-8"));
			}
		}
		byte[] body = form.toString().getBytes("UTF-8");

		HttpURLConnection connection = open(url);
		try {
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			// The body length is known in advance, so the body streams with a Content-Length
			// header instead of being buffered by the connection.
			connection.setFixedLengthStreamingMode(body.length);
			OutputStream out = connection.getOutputStream();
			try {
				out.write(body);
			} finally {
				out.close();
			}
			// The body must be written first, because getResponseCode in readBody completes the
			// request.
			return readBody(connection);
		} finally {
			connection.disconnect();
		}
	}

	private HttpURLConnection open(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(TIMEOUT_MS);
		connection.setReadTimeout(TIMEOUT_MS);
		return connection;
	}

	private String readBody(HttpURLConnection connection) throws IOException {
		int status = connection.getResponseCode();
		// For example 204 passes with an empty body, while 404 or 500 throws with the status and
		// URL in the message.
		if (status < 200 || status >= 300) {
			throw new IOException("HTTP " + status + " from " + connection.getURL());
		}
		InputStream in = connection.getInputStream();
		try {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;) {
				body.write(buffer, 0, n);
			}
			return body.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
