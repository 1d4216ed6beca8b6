package com.google.android.gms.common;

/** Stand-in for Google Play services (not served): the result codes that are called. */
public class ConnectionResult {
	public static final int SUCCESS = 0;
}
