package com.g.paymeter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One GET request to the PayMeter service: the URL, its query parameters and headers.
 */
public class HttpRequest {
	private final URL url;
	private String query = "";
	private Map<String, String> parameters = new LinkedHashMap<String, String>();
	private final Map<String, String> headers = new LinkedHashMap<String, String>();

	public HttpRequest(String url) throws MalformedURLException {
		this.url = new URL(url);
	}

	/**
	 * Sets the query parameters, encoded with the given charset (UTF-8 when it is not known).
	 */
	public void setParameters(Map<String, String> parameters, String charset) {
		this.parameters = new LinkedHashMap<String, String>(parameters);
		StringBuilder builder = new StringBuilder();
		for (Map.Entry<String, String> entry : parameters.entrySet()) {
			if (builder.length() > 0)
				builder.append('&');
			builder.append(encode(entry.getKey(), charset)).append('=').append(encode(entry.getValue(), charset));
		}
		query = builder.toString();
	}

	public String getParameter(String name) {
		return parameters.get(name);
	}

	public void setHeader(String name, String value) {
		headers.put(name, value.trim());
	}

	private URL getURL() throws MalformedURLException {
		if (query.length() == 0)
			return url;
		String spec = url.toString();
		return new URL(spec + (spec.contains("?") ? "&" : "?") + query);
	}

	/**
	 * Runs the request; the response's status and body.
	 */
	public Response execute() throws IOException {
		HttpURLConnection connection = (HttpURLConnection) getURL().openConnection();
		try {
			connection.setConnectTimeout(PayMeterClient.TIMEOUT_MS);
			connection.setReadTimeout(PayMeterClient.TIMEOUT_MS);
			connection.setInstanceFollowRedirects(true);
			for (Map.Entry<String, String> header : headers.entrySet())
				connection.setRequestProperty(header.getKey(), header.getValue());
			int status = connection.getResponseCode();
			InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buffer = new byte[4096];
				int read;
				while ((read = in.read(buffer)) != -1)
					body.write(buffer, 0, read);
				in.close();
			}
			return new Response(status, body.toString("UTF-8"));
		} finally {
			connection.disconnect();
		}
	}

	private static String encode(String value, String charset) {
		if (value == null)
			return "";
		try {
			return URLEncoder.encode(value, charset == null ? "UTF-8" : charset);
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	public static class Response {
		public final int status;
		public final String body;

		Response(int status, String body) {
			this.status = status;
			this.body = body;
		}
	}
}
