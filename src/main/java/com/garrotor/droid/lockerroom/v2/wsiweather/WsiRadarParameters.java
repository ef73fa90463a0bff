/*
 * Holds the five settings a radar map needs (member id, map id, latitude, longitude, radius),
 * filled either by parsing a URI query string or by reading back a Parcel. The Parcel constructor
 * reads the fields in exactly the order writeToParcel writes them, so the two must change
 * together.
 */
package com.garrotor.droid.lockerroom.v2.wsiweather;

import android.os.Parcel;
import android.os.Parcelable;

public class WsiRadarParameters implements Parcelable {

	private String memberId;
	private String mapId;
	private double latitude;
	private double longitude;
	private int radius;
	
	public static final Parcelable.Creator<WsiRadarParameters> CREATOR = new Parcelable.Creator<WsiRadarParameters>() {
		public WsiRadarParameters createFromParcel(Parcel in) {
			return new WsiRadarParameters(in);
		}

		public WsiRadarParameters[] newArray(int size) {
			return new WsiRadarParameters[size];
		}
	};

	public WsiRadarParameters(String query) throws WsiRadarParametersException {
		super();
		parseFromURIQuery(query);
	}

	private WsiRadarParameters(Parcel in) {
		memberId = in.readString();
		mapId = in.readString();
		latitude = in.readDouble();
		longitude = in.readDouble();
		radius = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(memberId);
		dest.writeString(mapId);
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
		dest.writeInt(radius);
	}
	
	/**
	 * Splits on "&" and then "=", so "memberID=7&mapID=r&latitude=40.5&longitude=-74.0&radius=50"
	 * sets all five fields. Keys are matched case-sensitively, unknown keys are ignored, and a
	 * repeated key keeps its last value. "radius=" or "radius" with no value leaves temp one
	 * element long, so temp[1] throws and is reported as invalid. In "mapID=a=b" only "a" is kept.
	 * On failure, fields parsed before the bad pair stay set.
	 */
	public void parseFromURIQuery(String query) throws WsiRadarParametersException {
		if (query == null) {
			throw new WsiRadarParametersException();
		}
		String[] params = query.split("&");
		//0) memberId, 1) mapId, 2) latitude, 3) longitude, 4) radius
		boolean [] flags = {false, false, false, false, false};
		for (String param : params) {
			String[] temp = param.split("=");
			try {
				if (temp[0].equals("memberID")) {
					memberId = temp[1];
					flags[0] = true;
				} else if (temp[0].equals("mapID")) {
					mapId = temp[1];
					flags[1] = true;
				} else if (temp[0].equals("latitude")) {
					latitude = Double.valueOf(temp[1]);
					flags[2] = true;
				} else if (temp[0].equals("longitude")) {
					longitude = Double.valueOf(temp[1]);
					flags[3] = true;
				} else if (temp[0].equals("radius")) {
					radius =  Integer.parseInt(temp[1]);
					flags[4] = true;
				}
			} catch (NumberFormatException exc) {
				throw new WsiRadarParametersException();
			} catch (ArrayIndexOutOfBoundsException exc) {
				throw new WsiRadarParametersException();
			}
		}
		// Every one of the five keys is required; a missing key fails the whole parse even if all
		// the others were valid.
		for (boolean flag : flags) {
			if (!flag) {
				throw new WsiRadarParametersException();
			}
		}
	}

	public String getMemberId() {
		return memberId;
	}

	public String getMapId() {
		return mapId;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public int getRadius() {
		return radius;
	}
	
	public void setRadius(int radius) {
		this.radius = radius;
	}

	public class WsiRadarParametersException extends Throwable {
		private static final long serialVersionUID = 1L;
		
		public WsiRadarParametersException() {
			super("Invalid parameters");
		}
	}

}
