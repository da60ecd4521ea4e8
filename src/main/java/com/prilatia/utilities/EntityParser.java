package com.prilatia.utilities;

import com.prilatia.exceptions.PrilatiaMemoryException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a URL with a plain GET and hands back the reply body, also when the server answers with
 * an error status, since error pages carry the API's own error text.
 */
public class EntityParser {

	/**
	 * Returns the body read as UTF-8, or "" when there is none. A timeout of 1 or more allows
	 * that many times 10 seconds to connect and to read; 0, used on retries, allows 30 seconds.
	 */
	public static String resultFromEntity(String url, int timeout) throws IOException, PrilatiaMemoryException {
		HttpURLConnection connection = open(url, timeout);
		try {
			InputStream body = body(connection);
			// An error status with no body gives the empty string.
			if(body == null) return "";
			// The body is read as UTF-8 whatever charset the reply declares.
			Reader reader = new InputStreamReader(body, "UTF-8");
			try {
				StringBuilder result = new StringBuilder();
				char[] buffer = new char[8192];
				int read;
				while((read = reader.read(buffer)) != -1) {
					result.append(buffer, 0, read);
				}
				return result.toString();
			} finally {
				// Closing the reader also closes the body stream.
				reader.close();
			}
		} catch(OutOfMemoryError e) {
			throw new PrilatiaMemoryException(e);
		} finally {
			// Runs on every path, including the memory error.
			connection.disconnect();
		}
	}

	/**
	 * Returns the body as a stream with the longer timeout; the caller reads and closes it.
	 */
	public static InputStream streamFromEntity(String url) throws IOException {
		// There is no disconnect here: the connection must stay open while the caller reads the
		// stream.
		return body(open(url, 0));
	}

	private static HttpURLConnection open(String url, int timeout) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// Timeout 2 gives 20000 ms. Zero or a negative value gives 30000 ms.
		int millis = timeout > 0 ? timeout * 10000 : 30000;
		connection.setConnectTimeout(millis);
		connection.setReadTimeout(millis);
		return connection;
	}

	/**
	 * An error status (400 and up) has its body in the error stream, which may be null.
	 */
	private static InputStream body(HttpURLConnection connection) throws IOException {
		// getResponseCode sends the request. getInputStream would throw for these statuses, so the
		// error stream is used.
		if(connection.getResponseCode() >= 400) return connection.getErrorStream();
		return connection.getInputStream();
	}
}
