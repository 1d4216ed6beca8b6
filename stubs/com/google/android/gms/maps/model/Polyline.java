package com.google.android.gms.maps.model;

import java.util.List;

/** Stand-in for Google Play services' maps (not served): a line on the map. */
public class Polyline {

	private final PolylineOptions options;
	private final List<Polyline> map;

	public Polyline(PolylineOptions options, List<Polyline> map) {
		this.options = options;
		this.map = map;
	}

	public List<LatLng> getPoints() {
		return options.points;
	}

	public void remove() {
		map.remove(this);
	}
}
