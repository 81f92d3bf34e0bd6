package edu.evralix.android.apps.traveler.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SearchRecentSuggestionsProvider;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.rd.PageIndicatorView;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.api.LoginRegistry;
import edu.evralix.android.apps.traveler.api.PersonDeviceService;
import edu.evralix.android.apps.traveler.api.PersonService;
import edu.evralix.android.apps.traveler.api.PurchaseService;
import edu.evralix.android.apps.traveler.objects.Login;
import edu.evralix.android.apps.traveler.objects.Person;
import edu.evralix.android.apps.traveler.objects.PersonDevice;
import edu.evralix.android.apps.traveler.objects.PersonToPurchase;
import edu.evralix.android.apps.traveler.ui.base.BaseActivity;
import edu.evralix.android.apps.traveler.ui.fragment.WelcomeFragment;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.Analytics;
import edu.evralix.android.apps.traveler.util.DateTimeUtils;
import edu.evralix.android.apps.traveler.util.DialogHelper;
import edu.evralix.android.apps.traveler.util.LoginProvider;
import edu.evralix.android.apps.traveler.util.Logger;
import edu.evralix.android.apps.traveler.util.PreferenceUtils;
import edu.evralix.android.apps.traveler.util.SettingsPrefs;
import edu.evralix.android.apps.traveler.util.SystemUtils;
import edu.evralix.android.apps.traveler.util.TravelerIntents;
import edu.evralix.android.apps.traveler.util.ViewUtils;

import java.util.List;
import java.util.UUID;

import okhttp3.OkHttpClient;

