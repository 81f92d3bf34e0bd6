/*
 * Creates or edits a map marker, stored as a Media row, from a dialog holding one title field.
 * showMarkerEditorAt pins a fixed location and delegates to showMarkerEditor. That method resolves
 * the track id, starts a location request unless a pin is fixed, and builds the dialog with OK
 * disabled. loadMediaInfo then runs on a worker thread, loading the track and any existing media.
 * Its finally block posts updateUiRunnable, which fills the title, sets editState and enables OK.
 * OK calls saveMarker, which updates the existing row or inserts a new one plus an owner link row.
 * All these fields are shared across the calls, the worker thread and the location callback.
 */
package edu.evralix.android.apps.traveler.ui.dialog;

import android.app.Activity;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.model.LatLng;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.content.ContentQueries;
import edu.evralix.android.apps.traveler.objects.Login;
import edu.evralix.android.apps.traveler.objects.Media;
import edu.evralix.android.apps.traveler.objects.MediaToTripPerson;
import edu.evralix.android.apps.traveler.objects.Track;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.DateTimeUtils;
import edu.evralix.android.apps.traveler.util.LoginProvider;
import edu.evralix.android.apps.traveler.util.PathUtils;
import edu.evralix.android.apps.traveler.util.PreferenceUtils;
import edu.evralix.android.apps.traveler.util.SettingsPrefs;
import edu.evralix.android.apps.traveler.util.geo.LocationFetcher;

import java.util.UUID;

public class MarkerEditDialog {

  private Activity activity;
  private Location location;
  /**
   * Set only by showMarkerEditorAt. When true, no location request is made and saveMarker uses the
   * pin instead of the track's last point.
   */
  private boolean hasFixedLocation = false;
  private ContentQueries dataAccess;
  private MaterialDialog dialog;
  private EditText titleEdit;
  /**
   * Replaced first by the argument to showMarkerEditor, then by updateUiRunnable with the loaded
   * guid or a fresh random one.
   */
  private String mediaGuid = "";
  private String trackGuid = "";
  private String trackName = "";
  private long trackId = -1;
  private long mediaId = -1;
  // 1 = new marker, 3 = editing an existing marker
  private int editState = 0;
  private Login login;
  private String tripToPersonGuid;
  private Media media;
  private MediaToTripPerson mediaLink;
  private AppConstants.Action loadMode;
  /**
   * Posted to the UI thread after the background load. A non-null media means the guid matched an
   * existing record.
   */
  private final Runnable updateUiRunnable =
      new Runnable() {

        @Override
        public void run() {

          if (media != null) { // editing an existing marker
            mediaGuid = media.getMediaGuid();
            mediaId = media.getId();
            titleEdit.setText(media.getMediaTitle());
            editState = 3;
          } else { // new marker

            // The default title is derived from the current fix. If none has arrived yet, the last
            // location of the loaded track is used instead.
            titleEdit.setText(
                PathUtils.getPathName(
                    activity,
                    -1,
                    location == null
                        ? dataAccess.getLastLocationForTrackGuid(trackGuid)
                        : location));
            editState = 1;
            // A new marker gets a fresh guid, so the row inserted later does not reuse the guid it
            // was opened with.
            mediaGuid = UUID.randomUUID().toString();
          }
          // OK is enabled only here, so saveMarker never runs while editState is still 0.
          dialog.getActionButton(DialogAction.POSITIVE).setEnabled(true);
        }
      };

  /**
   * The mediaId string is passed through as the media guid.
   */
  public void showMarkerEditorAt(
      Activity activity,
      int markerId,
      String mediaId,
      long trackId,
      AppConstants.Action loadMode,
      LatLng pinLocation) {

    this.location = new Location("");
    this.location.setLatitude(pinLocation.latitude);
    this.location.setLongitude(pinLocation.longitude);
    hasFixedLocation = true;
    showMarkerEditor(activity, markerId, mediaId, trackId, loadMode);
  }

