package com.garrotor.capi;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This class represents day part item for live streaming.
 * It has pre-parsed time and a handy method for determining if live streaming is available now.
 * 
 *
 */
public class LiveStreamingDayPart implements Parcelable
{	
	private static final String ELEMENT_DAYPART = "live_streaming_daypart";
	private static final String ATTR_TO_TIME = "toTime";
	private static final String ATTR_FROM_TIME = "fromTime";
	private static final String ATTR_DAY = "day";
	private String day;
	private int dayOfWeek;
	private int fromHours;
	private int fromMinutes;
	private String fromTimeStr;
	private String cleanFromTime;
	private int toHours;
	private int toMinutes;
	private String toTimeStr;
	private String cleanToTime;
	private String gmString;

	enum  DayOfWeek
	{
		SUNDAY(GregorianCalendar.SUNDAY),
		MONDAY(GregorianCalendar.MONDAY),
		TUESDAY(GregorianCalendar.TUESDAY),
		WEDNESDAY(GregorianCalendar.WEDNESDAY),
		THURSDAY(GregorianCalendar.THURSDAY),
		FRIDAY(GregorianCalendar.FRIDAY),
		SATURDAY(GregorianCalendar.SATURDAY);
		
		private final int value;
		
		private DayOfWeek(int value)
		{
			this.value = value;
		}
		
		public int getValue()
		{
			return value;
		}
		
		/**
		 * For parsing of string day of week value to java representation {@link DayOfWeek}
		 * @param day
		 * @return 1 for sunday (1 in GregorianCalendar) and 0 for problem
		 */
		public static int getIntValue(String day)
		{
			int res = 0;
			try
			{
				// The name is fully qualified because Locale in this package is the local class.
				// Locale.US keeps upper-casing independent of the device locale. Only English day
				// names match; null or unknown names give 0.
				DayOfWeek dOfWeek = DayOfWeek.valueOf(day.toUpperCase(java.util.Locale.US));
				res = dOfWeek.getValue();
			}
			catch(Exception e)
			{
				Logger.logWarning("getIntValue: " + e.getMessage());
			} 
			
			return res;
		}
	}
	
	public LiveStreamingDayPart()
	{
	}
	
	/**
	 * Must read fields in exactly the order writeToParcel writes them.
	 */
	private LiveStreamingDayPart(Parcel in)
	{
		day = in.readString();
		dayOfWeek = in.readInt();
		fromHours = in.readInt();
		fromMinutes = in.readInt();
		fromTimeStr = in.readString();
		toHours = in.readInt();
		toMinutes = in.readInt();
		toTimeStr = in.readString();
		gmString = in.readString();
		cleanFromTime = in.readString();
		cleanToTime = in.readString();
	}
	
	public String getDay()
	{
		return day;
	}
	
	void setDay(String day)
	{
		this.day = day;
		dayOfWeek = DayOfWeek.getIntValue(day);
	}

	/**
	 * Returns the day of week as a GregorianCalendar value (see DayOfWeek.getValue()), or 0 if unknown.
	 */
	public int getDayOfWeek()
	{
		return dayOfWeek;
	}
	
	public int getFromHours()
	{
		return fromHours;
	}
	
	public int getFromMinutes()
	{
		return fromMinutes;
	}
	
	public int getToHours()
	{
		return toHours;
	}
	
	public int getToMinutes()
	{
		return toMinutes;
	}
	
	public String getFromTimeStr()
	{
		return fromTimeStr;
	}
	
	void setFromTimeStr(String fromTimeStr)
	{
		this.fromTimeStr = fromTimeStr;
		cleanFromTime = cleanupTime(fromTimeStr);
		if (!TextUtils.isEmpty(fromTimeStr))
		{
			fromHours = parseTimeUnit(fromTimeStr, false);
			fromMinutes = parseTimeUnit(fromTimeStr, true);
			// Only the first non-empty from/to string sets gmString; in readFromValueSource that
			// is the from time.
			if (TextUtils.isEmpty(gmString))
			{
				gmString = parseGmString(fromTimeStr);
			}
		}
	}

	public String getToTimeStr()
	{
		return toTimeStr;
	}

	/**
	 * Can contain empty value
	 */
	public String getGmString()
	{
		return gmString;
	}

	/**
	 * Return "from time" in format "hh:mm" if hh:mm not available we return an empty string
	 *
	 */
	public String getCleanFromTime()
	{
		return cleanFromTime;
	}
	
	/**
	 * Return "to time" in format "hh:mm" if hh:mm not available we return an empty string
	 *
	 */
	public String getCleanToTime()
	{
		return cleanToTime;
	}
	
	void setToTimeStr(String toTimeStr)
	{
		this.toTimeStr = toTimeStr;
		this.cleanToTime = cleanupTime(toTimeStr);
		if (!TextUtils.isEmpty(toTimeStr))
		{
			toHours = parseTimeUnit(toTimeStr, false);
			toMinutes = parseTimeUnit(toTimeStr, true);
			if (TextUtils.isEmpty(gmString))
			{
				gmString = parseGmString(toTimeStr);
			}
		}
	}
	
