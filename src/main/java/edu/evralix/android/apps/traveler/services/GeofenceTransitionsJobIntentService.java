/*
 * Turns a geofence event from the location services library, delivered as queued background work,
 * into one status-bar notification. onHandleWork either sends a local error broadcast or, for an
 * enter, exit or dwell transition, loads resources and the login and calls showNotification.
 * showNotification builds a default notification, looks up each triggering geofence in the content
 * store and hands it by type to one of three add methods. With one fence, that method adds
 * actions, a picture and wearable actions; with several, it only stores a title for an inbox-style
 * summary. The fields carry per-run state, so showNotification must set the builder, database and
 * titles array before any add method runs.
 */
package edu.evralix.android.apps.traveler.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.api.TourPlaceApi;
import edu.evralix.android.apps.traveler.content.ContentQueries;
import edu.evralix.android.apps.traveler.objects.Login;
import edu.evralix.android.apps.traveler.objects.MediaToTripPerson;
import edu.evralix.android.apps.traveler.objects.Place;
import edu.evralix.android.apps.traveler.objects.SimpleGeofence;
import edu.evralix.android.apps.traveler.objects.TourPlace;
import edu.evralix.android.apps.traveler.ui.AudioEditActivity;
import edu.evralix.android.apps.traveler.ui.HomeActivity;
import edu.evralix.android.apps.traveler.ui.NoteEditActivity;
import edu.evralix.android.apps.traveler.ui.PhotoEditActivity;
import edu.evralix.android.apps.traveler.ui.SketchEditActivity;
import edu.evralix.android.apps.traveler.ui.VideoEditActivity;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.DateTimeUtils;
import edu.evralix.android.apps.traveler.util.LoginProvider;
import edu.evralix.android.apps.traveler.util.NotificationHelper;
import edu.evralix.android.apps.traveler.util.SystemUtils;
import edu.evralix.android.apps.traveler.util.TravelerIntents;
import edu.evralix.android.apps.traveler.util.geo.ConnectionErrorMessages;
import edu.evralix.android.apps.traveler.util.imaging.MediaUtils;

import java.io.File;
import java.util.List;

/**
 * Listens for geofence transition changes.
 * <p/>
 * When a transition is detected, a notification is sent to the user.
 */
public class GeofenceTransitionsJobIntentService extends JobIntentService
{
	/**
	 * Assigned only in onHandleWork for a handled transition; showNotification and the add methods
	 * read strings and bitmaps through it.
	 */
	private Resources resources;

	/**
	 * Application context, reassigned at the start of every onHandleWork call and used by every
	 * later step.
	 */
	private Context context;

	/**
	 * Content store handle, assigned in showNotification before the geofence loop; the add methods
	 * query it.
	 */
	private ContentQueries database;

	/**
	 * Set in showNotification for the default back stack, and replaced in addMediaNotification by
	 * a stack that ends in the media editor.
	 */
	private TaskStackBuilder stackBuilder;

	/**
	 * The one builder shared across a run; showNotification sets defaults, and add methods append
	 * actions and may replace its style before it is posted.
	 */
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * The current user's login; media lookups use its user guid, tour place lookups its login
	 * guid.
	 */
	private Login login;

	/**
	 * One slot per triggering geofence, in the event's order; slots are filled only when several
	 * fences fired, and the first two become inbox lines.
	 */
	private String[] triggeringTitles;


	/**
	 * Convenience method for enqueuing work in to this service.
	 *
	 * @param context
	 * 		Context for this service
	 * @param intent
	 * 		Intent with which to start the service
	 */
	public static void start(Context context, Intent intent)
	{
		// JobIntentService requires the same job id for every enqueue of one service class, so 2
		// must stay constant here.
		enqueueWork(context, GeofenceTransitionsJobIntentService.class, 2, intent);
	}