  /**
   * The field values set here must be in place before loadMediaInfo starts its thread, which reads
   * trackId, loadMode and mediaGuid.
   */
  public void showMarkerEditor(
      Activity activity, int markerId, String mediaGuid, long trackId, AppConstants.Action loadMode) {
    this.activity = activity;
    this.mediaGuid = mediaGuid;
    this.trackId = trackId;
    this.loadMode = loadMode;
    dataAccess = ContentQueries.ContentStoreProvider.get(activity);
    login = LoginProvider.getLogin(activity);
    tripToPersonGuid =
        PreferenceUtils.getStringPreference(activity, "pref_trip_to_person_guid", "");
    Typeface typeface = android.support.v4.content.res.ResourcesCompat.getFont(activity, R.font.local_source_sans_pro);

    // Track id fallback order: the argument, then the recording track setting, then the stored
    // preference, else -1. For example, an argument of 0 and a recording id of 0 lead to the
    // pref_track_id value.
    if (this.trackId <= 0) {
      // default to the recording track
      this.trackId = SettingsPrefs.getLongSetting(activity, R.string.recording_path_id_key);
      if (this.trackId <= 0) { // fall back to the stored track id
        this.trackId = PreferenceUtils.getLongPreference(activity, "pref_track_id", -1L);
      }
    }

    if (!hasFixedLocation) {
      // The fix arrives asynchronously, so location may still be null when the title or the save
      // reads it.
      requestLocation();
    }

    dialog =
        new MaterialDialog.Builder(activity)
            .title(markerId)
            .customView(R.layout.dialog_marker_edit, true)
            .typeface(typeface, typeface)
            .positiveText(R.string.dialog_ok)
            .negativeText(R.string.dialog_cancel)
            .onPositive(
                new MaterialDialog.SingleButtonCallback() {

                  @Override
                  public void onClick(MaterialDialog dialog, DialogAction which) {

                    // Any save failure surfaces as a toast. The dialog stays open because the
                    // dismiss in saveMarker is skipped.
                    try {
                      saveMarker();
                    } catch (Exception ex) {
                      Toast.makeText(
                              MarkerEditDialog.this.activity,
                              R.string.toast_error_saving_marker,
                              Toast.LENGTH_LONG)
                          .show();
                    }
                  }
                })
            .build();

    dialog.setCanceledOnTouchOutside(false);
    // The title field, the disabled OK button and the background load are all set up only when the
    // custom layout is present.
    if (dialog.getCustomView() != null) {
      titleEdit = (EditText) dialog.getCustomView().findViewById(R.id.edit_marker_title);
      titleEdit.setTypeface(typeface);
      dialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);
      loadMediaInfo();
    }
    dialog.show();
  }

  private void saveMarker() {
    try {
      // editState stays 0 until the background load has run. OK stays disabled until then.
      if (editState == 3) {
        media.setUpdatedDate(DateTimeUtils.currentUtcMillis());
      } else { // new marker
        media = new Media();
        media.setEnteredDate(DateTimeUtils.currentUtcMillis());
        media.setDateTaken(DateTimeUtils.currentUtcMillis());
        media.setDateTakenTimeZone(DateTimeUtils.getDefaultZone().getID());
        // A new marker takes the track's last recorded point unless a pin was fixed.
        Location lastLoc = dataAccess.getLastTrackLocation(trackId);
        if (lastLoc != null && !hasFixedLocation) { // try from the track points first
          media.setLatitude(lastLoc.getLatitude());
          media.setLongitude(lastLoc.getLongitude());
        } else { // fall back to the current location
          // With no track point and no fix, latitude and longitude are left unset.
          if (location != null) {
            media.setLatitude(location.getLatitude());
            media.setLongitude(location.getLongitude());
          }
        }
      }

      media.setDeleted(false);
      media.setMediaGuid(mediaGuid);
      // An empty title falls back to the field's hint text.
      media.setMediaTitle(
          TextUtils.isEmpty(titleEdit.getText().toString())
              ? titleEdit.getHint().toString()
              : titleEdit.getText().toString());
      media.setMediaTypeId(AppConstants.ResourceType.MAP_MARKER.getValue());
      media.setOwnerUserGuid(login.getUserGuid());
      media.setUploadToSQL(true);

      // trackGuid is non-empty only if loadMediaInfo found the track.
      if (!TextUtils.isEmpty(trackGuid)) {
        media.setTrackGuid(trackGuid);
        media.setTrackName(trackName);
      }

      if (editState == 3) {

        dataAccess.updateMedia(media, false);

      } else {

        // The new row id is the last path segment of the returned Uri. A non-numeric segment
        // throws and is passed on to the caller.
        mediaId = Long.parseLong(dataAccess.insertMedia(media).getLastPathSegment());
        media.setId(mediaId);

        // The link row ties the new media to the trip-to-person guid read from preferences, typed
        // as owner.
        mediaLink = new MediaToTripPerson();
        mediaLink.setDeleted(false);
        mediaLink.setEnteredDate(DateTimeUtils.currentUtcMillis());
        mediaLink.setMediaGuid(mediaGuid);
        mediaLink.setMediaToTripPersonGuid(UUID.randomUUID().toString());
        mediaLink.setTripToPersonGuid(tripToPersonGuid);
        mediaLink.setTypeId(AppConstants.ResourceType.OWNER.getValue());
        mediaLink.setUploadToSQL(true);
        Uri mediaLinkUri = dataAccess.insertMediaToTripPerson(mediaLink);
        mediaLink.setId(Long.parseLong(mediaLinkUri.getLastPathSegment()));
        mediaLink.media = media;
      }

    } catch (Exception ex) {
      // Wrapped so the onPositive catch can show the error toast.
      throw new RuntimeException(ex);
    }
    // Runs only after a successful save, because the catch above rethrows.
    dialog.dismiss();
  }

  /**
   * The callback only stores the fix. Readers pick it up whenever they next run.
   */
  private void requestLocation() {

    LocationFetcher.LocationCallback callback =
        new LocationFetcher.LocationCallback() {

          @Override
          public void onLocation(Location loc) {

            MarkerEditDialog.this.location = loc;
          }
        };
    LocationFetcher fetcher = new LocationFetcher();
    fetcher.requestLocation(activity, callback);
  }

  private void loadMediaInfo() {

    Runnable getMediaInfoRunnable =
        new Runnable() {

          @Override
          public void run() {

            try {
              // Track guid and name are looked up only for a positive id. A missing track leaves
              // them empty, so saveMarker sets no track fields.
              if (trackId > 0) {
                Track track = dataAccess.findTrackById(trackId);
                if (track != null) {
                  trackGuid = track.getTrackGuid();
                  trackName = track.getTrackName();
                }
              }
              // Only LOAD_MEDIA looks up an existing record. Any other mode clears media, so
              // updateUiRunnable treats the marker as new.
              if (loadMode == AppConstants.Action.LOAD_MEDIA) {
                mediaLink = dataAccess.getMediaForUser(login.getUserGuid(), mediaGuid);
                media = dataAccess.getMedia(mediaGuid, false);
              } else {
                mediaLink = null;
                media = null;
              }
            } catch (Exception ex) {
              // Failures are only printed. The finally block still posts the UI update, so OK
              // becomes enabled and a null media is handled as a new marker.
              ex.printStackTrace();
            } finally {
              activity.runOnUiThread(updateUiRunnable);
            }
          }
        };
    // The load runs off the UI thread. Its results reach the dialog only through updateUiRunnable
    // on runOnUiThread.
    Thread thread = new Thread(null, getMediaInfoRunnable, "getMediaInfo");
    thread.start();
  }
}
