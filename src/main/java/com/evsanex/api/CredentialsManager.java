/*
 * Appends login credentials to a Uri.Builder as query parameters: applyCreds adds the temp user
 * name, then calls the subclass hook for the rest. DefaultCredentialsManager adds email and
 * password; FacebookCredentialsManager adds the Facebook id and, only when non-empty, the email.
 */
package com.evsanex.api;

import android.net.Uri;
import android.net.Uri.Builder;
import android.text.TextUtils;

public abstract class CredentialsManager {
	private final String tempUserName;

	protected CredentialsManager(String tempUserName) {
		this.tempUserName = tempUserName;
	}

	/**
	 * The order fixes the query layout: temp_username comes first, then the subclass parameters.
	 */
	public void applyCreds(Uri.Builder builder) {
		builder.appendQueryParameter(Api.Network.User.TEMP_USER, tempUserName);
		applySpecificCreds(builder);
	}

	protected abstract void applySpecificCreds(Builder builder);

	public static class DefaultCredentialsManager extends CredentialsManager {
		private final String email;
		private final String password;

		public DefaultCredentialsManager(String tempUserName, String email, String password) {
			super(tempUserName);
			this.email = email;
			this.password = password;
		}

		@Override
		public void applySpecificCreds(Builder builder) {
			builder.appendQueryParameter(Api.Network.User.EMAIL, email);
			builder.appendQueryParameter(Api.Network.User.PASSWORD, password);
		}
	}

	public static class FacebookCredentialsManager extends CredentialsManager {
		private final String facebookId;
		private final String email;

		public FacebookCredentialsManager(String tempUserName, String facebookId, String email) {
			super(tempUserName);
			this.facebookId = facebookId;
			this.email = email;
		}

		@Override
		public void applySpecificCreds(Builder builder) {
			builder.appendQueryParameter(Api.Network.User.FACEBOOK_ID, facebookId);
			// A null or empty email is left out entirely rather than sent as an empty value.
			if (!TextUtils.isEmpty(email)) {
				builder.appendQueryParameter(Api.Network.User.EMAIL, email);
			}
		}
	}
}
