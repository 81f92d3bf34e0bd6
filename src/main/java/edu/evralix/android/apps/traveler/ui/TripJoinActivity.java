/*
 * Turns a Firebase Dynamic Link invitation into a trip membership for the signed-in user. The link
 * handler unpacks an embedded app link and reads its "id" (trip) and "user" parameters. joinTrip
 * then runs on a worker thread: it reuses the user's existing membership, or it fetches the trip,
 * stores it and creates and uploads a new membership. The worker records the outcome in joinStatus
 * and sets tripGuid, tripToPersonGuid and tripName, then posts finishRunnable to the UI thread.
 * startResultActivity reads those fields to open either the trip list with an error toast, or the
 * trip screen with the ids saved and passed on.
 */
package edu.evralix.android.apps.traveler.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.api.NotificationApi;
import edu.evralix.android.apps.traveler.api.TripPersonUploader;
import edu.evralix.android.apps.traveler.objects.Notification;
import edu.evralix.android.apps.traveler.objects.Person;
import edu.evralix.android.apps.traveler.objects.Trip;
import edu.evralix.android.apps.traveler.objects.TripToPerson;
import edu.evralix.android.apps.traveler.ui.base.BaseActivity;
import edu.evralix.android.apps.traveler.ui.phone.TripActivity;
import edu.evralix.android.apps.traveler.ui.tablet.TripMultiPaneActivity;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.DateTimeUtils;
import edu.evralix.android.apps.traveler.util.DialogHelper;
import edu.evralix.android.apps.traveler.util.Logger;
import edu.evralix.android.apps.traveler.util.PreferenceUtils;
import edu.evralix.android.apps.traveler.util.TravelerIntents;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import okhttp3.OkHttpClient;

public class TripJoinActivity extends BaseActivity {
	
	private MaterialDialog loadingDialog = null;
	private String tripGuid, tripToPersonGuid, tripName;
	
