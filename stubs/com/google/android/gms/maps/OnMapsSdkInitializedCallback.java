package com.google.android.gms.maps;

/** Stand-in for Google Play services' maps (not served): told which renderer is used. */
public interface OnMapsSdkInitializedCallback {
	void onMapsSdkInitialized(MapsInitializer.Renderer renderer);
}
