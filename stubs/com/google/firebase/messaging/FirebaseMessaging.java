package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

/** Stand-in for Firebase messaging (a push server, not served): this device's token, made once and kept. */
public class FirebaseMessaging {

	private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
	private static String token;

	public static FirebaseMessaging getInstance() {
		return INSTANCE;
	}

	public static synchronized String token() {
		if (token == null) {
			token = "fcm-" + UUID.randomUUID();
		}
		return token;
	}

	public Task<String> getToken() {
		return new Task<>(token(), null);
	}
}