	/**
	 * Parse time string like "(hh:m:[00GMT-07:00])
	 * 
	 * @param time
	 * @param isMinute
	 * @return 0 value if something went wrong 
	 */
	private int parseTimeUnit(String time, boolean isMinute)
	{
		// For example, "09:30:00GMT-07:00" splits into "09", "30", "00GMT-07" and "00", giving
		// hours 9 and minutes 30. A missing or non-numeric unit gives 0, so "9" has minutes 0.
		int res = 0;
		int i = 0;
		
		if (isMinute)
		{
			i = 1;
		}
		
		String[] units = time.split(":");
		
		try
		{
			if (units.length > i)
				res = Integer.valueOf(units[i]);
		}
		catch (NumberFormatException e)
		{
			// log parsing errors...
			Logger.logWarning("parseUnit: " + e.getMessage());
		}
		
		return res;
	}
	

	/** Parse time string like (hh:m:[00GMT-07:00]) and return the part from "GMT" on (else after the last colon) as GMT string
	 * 
	 * @param time
	 * @return
	 */
	private String parseGmString(String time)
	{
		// Returns the text from "GMT" on when present, else the text after the last colon, or null
		// when there is neither.
		String res = null;
		
		try
		{
			int pos = time.lastIndexOf(":");
			int gmtPos = time.indexOf("GMT");
			if (gmtPos > -1)
				res = time.substring(gmtPos);
			else if (pos > -1)
				res = time.substring(pos + 1);
		}
		catch (IndexOutOfBoundsException e)
		{
			Logger.logWarning("parseGmtStr: " + e.getMessage());
		}
		
		return res;
	}
	
	/**
	 * Return "dayPart time" in format "hh:mm" Now time zone information is ignored
	 *
	 */
	private String cleanupTime(String time)
	{
		// Keeps the first two colon-separated units as written: "09:30:00GMT" gives "09:30" and
		// "9" gives "9:00".
		String cleanTime = "";
		String[] units = time == null ? new String[0] : time.split(":");
		try
		{
			if (units.length > 1)
				cleanTime = String.format("%s:%s", units[0], units[1]);
			else if (units.length > 0)
				cleanTime = String.format("%s:00", units[0]);
		}
		catch (IndexOutOfBoundsException e)
		{
			// log parsing errors...
			Logger.logWarning("cleanupTime: " + e.getMessage());
		}

		return cleanTime;
	}

	/**
	 * Helper method for determining if live streaming can be provided by the server now.
	 * <p>
	 * The from/to times are interpreted in the time zone of the GMT string (server location, not device),
	 * on the day of the current week matching this day part.
	 */
	public boolean isLiveStreamAvailable()
	{
		// An empty gmString becomes "0" and stays in the field. TimeZone.getTimeZone returns GMT
		// for IDs it cannot parse, so unrecognised strings also mean GMT.
		if(TextUtils.isEmpty(gmString))
		{
			gmString = "0";
		}
		GregorianCalendar deviceGmLocal = (GregorianCalendar) GregorianCalendar.getInstance(TimeZone.getDefault());
		deviceGmLocal.setFirstDayOfWeek(GregorianCalendar.SUNDAY);
		
		// now is an absolute instant, so comparing it with the from/to millis holds across time
		// zones.
		long nowMillis = deviceGmLocal.getTimeInMillis();
		
		// The day of month is resolved on the device calendar, then set on calendars in the
		// gmString zone.
		int matchingDay = resolveDayOfMonth(deviceGmLocal, dayOfWeek);
		
		GregorianCalendar from = (GregorianCalendar) GregorianCalendar.getInstance(TimeZone.getTimeZone(gmString));

		from.setFirstDayOfWeek(GregorianCalendar.SUNDAY);
		// Calendars are lenient by default, so a day of 0 or past the month's end rolls into the
		// adjacent month.
		from.set(Calendar.DAY_OF_MONTH, matchingDay);
		from.set(Calendar.HOUR_OF_DAY, fromHours);
		from.set(Calendar.MINUTE, fromMinutes);
		from.set(Calendar.SECOND, 0);
		from.set(Calendar.MILLISECOND, 0);
				
		GregorianCalendar to = (GregorianCalendar) GregorianCalendar.getInstance(TimeZone.getTimeZone(gmString));
		to.setFirstDayOfWeek(GregorianCalendar.SUNDAY);
		to.set(Calendar.DAY_OF_MONTH, matchingDay);
		to.set(Calendar.HOUR_OF_DAY, toHours);
		to.set(Calendar.MINUTE, toMinutes);
		to.set(Calendar.SECOND, 0);
		to.set(Calendar.MILLISECOND, 0);

		long fromMillis = from.getTimeInMillis();
		long toMillis = to.getTimeInMillis();

		// This is a half-open window [from, to) on one calendar day; a to time not later than from
		// matches nothing.
		return (nowMillis >= fromMillis && nowMillis < toMillis) ? true : false;	  
	}

