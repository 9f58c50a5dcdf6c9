/*
 * Runs the account screen: email and password login or registration, Facebook sign-in, password
 * restore, logout, and a view of the current subscription. Each button fills identityType,
 * identityValue, displayName and picture, then starts a request under one of four request codes;
 * the response listeners for those codes are registered in onCreate. A successful response hands
 * those four fields to the shared User through storeLogin, and checkUiState then redraws the
 * screen from the User's logged-in state and the SubscriptionManager. The four fields are saved
 * with the instance state, so a response handled after recreation still records the right
 * identity.
 */
package com.evsanex.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.evsanex.HLApplication;
import com.evsanex.R;
import com.evsanex.api.CredentialsManager;
import com.evsanex.api.RequestBuilder;
import com.evsanex.api.login.AuthResponse;
import com.evsanex.user.SubscriptionManager;
import com.evsanex.user.User;
import com.evsanex.utils.Utils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.Arrays;

public class AccountFragment extends ToolbarFragment {

	public static final String LOG_TAG = "AccountFragment";

	/**
	 * Request codes that pair each runRequest call with the listener registered under the same
	 * code in onCreate; NEW_LOGIN_REQUEST is the second login try made after the first one returns
	 * an error.
	 */
	private static final int REGISTRATION_REQUEST = 1;
	private static final int LOGIN_REQUEST = 2;
	private static final int PASS_RESTORE_REQUEST = 3;
	private static final int NEW_LOGIN_REQUEST = 4;
	/**
	 * Compared with AuthResponse.getResult() ignoring case, so "SUCCESS" and "Success" both count
	 * as success.
	 */
	private static final String SUCCESS = "success";
	/**
	 * Keys for the pending identity in the saved instance state.
	 */
	private static final String DISPLAY_NAME = "displayName";
	private static final String IDENTITY_VALUE = "identityValue";
	private static final String IDENTITY_TYPE = "identityType";
	public static final String PICTURE = "picture";

	private EditText emailEditText;
	private EditText displayNameTextView;
	private EditText passwordEditText;
	private TextView subscriptionValue;
	private TextView facebookName;
	private ImageView facebookIcon;
	private View facebookContainer;
	private View simpleLoginContainer;
	private View loggedInFrame;
	private View loggedOutFrame;
	private View loginText;
	private View progressFrame;
	private View subscriptionLabel;
	private String identityType;
	private String identityValue;
	private String displayName;
	private String picture;

	private View makeSubscription;
	// Picasso keeps its target only weakly; this field holds the picture's target while it loads.
	private Target targetBitmap;

	private FacebookRequestFragment facebookRequestFragment;

	private SubscriptionManager subscriptionManager;

	/**
	 * Shared User, read for the temporary user name and the logged-in state, and written by
	 * storeLogin and the logout button.
	 */
	private User user = User.get();
	/**
	 * Host activity, set in onAttach and used by the subscribe button.
	 */
	private Callback callback;

	/**
	 * Builds the fragment through Builder with the toolbar menu enabled.
	 */
	public static AccountFragment newInstance() {
		return new Builder()
				.withMenu()
				.build();
	}

