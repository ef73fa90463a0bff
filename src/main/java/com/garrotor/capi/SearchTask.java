/*
 * Runs a search either over content held by the content model or against the server, then hands
 * the result or a VerveError to the listener. The online branch builds a search URL under baseUrl
 * and fetches it through the signing request dispatcher. It then parses the channel element of the
 * XML reply and reports that element's API status.
 */
package com.garrotor.capi;

import android.net.Uri;
import android.util.Xml;

import java.io.InputStream;
import java.util.List;

import org.apache.http.HttpResponse;
import org.xmlpull.v1.XmlPullParser;

/**
 * Task performing search.
 */
class SearchTask extends AbstractVerveTask<SearchResponse> {
	private final SearchListener listener;
	private final String baseUrl;
	private final SearchRequest request;

	public SearchTask(final SearchListener listener, final String baseUrl, final SearchRequest request) {
		this.listener = listener;
		this.baseUrl = baseUrl;
		this.request = request;
	}

	@Override
	public void finishedSuccessfully(SearchResponse result) {
		listener.onSearchFinished(result);
	}

	@Override
	public void failed(Exception e) {
		listener.onSearchFailed(VerveError.createFromException(e));
	}

	@Override
	public SearchResponse call() throws Exception {
		SearchResponse response;
		if (request.isSearchOffline()) {
			List<ContentItem> result = getContentModel().search(request.getDisplayBlock(), request.getQuery());
			response = new SearchResponse(result);
		} else {
			DisplayBlock displayBlock = request.getDisplayBlock();
			Uri.Builder builder = Uri.parse(baseUrl).buildUpon();
			// Example: display block id 7 and query "news" give a path ending in search/db_7 with
			// a searchTerms=news parameter.
			builder.appendEncodedPath("search/");
			builder.appendPath("db_" + displayBlock.getId());
			builder.appendQueryParameter("searchTerms", request.getQuery());

			HttpResponse res = null;
			Channel channel;
			try {
				res = getRequestDispatcher().doGet(builder.toString());
				InputStream stream = getStream(res);
				InputStream logged = Logger.debugDump("Search response for " + displayBlock.getId() + ":", stream);
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(logged, null);
				VerveUtils.skipToTag(parser, "channel");
				channel = new Channel();
				channel.parse(parser);
				reportApiStatus(channel.getApiStatus());
			} finally {
				// The response is released even when parsing throws; channel is read after this
				// block only on the success path.
				VerveUtils.finished(res);
			}
		// Server results pass through the content model's checkSavedContentItems before they are
		// wrapped; both branches leave the response's cached flag false.
		getContentModel().checkSavedContentItems(channel.getItems());
		response = new SearchResponse(channel.getItems());
		}
		return response;
	}
}
