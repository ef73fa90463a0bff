/*
 * Models one live-streaming delivery: a method, a delivery value and a list of weekly day parts.
 * It is filled from XML by readFromXml, from a value source, or from a Parcel, and it can be
 * written to ContentValues or a Parcel. Only the method and value reach ContentValues and the
 * value source; the day parts travel only through XML and parcels. isLiveStreamingAvailable then
 * checks whether the current time falls in any day part's window.
 */
package com.garrotor.capi;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This class represents live streaming delivery node from live streaming xml
 * 
 * 
 */
public class LiveStreamingItem implements Parcelable
{
	private static final String ELEMENT_DAYPART = "live_streaming_daypart";
	private static final String ELEMENT_DELIVERY_VALUE = "deliveryValue";
	private static final String ATTR_METHOD = "method";
	private static final String ELEMENT_DELIVERY = "live_streaming_delivery";
	private static final String ELEMENT_LIVE_STREAMING = "live_streaming";
	private String deliveryMethod;
	private String deliveryValue;
	
	/**
	 * Starts as an empty list, so the availability loop and parcel writing work before any parts
	 * are added; if setDayParts is given null, the availability loop throws.
	 */
	private List<LiveStreamingDayPart> dayParts = new ArrayList<LiveStreamingDayPart>(0);

	public LiveStreamingItem()
	{
	}

	private LiveStreamingItem(Parcel in)
	{
		deliveryMethod = in.readString();
		deliveryValue = in.readString();
		// Reads fields in the order writeToParcel writes them: method, value, then the list. The
		// class loader lets the Parcel rebuild the LiveStreamingDayPart items.
		in.readList(dayParts, LiveStreamingDayPart.class.getClassLoader());
	}

	public String getDeliveryMethod()
	{
		return deliveryMethod;
	}

	public void setDeliveryMethod(String deliveryMethod)
	{
		this.deliveryMethod = deliveryMethod;
	}

	public String getDeliveryValue()
	{
		return deliveryValue;
	}

	public void setDeliveryValue(String deliveryValue)
	{
		this.deliveryValue = deliveryValue;
	}

	public List<LiveStreamingDayPart> getDayParts()
	{
		return dayParts;
	}

	public void setDayParts(List<LiveStreamingDayPart> dayParts)
	{
		this.dayParts = dayParts;
	}

	/** ************************* Data source part ******************************** */

	void writeToContentValues(ContentValues conVals)
	{
		conVals.put(ATTR_METHOD, deliveryMethod);
		conVals.put(ELEMENT_DELIVERY_VALUE, deliveryValue);
	}

	void readFromValueSource(ValueSource valueSource)
	{
		deliveryMethod = valueSource.getValue(ATTR_METHOD, null);
		deliveryValue = valueSource.getValue(ELEMENT_DELIVERY_VALUE, null);
	}

	void readFromXml(XmlPullParser parser) throws XmlPullParserException, IOException
	{
		// Logger.assertTrue has an empty body, so this check does not enforce that the parser sits
		// on the live_streaming start tag.
		Logger.assertTrue(parser.getName().equals(ELEMENT_LIVE_STREAMING) && parser.getEventType() == XmlPullParser.START_TAG);

		// Loops until the parser rests on the closing live_streaming tag. Each pass moves to the
		// next start or end tag with nextTag, and the end tags of inner elements simply pass
		// through the loop test.
		while (parser.getEventType() != XmlPullParser.END_TAG || !parser.getName().equals(ELEMENT_LIVE_STREAMING))
		{
			if (parser.nextTag() == XmlPullParser.START_TAG)
			{
				String name = parser.getName();

				if (name.equals(ELEMENT_DELIVERY))
				{
					setDeliveryMethod(parser.getAttributeValue(null, ATTR_METHOD));
				}
				else if (name.equals(ELEMENT_DELIVERY_VALUE))
				{
					// nextText leaves the parser on the element's end tag; trimming removes the
					// whitespace and newlines around the value.
					String strURL = parser.nextText().trim();
					setDeliveryValue(strURL);
				}
				else if (name.equals(ELEMENT_DAYPART))
				{
					LiveStreamingDayPart dayPart = new LiveStreamingDayPart();
					// The day part reads attributes from its own start tag and returns positioned
					// on that element's end tag, so this loop continues after it.
					dayPart.readFromXml(parser);
					dayParts.add(dayPart);
				}
			}
		}
	}

	/*********************** parcelable *****************************************/

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(deliveryMethod);
		dest.writeString(deliveryValue);
		dest.writeList(dayParts);
	}

	public static final Parcelable.Creator<LiveStreamingItem> CREATOR = new Parcelable.Creator<LiveStreamingItem>()
	{
		@Override
		public LiveStreamingItem createFromParcel(Parcel in)
		{
			return new LiveStreamingItem(in);
		}

		@Override
		public LiveStreamingItem[] newArray(int size)
		{
			return new LiveStreamingItem[size];
		}
	};

	/**
	 * Helper method to determine live streaming is available at the server
	 * current time, i.e. whether any of the day parts is available now.
	 */
	public boolean isLiveStreamingAvailable()
	{
		// Returns true at the first day part whose window contains now; an empty list gives false.
		for (LiveStreamingDayPart daypart : dayParts)
		{
			if (daypart.isLiveStreamAvailable())
			{
				return true;
			}
		}
		return false;
	}
}
