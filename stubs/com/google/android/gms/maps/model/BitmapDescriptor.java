package com.google.android.gms.maps.model;

/** Stand-in for Google Play services' maps (not served): a marker's icon, here its hue. */
public class BitmapDescriptor {

	final float hue;

	BitmapDescriptor(float hue) {
		this.hue = hue;
	}
}
