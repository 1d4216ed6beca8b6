package com.google.android.gms.maps.model;

/** Stand-in for Google Play services' maps (not served): marker icons. */
public class BitmapDescriptorFactory {

	public static final float HUE_BLUE = 240f;

	public static BitmapDescriptor defaultMarker(float hue) {
		return new BitmapDescriptor(hue);
	}
}
