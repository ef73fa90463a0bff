package com.garrotor.capi;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;

/**
 * Sends signed requests to the content API.
 */
interface RequestDisptacher {
	HttpResponse doPost(HttpPost post) throws IOException;

	HttpResponse doGet(String url) throws IOException;

	HttpResponse doGet(String url, int timeout) throws IOException;
}
