/*
 * Stand-in for Google sign-in (Play services auth, not rebuilt here): a sign-in the user can fix
 * through the screen that the intent opens.
 */
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {
	private final Intent intent;

	public UserRecoverableAuthException(String message, Intent intent) {
		super(message);
		this.intent = intent;
	}

	public Intent getIntent() {
		return intent;
	}
}
