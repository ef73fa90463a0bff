package com.garrotor.advert;

import android.util.Xml;

import com.garrotor.advert.internal.AdUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * <p>
 * AdResponse wraps the Ad parsed from an ad response, together with its ad track parameters.
 * </p>
 */
public class AdResponse implements AdTrackable
{
	private Ad ad;
	
	private Map<String, String> adTrackParams;

	/**
	 * Parses the first "ad" element of an ad response.
	 *
	 * @param urlConn		the connection used to fetch the Ad response
	 * @throws			IOException
	 * @throws			XmlPullParserException
	 */
	void parseResponse(URLConnection urlConn)
		throws IOException, XmlPullParserException
	{
		// Check if response contains any data
		long contentLength = urlConn.getContentLength();
		// A zero length leaves the ad null, so isEmpty returns true. An unknown length (-1) is
		// still parsed.
		if (contentLength == 0)
		{
			return;
		}
		
		XmlPullParser parser = Xml.newPullParser();

		InputStream instream = AdUtils.logInputStream(
				"Parsing ad response win len:" + contentLength,
				urlConn.getInputStream());
				
		Ad ad = new Ad();
		// The parser reads the stream returned by saveAdcellXmlResponse, not instream itself.
		InputStream adStream = ad.saveAdcellXmlResponse(instream);
		parser.setInput(adStream, null);
		int eventType = parser.next();
		while (true)
		{
			// Only the first ad element is parsed and any later ones are ignored. If parse throws,
			// setAd is never reached and the response stays empty.
			if ((eventType == XmlPullParser.START_TAG)
				&& ("ad".equals(parser.getName())))
			{
				ad.parse(parser);
				setAd(ad);
				
				return;
			}
			else if (eventType == XmlPullParser.END_DOCUMENT)
			{
				// Reaching the end of the document without an ad element leaves the response
				// empty.
				return;
			}
			eventType = parser.next();
		}
	}

	private void setAd(Ad ad)
	{
		this.ad = ad;
	}
	
	public Ad getAd()
	{
		return this.ad;
	}

	public boolean isEmpty()
	{
		return (this.ad == null);
	}
	
	@Override
	public void setAdTrackParams(Map<String, String> adTrackParams)
	{
		this.adTrackParams = adTrackParams;
	}

	public Map<String, String> getAdTrackParams()
	{
		return this.adTrackParams;
	}

}
