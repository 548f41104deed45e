/*
 * Stand-in for Google sign-in (Play services auth, not rebuilt here), with the members that
 * google-api-client-android calls: the token of an account is made from its name, and the Drive
 * stub in stubs/ accepts it as a bearer token.
 */
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {
	private GoogleAuthUtil() {
	}

	public static String getToken(Context context, String accountName, String scope)
			throws IOException, GoogleAuthException {
		if (accountName == null) {
			throw new GoogleAuthException("no account chosen");
		}
		return "stub-token-" + accountName;
	}

	public static void clearToken(Context context, String token) throws GoogleAuthException, IOException {
	}
}
