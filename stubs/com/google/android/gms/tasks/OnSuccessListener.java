package com.google.android.gms.tasks;

/** Stand-in for Google Play services' tasks (not served): called with a successful Task's result. */
public interface OnSuccessListener<TResult> {
	void onSuccess(TResult result);
}
