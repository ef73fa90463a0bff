/*
 * Runs one content lookup as a task and reports the outcome to a listener. call() either reads
 * matching items for the request's display block and external id from the local content model, or
 * fetches and parses them from the server. finishedSuccessfully passes the response on, and failed
 * converts the exception to a VerveError before passing it on.
 */
package com.garrotor.capi;

import android.net.Uri;
import android.util.Xml;

import java.io.InputStream;
import java.util.List;

import org.apache.http.HttpResponse;
import org.xmlpull.v1.XmlPullParser;

/**
 * "Task" that executes the actual Content Lookup request to the server and returns the result back to the listener.
 */
public class ContentLookupTask extends AbstractVerveTask<ContentLookupResponse> {

    /**
     * Receives exactly one of onContentLookupFinished or onContentLookupFailed, through the two
     * overrides below.
     */
    private final ContentLookupListener listener;
    private final String baseUrl;
    private final ContentLookupRequest request;

    public ContentLookupTask(ContentLookupListener listener, String baseUrl, ContentLookupRequest request) {
        this.listener = listener;
        this.baseUrl = baseUrl;
        this.request = request;
    }

    @Override
    public void finishedSuccessfully(ContentLookupResponse response) {
        listener.onContentLookupFinished(response);
    }

    @Override
    public void failed(Exception ex) {
        listener.onContentLookupFailed(VerveError.createFromException(ex));
    }

    @Override
    public ContentLookupResponse call() throws Exception {
        ContentLookupResponse response;
        // The offline branch never touches the network and builds the response with the
        // one-argument constructor, so isCached() reports false here too.
        if (request.isSearchOffline()) {
            List<ContentItem> items = getContentModel().contentLookup(request.getDisplayBlock(), request.getExternalId());
            response = new ContentLookupResponse(items);
        } else {
            DisplayBlock displayBlock = request.getDisplayBlock();
            // For display block id 7 this yields the base path plus the segments contentlookup and
            // db_7, with the external id as the encoded target query value; appendEncodedPath
            // keeps the literal slash while appendPath encodes its segment.
            Uri.Builder uri = Uri.parse(baseUrl).buildUpon();
            uri.appendEncodedPath("contentlookup/");
            uri.appendPath("db_" + displayBlock.getId());
            uri.appendQueryParameter("target", request.getExternalId());
            Channel channel;
            HttpResponse httpResponse = null;
            try {
                httpResponse = getRequestDispatcher().doGet(uri.toString());
                InputStream resp = getStream(httpResponse);
                resp = Logger.debugDump("Content lookup response for "+displayBlock.getId()+":", resp);
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(resp, null);
                // readFromNode expects the parser positioned on the channel element, so everything
                // before it in the document is skipped.
                VerveUtils.skipToTag(parser, "channel");
                channel = new Channel();
                channel.readFromNode(parser);
                reportApiStatus(channel.getApiStatus());
            } finally {
                // Runs whether the request or parsing succeeded or threw, so the HTTP response is
                // released before any exception reaches failed.
                VerveUtils.finished(httpResponse);
            }
            // Only runs after a successful parse, since any exception above leaves channel
            // unassigned and propagates.
            getContentModel().checkSavedContentItems(channel.getItems());
            response = new ContentLookupResponse(channel.getItems());
        }
        return response;
    }
}