	/**
	 * Resolve a day of the month from day of the week
	 * 
	 * @param nowCal
	 * @param day a day of the week
	 * @return a day of the month matching day of the week
	 */
	private int resolveDayOfMonth(GregorianCalendar nowCal, int day)
	{
		// Values follow Calendar: Sunday 1 to Saturday 7. A Sunday target on another day always
		// moves forward, e.g. Monday the 10th gives the 16th. Other targets move within the
		// Sunday-first week: from Wednesday the 10th, Monday gives the 8th and Friday the 12th.
		// The result may fall outside 1..month length.
		int nowDay = nowCal.get(Calendar.DAY_OF_MONTH);
		int daysWeek = nowCal.get(Calendar.DAY_OF_WEEK);

		int resolveDay = nowDay;
		int checkDay = day;

		if(day != daysWeek)
		{
			if(DayOfWeek.SUNDAY.getValue() == day)
			{
				switch(daysWeek)
				{
				case GregorianCalendar.MONDAY:
					checkDay = 6;
					break;
				case GregorianCalendar.TUESDAY:
					checkDay = 5;
					break;
				case GregorianCalendar.WEDNESDAY:
					checkDay = 4;
					break;
				case GregorianCalendar.THURSDAY:
					checkDay = 3;
					break;
				case GregorianCalendar.FRIDAY:
					checkDay = 2;
					break;
				case GregorianCalendar.SATURDAY:
					checkDay = 1;
					break;
				case GregorianCalendar.SUNDAY:
				default:
					checkDay = 0;
				}
				resolveDay = nowDay + checkDay;
			}
			else
			{
				if (checkDay < daysWeek)
				{
					checkDay = daysWeek - checkDay;
					resolveDay = nowDay - checkDay;
				}
				else
				{
					checkDay = checkDay - daysWeek;
					resolveDay = nowDay + checkDay;
				}
			}
		}

		return resolveDay;
	}
	/***********************  Data source part *********************************/
	
	void readFromValueSource(ValueSource valueSource)
	{
		// Keys match those writeToContentValues stores. Only the raw strings are kept, and the
		// setters rebuild the parsed fields, from time before to time.
		setDay(valueSource.getValue(ATTR_DAY, null));
		setFromTimeStr(valueSource.getValue(ATTR_FROM_TIME, null));
		setToTimeStr(valueSource.getValue(ATTR_TO_TIME, null));
	}

	void writeToContentValues(ContentValues conVals)
	{
		conVals.put("day", day);
		conVals.put("fromTime", fromTimeStr);
		conVals.put("toTime", toTimeStr);
	}
	
	void readFromXml(XmlPullParser parser) throws XmlPullParserException, IOException
	{
		// Reads attributes from the day part start tag and any nested start tag. The loop stops at
		// the first end tag and leaves the parser on it, so a child element's end tag ends it
		// early.
		parser.require(XmlPullParser.START_TAG, null, ELEMENT_DAYPART);
		
		for (int type = parser.getEventType(); type != XmlPullParser.END_TAG; type = parser.next())
		{
			if (type == XmlPullParser.START_TAG)
			{
				for (int i = 0; i < parser.getAttributeCount(); ++i)
				{
					String name = parser.getAttributeName(i);
					String value = parser.getAttributeValue(i);
					
					if (name.equals(ATTR_DAY))
					{
						setDay(value);
					}
					else if (ATTR_FROM_TIME.equals(name))
					{
						setFromTimeStr(value);
					}
					else if (ATTR_TO_TIME.equals(name))
					{
						setToTimeStr(value);
					}
				}
			}
		}
	}
	
	/*********************** parcelable *****************************************/
	public static final Parcelable.Creator<LiveStreamingDayPart> CREATOR = new Parcelable.Creator<LiveStreamingDayPart>()
	{
		@Override
		public LiveStreamingDayPart createFromParcel(Parcel in)
		{
			return new LiveStreamingDayPart(in);
		}
		@Override
		public LiveStreamingDayPart[] newArray(int size)
		{
			return new LiveStreamingDayPart[size];
		}
	};
	
	@Override
	public int describeContents()
	{
		return 0;
	}
	
	/**
	 * Field order must match the Parcel constructor.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(day);
		dest.writeInt(dayOfWeek);
		dest.writeInt(fromHours);
		dest.writeInt(fromMinutes);
		dest.writeString(fromTimeStr);
		dest.writeInt(toHours);
		dest.writeInt(toMinutes);
		dest.writeString(toTimeStr);
		dest.writeString(gmString);
		dest.writeString(cleanFromTime);
		dest.writeString(cleanToTime);
	}
}
