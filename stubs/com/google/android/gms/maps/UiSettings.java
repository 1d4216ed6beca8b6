package com.google.android.gms.maps;

/** Stand-in for Google Play services' maps (not served): the map's own controls, none drawn. */
public class UiSettings {

	boolean myLocationButtonEnabled = true;
	boolean zoomControlsEnabled = true;
	boolean mapToolbarEnabled = true;

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButtonEnabled = enabled;
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
	}

	public void setMapToolbarEnabled(boolean enabled) {
		mapToolbarEnabled = enabled;
	}
}
