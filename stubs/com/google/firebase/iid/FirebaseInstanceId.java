package com.google.firebase.iid;

import com.google.firebase.messaging.FirebaseMessaging;

/** Stand-in for Firebase instance ids (a push server, not served): the same token as FirebaseMessaging. */
public class FirebaseInstanceId {

	private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

	public static FirebaseInstanceId getInstance() {
		return INSTANCE;
	}

	public String getToken() {
		return FirebaseMessaging.token();
	}
}