public class AccountActivity extends BaseActivity
	implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
	// Constants
	private static final String logTag = Logger.makeLogTag(AccountActivity.class);

	// Member Variables
	private GoogleApiClient apiClient;

	private NetworkReceiver networkReceiver = null;
	private Intent finishIntent;

	private MaterialDialog progressDialog = null;

	private boolean loginFailed = false;
	private AppConstants.Action action;
	private GoogleSignInAccount googleAccount;
	private Person person;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_account);

		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);

		// Determine which action to take
		readAction();

		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
			.requestEmail()
			.requestProfile()
			.requestId()
			.build();

		// enableAutoManage ties the client to this activity's lifecycle, and this activity also
		// receives connection failures.
		apiClient = new GoogleApiClient.Builder(this)
			.enableAutoManage(this, this)
			.addConnectionCallbacks(this)
			.addApi(Auth.GOOGLE_SIGN_IN_API, gso)
			.build();

		// LOGIN shows sign-in; LOGOUT connects and signs out; any other action hides the sign-in
		// area.
		if (action != null && action.equals(AppConstants.Action.LOGIN)) {
			setUpSignIn(savedInstanceState);
		}
		else if (action != null && action.equals(AppConstants.Action.LOGOUT)) {
			// For LOGOUT the client is connected here; onConnected then signs out of Google and
			// runs the local logout.
			apiClient.connect();
		}
		else {
			View container = findViewById(R.id.sign_in_container);

			if (container != null) {
				container.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode) {
			// 40 and 110 are the request codes used by onConnectionFailed for the error dialog and
			// the resolution. The client reconnects only when the user completed it and no
			// connection is already in progress.
			case 40:
			case 100:
			case 110:
				// A resolution activity has finished, reconnect if it succeeded
				if (resultCode == Activity.RESULT_OK && !apiClient.isConnecting()) {
					apiClient.connect();
				}

				break;
			// 9001 is the request code used by the sign-in button.
			case 9001:
				GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
				handleSignInResult(result);
				break;

			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Saved under the class names; setUpSignIn reads them back with the same keys.
		outState.putParcelable(Person.class.getName(), person);
		outState.putParcelable(Login.class.getName(), login);
	}

	@Override
	protected void onDestroy()
	{
		// Stop listening for network availability
		if (networkReceiver != null) {
			// Must match the application context used to register, or unregistering fails.
			activity.getApplicationContext().unregisterReceiver(networkReceiver);
			networkReceiver = null;
		}

		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		super.onDestroy();
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Silent sign-in runs on every start when the action is LOGIN or absent, not during
		// LOGOUT.
		if (action == null || action.equals(AppConstants.Action.LOGIN)) {
			checkServerPurchase();
		}
	}

	private void checkServerPurchase()
	{
		// Cached credentials give a result at once and are handled synchronously. Otherwise the
		// result arrives later through the callback. Both paths end in handleSignInResult.
		OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi.silentSignIn(apiClient);

		if (opr.isDone()) {
			// If the user's cached credentials are valid, the OptionalPendingResult will be "done"
			// and the GoogleSignInResult will be available instantly.
			Log.d(logTag, "Got cached sign-in");
			GoogleSignInResult result = opr.get();
			handleSignInResult(result);
		} else {
			// Otherwise this asynchronous branch will attempt to sign in the user silently.
			opr.setResultCallback(new ResultCallback<GoogleSignInResult>()
			{
				@Override
				public void onResult(GoogleSignInResult result)
				{
					handleSignInResult(result);
				}
			});
		}
	}

	private void hideProgress()
	{
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	private void verifyPurchase()
	{
		showProgress(R.string.dialog_login_message);

		// Persist the user's account Id (email) and their Google+ Id
		final String userGoogleAccountId = googleAccount.getId();
		final String userGoogleAccountName = googleAccount.getEmail();

		// Save the Google Account Name (email address)
		SettingsPrefs.setStringSetting(activity, R.string.google_account_key, userGoogleAccountName);

		// Save the Google Account Id
		SettingsPrefs.setStringSetting(activity, R.string.google_account_id_key, userGoogleAccountId);

		// Reset the setting on whether or not the initial preview PersonInTrip sync has run
		SettingsPrefs.setBooleanSetting(activity, R.string.initial_trip_preview_key, false);

		// Runs on the UI thread after setup. On success it marks the login done, tags the finish
		// intent (HomeActivity when none was given) as post-auth, starts it and closes this
		// screen. On failure, or if the success path throws, it signs out of Google when
		// connected before the local logout, then shows an error toast.
		final Runnable finishLoginRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}

				try {
					if (!loginFailed) {
						Analytics.logEvent(analytics, "login", login.getUserGuid(), person.getDisplayName(), "Account");

						PreferenceUtils.setBooleanPreference(activity, "initial_login", true);
						PreferenceUtils.setBooleanPreference(activity, "login_done", true);
						if (!SettingsPrefs.getBooleanSetting(activity, R.string.initial_trip_preview_key, false)) {
							TravelerIntents.scheduleSyncData(activity, AppConstants.Action.SYNC_PREVIEW);
						}
						if (finishIntent == null) {
							finishIntent = TravelerIntents.createActivityIntent(activity, HomeActivity.class);
						}
						finishIntent.addCategory("edu.evralix.android.apps.traveler.category.POST_AUTH");

						startActivity(finishIntent);

						finish();
					}
					else {
						if (apiClient.isConnected()) {
							Auth.GoogleSignInApi.signOut(apiClient).setResultCallback(new ResultCallback<Status>()
							{
								@Override
								public void onResult(Status status)
								{
									logout();
								}
							});
						}
						else {
							logout();
						}

						Toast.makeText(activity, R.string.toast_error_login, Toast.LENGTH_LONG).show();
					}
				}
				catch (Exception e) {
					if (apiClient.isConnected()) {
						Auth.GoogleSignInApi.signOut(apiClient).setResultCallback(new ResultCallback<Status>()
						{
							@Override
							public void onResult(Status status)
							{
								logout();
							}
						});
					}
					else {
						logout();
					}

					Toast.makeText(activity, R.string.toast_error_login, Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}
			}
		};

		// All network and store work runs on its own thread; only finishLoginRunnable touches the
		// UI.
		Runnable finishSetup = new Runnable()
		{
			@Override
			@SuppressLint("HardwareIds")
			public void run()
			{
				try {
					final OkHttpClient client = new OkHttpClient();

					String personGuid = null;
					String syncGuid = null;
					boolean isBsuUser = false;
					boolean isPublic = false;
					String profileCoverUrl = null;

					// Look up the person on the server by the person's Google Account Id
					Person tempPerson = PersonService.getPerson(client, person.getGoogleAccountId());

					// Check to see if a Person was retrieved, otherwise look up the signed in Google Account Id
					if (tempPerson == null || TextUtils.isEmpty(tempPerson.getUserGuid())) {
						tempPerson = PersonService.getPerson(client, googleAccount.getId());
					}

					if (tempPerson != null) {
						// Get the person's user GUID from the server if they exist
						personGuid = tempPerson.getUserGuid();

						// Get the person's sync GUID from the server if it exists
						syncGuid = tempPerson.getSyncUserGuid();

						// Get the person's BSU status from the server if it exists
						isBsuUser = tempPerson.getIsBSUUser();

						// Get the person's public status from the server if it exists
						isPublic = tempPerson.getPersonIsPublic();

						// Get the person's profile cover from the server if it exists
						profileCoverUrl = tempPerson.getProfileCoverUrl();
					}
					else {
						// The person was not found on the server, check for a local person
						// that matches the Google Account Id
						tempPerson = contentStore.getPersonByGoogleAccountId(person.getGoogleAccountId());

						if (tempPerson != null) {
							personGuid = tempPerson.getUserGuid();
							syncGuid = tempPerson.getSyncUserGuid();
							isBsuUser = tempPerson.getIsBSUUser();
							isPublic = tempPerson.getPersonIsPublic();
							profileCoverUrl = tempPerson.getProfileCoverUrl();
						}
					}

					// Set the relevant values to the preferences file
					PreferenceUtils.setStringPreference(activity, "pref_sync_user_guid", syncGuid);
					PreferenceUtils.setBooleanPreference(activity, "pref_is_bsu_user", isBsuUser);

					// With no saved login, a new one is created. It uses the person's existing
					// GUID, or a random one when no person was found. An existing login only
					// changes user GUID when a lookup produced one; otherwise its GUID becomes the
					// person GUID.
					if (login == null) {
						// Check to make sure we have a usable user GUID
						if (TextUtils.isEmpty(personGuid)) {
							personGuid = UUID.randomUUID().toString();
						}

						// Create a new Login object for the user
						login = new Login();
						login.setEnteredDate(DateTimeUtils.currentUtcMillis());
						login.setLoginDate(DateTimeUtils.currentUtcMillis());
						login.setLoginGuid(UUID.randomUUID().toString());
						login.setUserGuid(personGuid);

						contentStore.insertLogin(login);
					}
					else {
						// Check to see if we loaded the person from the server
						if (!TextUtils.isEmpty(personGuid)) {
							login.setUserGuid(personGuid);

							contentStore.updateLogin(login);
						}
						else {
							personGuid = login.getUserGuid();
						}
					}

					// Refresh the Login with app information
					PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
					String version = pInfo.versionName;

					// Platform id is 1 for a phone and 2 for anything else.
					login.setPlatformId(device.getIsPhone() ? 1 : 2);
					login.setApplicationVersion(version);

					// Attempt to log the user into the web service
					loginFailed = LoginRegistry.postLogin(login);

					if (!loginFailed) {
						final Person p;

						// Check to see if the person exists in the local store
						if (contentStore.getPerson(personGuid, true) == null) {
							// Get the person object and assign proper values
							p = person;
							p.setDisplayName(googleAccount.getDisplayName());

							p.setEmailAddress(googleAccount.getEmail());
							p.setEnteredDate(DateTimeUtils.currentUtcMillis());

							p.setGoogleAccountName(googleAccount.getEmail());
							p.setGoogleAccountId(googleAccount.getId());

							if (googleAccount.getPhotoUrl() != null) {
								p.setProfilePhotoUrl(googleAccount.getPhotoUrl().toString());
							}

							p.setProfileCoverUrl(profileCoverUrl);
							p.setIsBSUUser(isBsuUser);
							p.setPersonIsPublic(isPublic);
							p.setSyncUserGuid(syncGuid);

							p.setUploadToSQL(true);
							p.setUserGuid(login.getUserGuid());

							contentStore.insertPerson(p);
						}
						else {
							// Get the person object and assign proper values
							p = person;
							p.setDisplayName(googleAccount.getDisplayName());

							p.setEmailAddress(googleAccount.getEmail());

							p.setGoogleAccountName(googleAccount.getEmail());
							p.setGoogleAccountId(googleAccount.getId());

							p.setIsBSUUser(isBsuUser);
							p.setPersonIsPublic(isPublic);

							// Only set the profile URL if the account has a photo
							if (googleAccount.getPhotoUrl() != null) {
								p.setProfilePhotoUrl(googleAccount.getPhotoUrl().toString());
							}

							p.setProfileCoverUrl(profileCoverUrl);

							// An entered date of -1 or less counts as never set, so only then is
							// it stamped with the current time. A real entered date is kept.
							if (person.getEnteredDate() <= -1) {
								p.setEnteredDate(DateTimeUtils.currentUtcMillis());
							}

							p.setUpdatedDate(DateTimeUtils.currentUtcMillis());

							p.setUploadToSQL(true);

							p.setUserGuid(personGuid);
							p.setSyncUserGuid(syncGuid);

							contentStore.updatePerson(p);

							// If it is an empty preference, ensure we set it to the person's sync GUID
							if (TextUtils.isEmpty(PreferenceUtils.getStringPreference(activity, "pref_sync_user_guid", ""))) {
								PreferenceUtils.setStringPreference(activity, "pref_sync_user_guid", p.getSyncUserGuid());
							}
						}

						// Update the person information to the server
						PersonService.putPerson(client, login.getLoginGuid(), p);

						// See if the person's device has been configured on the server
						final PersonDevice pd = PersonDeviceService.getPersonDevice(login.getLoginGuid(), p.getIsBSUUser(), Build.SERIAL);
						PersonDevice pdLocal = null;

						// Check to see if the device exists on the server
						if (pd != null) {
							pdLocal = contentStore.getPersonDevice(login.getUserGuid(), pd.getGuid());
							if (pdLocal == null) {
								pdLocal = pd;
							}

							deviceGuid = pd.getGuid();

							SettingsPrefs.setStringSetting(activity, R.string.person_device_guid_key, deviceGuid);
						}
						else {
							// Check that a user device GUID actually exists before creating a new one
							if (TextUtils.isEmpty(SettingsPrefs.getStringSetting(activity, R.string.person_device_guid_key, ""))) {
								deviceGuid = UUID.randomUUID().toString();

								SettingsPrefs.setStringSetting(activity, R.string.person_device_guid_key, deviceGuid);
							}

							pdLocal = contentStore.getPersonDevice(login.getUserGuid(), deviceGuid);
						}

						// Check to see if the device exist in the local store
						if (pdLocal == null) {
							// Configure the device for the user
							pdLocal = new PersonDevice();
							pdLocal.setUserGuid(login.getUserGuid());
							pdLocal.setModelName(Build.MANUFACTURER + " " + Build.MODEL);
							pdLocal.setSerialNumber(Build.SERIAL);
							pdLocal.setStorageLocation(AppConstants.appDirectory);
							pdLocal.setGuid(deviceGuid);
							pdLocal.setEnteredDate(DateTimeUtils.currentUtcMillis());
							pdLocal.setUploadToSQL(true);

							contentStore.insertPersonDevice(pdLocal);
						}
						else {
							// A local device found here always takes the current device GUID, even
							// if it was stored under another.
							pdLocal.setGuid(deviceGuid);
							pdLocal.setUpdatedDate(DateTimeUtils.currentUtcMillis());

							contentStore.updatePersonDevice(pdLocal);
						}

						// Save the device information to the server
						PersonDeviceService.putPersonDevice(client, login.getLoginGuid(), isBsuUser, pdLocal);

						// Check to see if there are any purchases for the user on the server
						final List<PersonToPurchase> tripPurchases = PurchaseService.listPurchases(client, login.getLoginGuid(), 0L);
						if (tripPurchases == null || tripPurchases.isEmpty()) {
							// There are no purchases
							return;
						}

						for (PersonToPurchase ptp : tripPurchases) {
							PersonToPurchase temp = contentStore.getPersonToPurchase(ptp.getPersonToPurchaseGuid());

							// Check to see if the purchase has been uploaded or if we have the most
							//  recent version of the purchase
							ptp.setUploadToSQL(false);

							if (temp == null) {
								contentStore.insertPersonToPurchase(ptp);
							}
							else if (ptp.getUpdatedDate() > temp.getUpdatedDate()) {
								contentStore.updatePersonToPurchase(ptp);
							}
						}
					}
				}
				catch (Exception e) {
					loginFailed = true;
					e.printStackTrace();
				}
				finally {
					// Complete the login from the UI thread
					activity.runOnUiThread(finishLoginRunnable);
				}
			}
		};

		Thread setupThread = new Thread(null, finishSetup, "finishSetup");
		setupThread.start();
	}

	private void readAction()
	{
		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			action = (AppConstants.Action) extras.getSerializable("edu.evralix.android.apps.traveler.extra.ACTION");
		}
	}

	private void setUpSignIn(Bundle savedInstanceState)
	{
		Intent intent = getIntent();
		if (intent.hasExtra("edu.evralix.android.apps.traveler.extra.FINISH_INTENT")) {
			finishIntent = (Intent) intent.getParcelableExtra("edu.evralix.android.apps.traveler.extra.FINISH_INTENT");
		}

		// On a fresh start showLoginOrSettings loads the login and person; after recreation they
		// come from the saved state instead.
		if (savedInstanceState == null) {
			showLoginOrSettings();
		}
		else {
			person = savedInstanceState.getParcelable(Person.class.getName());
			login = savedInstanceState.getParcelable(Login.class.getName());

			// Reload the user from the local store if the saved state is incomplete
			if (person == null || login == null) {
				// Get the currently logged in user
				login = contentStore.getLastLogin();

				if (login != null) {
					person = contentStore.getPerson(login.getUserGuid(), false);
				}
				else {
					person = new Person();
				}
			}
		}

		// Set up the sign in button.
		SignInButton signInButton = (SignInButton) findViewById(R.id.sign_in_button);
		if (signInButton != null) {
			signInButton.setSize(SignInButton.SIZE_WIDE);
			signInButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(apiClient);

					if (signInIntent != null) {
						startActivityForResult(signInIntent, 9001);
					}
					else {
						Toast.makeText(activity, R.string.toast_error_login, Toast.LENGTH_LONG).show();
					}
				}
			});
		}
	}

	private void logout()
	{
		// Display progress indeterminate logging out dialog
		showProgress(R.string.dialog_logout_message);

		// Get the currently logged in user
		final Login currentLogin = contentStore.getLastLogin();
		if (currentLogin == null) {
			// Nothing to log out: close the dialog and restart at HomeActivity, which asks for login.
			hideProgress();
			activity.startActivity(TravelerIntents.createActivityIntent(activity, HomeActivity.class));
			activity.finish();
			return;
		}

		final Runnable logoutFinishedRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				hideProgress();

				// Fire the application restart back to the HomeActivity
				activity.startActivity(TravelerIntents.createActivityIntent(activity, HomeActivity.class));
				activity.finish();
			}
		};

		Runnable logoutRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				// The order is: server login, local login, local data, search history, login
				// status. An exception skips the remaining steps, but the restart in finally still
				// runs.
				try {
					// Remove the Login from the web service
					LoginRegistry.deleteLogin(currentLogin.getLoginGuid());

					// Remove permanently the logged in user from the local device
					contentStore.deleteLogin(currentLogin);

					// Clear all data from the content store
					contentStore.clearUserData();
					contentStore.clearTripData();
					contentStore.clearCachedData();

					// Clear the search suggestions data
					SearchRecentSuggestions suggestions = new SearchRecentSuggestions(activity, "edu.evralix.android.apps.traveler.SearchRecentProvider", SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
					suggestions.clearHistory();

					// Clear the login status
					LoginProvider.clear(activity);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				finally {
					// Fire the application restart back to the HomeActivity
					activity.runOnUiThread(logoutFinishedRunnable);
				}
			}
		};

		Thread logoutThread = new Thread(null, logoutRunnable, "handleLogout");
		logoutThread.start();
	}

	/**
	 * A successful result with both an account and a person goes on to verifyPurchase. Success
	 * without either signs out and logs out with an error toast. A failed or null result returns
	 * to the login or settings screen.
	 */
	private void handleSignInResult(GoogleSignInResult result)
	{
		if (result != null && result.isSuccess()) {
			showProgress(R.string.dialog_login_message);

			googleAccount = result.getSignInAccount();

			if (googleAccount != null && person != null) {
				person.setGoogleAccountId(googleAccount.getId());
				verifyPurchase();
			}
			else {
				if (apiClient.isConnected()) {
					Auth.GoogleSignInApi.signOut(apiClient).setResultCallback(new ResultCallback<Status>()
					{
						@Override
						public void onResult(Status status)
						{
							logout();
						}
					});
				}
				else {
					logout();
				}

				Toast.makeText(activity, R.string.toast_error_login, Toast.LENGTH_LONG).show();
			}
		}
		else {
			// User has not been logged in or authenticated
			showLoginOrSettings();
		}
	}

	/**
	 * Supplies the welcome pages shown by the pager; each position gets its own WelcomeFragment.
	 */
	private class WelcomePagerAdapter extends android.support.v4.app.FragmentPagerAdapter
	{

		WelcomePagerAdapter(FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public Fragment getItem(int position)
		{
			return WelcomeFragment.newInstance(position, AppConstants.ScreenId.WelcomeActivity);
		}

		@Override
		public int getCount()
		{
			return 5;
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			return "";
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	private void showLoginOrSettings()
	{
		hideProgress();

		// Get the currently logged in user
		login = contentStore.getLastLogin();

		if (login != null) {
			person = contentStore.getPerson(login.getUserGuid(), false);
		}
		else {
			person = new Person();
		}

		// Clear the Google Account Name
		SettingsPrefs.setStringSetting(activity, R.string.google_account_key, "");

		// Clear the login status
		PreferenceUtils.setBooleanPreference(activity, "login_done", false);

		View loginContainer = findViewById(R.id.login_container);
		View signInContainer = findViewById(R.id.sign_in_container);
		View openSettingsContainer = findViewById(R.id.open_settings_container);

		View contextView = findViewById(android.R.id.content);
		if (contextView != null) {
			// Set the open settings messages.
			ViewUtils.setTextById(contextView.getRootView(), R.id.settings_message, activity.getString(R.string.empty_wifi_message));
			ViewUtils.setTextById(contextView.getRootView(), R.id.traveler_header_settings, activity.getString(R.string.app_name));
			ViewUtils.setTextById(contextView.getRootView(), R.id.traveler_tagline_settings, activity.getString(R.string.tagline));
		}

		if (SystemUtils.isNetworkConnected(activity)) {
			// Stop listening for network availability once connected
			if (networkReceiver != null) {
				activity.getApplicationContext().unregisterReceiver(networkReceiver);
				networkReceiver = null;
			}

			// Set up the view pager.
			setUpPager();

			if (loginContainer != null) {
				loginContainer.setVisibility(View.VISIBLE);
			}

			if (signInContainer != null) {
				signInContainer.setVisibility(View.VISIBLE);
			}

			if (openSettingsContainer != null) {
				openSettingsContainer.setVisibility(View.GONE);
			}
		}
		else {
			// Set up the BroadcastReceiver
			IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

			// Registered on the application context, so onDestroy must unregister on that same
			// context.
			if (networkReceiver == null) {
				networkReceiver = new NetworkReceiver();
				activity.getApplicationContext().registerReceiver(networkReceiver, filter);
			}

			if (loginContainer != null) {
				loginContainer.setVisibility(View.GONE);
			}

			if (openSettingsContainer != null) {
				openSettingsContainer.setVisibility(View.VISIBLE);
			}

			FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab_open_settings);
			if (fab != null) {
				fab.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						activity.startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
					}
				});

				if (SystemUtils.isSdkAtLeast21()) {
					fab.setOnTouchListener(ViewUtils.createFabTouchListener(activity, fab));
				}
			}
		}
	}

	private void setUpPager()
	{
		// Set up the welcome pager and its page indicator
		final FragmentManager fm = getSupportFragmentManager();
		final ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);

		if (viewPager != null) {
			final PageIndicatorView indicator = (PageIndicatorView) findViewById(R.id.pager_indicator);
			indicator.setViewPager(viewPager);
			viewPager.setAdapter(new WelcomePagerAdapter(fm));

			// Keeps the page indicator in step with the page the user selects.
			viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
			{
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
				{
					// NOOP
				}

				@Override
				public void onPageSelected(int position)
				{
					// Set the page indicator to the current page of the screen
					indicator.setSelection(position);
				}

				@Override
				public void onPageScrollStateChanged(int state)
				{
					// NOOP
				}
			});
		}
	}

	private void showProgress(int message)
	{
		// The dialog is built once. The message is only passed at creation, and later calls just
		// show the existing dialog.
		if (progressDialog == null) {
			progressDialog = DialogHelper.showConfirmDialog(this, -1, message, false);
		}

		// A failure to show the dialog is printed and ignored, so the login or logout work
		// continues.
		try {
			progressDialog.show();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult)
	{
		// A resolution or error dialog returns through onActivityResult with code 110 or 40, where
		// a successful result triggers a reconnect.
		if (connectionResult.hasResolution()) {
			try {
				connectionResult.startResolutionForResult(this, 110);
			}
			catch (IntentSender.SendIntentException e) {
				Logger.error(logTag, "Internal error encountered: " + e.getMessage());
			}
		}
		else {
			int errorCode = connectionResult.getErrorCode();
			GoogleApiAvailability api = GoogleApiAvailability.getInstance();

			if (api.isUserResolvableError(errorCode)) {
				Dialog errorDialog = api.getErrorDialog(this, errorCode, 40);

				if (errorDialog != null) {
					errorDialog.show();
				}
			}
		}
	}

	@Override
	public void onConnected(Bundle bundle)
	{
		// Only the LOGOUT action acts on connection; during LOGIN the sign-in calls use the
		// connection themselves.
		if (action != null && action.equals(AppConstants.Action.LOGOUT)) {
			Auth.GoogleSignInApi.signOut(apiClient).setResultCallback(new ResultCallback<Status>()
			{
				@Override
				public void onResult(Status status)
				{
					logout();
				}
			});
		}
	}

	@Override
	public void onConnectionSuspended(int i)
	{
		// NOOP
	}

	public class NetworkReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Once the network returns, silent sign-in is retried and the screen switches from
			// settings to login.
			if (SystemUtils.isNetworkConnected(activity)) {
				checkServerPurchase();
				showLoginOrSettings();
			}
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Disconnects on stop if still connected.
		if (apiClient != null && apiClient.isConnected()) {
			apiClient.disconnect();
		}
	}
}
