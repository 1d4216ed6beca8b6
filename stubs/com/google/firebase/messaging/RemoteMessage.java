package com.google.firebase.messaging;

import java.util.Map;

/** Stand-in for Firebase messaging (a push server, not served): a data message as the host hands it over. */
public class RemoteMessage {

	private final Map<String, String> data;

	public RemoteMessage(Map<String, String> data) {
		this.data = data;
	}

	public Map<String, String> getData() {
		return data;
	}
}