	/**
	 * Each tap builds a fresh dialog with its own EditText; the send button passes the typed text
	 * as it is, even when empty, and the cancel button only closes the dialog.
	 */
	private View.OnClickListener forgotPasswordLinkOnClickListener = (v) -> {
		EditText email = new EditText(getActivity());
		AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
		alertDialog.setTitle(getString(R.string.user_pass_restore_title));
		alertDialog.setMessage(getString(R.string.user_pass_restore_message));
		alertDialog.setView(email);

		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.user_pass_restore_send),
							  (dialog, which) -> {
								  Intent intent = RequestBuilder.getPasswordRestoreIntent(getActivity(),
																						  email.getText().toString());
								  // checkUiState is not called here because PASS_RESTORE_REQUEST
								  // never shows the progress overlay.
								  runRequest(PASS_RESTORE_REQUEST, AuthResponse.class, intent);
							  });
		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.user_pass_restore_cancel),
							  (dialog, which) -> {});
		alertDialog.show();
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement Callback, otherwise this cast throws ClassCastException
		// at attach time.
		callback = (Callback) activity;
	}

	private View.OnClickListener loginOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Both fields must be non-empty, otherwise the tap does nothing.
			if (validateCredentials()) {
				String email = emailEditText.getText().toString();
				// The first login try hashes the password with Utils.oldMd5; loginResponseListener
				// retries with Utils.md5 when the server answers with an error.
				String password = Utils.oldMd5(passwordEditText.getText().toString());
				// Stored before the request so storeLogin can record this identity when the
				// response arrives.
				identityType = "username";
				identityValue = email;
				displayName = email;
				CredentialsManager credentialsManager = new CredentialsManager.DefaultCredentialsManager(
						user.getTempUserName(), email, password);
				Intent intent = RequestBuilder.getLoginIntent(getActivity(), credentialsManager);
				runRequest(LOGIN_REQUEST, AuthResponse.class, intent);
				// Called after runRequest so the progress overlay appears while the request is in
				// flight.
				checkUiState();
				hideKeyboard();
			}
		}
	};
	private View.OnClickListener registrationOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (validateCredentials()) {
				String email = emailEditText.getText().toString();
				// Registration hashes with Utils.md5, the same function used by the second login
				// try.
				String password = Utils.md5(passwordEditText.getText().toString());
				identityType = "username";
				identityValue = email;
				displayName = email;
				CredentialsManager credentialsManager = new CredentialsManager.DefaultCredentialsManager(
						user.getTempUserName(), email, password);
				Intent intent = RequestBuilder.getRegistrationIntent(getActivity(), credentialsManager);
				runRequest(REGISTRATION_REQUEST, AuthResponse.class, intent);
				checkUiState();
				hideKeyboard();
			}
		}
	};
	private View.OnClickListener logoutOnClickListener = (view) -> {
		// Clears the app's user and the Facebook session, then checkUiState switches back to the
		// login form.
		user.onLogout();
		LoginManager.getInstance().logOut();
		checkUiState();
	};
	private View.OnClickListener closeClickListener = (view) ->
			getFragmentManager().popBackStackImmediate();

	private final RetainableResultReceiver.Listener<AuthResponse> registrationResponseListener =
			new RetainableResultReceiver.Listener<AuthResponse>() {

				@Override
				public void onSuccess(Bundle resultData, AuthResponse response) {
					String result = response.getResult();
					// On success the pending identity fields are committed to User; error text is
					// shown as a long toast; a non-success result without error text only
					// refreshes the UI.
					if (!TextUtils.isEmpty(result) && SUCCESS.equalsIgnoreCase(result)) {
						storeLogin();
					} else if (!TextUtils.isEmpty(response.getError())) {
						showError(response.getError());
					}
					checkUiState();
				}

				@Override
				public void onError(Bundle resultData, String message) {
					baseErrorHandler(message);
				}
			};

	private final RetainableResultReceiver.Listener<AuthResponse> loginResponseListener =
			new RetainableResultReceiver.Listener<AuthResponse>() {

				@Override
				public void onSuccess(Bundle resultData, AuthResponse response) {
					String result = response.getResult();
					if (!TextUtils.isEmpty(result) && SUCCESS.equalsIgnoreCase(result)) {
						storeLogin();
					} else if (!TextUtils.isEmpty(response.getError())) {
						// The first try's error is not shown; the same email and password are sent
						// again, hashed with Utils.md5, under NEW_LOGIN_REQUEST. For example, if
						// the oldMd5 hash gets an error text and the md5 hash is accepted, the
						// user ends up logged in through newLoginResponseListener with no error
						// toast.
						String email = emailEditText.getText().toString();
						String password = Utils.md5(passwordEditText.getText().toString());
						identityType = "username";
						identityValue = email;
						displayName = email;
						CredentialsManager credentialsManager = new CredentialsManager.DefaultCredentialsManager(
								user.getTempUserName(), email, password);
						Intent intent = RequestBuilder.getLoginIntent(getActivity(), credentialsManager);
						runRequest(NEW_LOGIN_REQUEST, AuthResponse.class, intent);
					}
					// When the retry has just started, checkUiState keeps the progress overlay
					// visible.
					checkUiState();
				}

				@Override
				public void onError(Bundle resultData, String message) {
					baseErrorHandler(message);
				}
			};

	private final RetainableResultReceiver.Listener<AuthResponse> newLoginResponseListener =
			new RetainableResultReceiver.Listener<AuthResponse>() {

				@Override
				public void onSuccess(Bundle resultData, AuthResponse response) {
					String result = response.getResult();
					// Last step of the login chain: an error here is shown to the user, not
					// retried.
					if (!TextUtils.isEmpty(result) && SUCCESS.equalsIgnoreCase(result)) {
						storeLogin();
					} else if (!TextUtils.isEmpty(response.getError())) {
						showError(response.getError());
					}
					checkUiState();
				}

				@Override
				public void onError(Bundle resultData, String message) {
					baseErrorHandler(message);
				}
			};

	private final RetainableResultReceiver.Listener<AuthResponse> passRestoreResponseListener =
			new RetainableResultReceiver.Listener<AuthResponse>() {

				@Override
				public void onSuccess(Bundle resultData, AuthResponse response) {
					String result = response.getResult();
					// Only a non-success result that carries error text is shown, as a short
					// toast; every response is logged.
					if ((TextUtils.isEmpty(result) || !SUCCESS.equalsIgnoreCase(result))
						&& !TextUtils.isEmpty(response.getError())) {
						Toast.makeText(getActivity(), response.getError(), Toast.LENGTH_SHORT)
								.show();
					}
					Log.d(LOG_TAG, "pass restore " + response.toString());
				}

				@Override
				public void onError(Bundle resultData, String message) {
					baseErrorHandler(message);

				}
			};

	/**
	 * Called by the Facebook LoginButton; results reach it because onActivityResult forwards them
	 * to the shared CallbackManager.
	 */
	private FacebookCallback<LoginResult> facebookCallback = new FacebookCallback<LoginResult>() {

		@Override
		public void onSuccess(LoginResult loginResult) {
			Log.d(LOG_TAG, "facebookCallback success");
			// Added with no container under its class name as tag, so onCreate can find it again
			// after recreation and reattach the callback.
			facebookRequestFragment = new FacebookRequestFragment();
			facebookRequestFragment.setCallback(facebookFragmentCallback);
			getFragmentManager().beginTransaction()
								.add(facebookRequestFragment, FacebookRequestFragment.class.getSimpleName())
								.commit();
			// facebookRequestFragment is now set, so checkUiState shows the overlay while it
			// reports isProcessing().
			checkUiState();
		}

		@Override
		public void onCancel() {
		}

		@Override
		public void onError(FacebookException exception) {
			Log.d(LOG_TAG, "Facebook Callback Exception: " + exception.getMessage());
			System.out.println("Facebook Callback Exception: " + exception.getMessage());
		}
	};

	private FacebookRequestFragment.Callback facebookFragmentCallback = new FacebookRequestFragment.Callback() {
		@Override
		public void onCompleted(String facebookId, String email, String name, String imageUrl) {
			// Facebook data replaces the pending identity; identityType "facebook_id" is what
			// checkUiState later tests to show the Facebook layout.
			displayName = name;
			picture = imageUrl;
			identityType = "facebook_id";
			identityValue = facebookId;
			CredentialsManager credentialsManager = new CredentialsManager.FacebookCredentialsManager(
					user.getTempUserName(), identityValue, email);
			Intent intent = RequestBuilder.getRegistrationIntent(getActivity(), credentialsManager);
			// Facebook sign-in goes through the registration request, so
			// registrationResponseListener handles its result.
			runRequest(REGISTRATION_REQUEST, AuthResponse.class, intent);
			checkUiState();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Subscription state read by checkUiState.
		subscriptionManager = HLApplication.get().getPurchaseManager().getSubscriptionManager();

		// Restores the pending identity so a response handled after recreation stores the same
		// values.
		if (savedInstanceState != null) {
			identityType = savedInstanceState.getString(IDENTITY_TYPE);
			identityValue = savedInstanceState.getString(IDENTITY_VALUE);
			displayName = savedInstanceState.getString(DISPLAY_NAME);
			picture = savedInstanceState.getString(PICTURE);
		}

		// Listeners are registered on every creation, keyed by the same codes passed to
		// runRequest.
		registerListener(REGISTRATION_REQUEST, AuthResponse.class, registrationResponseListener);
		registerListener(LOGIN_REQUEST, AuthResponse.class, loginResponseListener);
		registerListener(PASS_RESTORE_REQUEST, AuthResponse.class, passRestoreResponseListener);
		registerListener(NEW_LOGIN_REQUEST, AuthResponse.class, newLoginResponseListener);

		//We must search not only for id, but for type of fragment
		facebookRequestFragment = (FacebookRequestFragment) getFragmentManager()
				.findFragmentByTag(FacebookRequestFragment.class.getSimpleName());

		// Absent when no Facebook request was started; the field then stays null and checkUiState
		// skips it.
		if (facebookRequestFragment != null) {
			facebookRequestFragment.setCallback(facebookFragmentCallback);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
		// The window token comes from loggedInFrame, which onViewCreated sets.
		imm.hideSoftInputFromWindow(loggedInFrame.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_account, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Returning true consumes every touch on the background so taps do not reach views behind
		// this screen.
		findViewById(R.id.settingsBackground).setOnTouchListener((v, event) -> true);

		View closeBtn = findViewById(R.id.settingsCloseBtn);
		// Only the close button is null-checked; every other lookup here assumes the view exists
		// in fragment_account.
		if (closeBtn != null) {
			closeBtn.setOnClickListener(closeClickListener);
		}

		loggedInFrame = findViewById(R.id.loggedInFrame);
		loggedOutFrame = findViewById(R.id.loggedOutFrame);
		progressFrame = findViewById(R.id.progressFrame);
		emailEditText = findViewById(R.id.emailEditText);
		displayNameTextView = findViewById(R.id.displayUserName);
		passwordEditText = findViewById(R.id.passwordText);
		View forgotPasswordLink = findViewById(R.id.forgotPasswordLink);
		loginText = findViewById(R.id.loginScreenText);
		forgotPasswordLink.setOnClickListener(forgotPasswordLinkOnClickListener);
		subscriptionLabel = findViewById(R.id.subscriptionLabel);
		subscriptionValue = findViewById(R.id.subscriptionValue);
		makeSubscription = findViewById(R.id.makeSubscription);
		facebookContainer = findViewById(R.id.facebookContainer);
		simpleLoginContainer = findViewById(R.id.simpleLoginContainer);
		facebookName = findViewById(R.id.facebookName);
		facebookIcon = findViewById(R.id.facebookIcon);
		findViewById(R.id.registrationButton).setOnClickListener(registrationOnClickListener);
		findViewById(R.id.loginButton).setOnClickListener(loginOnClickListener);
		findViewById(R.id.logoutButton).setOnClickListener(logoutOnClickListener);
		makeSubscription.setOnClickListener((v) -> callback.openSubscriptionsScreen());

		LoginButton loginFacebookButton = view.findViewById(R.id.viaFacebookButton);
		// Asks Facebook only for the email permission; setFragment(this) routes the login result
		// to this fragment's onActivityResult.
		loginFacebookButton.setReadPermissions(Arrays.asList("email"));
		loginFacebookButton.setFragment(this);
		loginFacebookButton.registerCallback(HLApplication.get().getCallbackManager(), facebookCallback);

		// The overlay swallows touches so the form cannot be used while a request runs.
		progressFrame.setOnTouchListener((v, event) -> true);
		setTitle(getString(R.string.account));
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshes on every return to the screen, so login or subscription changes made elsewhere
		// show up.
		checkUiState();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Nothing is saved until a login, registration or Facebook flow has set identityType; the
		// four values are then written together.
		if (identityType != null) {
			outState.putString(IDENTITY_TYPE, identityType);
			outState.putString(IDENTITY_VALUE, identityValue);
			outState.putString(DISPLAY_NAME, displayName);
			outState.putString(PICTURE, picture);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The Facebook CallbackManager sees the result before super, which is how facebookCallback
		// gets called.
		HLApplication.get().getCallbackManager().onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void checkUiState() {
		// && binds tighter than ||, so the Facebook check runs only when facebookRequestFragment
		// is non-null; PASS_RESTORE_REQUEST is left out and never shows the overlay.
		if (isProcessing(REGISTRATION_REQUEST) || isProcessing(LOGIN_REQUEST) || isProcessing(NEW_LOGIN_REQUEST)
			|| facebookRequestFragment != null && facebookRequestFragment.isProcessing()) {
			progressFrame.setVisibility(View.VISIBLE);
		} else {
			progressFrame.setVisibility(View.GONE);
			// While idle, exactly one of the logged-out and logged-in frames is visible; the login
			// text and divider follow the logged-out frame.
			int loginVisibility = user.isLoggedIn() ? View.GONE : View.VISIBLE;
			int loggedInVisibility = user.isLoggedIn() ? View.VISIBLE : View.GONE;
			loggedOutFrame.setVisibility(loginVisibility);
			loggedInFrame.setVisibility(loggedInVisibility);
			loginText.setVisibility(loginVisibility);
			findViewById(R.id.loginScreenDivider).setVisibility(loginVisibility);

			if (user.isLoggedIn()) {
				displayNameTextView.setText(user.getDisplayName());
				boolean inAppBillingEnabled = subscriptionManager.subscriptionsEnabled();
				boolean hasSubscription = subscriptionManager.hasSubscription();
				// Example: billing enabled and no subscription shows only makeSubscription;
				// billing enabled with an owned subscription shows the label and its title;
				// billing disabled hides all three.
				subscriptionLabel.setVisibility(inAppBillingEnabled && hasSubscription ? View.VISIBLE : View.GONE);
				subscriptionValue.setVisibility(inAppBillingEnabled && hasSubscription ? View.VISIBLE : View.GONE);
				makeSubscription.setVisibility(inAppBillingEnabled && !hasSubscription ? View.VISIBLE : View.GONE);

				if (inAppBillingEnabled && hasSubscription) {
					// getOwnedSubscription is read only when hasSubscription is true.
					subscriptionValue.setText(subscriptionManager.getOwnedSubscription().getTitle());
				}

				// Compared ignoring case with the value set in facebookFragmentCallback.
				if ("facebook_id".equalsIgnoreCase(user.getIdentityType())) {
					facebookContainer.setVisibility(View.VISIBLE);
					simpleLoginContainer.setVisibility(View.GONE);
					facebookName.setText(user.getDisplayName());
					if (user.getPicture() != null) {
						// Each refresh replaces the previous target; a loaded bitmap is drawn as a
						// circle in facebookIcon, and a failed load leaves the icon unchanged.
						targetBitmap = new Target() {
							@Override
							public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
								RoundedBitmapDrawable circularBitmapDrawable =
										RoundedBitmapDrawableFactory.create(getResources(), bitmap);
								circularBitmapDrawable.setCircular(true);
								facebookIcon.setImageDrawable(circularBitmapDrawable);
							}

							@Override
							public void onBitmapFailed(Exception e, Drawable errorDrawable) {

							}

							@Override
							public void onPrepareLoad(Drawable placeHolderDrawable) {

							}
						};
						Picasso.get().load(user.getPicture()).into(targetBitmap);
					}
				} else {
					facebookContainer.setVisibility(View.GONE);
					simpleLoginContainer.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	private boolean validateCredentials() {
		// Checks only that both fields are non-empty; the email format is not checked.
		return emailEditText.getText().length() > 0 && passwordEditText.getText().length() > 0;
	}

	private void showError(String message) {
		Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
	}

	private void storeLogin() {
		// Commits the values set by whichever button or Facebook flow started the request.
		user.onLogin(identityType, identityValue, displayName, picture);
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
		// Hides the keyboard and drops focus from both fields once a request has started.
		imm.hideSoftInputFromWindow(emailEditText.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		emailEditText.clearFocus();
		passwordEditText.clearFocus();
	}

	/**
	 * Implemented by the host activity, which onAttach requires.
	 */
	public interface Callback {
		void openSubscriptionsScreen();
	}

	/**
	 * Lets the ToolbarFragment builder create this fragment type; newInstance uses it.
	 */
	public static class Builder extends ToolbarFragment.Builder<AccountFragment> {

		@Override
		protected AccountFragment createFragment() {
			return new AccountFragment();
		}
	}
}
