/*
 * Asks the server for the place at given coordinates or a postal code and hands the outcome to a
 * QueryLocationListener. call runs queryLocation, which builds the request URL, parses the XML
 * reply and fills a QueryLocationResponse from the first postal_code element; finishedSuccessfully
 * and failed then turn that result or error into one listener callback.
 */
package com.garrotor.capi;

import android.net.Uri;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 *  Queries location information for the supplied lat/lon or postal code.
 */
public class QueryLocationTask extends AbstractVerveTask<QueryLocationResponse> {
    private final QueryLocationListener listener;
    private final String baseUrl;
    private final double latitude;
    private final double longitude;
    /**
     * Null selects a coordinate query; otherwise the coordinates are ignored.
     */
    private final String postalCode;

    /**
     * Create a new QueryLocation request
     *
     * @param location   the listener to receive callbacks.
     * @param baseUrl    the base url to use for the request.
     * @param lat        the latitude for the query.
     * @param lon        the longitude for the query.
     */
    public QueryLocationTask(final QueryLocationListener location, final String baseUrl, double lat, double lon) {
        this.listener = location;
        this.baseUrl = baseUrl;
        this.latitude = lat;
        this.longitude = lon;
        this.postalCode = null;
    }

    /**
     * Create a new QueryLocation request
     *
     * @param location  the listener for callbacks
     * @param baseUrl   the base url to use for the request.
     * @param postal    the postal code for the request.
     */
    public QueryLocationTask(final QueryLocationListener location, final String baseUrl, String postal) {
        this.listener = location;
        this.baseUrl = baseUrl;
        // Coordinates are unused in postal mode.
        this.latitude = 0.0;
        this.longitude = 0.0;
        this.postalCode = postal;
    }

    @Override
    public QueryLocationResponse call() throws Exception{
    	return queryLocation(httpClient, getAppInfo());
    }
    
    QueryLocationResponse queryLocation(HttpClient httpClient,
										ApiInfo appInfo) throws IOException, XmlPullParserException {
    	QueryLocationResponse returnValue = null;
    	
        Logger.logDebug("Requesting location from server");

        final Uri.Builder builder = Uri.parse(baseUrl).buildUpon();

        // Postal "12345" adds path segment querypostal and postal_code=12345; coordinates 40.5 and
        // -74.0 add queryloc with lat=40.5 and long=-74.0.
        if (postalCode != null) {
            builder.appendPath("querypostal");
            builder.appendQueryParameter("postal_code", postalCode);
        } else {
            builder.appendPath("queryloc");
            builder.appendQueryParameter("lat", String.valueOf(latitude));
            builder.appendQueryParameter("long", String.valueOf(longitude));
        }

        HttpResponse response = null;

        try {
            // Fetched inside the try so the finally block releases the response even if reading or
            // parsing fails; it is still null there if doGet throws.
            response = getRequestDispatcher().doGet(builder.toString());

            final InputStream instr = Logger.debugDump("Query Location response:", getStream(response));

            final XmlPullParser parser = Xml.newPullParser();

            // A null encoding lets the parser detect it from the stream.
            parser.setInput(instr, null);

            int eventType = parser.getEventType();
            // The whole document is read, but only start tags are examined.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:   

                    	final String tag = parser.getName();

                    	// Only the first postal_code element is used
                    	if (tag.equals("postal_code") && returnValue == null)
                    	{
                            returnValue = new QueryLocationResponse();

                            // Attributes absent from the element come back null.
                            returnValue.setPostal(parser.getAttributeValue("", "postal_code"));
                            returnValue.setCity(parser.getAttributeValue("", "city"));
                            returnValue.setState(parser.getAttributeValue("", "state"));
                            returnValue.setStateAbbreviation(parser.getAttributeValue("", "state_abbr"));
                            returnValue.setLocaleKey(parser.getAttributeValue("", "locale_key"));
                    		
                    	}

                        break;
                    }

                eventType = parser.next();
            }
        } finally {
            VerveUtils.finished(response);
        }

        // Null when the reply had no postal_code element.
        return returnValue;
    }

    @Override
    public void finishedSuccessfully(QueryLocationResponse queryResponse){
    	// A null result counts as a failure, reported through a newly created exception.
    	if(queryResponse != null){
    		listener.onLocationRecieved(queryResponse);
    	}
    	else{
    		listener.onLocationFailed(VerveError.createFromException(new Exception("No postal code existed for given location.")));
    	}
    }

    @Override
    public void failed(Exception e) {
    	// The exception is wrapped in a VerveError for the listener.
    	listener.onLocationFailed(VerveError.createFromException(e));
    }
}
