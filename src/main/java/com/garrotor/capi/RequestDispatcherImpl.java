/*
 * Sends GET and POST requests with a signature appended to every URL, and reports a capi status
 * change when the server answers 403. signRequest adds vid, vnonce and vdigest parameters. The
 * digest is the hex SHA-1 of publisher id, method, URL without query, secret key and nonce, joined
 * by colons. The nonce comes from a per-instance counter, so no two requests from one dispatcher
 * share a nonce.
 */
package com.garrotor.capi;

import android.net.Uri;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;

class RequestDispatcherImpl implements RequestDisptacher {
	private final String publisherId;
	private final String secretKey;
	private final HttpClient httpClient;
	private final CapiChangeListener changeListener;
	/**
	 * Seeded with the construction time in milliseconds and incremented before each use, so the
	 * first nonce is that time plus one.
	 */
	private AtomicLong nonceCounter = new AtomicLong();

	/**
	 * We only notify listener if this flag is false;
	 */
	private static AtomicBoolean capiStatusNotified = new AtomicBoolean(false);

	public RequestDispatcherImpl(final String publisherId,
								 final String secretKey,
								 final HttpClient httpClient,
								 final CapiChangeListener capiChangeListener) {
		this.publisherId = publisherId;
		this.secretKey = secretKey;
		this.httpClient = httpClient;
		this.changeListener = capiChangeListener;
		nonceCounter.set(System.currentTimeMillis());
	}

	@Override
	public HttpResponse doPost(final HttpPost post) throws IOException {
		// Signed with the POST method name; the signed URI replaces the original on the request
		// before it is executed.
		final URI signed = URI.create(signRequest(post.getURI().toString(), true));
		post.setURI(signed);
		Logger.logDebug("POSTING " + post.getURI().toString());
		HttpResponse response = httpClient.execute(post);
		// The flag is static, so only the first 403 seen by any instance calls notifyCapiStatus;
		// nothing in this class sets the flag back to false.
		if (response.getStatusLine().getStatusCode() == HttpStatus.SC_FORBIDDEN &&
			capiStatusNotified.compareAndSet(false, true))
			changeListener.notifyCapiStatus(1);
		return response;
	}

	@Override
	public HttpResponse doGet(final String url) throws IOException {
		// A timeout of -1 selects the plain HttpGet branch below.
		return doGet(url, -1);
	}

	@Override
	public HttpResponse doGet(final String url, int timeout) throws IOException {
		long start = System.currentTimeMillis();
		HttpGet get;
		// Only a positive timeout uses VerveHttpGet; zero or a negative value builds a plain
		// HttpGet.
		if (timeout > 0) {
			get = new VerveHttpGet(signRequest(url, false));
			((VerveHttpGet)get).setTimeout(timeout);
		} else {
			get = new HttpGet(signRequest(url, false));
		}
		get.setHeader("Accept-Encoding", "gzip");
		Logger.logDebug("GETing " + get.getURI().toString());
		HttpResponse response = httpClient.execute(get);
		if (response.getStatusLine().getStatusCode() == HttpStatus.SC_FORBIDDEN &&
			capiStatusNotified.compareAndSet(false, true))
			changeListener.notifyCapiStatus(1);
		return response;
	}

	public String signRequest(final String url, final boolean post) {
		long nonce = nonceCounter.incrementAndGet();
		int queryStart = url.indexOf('?');
		String urlWithoutQuery = url;
		if (queryStart > 0) {
			urlWithoutQuery = url.substring(0, queryStart);
		}
		Logger.logDebug("Signing " + urlWithoutQuery);

		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(publisherId)
				.append(post ? ":POST:" : ":GET:")
				.append(urlWithoutQuery).append(":")
				.append(secretKey)
				.append(":")
				.append(nonce);
		byte[] msg;
		try {
			MessageDigest md = MessageDigest.getInstance("SHA1");
			msg = md.digest(stringBuilder.toString().getBytes("UTF8"));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("SHA1 support is required");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException("UTF8 support is required");
		}

		// The new parameters go after any existing query, so the original parameters stay in the
		// URL.
		Uri.Builder builder = Uri.parse(url).buildUpon();
		builder.appendQueryParameter("vid", publisherId);
		builder.appendQueryParameter("vnonce", String.valueOf(nonce));
		builder.appendQueryParameter("vdigest", VerveUtils.toHexString(msg));

		return builder.toString();
	}
}
