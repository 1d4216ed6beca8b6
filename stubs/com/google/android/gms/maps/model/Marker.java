package com.google.android.gms.maps.model;

/** Stand-in for Google Play services' maps (not served): a marker on the map. */
public class Marker {

	private final String id;
	private final MarkerOptions options;
	private Object tag;

	public Marker(String id, MarkerOptions options) {
		this.id = id;
		this.options = options;
	}

	public String getId() {
		return id;
	}

	public LatLng getPosition() {
		return options.position;
	}

	public String getTitle() {
		return options.title;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	public Object getTag() {
		return tag;
	}
}