	/**
	 * JobIntentService calls this on a background thread, which is why the network image downloads
	 * further down may block here.
	 */
	@Override
	protected void onHandleWork(Intent intent)
	{
		context = getApplicationContext();

		// Parses the geofencing data carried in the intent's extras.
		GeofencingEvent event = GeofencingEvent.fromIntent(intent);

		Intent broadcastIntent = new Intent();
		// The category is set up front, but the intent is only sent in the error branch.
		broadcastIntent.addCategory("edu.evralix.android.apps.traveler.CATEGORY_LOCATION_SERVICES");

		// An error event produces no notification, only a local broadcast with a readable message.
		if (event.hasError())
		{
			int errorCode = event.getErrorCode();

			// Maps the numeric error code to text that receivers can show without knowing the
			// codes.
			String errorMessage = ConnectionErrorMessages.getConnectionErrorMessage(context, errorCode);

			broadcastIntent.setAction("edu.evralix.android.apps.traveler.ACTION_GEOFENCES_ERROR")
					.putExtra("edu.evralix.android.apps.traveler.EXTRA_GEOFENCE_STATUS", errorMessage);

			// LocalBroadcastManager delivers only to receivers registered inside this app's
			// process.
			LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
		}
		else
		{
			// Get the transition type.
			int transition = event.getGeofenceTransition();

			// Send a notification for the transition.
			if ((transition == Geofence.GEOFENCE_TRANSITION_DWELL)
					|| (transition == Geofence.GEOFENCE_TRANSITION_ENTER)
					|| (transition == Geofence.GEOFENCE_TRANSITION_EXIT))
			{
				// resources and login are loaded only here, so showNotification and the add
				// methods rely on this branch running first; other transition values leave them
				// unset and post nothing.
				resources = context.getResources();

				login = LoginProvider.getLogin(context);

				showNotification(event, transition);
			}
		}
	}

	/**
	 * Builds the summary line for a single-fence notification by putting the name into the entered
	 * or exited format string; dwell gives fixed text without the name, and any other value gives
	 * an empty string. Example: ENTER with the name "Old Harbor" formats the entered string with
	 * "Old Harbor".
	 */
	private String getTransitionText(int transition, String name)
	{
		switch (transition)
		{
			case Geofence.GEOFENCE_TRANSITION_ENTER:
				return getString(R.string.notification_geofence_transition_entered, name);
			case Geofence.GEOFENCE_TRANSITION_EXIT:
				return getString(R.string.notification_geofence_transition_exited, name);
			case Geofence.GEOFENCE_TRANSITION_DWELL:
				return "dwelling";
		}
		return "";
	}

