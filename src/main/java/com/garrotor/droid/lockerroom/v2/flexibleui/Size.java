/*
 * Immutable width and height pair, compared by value and printed as widthxheight, for example
 * 640x480.
 */
package com.garrotor.droid.lockerroom.v2.flexibleui;

public final class Size {
	private final int width;
	private final int height;

	public Size(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	@Override
	public boolean equals(Object obj) {
		// Null or a non-Size argument yields false.
		boolean result = false;
		if(obj != null) {
			if(this == obj) {
				result = true;
			} else if(obj instanceof Size){
				Size o = (Size) obj;
				result = (width == o.width && height == o.height); 
			}
		}
		return result; 
	} 

	@Override
	public String toString() {
		return width + "x" + height;
	}

	@Override
	public int hashCode() {
		// Rotates width by 16 bits, then XORs height, so 2x3 hashes to 131075 and 3x2 to 196610.
		int result = width << 16 | width >>> 16;
		result ^= height;
		return result;
	}
}