	/**
	 * readDynamicLink overwrites this default with JOIN_TRIP_ERROR straight away, so only a
	 * completed join or an existing membership reports anything else.
	 */
	private AppConstants.Action joinStatus = AppConstants.Action.JOIN_TRIP;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		readDynamicLink();
	}
	
	private void readDynamicLink() {
		// Every return below that does not reach joinTrip therefore ends in the error result.
		joinStatus = AppConstants.Action.JOIN_TRIP_ERROR;
		FirebaseDynamicLinks.getInstance()
		                    .getDynamicLink(getIntent())
		                    .addOnSuccessListener(this, new OnSuccessListener() {
			                    // data is null when the intent carries no dynamic link;
			                    // appVersionMin then stays 0 and deepLink stays null.
			                    public void handleDynamicLink(PendingDynamicLinkData data) {
				                    Uri deepLink = null;
				                    int appVersionMin = 0;
				                    if (data != null) {
					                    deepLink = data.getLink();
					                    appVersionMin = data.getMinimumAppVersion();
				                    }
				                    try {
					                    final int versionCode = activity.getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
					                    // For example, a link requiring version 12 opened by
					                    // installed version 10 starts the store update intent and
					                    // finishes without joining.
					                    if (versionCode < appVersionMin) {
						                    if (data != null) {
							                    activity.startActivity(data.getUpdateAppIntent(activity));
							                    activity.finish();
							                    return;
						                    }
					                    }
				                    } catch (PackageManager.NameNotFoundException e) {
					                    e.printStackTrace();
				                    }
				                    // joinStatus is still JOIN_TRIP_ERROR here, so this always
				                    // opens the trip list with the error toast.
				                    if (deepLink == null) {
					                    if (joinStatus.equals(AppConstants.Action.JOIN_TRIP_ERROR)) startResultActivity();
					                    return;
				                    }
				                    String deepLinkStr = deepLink.toString();
				                    String decodedAppLink = null;
				                    // The deep link carries a second URL as the value of its link
				                    // parameter, and ldl[1] is the text after the first "?link=".
				                    // If there is none, decodedAppLink stays null.
				                    String[] ldl = deepLinkStr.split("\\?(link)=");
				                    if (ldl.length > 1) {
					                    String appLink = ldl[1];
					                    Logger.log("***> appLink", appLink);
					                    try {
						                    // the embedded app link is URL-encoded twice
						                    decodedAppLink = URLDecoder.decode(URLDecoder.decode(appLink, "UTF-8"), "UTF-8");
					                    } catch (UnsupportedEncodingException e) {
						                    e.printStackTrace();
					                    }
				                    }
				                    try {
					                    URL url = new URL(decodedAppLink);
					                    Map<String, String> paramMap = parseQueryParams(url);
					                    // Only "user" and "id" are kept, in tripToPersonGuid and
					                    // tripGuid; other keys are logged and ignored, and a
					                    // repeated key keeps the last value parseQueryParams
					                    // stored.
					                    for (Iterator<Map.Entry<String, String>> it = paramMap.entrySet().iterator(); it.hasNext(); ) {
						                    Map.Entry<String, String> item = it.next();
						                    switch (item.getKey()) {
							                    case "user":
								                    tripToPersonGuid = item.getValue();
								                    break;
							                    case "id":
								                    tripGuid = item.getValue();
								                    break;
							                    default:
							                    	break;
						                    }
						                    Logger.log("***> map", item.getKey() + " = " + item.getValue());
						                    it.remove();
					                    }
					                    // Both values are required. joinTrip's finishRunnable then
					                    // starts the result activity, so returning here avoids a
					                    // second, error result.
					                    if (!TextUtils.isEmpty(tripGuid) && !TextUtils.isEmpty(tripToPersonGuid)) {
					                    	joinTrip();
					                    	return;
					                    }
				                    } catch (UnsupportedEncodingException | MalformedURLException e) {
					                    e.printStackTrace();
				                    }
				                    Logger.log("***> deeplink", deepLink + "");
				                    // Reached when a parameter is missing or parsing threw; the
				                    // status is still the error set at the start.
				                    if (joinStatus.equals(AppConstants.Action.JOIN_TRIP_ERROR)) startResultActivity();
			                    }
			                    
			                    @Override
			                    public void onSuccess(Object data) {
				                    handleDynamicLink((PendingDynamicLinkData) data);
			                    }
		                    })
		                    .addOnFailureListener(this, new OnFailureListener() {
			                    @Override
			                    public void onFailure(Exception e) {
				                    // joinStatus already holds JOIN_TRIP_ERROR from
				                    // readDynamicLink, so this shows the error toast and opens the
				                    // trip list.
				                    startResultActivity();
				                    Logger.log("***> deeplink", "failure");
			                    }
		                    });
	}
	
	@Override
	protected void onDestroy() {
		if (loadingDialog != null && loadingDialog.isShowing()) loadingDialog.dismiss();
		super.onDestroy();
	}
	
	// runs on the UI thread once the join attempt has finished
	private final Runnable finishRunnable = new Runnable() {
		@Override
		public void run() {
			// By now the worker has set joinStatus, which decides where startResultActivity goes.
			if (loadingDialog != null && loadingDialog.isShowing()) loadingDialog.dismiss();
			startResultActivity();
		}
	};
	
	private void joinTrip() {
		loadingDialog = DialogHelper.showConfirmDialog(this, R.string.dialog_traveler, R.string.dialog_trip_join_message, false);
		loadingDialog.show();
		// Database and network work run off the UI thread. The finally block posts finishRunnable
		// whether the join succeeds, finds nothing or throws.
		Runnable join = new Runnable() {
			public void run() {
				try {
					OkHttpClient client = new OkHttpClient();
					TripToPerson tripToPerson = contentStore.getTripToPersonByUserAndTrip(login.getUserGuid(), tripGuid, false);
					// An existing membership skips all network calls and takes the else branch as
					// JOIN_TRIP_EXISTING.
					if (tripToPerson == null) {
						// Set before fetching so that a null fetch result leaves the join reported
						// as an error.
						joinStatus = AppConstants.Action.JOIN_TRIP_ERROR;
						tripToPerson = TripPersonUploader.fetchTripToPerson(login.getLoginGuid(), tripGuid, isBsuUser);
						if (tripToPerson != null) {
							Trip trip = tripToPerson.trip;
							contentStore.updateTrip(trip, false);
							String owner = trip.getOwnerUserGuid();
							String ownerTripToPerson = tripToPerson.getTripToPersonGuid();
							// Only when the owner is not yet stored locally are the owner's person
							// record and the fetched membership saved, the latter with uploadToSQL
							// false.
							Person p = contentStore.getPerson(owner, true);
							if (p == null) {
								p = tripToPerson.person;
								p.setUserGuid(owner);
								contentStore.updatePerson(p);
								tripToPerson.setUploadToSQL(false);
								contentStore.updateTripToPerson(tripToPerson);
							}
							tripName = trip.getTripName();
							// The new membership gets a fresh random guid, the current user, the
							// traveler type and the fetched membership's pass start date, and is
							// marked for upload.
							TripToPerson newTripToPerson = new TripToPerson();
							newTripToPerson.setDeleted(false);
							newTripToPerson.setEnteredDate(DateTimeUtils.currentUtcMillis());
							newTripToPerson.setPassStartDate(tripToPerson.getPassStartDate());
							newTripToPerson.setTripGuid(tripGuid);
							newTripToPerson.setTripToPersonGuid(UUID.randomUUID().toString());
							newTripToPerson.setTypeId(AppConstants.ResourceType.TRAVELER.getValue());
							newTripToPerson.setUploadToSQL(true);
							newTripToPerson.setUserGuid(login.getUserGuid());
							// The trip screen opens with the joiner's own membership, not the inviter's from the link.
							tripToPersonGuid = newTripToPerson.getTripToPersonGuid();
							// Saved locally before the upload attempt, so the membership exists on
							// the device whichever branch follows.
							contentStore.updateTripToPerson(newTripToPerson);
							if (TripPersonUploader.uploadTripToPerson(client, login.getLoginGuid(), newTripToPerson, isBsuUser)) {
								// On a true return the record is stamped with an updated date and
								// saved again.
								newTripToPerson.setUploadToSQL(true);
								newTripToPerson.setUpdatedDate(DateTimeUtils.currentUtcMillis());
								contentStore.updateTripToPerson(newTripToPerson);
							} else {
								// An upload that succeeded (false) sends the trip owner a join
								// notification for the owner's membership.
								Notification n = new Notification();
								n.setEnteredDate(DateTimeUtils.currentUtcMillis());
								n.setNotificationGuid(UUID.randomUUID().toString());
								n.setNotificationTypeId(AppConstants.ResourceType.JOIN_TRIP.getValue());
								n.setTripGuid(tripGuid);
								n.setTripToPersonGuid(ownerTripToPerson);
								n.setUploadToSQL(true);
								n.setMediaGuid(login.getUserGuid());
								n.setMediaTypeId(AppConstants.ResourceType.JOIN_TRIP.getValue());
								n.setUserGuid(owner);
								NotificationApi.putNotification(client, login.getLoginGuid(), n, isBsuUser);
							}
							// Reached after either upload branch; any exception before this leaves
							// the error status from the catch.
							joinStatus = AppConstants.Action.JOIN_TRIP;
						}
					} else {
						joinStatus = AppConstants.Action.JOIN_TRIP_EXISTING;
						tripToPersonGuid = tripToPerson.getTripToPersonGuid();
						tripName = tripToPerson.trip.getTripName();
					}
				} catch (Exception e) {
					joinStatus = AppConstants.Action.JOIN_TRIP_ERROR;
					e.printStackTrace();
				} finally {
					activity.runOnUiThread(finishRunnable);
				}
			}
		};
		Thread thread = new Thread(null, join, "joinTrip");
		thread.start();
	}
	
	private void startResultActivity() {
		Intent intent;
		// Error, or a null status, shows a toast and returns to the trip list.
		if (joinStatus != null && joinStatus.equals(AppConstants.Action.JOIN_TRIP_ERROR)) {
			Toast.makeText(activity, R.string.toast_error_joining_trip, Toast.LENGTH_LONG).show();
			intent = TravelerIntents.createActivityIntent(activity, TripListActivity.class);
		} else {
			// These preferences hold the joined trip; "pref_title" is the title TripInfoActivity
			// shows before its loader finishes.
			PreferenceUtils.setStringPreference(activity, "pref_trip_guid", tripGuid);
			PreferenceUtils.setStringPreference(activity, "pref_trip_to_person_guid", tripToPersonGuid);
			PreferenceUtils.setStringPreference(activity, "pref_title", tripName);
			// Ten-inch tablets get the multi-pane trip screen, other devices the phone one.
			if (device.getIs10InchTablet()) {
				intent = TravelerIntents.createActivityIntent(activity, TripMultiPaneActivity.class);
			} else {
				intent = TravelerIntents.createActivityIntent(activity, TripActivity.class);
			}
			intent.putExtra("edu.evralix.android.apps.traveler.extra.TRIP_GUID", tripGuid);
			intent.putExtra("edu.evralix.android.apps.traveler.extra.TRIP_TO_PERSON_GUID", tripToPersonGuid);
			// The extra carries JOIN_TRIP or JOIN_TRIP_EXISTING so the trip screen can tell a new
			// join from an existing one.
			intent.putExtra("edu.evralix.android.apps.traveler.extra.ACTION", joinStatus);
		}
		activity.startActivity(intent);
	}
	
	/**
	 * Splits the query on "&" and URL-decodes each key and value at the first "=", keeping
	 * insertion order; a null query gives an empty map. For example, "id=a%20b&flag&k=x=y" yields
	 * id="a b" and k="x=y", and "flag" is skipped for lacking "=".
	 */
	private static Map<String, String> parseQueryParams(URL url) throws UnsupportedEncodingException {
		Map<String, String> query_pairs = new LinkedHashMap<>();
		String query = url.getQuery();
		if (query == null) return query_pairs;
		String[] pairs = query.split("&");
		for (String pair : pairs) {
			int idx = pair.indexOf("=");
			if (idx < 0) continue;
			query_pairs.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
		}
		return query_pairs;
	}
}