	/**
	 * Fills the shared builder and posts it. The default title, text and content intent are set
	 * first, so a fence that is skipped or fails still leaves a complete notification pointing at
	 * HomeActivity.
	 */
	private void showNotification(GeofencingEvent event, int transition)
	{
		// Create an explicit content Intent that starts the main Activity.
		Intent notificationIntent = new Intent(context, HomeActivity.class);

		// Construct a task stack.
		stackBuilder = TaskStackBuilder.create(context);

		// Add the main Activity to the task stack as the parent.
		stackBuilder.addParentStack(HomeActivity.class);

		// Push the content Intent onto the stack.
		stackBuilder.addNextIntent(notificationIntent);

		// Get a PendingIntent containing the entire back stack.
		PendingIntent backPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

		// The channel id comes from the GEOFENCE job type's string.
		notificationBuilder = new NotificationCompat.Builder(context, AppConstants.JobType.GEOFENCE.getString());

		// API 21 and later get a small marker icon tinted with the accent colour; older versions
		// show the marker as a large bitmap with a separate small app icon.
		if (SystemUtils.isSdkAtLeast21())
		{
			notificationBuilder.setContentTitle(resources.getString(R.string.notification_location_reminder))
					.setContentText(resources.getString(R.string.notification_location_reminder))
					.setSmallIcon(R.drawable.ic_notification_marker)
					.setAutoCancel(true)
					.setWhen(DateTimeUtils.currentUtcMillis())
					.setContentIntent(backPendingIntent)
					.setColor(ContextCompat.getColor(context, R.color.theme_accent_3));
		}
		else
		{
			notificationBuilder.setContentTitle(resources.getString(R.string.notification_location_reminder))
					.setContentText(resources.getString(R.string.notification_location_reminder))
					.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notification_marker))
					.setAutoCancel(true)
					.setWhen(DateTimeUtils.currentUtcMillis())
					.setContentIntent(backPendingIntent)
					.setSmallIcon(R.drawable.ic_traveler_notification);
		}

		database = ContentQueries.ContentStoreProvider.get(context);

		List<Geofence> triggeringGeofences = event.getTriggeringGeofences();

		// Sized to the fence count so each add method can write at its loop index.
		triggeringTitles = new String[triggeringGeofences.size()];

		// Two or more fences switch every add method into title-only mode and trigger the inbox
		// summary below.
		boolean hasMultipleGeofences = (triggeringGeofences.size() > 1);

		for (int i = 0; i < triggeringGeofences.size(); i++ )
		{
			try
			{
				// Each request id is expected to hold a numeric geofence guid; a non-numeric id
				// throws, is caught below, and that fence adds nothing.
				long geofenceGuid = Long.parseLong(triggeringGeofences.get(i).getRequestId());

				// The stored record's type id decides which add method runs; a type matching none
				// of the three branches is ignored.
				SimpleGeofence geofence = database.findSimpleGeofence(geofenceGuid);

				if (geofence.getTypeId() == AppConstants.ResourceType.MEDIA.getValue())
				{
					addMediaNotification(transition, i, geofence.getSimpleGeofenceGuid(), hasMultipleGeofences);
				}
				else if (geofence.getTypeId() == AppConstants.ResourceType.PLACE.getValue())
				{
					addPlaceNotification(transition, i, geofence.getSimpleGeofenceGuid(), hasMultipleGeofences);
				}
				else if (geofence.getTypeId() == AppConstants.ResourceType.TOUR_PLACE.getValue())
				{
					addTourPlaceNotification(transition, i, geofence.getSimpleGeofenceGuid(), hasMultipleGeofences);
				}
			}
			catch (Exception ex)
			{
				// Any failure for one fence, including lookups or downloads inside the add
				// methods, is printed and the loop moves on to the next fence.
				ex.printStackTrace();
			}
		}

		// For several fences, the title shows the count and an InboxStyle replaces any style set
		// in the loop.
		if (hasMultipleGeofences)
		{
			if (SystemUtils.isSdkAtLeast21())
			{
				notificationBuilder.setContentTitle(
						resources.getString(R.string.notification_geofence_reminders, triggeringGeofences.size()));
			}
			else
			{
				notificationBuilder
						.setLargeIcon(BitmapFactory.decodeResource(resources, R.drawable.ic_notification_marker))
						.setContentTitle(
						resources.getString(R.string.notification_geofence_reminders, triggeringGeofences.size()));
			}

			String additionalLocationCount = "";

			// Only the first two titles fit as inbox lines, so the rest are counted. Example: 5
			// fences gives 5 - 2 = 3 in the summary text; with exactly 2 fences the summary stays
			// empty.
			if (triggeringGeofences.size() > 2)
			{
				int additionalLocationsLength = triggeringGeofences.size() - 2;

				additionalLocationCount = resources.getString(
						R.string.notification_geofence_additional_reminders, additionalLocationsLength);
			}

			// Indexes 0 and 1 always exist here because this branch needs at least two fences.
			notificationBuilder.setStyle(new NotificationCompat.InboxStyle()
							.addLine(triggeringTitles[0])
							.addLine(triggeringTitles[1])
							.setBigContentTitle(resources.getString(R.string.notification_location_reminder))
							.setSummaryText(additionalLocationCount)
			);
		}

		// On API 26 and later NotificationHelper posts the builder; older versions build and
		// notify directly. Both use the GEOFENCE job type value as the notification id, so a newer
		// geofence notification replaces the previous one.
		if (SystemUtils.isSdkAtLeast26())
		{
			new NotificationHelper(context)
					.showNotification(AppConstants.JobType.GEOFENCE.getValue(), notificationBuilder);
		}
		else
		{
			Notification note = notificationBuilder.build();

			// get a handle to the NotificationManager in the Android framework
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

			// pass the Notification object to the system
			if (nm != null)
			{
				// getSystemService can return null, so the notify call is guarded.
				nm.notify(AppConstants.JobType.GEOFENCE.getValue(), note);
			}
		}
	}

	/**
	 * Handles a media geofence: finds the user's latest media tied to this fence and, with a
	 * single fence, turns it into a big-picture notification with directions and a view-detail
	 * action. If there is no media, nothing is changed.
	 */
	private void addMediaNotification(int transition, int index, String simpleFenceGuid, boolean hasMultipleGeofences)
	{
		MediaToTripPerson media = database.getLatestMediaForGeofence(login.getUserGuid(), simpleFenceGuid);

		if (media != null)
		{
			// The picture is decoded from the media's local file path.
			Bitmap image = MediaUtils.loadBitmap(context, Uri.fromFile(new File(media.media.getPath())));

			String mediaText = getTransitionText(transition, media.media.getMediaTitle());

			double latitude = media.media.getLatitude();
			double longitude = media.media.getLongitude();

			if (hasMultipleGeofences)
			{
				// Summary mode only needs the media title; no actions or style are added.
				triggeringTitles[index] = media.media.getMediaTitle();
			}
			else
			{
				// Get Directions action
				Uri action = Uri.parse("http://maps.google.com/maps?daddr=" + latitude + "," + longitude);
				// Opens a maps directions page to the media's coordinates. Example: latitude 48.2
				// and longitude 16.37 give daddr=48.2,16.37.
				PendingIntent viewIntentDir = PendingIntent
						.getActivity(context, 0, new Intent(Intent.ACTION_VIEW, action), 0);
				notificationBuilder.addAction(R.drawable.ic_notification_action_directions, getString(R.string.notification_action_get_directions), viewIntentDir);

				// Select proper content intent
				Intent contentIntent = TravelerIntents.createActivityIntent(context, HomeActivity.class);

				// The editor activity is picked by media type; sketch, audio, photo, note or map
				// marker, and video each get their own, and any other type keeps HomeActivity.
				if (media.media.getMediaTypeId() == AppConstants.ResourceType.SKETCH.getValue())
				{
					contentIntent = TravelerIntents.createActivityIntent(context, SketchEditActivity.class);
				}
				else if (media.media.getMediaTypeId() == AppConstants.ResourceType.AUDIO.getValue())
				{
					contentIntent = TravelerIntents.createActivityIntent(context, AudioEditActivity.class);
				}
				else if (media.media.getMediaTypeId() == AppConstants.ResourceType.PHOTO.getValue())
				{
					contentIntent = TravelerIntents.createActivityIntent(context, PhotoEditActivity.class);
				}
				else if ((media.media.getMediaTypeId() == AppConstants.ResourceType.TEXT_NOTE.getValue()) || (media.media.getMediaTypeId() == AppConstants.ResourceType.MAP_MARKER.getValue()))
				{
					contentIntent = TravelerIntents.createActivityIntent(context, NoteEditActivity.class);
				}
				else if (media.media.getMediaTypeId() == AppConstants.ResourceType.VIDEO.getValue())
				{
					contentIntent = TravelerIntents.createActivityIntent(context, VideoEditActivity.class);
				}

				// These extras tell the chosen screen to load this media item by guid and type.
				contentIntent.putExtra("edu.evralix.android.apps.traveler.extra.ACTION", AppConstants.Action.LOAD_MEDIA);
				contentIntent.putExtra("edu.evralix.android.apps.traveler.extra.MEDIA_GUID", media.media.getMediaGuid());
				contentIntent.putExtra("edu.evralix.android.apps.traveler.extra.MEDIA_TYPE_ID", media.media.getMediaTypeId());

				// A fresh stack with HomeActivity as parent, so Back from the editor returns home;
				// it replaces the stack held in the field.
				stackBuilder = TaskStackBuilder.create(context);
				stackBuilder.addParentStack(HomeActivity.class);
				stackBuilder.addNextIntent(contentIntent);

				PendingIntent viewIntentMedia = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

				notificationBuilder.addAction(R.drawable.ic_notification_action_info, getString(R.string.notification_action_view_detail), viewIntentMedia);

				// Both versions show the picture with the transition text; only pre-21 also sets
				// the marker as the large icon for the expanded view.
				if (SystemUtils.isSdkAtLeast21())
				{
					notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle()
									.bigPicture(image)
									.setSummaryText(mediaText)
									.setBigContentTitle(resources.getString(R.string.notification_location_reminder))
					);
				}
				else
				{
					notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle()
							.bigPicture(image)
							.setSummaryText(mediaText)
							.setBigContentTitle(resources.getString(R.string.notification_location_reminder))
							.bigLargeIcon(BitmapFactory.decodeResource(resources, R.drawable.ic_notification_marker)));
				}

				// On API 21 and later the same two actions are repeated for wearables with
				// wear-specific icons and no hidden icon or clipping.
				if (SystemUtils.isSdkAtLeast21())
				{
					NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender();
					wearableExtender.setHintHideIcon(false);
					wearableExtender.setHintAvoidBackgroundClipping(false);

					wearableExtender.addAction(
							new NotificationCompat.Action.Builder(
									R.drawable.ic_wear_notification_action_directions,
									context.getString(R.string.notification_action_get_directions),
									viewIntentDir)
									.build());

					wearableExtender.addAction(
							new NotificationCompat.Action.Builder(
									R.drawable.ic_wear_notification_action_info,
									context.getString(R.string.notification_action_view_detail),
									viewIntentMedia)
									.build());

					notificationBuilder.extend(wearableExtender);
				}
			}
		}
	}

	/**
	 * Handles a saved place: finds the place tied to this fence in the content store and, with a
	 * single fence, adds directions, optional call and website actions, a big picture and wearable
	 * actions.
	 */
	private void addPlaceNotification(int transition, int index, String simpleFenceGuid, boolean hasMultipleGeofences)
	{
		Place place = database.getPlaceByGeofence(simpleFenceGuid);

		if (place != null)
		{
			// Downloads the place photo from its URL over the network.
			Bitmap image = MediaUtils.downloadBitmap(place.getPhotoUrl());

			String placeText = getTransitionText(transition, place.getName());

			double latitude = place.getLatitude();
			double longitude = place.getLongitude();

			if (hasMultipleGeofences)
			{
				triggeringTitles[index] = place.getName();
			}
			else
			{
				// A scaled copy at 256 is used only as the large icon before API 21.
				Bitmap largeIcon = MediaUtils.scaleBitmap(image, 256.0F);

				// Get Directions action
				Uri action = Uri.parse("http://maps.google.com/maps?daddr=" + latitude + "," + longitude);
				PendingIntent viewIntentDir = PendingIntent
						.getActivity(context, 0, new Intent(Intent.ACTION_VIEW, action), 0);

				if (SystemUtils.isSdkAtLeast21())
				{
					notificationBuilder.addAction(R.drawable.ic_notification_action_directions, getString(R.string.notification_action_get_directions), viewIntentDir);
				}
				else
				{
					notificationBuilder.setLargeIcon(largeIcon)
					.addAction(R.drawable.ic_notification_action_directions, getString(R.string.notification_action_get_directions), viewIntentDir);
				}

				// The call action appears only when a phone number is stored; ACTION_DIAL opens
				// the dialer with the number filled in rather than placing the call.
				if (!TextUtils.isEmpty(place.getPhone()))
				{
					Uri callAction = Uri.parse("tel:" + place.getPhone());
					PendingIntent callActionIntent = PendingIntent
							.getActivity(context, 0, new Intent(Intent.ACTION_DIAL, callAction), 0);
					notificationBuilder.addAction(R.drawable.ic_notification_action_call, getString(R.string.notification_action_call), callActionIntent);
				}

				// The website action appears only when a website is stored and opens it in a
				// viewer.
				if (!TextUtils.isEmpty(place.getWebsite()))
				{
					PendingIntent viewActionIntent = PendingIntent
							.getActivity(context, 0, new Intent(Intent.ACTION_VIEW, Uri.parse(place.getWebsite())), 0);
					notificationBuilder.addAction(R.drawable.ic_notification_action_web, getString(R.string.notification_action_view_website), viewActionIntent);
				}

				// The big-picture style here mirrors the media case, with the place name in the
				// transition text.
				if (SystemUtils.isSdkAtLeast21())
				{
					notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle()
									.bigPicture(image)
									.setSummaryText(placeText)
									.setBigContentTitle(resources.getString(R.string.notification_location_reminder))
					);
				}
				else
				{
					notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle()
							.bigPicture(image)
							.setSummaryText(placeText)
							.setBigContentTitle(resources.getString(R.string.notification_location_reminder))
							.bigLargeIcon(BitmapFactory.decodeResource(resources, R.drawable.ic_notification_marker)));
				}

				// Wearable actions follow the same rules as the phone ones: directions always,
				// call and website only when present.
				if (SystemUtils.isSdkAtLeast21())
				{
					NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender();
					wearableExtender.setHintHideIcon(false);
					wearableExtender.setHintAvoidBackgroundClipping(false);

					wearableExtender.addAction(
							new NotificationCompat.Action.Builder(
									R.drawable.ic_wear_notification_action_directions,
									context.getString(R.string.notification_action_get_directions),
									viewIntentDir)
									.build());

					if (!TextUtils.isEmpty(place.getPhone()))
					{
						Uri callAction = Uri.parse("tel:" + place.getPhone());
						PendingIntent callActionIntent = PendingIntent
								.getActivity(context, 0, new Intent(Intent.ACTION_DIAL, callAction), 0);

						wearableExtender.addAction(
								new NotificationCompat.Action.Builder(
										R.drawable.ic_wear_notification_action_call,
										context.getString(R.string.notification_action_call),
										callActionIntent)
										.build());
					}

					if (!TextUtils.isEmpty(place.getWebsite()))
					{
						PendingIntent viewActionIntent = PendingIntent
								.getActivity(context, 0, new Intent(Intent.ACTION_VIEW, Uri.parse(place.getWebsite())), 0);
						wearableExtender.addAction(
								new NotificationCompat.Action.Builder(
										R.drawable.ic_wear_notification_action_web,
										context.getString(R.string.notification_action_view_website),
										viewActionIntent)
										.build());
					}

					notificationBuilder.extend(wearableExtender);
				}
			}
		}
	}

	/**
	 * Handles a tour place: its geofence record gives a place reference, and the place details
	 * come from TourPlaceApi rather than the local store. The single-fence layout then matches
	 * addPlaceNotification.
	 */
	private void addTourPlaceNotification(int transition, int i, String simpleFenceGuid, boolean hasMultipleGeofences)
	{
		SimpleGeofence fence = database.findSimpleGeofenceByGuid(simpleFenceGuid);

		// Without a stored fence record there is no place reference, so nothing is added.
		if (fence == null) return;

		// The remote lookup is keyed by the login guid and the fence's place reference; a null
		// result adds nothing.
		TourPlace place = TourPlaceApi.getPlace(login.getLoginGuid(), fence.getPlaceReference());

		if (place != null)
		{
			// The picture is downloaded from the URL of the tour place's media.
			Bitmap image = MediaUtils.downloadBitmap(place.media.getUrl());

			String placeText = getTransitionText(transition, place.getPlaceName());

			double latitude = place.getLatitude();
			double longitude = place.getLongitude();

			if (hasMultipleGeofences)
			{
				triggeringTitles[i] = place.getPlaceName();
			}
			else
			{
				// As for saved places, the scaled bitmap is used as the large icon only before API
				// 21.
				Bitmap largeIcon = MediaUtils.scaleBitmap(image, 256.0F);

				// Get Directions action
				Uri action = Uri.parse("http://maps.google.com/maps?daddr=" + latitude + "," + longitude);
				PendingIntent viewIntentDir = PendingIntent
						.getActivity(context, 0, new Intent(Intent.ACTION_VIEW, action), 0);

				if (SystemUtils.isSdkAtLeast21())
				{
					notificationBuilder.addAction(R.drawable.ic_notification_action_directions, getString(R.string.notification_action_get_directions), viewIntentDir);
				}
				else
				{
					notificationBuilder.setLargeIcon(largeIcon)
							.addAction(R.drawable.ic_notification_action_directions, getString(R.string.notification_action_get_directions), viewIntentDir);
				}

				// Call and website actions follow the same rules as for saved places: each appears
				// only when its value is non-empty.
				if (!TextUtils.isEmpty(place.getPhone()))
				{
					Uri callAction = Uri.parse("tel:" + place.getPhone());
					PendingIntent callActionIntent = PendingIntent
							.getActivity(context, 0, new Intent(Intent.ACTION_DIAL, callAction), 0);
					notificationBuilder.addAction(R.drawable.ic_notification_action_call, getString(R.string.notification_action_call), callActionIntent);
				}

				if (!TextUtils.isEmpty(place.getWebsite()))
				{
					PendingIntent viewActionIntent = PendingIntent
							.getActivity(context, 0, new Intent(Intent.ACTION_VIEW, Uri.parse(place.getWebsite())), 0);
					notificationBuilder.addAction(R.drawable.ic_notification_action_web, getString(R.string.notification_action_view_website), viewActionIntent);
				}

				if (SystemUtils.isSdkAtLeast21())
				{
					notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle()
									.bigPicture(image)
									.setSummaryText(placeText)
									.setBigContentTitle(resources.getString(R.string.notification_location_reminder))
					);
				}
				else
				{
					notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle()
							.bigPicture(image)
							.setSummaryText(placeText)
							.setBigContentTitle(resources.getString(R.string.notification_location_reminder))
							.bigLargeIcon(BitmapFactory.decodeResource(resources, R.drawable.ic_notification_marker)));
				}

				// Wearable actions repeat the phone actions under the same presence checks.
				if (SystemUtils.isSdkAtLeast21())
				{
					NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender();
					wearableExtender.setHintHideIcon(false);
					wearableExtender.setHintAvoidBackgroundClipping(false);

					wearableExtender.addAction(
							new NotificationCompat.Action.Builder(
									R.drawable.ic_wear_notification_action_directions,
									context.getString(R.string.notification_action_get_directions),
									viewIntentDir)
									.build());

					if (!TextUtils.isEmpty(place.getPhone()))
					{
						Uri callAction = Uri.parse("tel:" + place.getPhone());
						PendingIntent callActionIntent = PendingIntent
								.getActivity(context, 0, new Intent(Intent.ACTION_DIAL, callAction), 0);

						wearableExtender.addAction(
								new NotificationCompat.Action.Builder(
										R.drawable.ic_wear_notification_action_call,
										context.getString(R.string.notification_action_call),
										callActionIntent)
										.build());
					}

					if (!TextUtils.isEmpty(place.getWebsite()))
					{
						PendingIntent viewActionIntent = PendingIntent
								.getActivity(context, 0, new Intent(Intent.ACTION_VIEW, Uri.parse(place.getWebsite())), 0);
						wearableExtender.addAction(
								new NotificationCompat.Action.Builder(
										R.drawable.ic_wear_notification_action_web,
										context.getString(R.string.notification_action_view_website),
										viewActionIntent)
										.build());
					}

					notificationBuilder.extend(wearableExtender);
				}
			}
		}
	}
}
