/*
 * Turns AccuWeather XML streams into model objects by walking an XmlPullParser event by event.
 * parseWeatherData uses flags that are set on a section's start tag and cleared on its end tag.
 * They route each child element's text to units, local, current conditions, or the current
 * forecast day and its daytime or nighttime part. parseWeatherCity builds one city per location
 * element from its attributes. Both methods return null on an error element and rethrow
 * XmlPullParserException as IllegalArgumentException.
 */
package com.garrotor.droid.lockerroom.v2.accuweather;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * XML parser for AccuWeather data
 * 
 */
public class AccuWeatherParser {

	public AccuWeatherParser(){
		
	}
	
	/**
	 * Returns null if an error element appears or a section is still open at the end. A failed
	 * number or date parse propagates as an unchecked exception, and stream failures propagate as
	 * IOException.
	 */
	public AccuWeatherData parseWeatherData(InputStream in) throws IOException {
		AccuWeatherData weatherData = null;
		AccuWeatherForecast dayForecast = null;
		AccuWeatherForecast nightForecast = null;
		AccuWeatherForecastDay forecastDay = null;
		boolean inUnits = false;
		boolean inLocal = false;
		boolean inCurrentConditions = false;
		boolean inForecast = false;
		boolean inDay = false;
		boolean inDayTime = false;
		boolean inNightTime = false;
		
		try {
			XmlPullParser xmlPP = XmlPullParserFactory.newInstance().newPullParser();
			// The input is decoded as UTF-8 whatever the document declares.
			xmlPP.setInput(in, "UTF-8");
			
            int eventType = xmlPP.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT){
                switch (eventType){
                	case XmlPullParser.START_DOCUMENT:
                		// START_DOCUMENT is the first event, so weatherData exists before any tag
                		// handler uses it.
                		weatherData = new AccuWeatherData();
                		break;
                	case XmlPullParser.START_TAG:
                		String name = xmlPP.getName();
                		// An error element anywhere discards everything parsed so far.
                		if(name.equalsIgnoreCase("error")){
                			return null;
                		} else if (name.equalsIgnoreCase("units")) {
							inUnits = true;
						} else if (inUnits) {
							if (name.equalsIgnoreCase("temp")){
								// nextText reads the element's text and leaves the parser on that
								// element's END_TAG. The following next() moves past it, so the
								// END_TAG case never sees leaf names and needs no branch for them.
								weatherData.setUnitsTemp(xmlPP.nextText());
							} else if (name.equalsIgnoreCase("dist")){
								weatherData.setUnitsDist(xmlPP.nextText());
							} else if (name.equalsIgnoreCase("speed")){
								weatherData.setUnitsSpeed(xmlPP.nextText());
							} else if (name.equalsIgnoreCase("pres")){
								weatherData.setUnitsPres(xmlPP.nextText());
							} else if (name.equalsIgnoreCase("prec")){
								weatherData.setUnitsPrec(xmlPP.nextText());
							}
						} else if (name.equalsIgnoreCase("local")) {
							inLocal = true;
						} else if (inLocal) {
							if (name.equalsIgnoreCase("cityId")){
								weatherData.setLocalCityId(xmlPP.nextText());
							} else if (name.equalsIgnoreCase("primaryCityId")){
								// This writes the same field as cityId, so whichever of the two
								// comes later in the document is kept.
								weatherData.setLocalCityId(xmlPP.nextText());
							} else if (name.equalsIgnoreCase("city")){
								weatherData.setLocalCity(xmlPP.nextText());
							} else if (name.equalsIgnoreCase("adminArea")){
								weatherData.setLocalAdminArea(xmlPP.nextText());
							} else if (name.equalsIgnoreCase("country")){
								// The attribute must be read before nextText, because attributes
								// are available only while the parser is on the START_TAG.
								weatherData.setLocalCountryCode(xmlPP.getAttributeValue(null, "code"));
								weatherData.setLocalCountry(xmlPP.nextText());
							} else if (name.equalsIgnoreCase("postalCode")){
								weatherData.setLocalPostalCode(xmlPP.nextText());
							} else if (name.equalsIgnoreCase("lat")){
								// For example, "47.61" gives 47.61f; empty or non-numeric text
								// throws NumberFormatException, which is not caught here.
								weatherData.setLocalLat(Float.parseFloat(xmlPP.nextText()));
							} else if (name.equalsIgnoreCase("lon")){
								weatherData.setLocalLon(Float.parseFloat(xmlPP.nextText()));
							}
						} else if (name.equalsIgnoreCase("currentconditions")) {
							String daylight = xmlPP.getAttributeValue(null, "daylight");
							// parseBoolean is true only for "true" in any case, so a missing
							// attribute (null) gives false.
							weatherData.setCurrentCondDaylight(Boolean.parseBoolean(daylight));
							inCurrentConditions = true;
						} else if (inCurrentConditions) {
							if (name.equalsIgnoreCase("temperature")){
								// For example, "72" gives 72, but a decimal such as "72.5" throws
								// NumberFormatException and aborts the whole parse.
								weatherData.setCurrentCondTemperature(Integer.parseInt(xmlPP.nextText()));
							} else if (name.equalsIgnoreCase("realfeel")){
								weatherData.setCurrentCondRealFeel(Integer.parseInt(xmlPP.nextText()));
							} else if (name.equalsIgnoreCase("humidity")){
								weatherData.setCurrentCondHumidity(xmlPP.nextText());
							} else if (name.equalsIgnoreCase("weathertext")){
								weatherData.setCurrentCondWeatherText(xmlPP.nextText());
							} else if (name.equalsIgnoreCase("weathericon")){
								weatherData.setCurrentCondWeatherIcon(Integer.parseInt(xmlPP.nextText()));
							} else if (name.equalsIgnoreCase("windspeed")){
								weatherData.setCurrentCondWindSpeed(Integer.parseInt(xmlPP.nextText()));
							} else if (name.equalsIgnoreCase("winddirection")){
								weatherData.setCurrentCondWindDirection(xmlPP.nextText());
							}
						} else if (name.equalsIgnoreCase("forecast")) {
							inForecast = true;
						} else if (inForecast) {
							if (name.equalsIgnoreCase("day")){
								// A fresh day object is started for each day element; it is filled
								// by the child elements and only added to the list at its end tag.
								forecastDay = new AccuWeatherForecastDay();
								inDay = true;
							} else if (inDay) {
								if (name.equalsIgnoreCase("obsdate")){
									// The Date(String) constructor throws IllegalArgumentException
									// for text it cannot parse, and that is not caught here.
									forecastDay.setObsDate(new Date(xmlPP.nextText()));
								} else if (name.equalsIgnoreCase("daycode")){
									forecastDay.setDayCode(xmlPP.nextText());
								} else if (name.equalsIgnoreCase("daytime")){
									// The daytime name is checked before inDayTime, so each
									// daytime element starts a new forecast object rather than
									// reusing the previous one.
									dayForecast = new AccuWeatherForecast();
									inDayTime = true;
								} else if (inDayTime) {
									if (name.equalsIgnoreCase("txtshort")){
										dayForecast.setTextShort(xmlPP.nextText());
									} else if (name.equalsIgnoreCase("txtlong")){
										dayForecast.setTextLong(xmlPP.nextText());
									} else if (name.equalsIgnoreCase("weathericon")){
										dayForecast.setWeatherIcon(Integer.parseInt(xmlPP.nextText()));
									} else if (name.equalsIgnoreCase("hightemperature")){
										dayForecast.setHighTemperature(Integer.parseInt(xmlPP.nextText()));
									} else if (name.equalsIgnoreCase("lowtemperature")){
										dayForecast.setLowTemperature(Integer.parseInt(xmlPP.nextText()));
									} else if (name.equalsIgnoreCase("realfeelhigh")){
										dayForecast.setRealFeelHigh(Integer.parseInt(xmlPP.nextText()));
									} else if (name.equalsIgnoreCase("realfeellow")){
										dayForecast.setRealFeelLow(Integer.parseInt(xmlPP.nextText()));
									} else if (name.equalsIgnoreCase("windspeed")){
										dayForecast.setWindSpeed(Integer.parseInt(xmlPP.nextText()));
									} else if (name.equalsIgnoreCase("winddirection")){
										dayForecast.setWindDirection(xmlPP.nextText());
									}
								} else if (name.equalsIgnoreCase("nighttime")){
									nightForecast = new AccuWeatherForecast();
									inNightTime = true;
								} else if (inNightTime) {
									if (name.equalsIgnoreCase("txtshort")){
										nightForecast.setTextShort(xmlPP.nextText());
									} else if (name.equalsIgnoreCase("txtlong")){
										nightForecast.setTextLong(xmlPP.nextText());
									} else if (name.equalsIgnoreCase("weathericon")){
										nightForecast.setWeatherIcon(Integer.parseInt(xmlPP.nextText()));
									} else if (name.equalsIgnoreCase("hightemperature")){
										nightForecast.setHighTemperature(Integer.parseInt(xmlPP.nextText()));
									} else if (name.equalsIgnoreCase("lowtemperature")){
										nightForecast.setLowTemperature(Integer.parseInt(xmlPP.nextText()));
									} else if (name.equalsIgnoreCase("realfeelhigh")){
										nightForecast.setRealFeelHigh(Integer.parseInt(xmlPP.nextText()));
									} else if (name.equalsIgnoreCase("realfeellow")){
										nightForecast.setRealFeelLow(Integer.parseInt(xmlPP.nextText()));
									} else if (name.equalsIgnoreCase("windspeed")){
										nightForecast.setWindSpeed(Integer.parseInt(xmlPP.nextText()));
									} else if (name.equalsIgnoreCase("winddirection")){
										nightForecast.setWindDirection(xmlPP.nextText());
									}
								}
							}
						}
						break;
                	case XmlPullParser.END_TAG:
                		// name is reused from the START_TAG case because all switch cases share
                		// one scope.
                		name = xmlPP.getName();
                		if (name.equalsIgnoreCase("units")) {
                			inUnits = false;
    					} else if (name.equalsIgnoreCase("local")) {
    						inLocal = false;
    					} else if (name.equalsIgnoreCase("currentconditions")) {
                			inCurrentConditions = false;
                		} else if (name.equalsIgnoreCase("forecast")) {
                			inForecast = false;
                		} else if (inForecast) {
                			if (name.equalsIgnoreCase("day")){
                				// The day is appended only here, after its daytime and nighttime
                				// parts have been attached at their own end tags.
                				weatherData.getForecastDays().add(forecastDay);
                				inDay = false;
                			} else if (inDay) {
                				if (name.equalsIgnoreCase("daytime")){
                					// Parts are attached on the end tag, so the day holds a fully
                					// filled forecast object.
                					forecastDay.setDayTimeForecast(dayForecast);
                					inDayTime = false;
                				} else if (name.equalsIgnoreCase("nighttime")){
                					forecastDay.setNightTimeForecast(nightForecast);
                					inNightTime = false;
                				}
                			}
    					}
                		break;
                }
                // next() skips over text and other events that the switch ignores.
                eventType = xmlPP.next();
            }
            
            // A section left open means the document was cut short.
            if(inUnits || inLocal || inCurrentConditions || inForecast || inDay || inDayTime || inNightTime) {
                weatherData = null;
            }
		} catch (XmlPullParserException e) {
			// Error in the XML file
			throw new IllegalArgumentException("Invalid XML", e);
		}
		return weatherData;
	}

	/**
	 * Builds one city per location element and ignores every other tag. A document with no
	 * location elements gives an empty list, and an error element gives null.
	 */
	public List<AccuWeatherCity> parseWeatherCity(InputStream in) throws IOException {
		AccuWeatherCity location = null;
		List<AccuWeatherCity> locations = null;
		List<AccuWeatherCity> retVal = null;
		
		
		try {
			XmlPullParser xmlPP = XmlPullParserFactory.newInstance().newPullParser();
			xmlPP.setInput(in, "UTF-8");
			
            int eventType = xmlPP.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT){
                switch (eventType){
                	case XmlPullParser.START_DOCUMENT:
                		// The list is created at the first event, so a valid response without
                		// matches returns an empty list rather than null.
                		locations = new ArrayList<AccuWeatherCity>();
                		break;
                	case XmlPullParser.START_TAG:
                		String name = xmlPP.getName();
                		if(name.equalsIgnoreCase("error")){
                			return null;
                			
                		} else if (name.equalsIgnoreCase("location")) {
							location = new AccuWeatherCity();
							// Each field comes from a location attribute; an absent attribute
							// leaves that field null.
							location.setCity(xmlPP.getAttributeValue(null, "city"));
							location.setAdminArea(xmlPP.getAttributeValue(null, "adminArea"));
							location.setCountryCode(xmlPP.getAttributeValue(null, "countryCode"));
							location.setCountry(xmlPP.getAttributeValue(null, "country"));
							location.setLocationId(xmlPP.getAttributeValue(null, "location"));
							location.setPostalCode(xmlPP.getAttributeValue(null, "primaryPostalCode"));
							
							// This guard covers a location seen before the list exists, which
							// START_DOCUMENT normally prevents.
							if(locations == null){
								locations = new ArrayList<AccuWeatherCity>();
							}
							locations.add(location);
						}
						break;
                }
                eventType = xmlPP.next();
            }
            
            // retVal is assigned only after the whole document has been read; an early error
            // element returns null before reaching this point.
            retVal = locations;
		} catch (XmlPullParserException e) {
			// Error in the XML file
			throw new IllegalArgumentException("Invalid XML", e);
		}
		return retVal;
	}

}
