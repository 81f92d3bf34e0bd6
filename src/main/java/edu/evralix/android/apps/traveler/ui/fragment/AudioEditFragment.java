/*
 * Records a new audio clip to a generated file path, or plays back an existing clip, and lets the
 * owner edit its details, delete it, or share it with other trip members. After the view is built,
 * loaders fetch the tracks, the trip membership and the media row. The media result starts the
 * link loader, and that loader's result makes setupMediaMode choose between playback (save mode 3)
 * and recording (save mode 1). A stopped recording is written to the content store on a worker
 * thread and handed back to the UI thread through saveDoneTask, which prepares the player and
 * opens the edit dialog. Open dialogs and edit-field text survive recreation through the
 * saved-instance bundle, and a content observer restarts the media loaders when their tables
 * change.
 */
package edu.evralix.android.apps.traveler.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Typeface;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.provider.FontsContractCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.fastaccess.datetimepicker.DatePickerFragmentDialog;
import com.fastaccess.datetimepicker.DateTimeBuilder;
import com.google.android.gms.maps.MapView;
import com.thetravelerapp.library.timezonepicker.TimeZoneInfo;
import com.thetravelerapp.library.timezonepicker.TimeZonePickerDialog;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.content.ContentQueries;
import edu.evralix.android.apps.traveler.content.contract.MediaColumns;
import edu.evralix.android.apps.traveler.content.contract.MediaToTripPersonColumns;
import edu.evralix.android.apps.traveler.content.loaders.MediaLoaders;
import edu.evralix.android.apps.traveler.content.loaders.MediaLoaders2;
import edu.evralix.android.apps.traveler.content.loaders.TrackLoaders;
import edu.evralix.android.apps.traveler.content.loaders.TravelerLoaders;
import edu.evralix.android.apps.traveler.objects.Media;
import edu.evralix.android.apps.traveler.objects.MediaToTripPerson;
import edu.evralix.android.apps.traveler.objects.Notification;
import edu.evralix.android.apps.traveler.objects.Track;
import edu.evralix.android.apps.traveler.objects.TripToPerson;
import edu.evralix.android.apps.traveler.ui.MediaActivity;
import edu.evralix.android.apps.traveler.ui.TripSyncPurchaseActivity;
import edu.evralix.android.apps.traveler.ui.base.BaseActivity;
import edu.evralix.android.apps.traveler.ui.base.BaseMediaFragment;
import edu.evralix.android.apps.traveler.util.AppConstants.Action;
import edu.evralix.android.apps.traveler.util.AppConstants.FileExtension;
import edu.evralix.android.apps.traveler.util.AppConstants.MimeType;
import edu.evralix.android.apps.traveler.util.AppConstants.ResourceType;
import edu.evralix.android.apps.traveler.util.AppConstants.ScreenId;
import edu.evralix.android.apps.traveler.util.DateTimeUtils;
import edu.evralix.android.apps.traveler.util.DialogHelper;
import edu.evralix.android.apps.traveler.util.FileUtils;
import edu.evralix.android.apps.traveler.util.FormatUtils;
import edu.evralix.android.apps.traveler.util.Logger;
import edu.evralix.android.apps.traveler.util.PathUtils;
import edu.evralix.android.apps.traveler.util.PreferenceUtils;
import edu.evralix.android.apps.traveler.util.SettingsPrefs;
import edu.evralix.android.apps.traveler.util.SystemUtils;
import edu.evralix.android.apps.traveler.util.TravelerIntents;
import edu.evralix.android.apps.traveler.util.TripUtils;
import edu.evralix.android.apps.traveler.util.ViewUtils;
import edu.evralix.android.apps.traveler.util.adapters.NearbyMediaAdapter;
import edu.evralix.android.apps.traveler.util.adapters.TrackSpinnerAdapter;
import edu.evralix.android.apps.traveler.util.geo.LocationUtils;
import edu.evralix.android.apps.traveler.util.imaging.MediaUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Fragment used for playing, recording, or editing an audio recording.
 */
public class AudioEditFragment extends BaseMediaFragment {
    /**
     * Used as the log tag, as the fragment tag for the date picker, and in the message thrown by
     * onAttach.
     */
    private static final String TAG = Logger.makeLogTag(AudioEditFragment.class);

    /**
     * Progress dialog shared by the save and delete flows. The done tasks and onDestroy dismiss
     * whichever instance was created last.
     */
    private MaterialDialog mProgress = null;
    private MaterialDialog mDeleteDialog;
    private MaterialDialog mEditDialog;
    private MaterialDialog mShareDialog;

    /**
     * Created by showDeleteDialog. Its checked state decides whether deleteMedia also removes the
     * audio file from storage.
     */
    private CheckBox mDeleteConfirmCheckbox;
    /**
     * The edit fields exist only after showEditDialog has built its custom view and are null until
     * then. onSaveInstanceState checks for that before reading them.
     */
    private EditText mEditTitleText;
    private EditText mEditDescText;
    private EditText mEditPlaceText;
    private EditText mEditDateTakenText;
    private EditText mEditTimeZoneText;

    /**
     * Created in initViews, then reset and reused by preparePlayer, and released and set to null
     * in onPause and onDestroy. A null player is what stops mProgressUpdater from posting itself
     * again.
     */
    private MediaPlayer mPlayer;
    private ImageButton mPlay;
    private ImageButton mRecord;
    private ImageButton mSeekBack;
    private ImageButton mSeekForward;
    private TextView mCurrentTimeText;
    private TextView mTotalTimeText;
    private SeekBar mSeekBar;
    private View mPlayerCont;
    private View mRecorderCont;
    private Chronometer mChronometer;
    private Spinner mTrackSpin;

    /**
     * Handler bound to the thread that constructed the fragment. It runs mProgressUpdater, and the
     * seek bar callbacks remove pending runs through it.
     */
    private Handler handler = new Handler();
    private Media mMedia;
    private MediaRecorder mRecorder = null;
    private NearbyMediaAdapter mNearbyAdapter;

    private String mSavedTitle;
    private String mSavedDesc;
    private String mSavedPlacename;
    /**
     * Audio file path, taken from the media row in playback mode or generated from a new GUID in
     * recording mode. It serves as the recorder output, the player source, the share URI and the
     * delete target.
     */
    private String mMediaPath = null;
    /**
     * Starts empty, but restoreArguments overwrites it with the argument value, which is null when
     * the fragment was built without a media GUID.
     */
    private String mMediaGuid = "";
    /**
     * Track chosen in the edit dialog's spinner. verifyPurchase copies its GUID and name onto the
     * media, or blanks both when it is null.
     */
    private Track mTrack;
    /**
     * GUID of the loaded track whose id equals mTrackId, resolved by the track loader. New
     * recordings use it for their track and for the placename lookup.
     */
    private String mTrackGuid = null;
    /**
     * GUIDs collected by buildSharedGuids from mMedias, used to preselect names in the share
     * dialog.
     */
    private String[] mSharedMediaGuids;

    /**
     * Handed unchanged to the listener and the map callback. It comes from the arguments, or is 0
     * for a new recording.
     */
    private int mMediaPosition = 0;
    // 1 = new recording, 3 = existing media
    private int mSaveMode = 0;
    /**
     * Spinner position of the chosen track. -1 means none is chosen yet, so setupTrackSpinner
     * derives one. Saved across recreation.
     */
    private int mTrackPosition = -1;
    /**
     * Track id reported to the listener and used for location fallbacks. It stays -1 until
     * restoreArguments fills it from the recording-path setting or the stored preference.
     */
    private long mTrackId = -1;
    /**
     * Written by the save worker thread and read by saveDoneTask after runOnUiThread hands control
     * back.
     */
    private boolean mSaveFailed = false;
    private boolean mDeleteFailed = false;
    /**
     * True until a recording starts. The record button passes it to toggleRecording, so one press
     * starts recording and the next stops it.
     */
    private boolean mReadyToRecord = true;
    /**
     * Set in onPause and onDestroy before stopRecording, so a save caused by leaving the screen
     * shows no progress or edit dialog. toggleRecording clears it when the user stops.
     */
    private boolean mStopped = false;
    /**
     * Each flag is true while its dialog is open. onSaveInstanceState stores the flags so
     * restoreState can reopen the same dialogs after recreation.
     */
    private boolean mShowDeleteDialog = false;
    private boolean mShowEditDialog = false;
    private boolean mShowShareDialog = false;

    /**
     * Indices into mMedias checked in the share dialog. The array can end in null slots, which the
     * positive callback skips.
     */
    private Integer[] mSelectedTravelerIndices;
    /**
     * Link between this media and a trip member. Its type id (OWNER or TRAVELER) drives menu
     * visibility, the delete behaviour and the shared-by row.
     */
    private MediaToTripPerson mSelectedMediaToTripPerson;
    private List<Track> mTracks;
    /**
     * Links returned by the shared-media loader (id 9). Each entry supplies a traveler name and a
     * trip-to-person GUID for the share dialog.
     */
    private List<MediaToTripPerson> mMedias = null;
    /**
     * Current user's membership in the trip, from loader 11. Saving a new recording and opening
     * the purchase screen both dereference it.
     */
    private TripToPerson mTripToPerson = null;

    /**
     * One observer registered on both the media and the link URIs. It is unregistered before a
     * delete and in onDestroy.
     */
    private ContentObserver mMediaObserver;

    private Action mAction;
    private ScreenId mSource;

    /**
     * Posted to the UI thread by deleteMedia's worker when the delete attempt ends. Only on
     * success does it tell the listener, passing the source screen and track id. The progress
     * dialog is dismissed in both cases.
     */
    private final Runnable mDeleteDoneTask = new Runnable() {

        public void run() {
            if (mDeleteFailed) {
                // If an error occurred while deleting the media, show a toast
                Toast.makeText(activity,
                        activity.getString(R.string.toast_error_deleting_audio), Toast.LENGTH_LONG)
                        .show();

            } else {

                Toast.makeText(activity, activity.getString(R.string.toast_status_delete_audio),
                        Toast.LENGTH_LONG).show();
                mediaListener.onMediaSelected(mSource, mTrackId);
            }

            if (mProgress != null && mProgress.isShowing()) {
                mProgress.dismiss();
            }
        }
    };

    /**
     * Posted to the UI thread when saveNewMedia's worker finishes, whether the save succeeded or
     * failed.
     */
    private final Runnable saveDoneTask = new Runnable() {

        public void run() {
            if (mSaveFailed) {
                Toast.makeText(activity,
                        activity.getString(R.string.toast_error_saving_audio), Toast.LENGTH_LONG).show();

            } else {
                // Points the player at the file just saved, so the new clip can be played at once.
                preparePlayer();
                // Let the user edit the details of the new recording
                if (!mStopped) {
                    showEditDialog();
                }
            }

            // When the save was caused by leaving the screen (mStopped), no progress dialog was
            // opened. Instead the details area gets the untitled hint and the media's date, and
            // the listener is told about the update.
            if (!mStopped) {
                if (mProgress != null && mProgress.isShowing()) {
                    mProgress.dismiss();
                }
            } else {
                showMediaDetails(activity.getString(R.string.content_untitled_hint),
                        null, null, null, DateTimeUtils.getMediaEpochMillis(mMedia), mMedia.getDateTakenTimeZone());
                mediaListener.onMediaUpdated(mMediaGuid, ResourceType.AUDIO.getValue(), mMediaPosition);
            }
        }
    };

    /**
     * Opens a date-and-time picker in 12-hour mode, seeded with the media's current date, hour and
     * minute. Nothing happens when the fragment has no fragment manager.
     */
    private View.OnClickListener dateClickListener = new View.OnClickListener() {
        @SuppressLint("WrongConstant")
        @Override
        public void onClick(View view) {
            if (AudioEditFragment.this.getFragmentManager() != null) {
                org.joda.time.DateTime startTime = DateTimeUtils.getMediaDateTime(mMedia, true);
                DatePickerFragmentDialog.newInstance(DateTimeBuilder.get().witTime(true)
                        .with24Hours(false)
                        .withSelectedDate(startTime.getMillis())
                        .withCurrentHour(startTime.getHourOfDay())
                        .withCurrentMinute(startTime.getMinuteOfHour())).show(AudioEditFragment.this.getFragmentManager(), TAG);
            }
        }
    };

    /**
     * Hides the soft keyboard when the date field is touched. Returning false lets the touch go
     * on, so the click listener still opens the picker.
     */
    private View.OnTouchListener dateTouchListener = new View.OnTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            InputMethodManager inputManager =
                    (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputManager != null) {
                inputManager.hideSoftInputFromWindow(mEditDateTakenText.getWindowToken(), 0);
            }
            return false;
        }
    };

    /**
     * Seeds the time zone picker with the media's epoch millis and zone id, so it opens on the
     * current zone. It returns early when there is no activity or framework fragment manager.
     */
    private View.OnClickListener timeZoneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (activity == null || activity.getFragmentManager() == null) return;
            Bundle b = new Bundle();
            b.putLong("bundle_event_start_time", DateTimeUtils.getMediaEpochMillis(mMedia));
            b.putString("bundle_event_time_zone", DateTimeUtils.getMediaTimeZoneId(mMedia));

            TimeZonePickerDialog tzpd = new TimeZonePickerDialog();
            tzpd.setArguments(b);
            tzpd.setOnTimeZoneSetListener(timeZonePickedListener);
            tzpd.show(activity.getFragmentManager(), "this");
        }
    };

    /**
     * Same keyboard handling as dateTouchListener, for the time zone field.
     */
    private View.OnTouchListener timeZoneTouchListener = new View.OnTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            InputMethodManager inputManager =
                    (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputManager != null) {
                inputManager.hideSoftInputFromWindow(mEditTimeZoneText.getWindowToken(), 0);
            }
            return false;
        }
    };

    /**
     * Applies a picked zone: it stores the zone id on mMedia, shows the zone's display name, and
     * reformats the same epoch millis in that zone. The instant is unchanged; only its rendering
     * changes.
     */
    private TimeZonePickerDialog.OnTimeZoneSetListener timeZonePickedListener = new TimeZonePickerDialog.OnTimeZoneSetListener() {
        @Override
        public void onTimeZoneSet(TimeZoneInfo event) {
            mMedia.setDateTakenTimeZone(event.timeZoneId);
            mEditTimeZoneText.setText(event.displayName);
            String fDate = DateTimeUtils.formatDateInZone(DateTimeUtils.getMediaEpochMillis(mMedia),
                    event.timeZoneId, "MMM d, yyyy h:mm a, z");
            ViewUtils.setTextOrHide((TextView) mEditDateTakenText, fDate);
        }
    };

    /**
     * Routes each control button by view id. The record button passes mReadyToRecord, so the same
     * button first starts and then stops a recording.
     */
    private View.OnClickListener controlClickListener = new View.OnClickListener() {

        public void onClick(View v) {

            if (v.getId() == mPlay.getId()) {
                togglePlayback();

            } else if (v.getId() == mRecord.getId()) {
                toggleRecording(mReadyToRecord);

            } else if (v.getId() == mSeekBack.getId()) {
                rewind();

            } else if (v.getId() == mSeekForward.getId()) {
                fastForward();
            }
        }
    };

    /**
     * Returning false leaves the error unhandled, and MediaPlayer then goes on to call its
     * completion listener.
     */
    private MediaPlayer.OnErrorListener playerErrorListener = new MediaPlayer.OnErrorListener() {

        public boolean onError(MediaPlayer what, int error, int extra) {
            return false;
        }
    };

    /**
     * Fires when the limit set in startRecording for users without isBsuUser is reached. Stopping
     * here saves the clip the same way as a user stop, but mStopped is left as it was.
     */
    private MediaRecorder.OnInfoListener recorderInfoListener = new MediaRecorder.OnInfoListener() {

        public void onInfo(MediaRecorder mediaRecorder, int what, int extra) {
            if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                stopRecording();
            }
        }
    };

    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }

        // Removes pending updater runs while the thumb is dragged, so the periodic refresh does
        // not move it under the finger.
        public void onStartTrackingTouch(SeekBar seekBar) {
            handler.removeCallbacks(mProgressUpdater);
        }

        // Scales the thumb position (0 to 100 after onPrepared) against the duration with
        // MediaUtils.scaleByPercent, seeks, and restarts updates after the usual first delay. If
        // the one-shot seek listener from preparePlayer has not fired yet, this seek also starts
        // playback.
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (mPlayer != null) {
                handler.removeCallbacks(mProgressUpdater);
                int duration = mPlayer.getDuration();
                int playTo = MediaUtils.scaleByPercent(seekBar.getProgress(), duration);
                mPlayer.seekTo(playTo);
                scheduleProgressUpdate();
            }
        }
    };

    /**
     * Refreshes both time labels and the seek bar, then posts itself again every 100 ms. Once
     * mPlayer is null (after onPause, onDestroy or a missing file) it stops posting, which ends
     * the loop.
     */
    private final Runnable mProgressUpdater = new Runnable() {
        public void run() {
            if (mPlayer != null) {
                long duration = mPlayer.getDuration();
                long elapsed = mPlayer.getCurrentPosition();
                // The total label receives the formatted duration and the current label the
                // formatted elapsed time, whatever the local variable names say.
                String elapsedFormat = DateTimeUtils.formatClock(duration);
                String durationFormat = DateTimeUtils.formatClock(elapsed);
                ViewUtils.setTextOrHide(mTotalTimeText, elapsedFormat);
                ViewUtils.setTextOrHide(mCurrentTimeText, durationFormat);
                // The progress is a percentage because onPrepared set the seek bar's maximum to
                // 100.
                int percent = MediaUtils.computePercent(elapsed, duration);
                mSeekBar.setProgress(percent);
                handler.postDelayed(this, 100);
            }
        }
    };

    /**
     * Opens MediaActivity at the tapped nearby item. It passes this media's GUID and type together
     * with the same latitude/longitude box the nearby loader queried.
     */
    private NearbyMediaAdapter.OnItemClickListener nearbyClickListener = new NearbyMediaAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            Intent intent = TravelerIntents.createActivityIntent(activity, MediaActivity.class);
            intent.putExtra("edu.evralix.android.apps.traveler.extra.ACTION", Action.LOAD_MEDIA);
            intent.putExtra("edu.evralix.android.apps.traveler.extra.MEDIA_GUID", mMediaGuid);
            intent.putExtra("edu.evralix.android.apps.traveler.extra.MEDIA_POSITION", position);
            intent.putExtra("edu.evralix.android.apps.traveler.extra.MEDIA_TYPE_ID", mMedia.getMediaTypeId());
            intent.putExtra("edu.evralix.android.apps.traveler.extra.LATITUDE_BOTTOM", latitudeBottom);
            intent.putExtra("edu.evralix.android.apps.traveler.extra.LATITUDE_TOP", latitudeTop);
            intent.putExtra("edu.evralix.android.apps.traveler.extra.LONGITUDE_BOTTOM", longitudeBottom);
            intent.putExtra("edu.evralix.android.apps.traveler.extra.LONGITUDE_TOP", longitudeTop);
            intent.putExtra("edu.evralix.android.apps.traveler.extra.SOURCE", ScreenId.MediaActivity);
            activity.startActivity(intent);
        }
    };

    /**
     * Factory for opening an existing media item. The GUID, list position, source screen and
     * action go into the arguments that restoreArguments reads.
     */
    public static AudioEditFragment newInstance(int position, String mediaGuid, ScreenId source, Action action) {

        AudioEditFragment fragment = new AudioEditFragment();
        Bundle args = new Bundle();
        args.putString("edu.evralix.android.apps.traveler.extra.MEDIA_GUID", mediaGuid);
        args.putSerializable("edu.evralix.android.apps.traveler.extra.SOURCE", source);
        args.putSerializable("edu.evralix.android.apps.traveler.extra.ACTION", action);
        args.putInt("edu.evralix.android.apps.traveler.extra.MEDIA_POSITION", position);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Factory without a GUID or position. restoreArguments then sets mMediaGuid to null and
     * mMediaPosition to 0.
     */
    public static AudioEditFragment newInstance(ScreenId source, Action action) {

        AudioEditFragment fragment = new AudioEditFragment();
        Bundle args = new Bundle();
        args.putSerializable("edu.evralix.android.apps.traveler.extra.SOURCE", source);
        args.putSerializable("edu.evralix.android.apps.traveler.extra.ACTION", action);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reset on each creation, so the first press of the record button starts a recording.
        mReadyToRecord = true;
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        // Add the layout to the activity
        this.container = (ViewGroup) inflater.inflate(R.layout.fragment_audio_edit, container, false);
        // Forces full-size layout params on the inflated root, which is kept in the base class's
        // container field.
        this.container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        return this.container;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The order matters. Views must exist before restoreState can reopen dialogs. restoreState
        // must run before initLoaders, because the media loaders read mMediaGuid when they are
        // created. The observer is registered before loading starts.
        restoreArguments(getArguments());
        setupPurchase(tripGuid);
        initViews();
        restoreState(savedInstanceState);
        registerMediaObserver();
        initLoaders();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host activity must implement MediaListener; otherwise attaching fails at once with a
        // ClassCastException.
        if (!(context instanceof MediaListener)) {
            throw new ClassCastException(context.toString() + " must implement " + TAG);
        }
        mediaListener = (MediaListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach, callbacks from worker threads or dialogs reach emptyListener instead of
        // the departed activity.
        mediaListener = emptyListener;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Dismisses every dialog still showing, so none of their windows outlive the fragment.
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.dismiss();
        }
        if (mDeleteDialog != null && mDeleteDialog.isShowing()) {
            mDeleteDialog.dismiss();
        }
        if (mEditDialog != null && mEditDialog.isShowing()) {
            mEditDialog.dismiss();
        }
        if (mShareDialog != null && mShareDialog.isShowing()) {
            mShareDialog.dismiss();
        }
        if (mMediaObserver != null && getContext() != null) {
            getContext().getContentResolver().unregisterContentObserver(mMediaObserver);
        }

        // mStopped is set first, so an active recording is saved by stopRecording without opening
        // the progress or edit dialogs.
        mStopped = true;
        stopRecording();

        if (mPlayer != null) {
            // Don't want to save the player state so release it
            mPlayer.release();
            mPlayer = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Same ordering as in onDestroy: mark stopped, then stop and save any active recording
        // without dialogs.
        mStopped = true;
        stopRecording();

        // The playback position is not kept. onResume builds a fresh player through preparePlayer.
        if (mPlayer != null) {
            // Don't want to save the player state so release it
            mPlayer.release();
            mPlayer = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // On the first resume initViews has already created a player, so this path only rebuilds a
        // player that onPause released.
        if (mPlayer == null) {
            preparePlayer();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saving the GUID lets a generated recording GUID and file path survive recreation,
        // because restoreState reads it back before the loaders start.
        outState.putString("edu.evralix.android.apps.traveler.extra.MEDIA_GUID", mMediaGuid);
        outState.putInt("edu.evralix.android.apps.traveler.extra.TRACK_POSITION", mTrackPosition);
        // The edit texts are null until the edit dialog has been built once, so their text is
        // saved only when they exist.
        if (mEditTitleText != null) {
            outState.putString("edu.evralix.android.apps.traveler.extra.EDIT_TITLE", mEditTitleText.getText().toString());
        }
        if (mEditDescText != null) {
            outState.putString("edu.evralix.android.apps.traveler.extra.EDIT_DESC", mEditDescText.getText().toString());
        }
        if (mEditPlaceText != null) {
            outState.putString("edu.evralix.android.apps.traveler.extra.EDIT_PLACENAME", mEditPlaceText.getText().toString());
        }
        outState.putBoolean("edu.evralix.android.apps.traveler.extra.DIALOG_DELETE", mShowDeleteDialog);
        outState.putBoolean("edu.evralix.android.apps.traveler.extra.DIALOG_EDIT", mShowEditDialog);
        outState.putBoolean("edu.evralix.android.apps.traveler.extra.DIALOG_SHARE_TRAVELER", mShowShareDialog);

        super.onSaveInstanceState(outState);
    }

    // Create the options menu for removing, editing, etc
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates every media action; onPrepareOptionsMenu then decides which ones are visible
        // and enabled.
        inflater.inflate(R.menu.media, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String label = activity.getString(R.string.content_audio);

        // Every action needs both the loaded media and its link. Until the loaders deliver them,
        // any item shows an error toast and falls through to super.
        if (mMedia == null || mSelectedMediaToTripPerson == null) {
            Toast.makeText(activity, R.string.toast_error_opening_media, Toast.LENGTH_LONG)
                    .show();
            return super.onOptionsItemSelected(item);
        }

        switch (item.getItemId()) {
            case R.id.menu_edit:
                showEditDialog();
                return true;
            case R.id.menu_delete_media:
                showDeleteDialog();
                return true;
            case R.id.menu_share:
                // Shares the file through a chooser. The title comes from the media title, the
                // message names the media type, the trip and the description, and the file URI
                // comes from FileUtils.getUriForPath.
                String title = activity.getString(R.string.content_share_traveler,
                        mMedia.getMediaTitle());
                String shareMessage = activity.getString(R.string.content_value_share_media_message,
                        label,
                        mSelectedMediaToTripPerson.tripToPerson.trip.getTripName(),
                        mMedia.getMediaDesc());
                TravelerIntents.shareMedia(activity, title, shareMessage, MimeType.AUDIO,
                        FileUtils.getUriForPath(activity, mMediaPath));
                return true;
            case R.id.menu_share_travelers:
                // Sharing with travelers needs a sync user GUID or a completed purchase.
                // Otherwise, when online, the purchase screen opens with the trip GUID and the
                // trip's start date.
                if (!TextUtils.isEmpty(syncUserGuid) || purchaseCompleted) {
                    showShareDialog();
                } else {
                    // Make sure the user is on the network
                    if (SystemUtils.isNetworkConnected(activity)) {
                        // Buy Trip Sync
                        Intent intent = TravelerIntents.createActivityIntent(activity,
                                TripSyncPurchaseActivity.class);
                        intent.putExtra("edu.evralix.android.apps.traveler.extra.SOURCE", ScreenId.MediaActivity);
                        intent.putExtra("edu.evralix.android.apps.traveler.extra.TRIP_GUID", tripGuid);
                        intent.putExtra("edu.evralix.android.apps.traveler.extra.TRIP_DATE",
                                mTripToPerson.trip.getStartDate());
                        activity.startActivity(intent);

                    } else {
                        Toast.makeText(activity, R.string.toast_error_not_online_purchase, Toast.LENGTH_LONG)
                                .show();
                    }
                }
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // ownerId stays 0 when no link is loaded. That matches no resource type, so owner-only
        // items stay hidden.
        long ownerId = 0;
        if (mSelectedMediaToTripPerson != null) {
            ownerId = mSelectedMediaToTripPerson.getTypeId();
        }

        // Each item's visible and enabled states are set to the same value, so a hidden item can't
        // be triggered.
        for (int i = 0; i < menu.size(); i++) {
            switch (menu.getItem(i).getItemId()) {
                case R.id.menu_edit:
                case R.id.menu_delete_media:
                    menu.getItem(i).setVisible(mSelectedMediaToTripPerson != null && ownerId == ResourceType.OWNER.getValue());
                    menu.getItem(i).setEnabled(mSelectedMediaToTripPerson != null && ownerId == ResourceType.OWNER.getValue());
                    break;
                case R.id.menu_fullscreen:
                case R.id.menu_rotate:
                    menu.getItem(i).setVisible(false);
                    menu.getItem(i).setEnabled(false);
                    break;
                case R.id.menu_share:
                    menu.getItem(i).setVisible(mSelectedMediaToTripPerson != null);
                    menu.getItem(i).setEnabled(mSelectedMediaToTripPerson != null);
                    break;
                case R.id.menu_share_travelers:
                    menu.getItem(i).setVisible(isBsuUser && ownerId == ResourceType.OWNER.getValue());
                    menu.getItem(i).setEnabled(isBsuUser && ownerId == ResourceType.OWNER.getValue());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Receives 1 (success) or 0 (failure) from ShareMediaTask.onPostExecute. Loader 9 is restarted
     * in both cases, so the shared list matches whatever was written.
     */
    public void onShareResult(int result) {
        // Get the updated list of shared people
        getLoaderManager().restartLoader(9, null, mSharedMediaLoaderCallbacks);

        switch (result) {
            // Sharing failed
            case 0:
                Toast.makeText(activity, activity.getString(R.string.toast_error_share_travelers),
                        Toast.LENGTH_LONG).show();
                break;

            // Sharing succeeded
            case 1:
                TravelerIntents.scheduleSyncData(activity, Action.SYNC_NOW);
                Toast.makeText(activity, activity.getString(R.string.toast_status_share_travelers),
                        Toast.LENGTH_LONG).show();
                break;
            default:
                break;

        }
    }

    /**
     * Stores a new date on the media right away, but only when the edit field and the media exist.
     * The label is reformatted only for positive millis; 0 or a negative value leaves the old
     * text.
     */
    public void updateDateTaken(long millis) {
        if (mEditDateTakenText != null && mMedia != null) {
            mMedia.setDateTaken(millis);
            if (millis > 0) {
                String timeZoneId = DateTimeUtils.getMediaTimeZoneId(mMedia);
                String timeFormat = "MMM d, yyyy h:mm a, z";
                String fDate = DateTimeUtils.formatDateInZone(millis, timeZoneId, timeFormat);
                ViewUtils.setTextOrHide((TextView) mEditDateTakenText, fDate);
            }
        }
    }

    /**
     * Shows a blocking progress dialog, then removes the link or media on a worker thread and,
     * when asked, the file too. The outcome reaches the UI through mDeleteDoneTask.
     */
    private void deleteMedia(final boolean delete) {

        mProgress = DialogHelper.showConfirmDialog(activity, -1, R.string.dialog_deleting, false);
        mProgress.show();

        // Unregister the observer before deleting
        try {
            // The observer's onChange restarts loaders 2 and 14, so removing it keeps store
            // notifications from the delete from reloading rows that are being removed.
            if (getContext() != null) {
                getContext().getContentResolver().unregisterContentObserver(mMediaObserver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Runnable runnable = new Runnable() {
            public void run() {

                try {
                    // mSelectedMediaToTripPerson must already be loaded; any exception in the
                    // block, including a null link, is recorded as a failed delete.
                    mDeleteFailed = false;
                    // If it's from TripSync, just delete the link to the media
                    if (mSelectedMediaToTripPerson.getTypeId() == ResourceType.TRAVELER.getValue()) {
                        contentStore.markMediaToTripPersonDeleted(mSelectedMediaToTripPerson);
                    } else {
                        contentStore.deleteMedia(mSelectedMediaToTripPerson);
                    }

                    // If the user confirmed to also delete it from the SD card, do so
                    if (delete) {
                        MediaUtils.deleteFile(mMediaPath);
                    }

                } catch (Exception e) {
                    mDeleteFailed = true;

                } finally {
                    // Posting from finally means the UI hears back and dismisses the progress
                    // dialog even when the delete threw.
                    activity.runOnUiThread(mDeleteDoneTask);
                }
            }
        };

        Thread thread = new Thread(null, runnable, "deleteMediaInfo");
        thread.start();
    }

    /**
     * Fills the details panel. The description, path, placename and shared-by rows are filled only
     * when their values are non-empty, so empty values leave those rows as laid out.
     */
    private void showMediaDetails(String title, String description, String path,
                                  String placename, long startTime, String timeZoneId) {

        ViewUtils.setTextById(container, R.id.media_title, title);
        // With a zone id the date is formatted in that zone with its abbreviation. Without one it
        // uses the default formatting and no zone.
        String dateTaken = TextUtils.isEmpty(timeZoneId)
                ? DateTimeUtils.formatDate(startTime, "MMM d, yyyy h:mm a")
                : DateTimeUtils.formatDateInZone(startTime, timeZoneId, "MMM d, yyyy h:mm a, z");
        ViewUtils.setTextById(container, R.id.media_date, dateTaken);

        if (!TextUtils.isEmpty(description)) {
            String aboutText = activity.getString(R.string.content_value_about_media,
                    activity.getString(R.string.content_audio));
            ViewUtils.setTextById(container, R.id.media_desc_header, aboutText);
            ViewUtils.setTextById(container, R.id.media_desc, description);
        }
        if (!TextUtils.isEmpty(path)) {
            ViewUtils.showView(container, R.id.path_container);
            ViewUtils.setTextById(container, R.id.path, path);
        }
        if (!TextUtils.isEmpty(placename)) {
            ViewUtils.showView(container, R.id.placename_container);
            ViewUtils.setTextById(container, R.id.placename, placename);
        }
        // The shared-by row appears only for TRAVELER links, naming the trip member on that link.
        if (mSelectedMediaToTripPerson != null
                && mSelectedMediaToTripPerson.getTypeId() == ResourceType.TRAVELER.getValue()) {
            String personName = FormatUtils.formatPersonName(mSelectedMediaToTripPerson.tripToPerson.person, false, true);
            ViewUtils.showView(container, R.id.shared_by_container);
            ViewUtils.setTextById(container, R.id.shared_by, personName);
        }
        ViewUtils.setTextById(container, R.id.map_header,
                activity.getString(R.string.content_location));
        ViewUtils.setTextById(container, R.id.map_view_note,
                activity.getString(R.string.content_media_map_hint));
        // The map view's onCreate is called before getMapAsync, and the map callback is built from
        // mMedia and its position.
        MapView mapView = (MapView) container.findViewById(R.id.media_map);
        if (mapView != null) {
            mapView.onCreate(null);
            mapView.getMapAsync(createMapCallback(mMedia, mMediaPosition, ResourceType.PHOTO.getValue()));
        }
        // The coordinates line is set only when LocationUtils accepts the latitude/longitude pair.
        if (LocationUtils.isValidCoordinate(mMedia.getLatitude(), mMedia.getLongitude())) {
            String coordinateText = activity.getString(R.string.content_value_coordinates,
                    mMedia.getLatitude(), mMedia.getLongitude());
            ViewUtils.setTextById(container, R.id.media_coordinates, coordinateText);
        }
    }

    /**
     * Playback mode needs both the link and the media. If either is missing, the screen switches
     * to recording mode.
     */
    private void setupMediaMode() {
        if (mSelectedMediaToTripPerson != null && mMedia != null) {
            if (getActivity() != null) {
                // The menu is rebuilt so that onPrepareOptionsMenu sees the link that has just
                // loaded.
                getActivity().invalidateOptionsMenu();
            }

            showRecorderControls(false);
            mMediaPath = mMedia.getPath();
            mMediaGuid = mMedia.getMediaGuid();
            mSaveMode = 3;
            // The path row shows the track name from the link's track.
            showMediaDetails(mMedia.getMediaTitle(), mMedia.getMediaDesc(),
                    mSelectedMediaToTripPerson.track.getTrackName(),
                    mMedia.getPlacename(), DateTimeUtils.getMediaEpochMillis(mMedia), mMedia.getDateTakenTimeZone());
            preparePlayer();
            ViewUtils.showView(container, R.id.details_container);

        } else {
            showRecorderControls(true);
            mSaveMode = 1;

            // A new random GUID names both the future media row and its output file, so each
            // recording gets its own file.
            mMediaGuid = UUID.randomUUID().toString();
            mMediaPath = FileUtils.getFilePath(ResourceType.AUDIO,
                    mMediaGuid, FileExtension.AUDIO);
            mMediaPosition = 0;
            ViewUtils.hideView(container, R.id.details_container);
        }
    }

    /**
     * true starts a recording. false first clears mStopped, so the save that stopRecording starts
     * will show its progress and edit dialogs.
     */
    private void toggleRecording(boolean start) {
        if (start) {
            startRecording();
        } else {
            // Save, show audio details, and allow the user to play
            mStopped = false;
            stopRecording();
        }
    }

    /**
     * Writes the edit dialog's values to the media, creating a Media object if none exists. It
     * sets the owner, the updated time, the upload flag, title, description, placename, date, zone
     * and track. Then it marks the stored link for upload, refreshes the details panel, shows a
     * toast and notifies the listener.
     */
    private void verifyPurchase() {
        if (mMedia == null) {
            mMedia = new Media();
        }

        // The media's own date is kept unless the hosting MediaActivity reports a positive date.
        // For example, if getDateTaken() returns 0, the existing value stays.
        long dateTaken = DateTimeUtils.getMediaEpochMillis(mMedia);
        if (getActivity() != null && getActivity() instanceof MediaActivity) {
            if (((MediaActivity) getActivity()).getDateTaken() > 0) {
                dateTaken = ((MediaActivity) getActivity()).getDateTaken();
            }
        }
        mMedia.setOwnerUserGuid(login.getUserGuid());
        mMedia.setUpdatedDate(DateTimeUtils.currentUtcMillis());
        mMedia.setUploadToSQL(true);
        // An empty title field falls back to the field's hint text, so the stored title is not
        // left empty.
        mMedia.setMediaTitle(TextUtils.isEmpty(mEditTitleText.getText().toString())
                ? mEditTitleText.getHint().toString() : mEditTitleText.getText().toString());
        mMedia.setMediaDesc(mEditDescText.getText().toString());
        mMedia.setPlacename(mEditPlaceText.getText().toString());
        mMedia.setDateTaken(dateTaken);
        mMedia.setDateTakenTimeZone(DateTimeUtils.getMediaTimeZoneId(mMedia));
        // With no track, or a track without a GUID, both track fields become empty strings, which
        // detaches the media from any track.
        if (mTrack != null && !TextUtils.isEmpty(mTrack.getTrackGuid())) {
            mMedia.setTrackGuid(mTrack.getTrackGuid());
            mMedia.setTrackName(mTrack.getTrackName());
        } else {
            mMedia.setTrackGuid("");
            mMedia.setTrackName("");
        }
        contentStore.updateMedia(mMedia, false);

        // Mark the link for upload as well
        if (mSelectedMediaToTripPerson != null) {
            // Reads the link back from the store by its GUID and marks that stored copy for
            // upload.
            MediaToTripPerson link = contentStore.getMediaToTripPerson(
                    mSelectedMediaToTripPerson.getMediaToTripPersonGuid(), false);
            if (link != null) {
                link.setUpdatedDate(DateTimeUtils.currentUtcMillis());
                link.setUploadToSQL(true);
                contentStore.updateMediaToTripPerson(link, true);
            }
        }
        // The panel shows the typed title, even when it is empty, while the stored title may be
        // the hint.
        showMediaDetails(mEditTitleText.getText().toString(), mEditDescText.getText().toString(),
                mMedia.getTrackName(), mEditPlaceText.getText().toString(), dateTaken, mMedia.getDateTakenTimeZone());
        Toast.makeText(activity, activity.getString(R.string.toast_status_save_audio),
                Toast.LENGTH_LONG).show();
        mediaListener.onMediaUpdated(mMediaGuid, ResourceType.AUDIO.getValue(), mMediaPosition);
    }

    /**
     * Uses two passes so the array has exactly the right length. For example, links with GUIDs
     * "a", "" and "b" give a count of 2 and the array {"a", "b"}.
     */
    private void buildSharedGuids() {
        int count = 0;
        for (int i = 0; i < mMedias.size(); i++) {
            if (!TextUtils.isEmpty(mMedias.get(i).getMediaGuid())) {
                count++;
            }
        }

        mSharedMediaGuids = new String[count];

        // Get the people that this media was already shared with
        count = 0;
        for (int i = 0; i < mMedias.size(); i++) {
            if (!TextUtils.isEmpty(mMedias.get(i).getMediaGuid())) {
                mSharedMediaGuids[count] = mMedias.get(i).getMediaGuid();
                count++;
            }
        }
    }

    /**
     * Starts loaders 1, 11 and 14 now; loaders 2, 9 and 20 are started later from loader
     * callbacks. All these ids share one LoaderManager, so they must stay distinct.
     */
    private void initLoaders() {
        getLoaderManager().initLoader(1, null, mTrackLoaderCallbacks);
        getLoaderManager().initLoader(11, null, mTripToPersonLoaderCallbacks);
        getLoaderManager().initLoader(14, null, mMediaLoaderCallbacks);
    }

    /**
     * Builds the track spinner inside the edit dialog. It returns early without tracks, which
     * leaves mTrack unchanged.
     */
    private void setupTrackSpinner(View view) {
        if (mTracks == null || mTracks.isEmpty()) {
            return;
        }
        // If a path is being recorded, mark it as the current path
        long currentTrackId = SettingsPrefs.getLongSetting(activity, R.string.recording_path_id_key);
        // Index 0 holds the not-assigned entry added by the track loader, so index 1 is the first
        // real track. The contains check stops the label from being added twice when the dialog is
        // reopened on the same list.
        if (currentTrackId != -1 && mTracks.size() > 1) {
            if (!mTracks.get(1).getTrackName().contains(activity.getString(R.string.content_current_path))) {
                mTracks.get(1).setTrackName(activity.getString(R.string.content_value_current_path,
                        mTracks.get(1).getTrackName()));
            } else {
                mTracks.get(1).setTrackName(mTracks.get(1).getTrackName());
            }
        } else if (mTrackId != -1) {
            // Set the track position to the current track
            for (int i = 0; i < mTracks.size(); i++) {
                // Scans the whole list, so the last matching index wins. For example, mTrackId 7
                // found at index 3 sets mTrackPosition to 3.
                if (mTracks.get(i).getId() == mTrackId) {
                    mTrackPosition = i;
                }
            }
        }

        // The adapter wraps mTracks directly, so the renamed entry above is what the spinner
        // shows.
        final TrackSpinnerAdapter adapter = new TrackSpinnerAdapter(activity, mTracks);
        mTrackSpin = (Spinner) view.findViewById(R.id.edit_path);
        mTrackSpin.setAdapter(adapter);
        // Ignore the first selection event
        mTrackSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            // The spinner reports a selection as soon as it is set up. Skipping that first event
            // keeps the mTrack assigned explicitly below.
            boolean spinnerFirst = true;

            public void onItemSelected(AdapterView<?> arg0, View view, int arg2, long arg3) {
                if (!spinnerFirst) {
                    mTrack = (Track) mTrackSpin.getItemAtPosition(arg2);
                }
                spinnerFirst = false;
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // Select the track spinner for the current path
        if (mTrackPosition == -1) {
            if (mMedia != null) {
                // An existing media item without a track GUID selects position 0, the not-assigned
                // entry.
                mTrackPosition = !TextUtils.isEmpty(mMedia.getTrackGuid())
                        ? adapter.indexOfTrackGuid(mMedia.getTrackGuid()) : 0;
            } else if (!TextUtils.isEmpty(mTrackGuid)) {
                mTrackPosition = adapter.indexOfTrackGuid(mTrackGuid);
            }
        }
        // mTrack is assigned here because the first selection event is ignored by the listener
        // above.
        if (mTrackPosition > -1) {
            mTrackSpin.setSelection(mTrackPosition);
            mTrack = (Track) mTrackSpin.getItemAtPosition(mTrackPosition);
        }
    }

    private void preparePlayer() {
        try {

            View playerCont = container.findViewById(R.id.audio_container);
            View emptyCont = container.findViewById(R.id.empty_audio_container);
            // If the audio has been deleted, the path won't be found
            if (!TextUtils.isEmpty(mMediaPath) && !new File(mMediaPath).exists()) {
                // When the file is missing, the screen shows a notice and the empty container.
                // Setting mPlayer to null also stops the progress updater.
                MaterialDialog dialog = DialogHelper.showDialog(activity, -1,
                        R.string.dialog_audio_not_found, R.string.dialog_ok, -1, false);
                dialog.show();

                mPlayer = null;
                playerCont.setVisibility(View.GONE);
                emptyCont.setVisibility(View.VISIBLE);
                return;
            } else if (mPlayer == null) {
                mPlayer = new MediaPlayer();
            }

            playerCont.setVisibility(View.VISIBLE);
            emptyCont.setVisibility(View.GONE);
            // reset returns a reused player to the idle state, where setDataSource is allowed
            // again.
            mPlayer.reset();
            // Updates start only once preparation finishes, and the seek bar range is set to 0–100
            // to match computePercent.
            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                public void onPrepared(MediaPlayer player) {
                    scheduleProgressUpdate();
                    mSeekBar.setProgress(0);
                    mSeekBar.setMax(100);
                }
            });
            // Start playing after finding a new seek point
            mPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {

                // One-shot listener: the first seek after preparing starts playback and then
                // removes itself, so later seeks do not auto-start.
                public void onSeekComplete(MediaPlayer player) {
                    player.start();
                    player.setOnSeekCompleteListener(null);
                }
            });

            mPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {

                public void onVideoSizeChanged(MediaPlayer player, int arg1, int arg2) {
                }
            });

            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                public void onCompletion(MediaPlayer arg0) {

                }
            });
            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mPlayer.setDataSource(mMediaPath);
            // Preparation is asynchronous. Exceptions thrown synchronously above are caught below
            // and logged, which leaves the player unprepared while its container is already
            // visible.
            mPlayer.prepareAsync();

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives the fragment's arguments despite the parameter name and wraps them in an Intent
     * through BaseActivity.intentFromBundle. Missing keys give null for the GUID and 0 for the
     * position.
     */
    private void restoreArguments(Bundle savedInstanceState) {
        Intent intent = BaseActivity.intentFromBundle(savedInstanceState);
        Bundle args = intent.getExtras();
        if (args != null) {
            mMediaGuid = args.getString("edu.evralix.android.apps.traveler.extra.MEDIA_GUID");
            mMediaPosition = args.getInt("edu.evralix.android.apps.traveler.extra.MEDIA_POSITION");
            mSource = (ScreenId) args.getSerializable("edu.evralix.android.apps.traveler.extra.SOURCE");
            mAction = (Action) args.getSerializable("edu.evralix.android.apps.traveler.extra.ACTION");
        }

        // mTrackId starts at -1, so this lookup runs on the first view creation. It tries the
        // recording-path setting first, then the stored preference, which defaults to -1.
        if (mTrackId <= 0) {
            mTrackId = SettingsPrefs.getLongSetting(activity, R.string.recording_path_id_key);
            if (mTrackId <= 0) {
                mTrackId = PreferenceUtils.getLongPreference(activity, "pref_track_id", -1L);
            }
        }
    }

    /**
     * Applies saved state only when a bundle exists. The saved texts are applied when the edit
     * dialog is built. Dialogs reopen here before any loader has delivered, so mMedia and the link
     * may still be null at that moment.
     */
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mMediaGuid = savedInstanceState.getString("edu.evralix.android.apps.traveler.extra.MEDIA_GUID");
            mSavedTitle = savedInstanceState.getString("edu.evralix.android.apps.traveler.extra.EDIT_TITLE");
            mSavedDesc = savedInstanceState.getString("edu.evralix.android.apps.traveler.extra.EDIT_DESC");
            mSavedPlacename = savedInstanceState.getString("edu.evralix.android.apps.traveler.extra.EDIT_PLACENAME");
            mTrackPosition = savedInstanceState.getInt("edu.evralix.android.apps.traveler.extra.TRACK_POSITION");
            mShowDeleteDialog = savedInstanceState.getBoolean("edu.evralix.android.apps.traveler.extra.DIALOG_DELETE");
            if (mShowDeleteDialog) {
                showDeleteDialog();
            }
            mShowEditDialog = savedInstanceState.getBoolean("edu.evralix.android.apps.traveler.extra.DIALOG_EDIT");
            if (mShowEditDialog) {
                showEditDialog();
            }
            mShowShareDialog = savedInstanceState.getBoolean("edu.evralix.android.apps.traveler.extra.DIALOG_SHARE_TRAVELER");
            if (mShowShareDialog) {
                showShareDialog();
            }
        }
    }

    private void saveNewMedia() {

        // The progress dialog appears only for a stop made by the user, not for one caused by
        // leaving the screen.
        if (!mStopped) {
            mProgress = DialogHelper.showConfirmDialog(activity, -1,
                    R.string.dialog_saving, false);
            mProgress.show();
        }

        Runnable runnable = new Runnable() {

            public void run() {

                try {

                    // If this is a new Audio recording then
                    // create new entry in database for new media
                    if (mSaveMode == 1) {

                        // The same instant is used for the date taken and for PassStartTask. The
                        // zone is the device's default zone id.
                        long timeNow = DateTimeUtils.currentUtcMillis();
                        String timeZoneId = DateTimeUtils.getDefaultZone().getID();

                        // Set up new Audio Media object
                        mMedia = new Media();

                        mMedia.setDeleted(false);
                        mMedia.setEnteredDate(DateTimeUtils.currentUtcMillis());
                        mMedia.setDateTaken(timeNow);
                        mMedia.setDateTakenTimeZone(timeZoneId);
                        mMedia.setMediaGuid(mMediaGuid);
                        mMedia.setMediaTitle(getMediaTitle(currentLocation));
                        mMedia.setMediaTypeId(ResourceType.AUDIO.getValue());
                        mMedia.setOwnerUserGuid(login.getUserGuid());
                        mMedia.setPath(mMediaPath);
                        mMedia.setTrackGuid(mTrackGuid);
                        mMedia.setUploadToSQL(true);
                        // Without a current fix, the last recorded location of track mTrackId is
                        // used.
                        if (currentLocation == null) {
                            currentLocation = contentStore.getLastTrackLocation(mTrackId);
                        }
                        if (currentLocation != null) {
                            mMedia.setLatitude(currentLocation.getLatitude());
                            mMedia.setLongitude(currentLocation.getLongitude());
                        }
                        // With no track GUID but a location, the placename comes from that
                        // location; otherwise it comes from the track's last location.
                        if (TextUtils.isEmpty(mTrackGuid) && currentLocation != null) {
                            mMedia.setPlacename(PathUtils.getPathName(activity, -1L, currentLocation));
                        } else {
                            mMedia.setPlacename(PathUtils.getPathName(activity, -1L,
                                    contentStore.getLastLocationForTrackGuid(mTrackGuid)));
                        }

                        // The file size is recorded only if the recorded file exists.
                        final File mediaFile = new File(mMediaPath);
                        if (mediaFile.exists()) {
                            long fileSize = mediaFile.length();
                            mMedia.setFileSize(fileSize);
                        }
                        // insertMedia returns a Uri whose last segment is the new row id. A parse
                        // failure counts as a failed save and triggers the rollback below.
                        long id = Long.parseLong(contentStore.insertMedia(mMedia).getLastPathSegment());
                        mMedia.setId(id);

                        // Starts TripUtils.PassStartTask on the thread pool with the member's GUID
                        // and the recording time. This needs mTripToPerson to be loaded already.
                        new TripUtils.PassStartTask(activity, mTripToPerson.getTripToPersonGuid(),
                                timeNow).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                        // Set the MediaToTripPerson object
                        mSelectedMediaToTripPerson = new MediaToTripPerson();

                        mSelectedMediaToTripPerson.setDeleted(false);
                        mSelectedMediaToTripPerson.setEnteredDate(DateTimeUtils.currentUtcMillis());
                        mSelectedMediaToTripPerson.setMediaGuid(mMediaGuid);
                        mSelectedMediaToTripPerson.setMediaToTripPersonGuid(UUID.randomUUID().toString());
                        mSelectedMediaToTripPerson.setTripToPersonGuid(mTripToPerson.getTripToPersonGuid());
                        // The new link is typed OWNER, which is what onPrepareOptionsMenu checks
                        // before showing the owner-only items.
                        mSelectedMediaToTripPerson.setTypeId(ResourceType.OWNER.getValue());
                        mSelectedMediaToTripPerson.setUploadToSQL(true);

                        // After inserting, make sure to add the link ID
                        Uri mediaUri = contentStore.insertMediaToTripPerson(mSelectedMediaToTripPerson);
                        mSelectedMediaToTripPerson.setId(Long.parseLong(mediaUri.getLastPathSegment()));
                        mSelectedMediaToTripPerson.media = mMedia;

                        TravelerIntents.scanMediaFile((Context) activity, mMediaPath);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    mSaveFailed = true;

                    // If there was an error, delete the media info that was added if this is a new recording
                    if (mSaveMode == 1) {
                        // Removes the media data and links stored under this GUID, so a partial
                        // save does not leave them behind.
                        contentStore.deleteMediaData(mMediaGuid);
                        contentStore.deleteMediaToTripPersons(mMediaGuid);
                    }
                } finally {
                    // Posted in every case. When mSaveMode is not 1, nothing is written and
                    // saveDoneTask just prepares the player and proceeds.
                    activity.runOnUiThread(saveDoneTask);
                }
            }
        };

        Thread thread = new Thread(null, runnable, "saveMediaInfo");
        thread.start();
    }

    /*
     * Fast forward the audio by 5 seconds
     */
    private void fastForward() {
        // The position is capped at the end. For example, at 58000 ms of a 60000 ms clip, 63000
        // exceeds the duration, so the seek goes to 60000.
        if (mPlayer != null) {
            int currentPosition = mPlayer.getCurrentPosition() + 5000;
            if (currentPosition <= mPlayer.getDuration()) {
                mPlayer.seekTo(currentPosition);
            } else {
                mPlayer.seekTo(mPlayer.getDuration());
            }
        }
    }

    /*
     * Back up the audio by 5 seconds
     */
    private void rewind() {
        // The position is floored at zero. For example, at 3000 ms the target is -2000, so the
        // seek goes to 0.
        if (mPlayer != null) {
            int currentPosition = mPlayer.getCurrentPosition() - 5000;
            if (currentPosition >= 0) {
                mPlayer.seekTo(currentPosition);
            } else {
                mPlayer.seekTo(0);
            }
        }
    }

    /**
     * Created only once. Its Handler binds to the thread that runs onViewCreated, so onChange and
     * the loader restarts run on that thread.
     */
    private void registerMediaObserver() {
        if (mMediaObserver == null) {
            mMediaObserver = new ContentObserver(new Handler()) {
                @Override
                public void onChange(boolean selfChange, Uri uri) {
                    super.onChange(selfChange, uri);
                    // The link URI is tested first, so a URI containing both strings counts as a
                    // link change and restarts loader 2. Other media changes restart loader 14,
                    // whose result reaches loader 2 again through initLoader.
                    if (uri.toString().contains(MediaToTripPersonColumns.contentUri.toString())) {
                        try {
                            Logger.debug("***> Observer", selfChange + "|" + uri.toString());
                            getLoaderManager().restartLoader(2, null, mMediaToTripLoaderCallbacks);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else if (uri.toString().contains(MediaColumns.contentUri.toString())) {
                        try {
                            Logger.debug("***> Observer", selfChange + "|" + uri.toString());
                            getLoaderManager().restartLoader(14, null, mMediaLoaderCallbacks);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
            if (getContext() != null) {
                // notifyForDescendants is true, so changes to item URIs under each base URI are
                // reported too.
                getContext().getContentResolver().registerContentObserver(
                        MediaToTripPersonColumns.contentUri, true, mMediaObserver);
                getContext().getContentResolver().registerContentObserver(MediaColumns.contentUri,
                        true, mMediaObserver);
            }
        }
    }

    private void initViews() {
        View titleContainer = container.findViewById(R.id.title_container);
        int accent = ContextCompat.getColor(activity,
                R.color.theme_accent_2_dark);
        titleContainer.setBackgroundColor(accent);
        // This early player is reused by preparePlayer, which resets it before setting the source.
        mPlayer = new MediaPlayer();

        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
            }
        });
        mPlayer.setOnErrorListener(playerErrorListener);
        mPlayerCont = container.findViewById(R.id.timer_playback_container);
        mRecorderCont = container.findViewById(R.id.timer_recorder_container);
        mChronometer = (Chronometer) container.findViewById(R.id.timer_recorder);
        mCurrentTimeText = (TextView) container.findViewById(R.id.audio_current_duration);
        mTotalTimeText = (TextView) container.findViewById(R.id.audio_total_duration);
        mSeekBar = (SeekBar) container.findViewById(R.id.audio_seek_bar);
        mSeekBar.setOnSeekBarChangeListener(seekBarListener);
        mPlay = (ImageButton) container.findViewById(R.id.button_play);
        mPlay.setOnClickListener(controlClickListener);
        mRecord = (ImageButton) container.findViewById(R.id.button_record);
        mRecord.setOnClickListener(controlClickListener);
        mSeekBack = (ImageButton) container.findViewById(R.id.button_seek_back);
        mSeekBack.setOnClickListener(controlClickListener);
        mSeekForward = (ImageButton) container.findViewById(R.id.button_seek_forward);
        mSeekForward.setOnClickListener(controlClickListener);

        // Set up nearby media list
        ViewUtils.setTextById(container, R.id.nearby_header, activity.getString(R.string.content_nearby_media));
        ViewUtils.setTextById(container, R.id.nearby_note, activity.getString(R.string.content_nearby_media_note));
        mNearbyAdapter = new NearbyMediaAdapter();
        mNearbyAdapter.setOnItemClickListener(nearbyClickListener);
        RecyclerView recyclerView = (RecyclerView) container.findViewById(R.id.nearby_list);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setHasFixedSize(true);
        // The column count comes from a resource, and the span lookup gives every item exactly one
        // column.
        GridLayoutManager layoutManager = new GridLayoutManager(activity,
                activity.getResources().getInteger(R.integer.nearby_media_per_row));
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(mNearbyAdapter);

        // Requests a downloadable font for the three time labels. On failure they fall back to the
        // bundled font.
        requestFont("Nunito Sans", 400, new FontsContractCompat.FontRequestCallback() {
            @Override
            public void onTypefaceRetrieved(Typeface typeface) {
                mChronometer.setTypeface(typeface);
                mCurrentTimeText.setTypeface(typeface);
                mTotalTimeText.setTypeface(typeface);
            }

            @Override
            public void onTypefaceRequestFailed(int i) {
                Typeface defaultTypeface = ResourcesCompat.getFont(activity, R.font.local_source_sans_pro);
                mChronometer.setTypeface(defaultTypeface);
                mCurrentTimeText.setTypeface(defaultTypeface);
                mTotalTimeText.setTypeface(defaultTypeface);
            }
        });
    }

    private void showDeleteDialog() {
        MaterialDialog.SingleButtonCallback positiveClickListener = new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                // The checkbox decides whether the file is removed as well as the records.
                deleteMedia(mDeleteConfirmCheckbox.isChecked());
                mShowDeleteDialog = false;
            }

        };
        MaterialDialog.SingleButtonCallback negativeClickListener = new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                mShowDeleteDialog = false;
            }
        };

        mDeleteDialog = DialogHelper.showDialog(activity, R.layout.dialog_media_delete,
                R.string.dialog_ok, R.string.dialog_cancel, false, positiveClickListener, negativeClickListener);
        // The checkbox exists only when the dialog has a custom view; the positive callback reads
        // it.
        if (mDeleteDialog.getCustomView() != null) {
            View view = mDeleteDialog.getCustomView();
            mDeleteConfirmCheckbox = (CheckBox) view.findViewById(R.id.confirm_delete_check_box);
            ViewUtils.setTextOrHide(mDeleteConfirmCheckbox, activity.getString(R.string.dialog_confirm_delete_sd_card,
                    activity.getString(R.string.content_audio)));
        }

        mDeleteDialog.show();
        // The flag is set after the dialog is shown, so a save during this time reopens the dialog
        // on recreation.
        mShowDeleteDialog = true;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void showEditDialog() {
        MaterialDialog.SingleButtonCallback positiveClickListener = new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                // Save goes through verifyPurchase, which writes the typed values to the store.
                verifyPurchase();
                mShowEditDialog = false;
            }
        };
        MaterialDialog.SingleButtonCallback negativeClickListener = new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                // A discarded new recording is deleted again
                if (mAction != null && mAction.equals(Action.NEW_MEDIA)) {
                    // Only for a NEW_MEDIA action, the in-memory link and media lose their upload
                    // flags. Then the rows and the file are deleted and the listener is told;
                    // otherwise the button only closes the dialog.
                    mSelectedMediaToTripPerson.setUploadToSQL(false);
                    if (mSelectedMediaToTripPerson.media != null) {
                        mSelectedMediaToTripPerson.media.setUploadToSQL(false);
                    }
                    deleteMedia(true);
                    mediaListener.onMediaSelected(mSource, mTrackId);
                }
                mShowEditDialog = false;
            }
        };

        // The negative button reads Discard for a NEW_MEDIA action and Cancel otherwise.
        mEditDialog = DialogHelper.showDialog(activity, R.string.dialog_edit_audio, -1,
                R.layout.dialog_media_edit, R.string.dialog_save, Action.NEW_MEDIA.equals(mAction)
                        ? R.string.dialog_discard : R.string.dialog_cancel, -1, false,
                positiveClickListener, negativeClickListener, null);
        if (mEditDialog.getCustomView() != null) {
            View view = mEditDialog.getCustomView();
            ViewUtils.setTextById(view, R.id.title_header,
                    activity.getString(R.string.content_media_title));
            ViewUtils.setTextById(view, R.id.date_taken_header,
                    activity.getString(R.string.content_date_recorded));
            ViewUtils.setTextById(view, R.id.timezone_header,
                    activity.getString(R.string.content_timezone));
            ViewUtils.setTextById(view, R.id.description_header,
                    activity.getString(R.string.content_description));
            ViewUtils.setTextById(view, R.id.location_header,
                    activity.getString(R.string.content_location));
            ViewUtils.setTextById(view, R.id.path_header,
                    activity.getString(R.string.content_path));

            // The spinner is built before the text fields and uses mTracks from the track loader.
            setupTrackSpinner(view);
            mEditTitleText = (EditText) view.findViewById(R.id.edit_media_title);
            mEditDescText = (EditText) view.findViewById(R.id.edit_media_description);
            mEditPlaceText = (EditText) view.findViewById(R.id.edit_placename);
            mEditDateTakenText = (EditText) mEditDialog.getCustomView().findViewById(R.id.edit_date_taken);
            mEditDateTakenText.setOnClickListener(dateClickListener);
            mEditDateTakenText.setOnTouchListener(dateTouchListener);
            // This placeholder is replaced below when a media item is loaded.
            ViewUtils.setTextOrHide((TextView) mEditDateTakenText, activity.getString(R.string.content_date_taken_hint));
            mEditTimeZoneText = (EditText) mEditDialog.getCustomView().findViewById(R.id.edit_timezone);
            mEditTimeZoneText.setOnClickListener(timeZoneClickListener);
            mEditTimeZoneText.setOnTouchListener(timeZoneTouchListener);

            // If this is an existing media, show the current values
            if (mMedia != null) {
                ViewUtils.setEditText(mEditTitleText, mMedia.getMediaTitle());
                ViewUtils.setEditText(mEditDescText, mMedia.getMediaDesc());
                ViewUtils.setEditText(mEditPlaceText, mMedia.getPlacename());
                ViewUtils.setTextOrHide((TextView) mEditDateTakenText, DateTimeUtils.formatMediaDate(mMedia));
                ViewUtils.setTextOrHide((TextView) mEditTimeZoneText,
                        DateTimeUtils.formatTimeZoneLabel(activity, mMedia));

            } else {
                // For a new recording, the placename is prefilled from the current location when
                // there is no track GUID, otherwise from the track's last location.
                if (TextUtils.isEmpty(mTrackGuid) && currentLocation != null) {
                    ViewUtils.setEditText(mEditPlaceText,
                            PathUtils.getPathName(activity, -1L, currentLocation));
                } else {
                    ViewUtils.setEditText(mEditPlaceText,
                            PathUtils.getPathName(activity, -1L,
                                    contentStore.getLastLocationForTrackGuid(mTrackGuid)));
                }
            }
            // Text restored from saved state overrides loaded values. When there is none, the
            // field shows a hint instead.
            if (!TextUtils.isEmpty(mSavedTitle)) {
                ViewUtils.setEditText(mEditTitleText, mSavedTitle);
            } else {
                ViewUtils.setEditHint(mEditTitleText,
                        activity.getString(R.string.content_untitled_hint));
            }
            if (!TextUtils.isEmpty(mSavedDesc)) {
                ViewUtils.setEditText(mEditDescText, mSavedDesc);
            } else {
                ViewUtils.setEditHint(mEditDescText,
                        activity.getString(R.string.content_media_desc_hint));
            }
            if (!TextUtils.isEmpty(mSavedPlacename)) {
                ViewUtils.setEditText(mEditPlaceText, mSavedPlacename);
            } else {
                ViewUtils.setEditHint(mEditPlaceText,
                        activity.getString(R.string.content_location_hint));
            }
        }

        mEditDialog.show();
        mShowEditDialog = true;
    }

    private void showShareDialog() {
        // Without any loaded links there is nobody to list, so only a toast appears.
        if (mMedias == null || mMedias.isEmpty()) {
            Toast.makeText(activity, activity.getString(R.string.toast_error_no_travelers),
                    Toast.LENGTH_LONG).show();
            return;
        }

        String[] travelers = new String[mMedias.size()];
        mSelectedTravelerIndices = new Integer[0];
        // The array is sized to the number of shared GUIDs when there are any, otherwise to the
        // list size. Slots left unfilled stay null.
        if (mSharedMediaGuids != null && mSharedMediaGuids.length > 0) {
            mSelectedTravelerIndices = new Integer[mSharedMediaGuids.length];
        } else {
            mSelectedTravelerIndices = new Integer[mMedias.size()];
        }
        int current = 0;
        // Get the strings for each person
        boolean preselect = false;
        for (int i = 0; i < mMedias.size(); i++) {
            travelers[i] = FormatUtils.formatPersonName(
                    mMedias.get(i).tripToPerson.person, false, false);

            // Select the names that have already been shared
            if (mSharedMediaGuids != null && mSharedMediaGuids.length > 0
                    && Arrays.asList(mSharedMediaGuids).contains(mMedias.get(i).getMediaGuid())) {
                // current counts matches, so the filled slots come first. Because
                // mSharedMediaGuids is built from this same list, every entry with a non-empty
                // media GUID is preselected.
                mSelectedTravelerIndices[current] = i;
                preselect = true;
                current++;
            }
        }
        MaterialDialog.ListCallbackMultiChoice checkboxes = new MaterialDialog.ListCallbackMultiChoice() {
            @Override
            public boolean onSelection(MaterialDialog materialDialog, Integer[] integers, CharSequence[] charSequences) {
                // The user's selection replaces the computed indices whenever the checked set
                // changes.
                mSelectedTravelerIndices = integers;
                return true;
            }
        };
        MaterialDialog.SingleButtonCallback positiveClickListener = new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                // Tag the media to the selected people
                List<MediaToTripPerson> selected = new ArrayList<>();
                // Null slots are skipped. Each selected index becomes a new TRAVELER link with its
                // own GUID, pointing at that member's trip-to-person GUID and user.
                for (Integer index : mSelectedTravelerIndices) {
                    if (index != null) {
                        MediaToTripPerson link = new MediaToTripPerson();
                        link.setEnteredDate(DateTimeUtils.currentUtcMillis());
                        link.setMediaGuid(mMediaGuid);
                        link.setMediaToTripPersonGuid(UUID.randomUUID().toString());
                        link.setTripToPersonGuid(mMedias.get(index).tripToPerson.getTripToPersonGuid());
                        link.tripToPerson.setUserGuid(mMedias.get(index).tripToPerson.getUserGuid());
                        link.setTypeId(ResourceType.TRAVELER.getValue());
                        link.setUploadToSQL(true);

                        selected.add(link);
                    }
                }

                mShowShareDialog = false;
                // ShareMediaTask replaces the stored traveler links for this media with the
                // selected ones and reports to onShareResult.
                new AudioEditFragment.ShareMediaTask(AudioEditFragment.this, mSelectedMediaToTripPerson, selected,
                        tripGuid, mMediaGuid).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

        };
        MaterialDialog.SingleButtonCallback negativeClickListener = new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                mShowShareDialog = false;
            }
        };

        // Names are passed as preselected only when at least one entry matched.
        mShareDialog = DialogHelper.showListDialog(activity, R.string.dialog_share_travelers,
                -1, travelers, preselect ? mSelectedTravelerIndices : null, checkboxes,
                positiveClickListener, negativeClickListener);
        mShareDialog.show();
        mShowShareDialog = true;
    }

    /**
     * Background task that rewrites this media's traveler links off the UI thread and returns 1
     * for success or 0 for failure.
     */
    private static class ShareMediaTask extends AsyncTask<Void, Void, Integer> {
        // The fragment is weakly referenced so it can be garbage collected while the task runs
        private WeakReference<AudioEditFragment> fragmentRef;
        private MediaToTripPerson mediaToTripPerson;
        private List<MediaToTripPerson> traveler;
        private String mTripGuid;
        private String mMediaGuid;

        ShareMediaTask(AudioEditFragment fragment, MediaToTripPerson mediaToTripPerson,
                       List<MediaToTripPerson> traveler, String tripGuid, String mediaGuid) {

            this.fragmentRef = new WeakReference<>(fragment);
            this.mediaToTripPerson = mediaToTripPerson;
            this.traveler = traveler;
            this.mTripGuid = tripGuid;
            this.mMediaGuid = mediaGuid;
        }

        @Override
        protected Integer doInBackground(Void... args) {
            boolean result = false;
            try {
                if (fragmentRef == null) {
                    return 0;
                }
                // The content queries come from the referenced fragment's context, so the task
                // needs the fragment while it runs; any exception yields 0.
                ContentQueries contentQueries = ContentQueries.ContentStoreProvider.get(fragmentRef.get().getContext());

                // The trip GUID and member GUID are filled in on the owner's link before
                // deleteTravelerMediaLinks receives it.
                mediaToTripPerson.tripToPerson.setTripGuid(mTripGuid);
                mediaToTripPerson.tripToPerson.setTripToPersonGuid(mediaToTripPerson.getTripToPersonGuid());
                contentQueries.deleteTravelerMediaLinks(mediaToTripPerson);

                for (MediaToTripPerson link : traveler) {
                    contentQueries.insertMediaToTripPerson(link);

                    // Create a notification for the traveler if there isn't one yet
                    if (contentQueries.getNotificationByMedia(mMediaGuid, link.tripToPerson.getUserGuid()) == null) {
                        // A notification is created only when getNotificationByMedia finds none
                        // for this media and user, so sharing again with the same person adds no
                        // duplicate.
                        Notification notification = new Notification();
                        notification.setTripGuid(mTripGuid);
                        notification.setEnteredDate(DateTimeUtils.currentUtcMillis());
                        notification.setMediaGuid(mMediaGuid);
                        notification.setMediaTypeId(ResourceType.AUDIO.getValue());
                        notification.setNotificationGuid(UUID.randomUUID().toString());
                        notification.setNotificationTypeId(ResourceType.SHARED_MEDIA.getValue());
                        notification.setTripToPersonGuid(mediaToTripPerson.getTripToPersonGuid());
                        notification.setUserGuid(link.tripToPerson.getUserGuid());
                        notification.setUploadToSQL(true);

                        contentQueries.insertNotification(notification);
                    }
                }

                result = true;

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Any exception in the loop leaves result false, so partial writes are still reported
            // as 0.
            return result ? 1 : 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // The result is delivered only if the fragment is still referenced.
            if (fragmentRef != null) {
                AudioEditFragment fragment = fragmentRef.get();
                if (fragment != null) {
                    fragment.onShareResult(result);
                }
            }
        }
    }

    /**
     * Loads the media row for mMediaGuid. A null result keeps the previous mMedia. Loader 2 is
     * then started with initLoader, so later deliveries reuse the existing link loader.
     */
    private LoaderManager.LoaderCallbacks<Media> mMediaLoaderCallbacks = new LoaderManager.LoaderCallbacks<Media>() {
        @Override
        public Loader<Media> onCreateLoader(int id, Bundle args) {
            return new MediaLoaders.MediaFlagLoader(
                    activity, contentStore, mMediaGuid, false);
        }

        @Override
        public void onLoadFinished(Loader<Media> loader, Media data) {
            if (data != null) {
                mMedia = data;
            }
            getLoaderManager().initLoader(2, null, mMediaToTripLoaderCallbacks);
        }

        @Override
        public void onLoaderReset(Loader<Media> loader) {
        }
    };

    /**
     * Queries this trip's media inside the latitude/longitude box, using mMediaGuid as well. An
     * empty result shows a message, and a reset clears the adapter.
     */
    private LoaderManager.LoaderCallbacks<List<MediaToTripPerson>> mNearbyLoaderCallbacks = new LoaderManager.LoaderCallbacks<List<MediaToTripPerson>>() {
        @Override
        public Loader<List<MediaToTripPerson>> onCreateLoader(int id, Bundle args) {
            return new MediaLoaders2.MediaQueryLoader(
                    activity, contentStore, login.getUserGuid(), tripGuid, latitudeBottom, latitudeTop,
                    longitudeBottom, longitudeTop, mMediaGuid);
        }

        @Override
        public void onLoadFinished(Loader<List<MediaToTripPerson>> loader, List<MediaToTripPerson> data) {

            if (data == null || data.isEmpty()) {
                ViewUtils.setTextById(container, R.id.empty_nearby_list_message,
                        activity.getString(R.string.empty_nearby_list_message));
            } else {
                mNearbyAdapter.setMedia(data);
            }
        }

        @Override
        public void onLoaderReset(Loader<List<MediaToTripPerson>> loader) {
            mNearbyAdapter.clear();
        }
    };

    /**
     * Loads the link for mMediaGuid and the current user. Its result starts the shared-people and
     * nearby loaders and decides the screen mode.
     */
    private LoaderManager.LoaderCallbacks<MediaToTripPerson> mMediaToTripLoaderCallbacks = new LoaderManager.LoaderCallbacks<MediaToTripPerson>() {
        @Override
        public Loader<MediaToTripPerson> onCreateLoader(int id, Bundle args) {
            return new MediaLoaders2.MediaByIdLoader(
                    activity, contentStore, login.getUserGuid(), mMediaGuid);
        }

        @Override
        public void onLoadFinished(Loader<MediaToTripPerson> loader, MediaToTripPerson data) {
            if (data != null) {
                // The link loaded here is the one the menu, delete and share code use.
                mSelectedMediaToTripPerson = data;

                // Load the people this media is shared with
                getLoaderManager().initLoader(9, null, mSharedMediaLoaderCallbacks);

                // Get all media within 50 meters
                Location mediaLoc = new Location("media");
                mediaLoc.setLongitude(mSelectedMediaToTripPerson.media.getLongitude());
                mediaLoc.setLatitude(mSelectedMediaToTripPerson.media.getLatitude());

                // Builds a box of about 50 m each way around the media. The latitude and longitude
                // half-widths come from metersToDegrees, which also receives the latitude for the
                // longitude case. Each bound is the centre plus or minus its half-width.
                if (LocationUtils.isValidLocation(mediaLoc)) {
                    final double latDegree = LocationUtils.metersToDegrees(false,
                            mediaLoc.getLatitude(), 50);
                    final double lonDegree = LocationUtils.metersToDegrees(true,
                            mediaLoc.getLatitude(), 50);
                    latitudeBottom = mediaLoc.getLatitude() - latDegree;
                    latitudeTop = mediaLoc.getLatitude() + latDegree;
                    longitudeBottom = mediaLoc.getLongitude() - lonDegree;
                    longitudeTop = mediaLoc.getLongitude() + lonDegree;
                    getLoaderManager().initLoader(20, null, mNearbyLoaderCallbacks);
                }
            }
            // Runs even when data is null, which makes setupMediaMode switch to recording mode.
            setupMediaMode();
        }

        @Override
        public void onLoaderReset(Loader<MediaToTripPerson> loader) {
        }
    };

    private LoaderManager.LoaderCallbacks<List<Track>> mTrackLoaderCallbacks = new LoaderManager.LoaderCallbacks<List<Track>>() {
        @Override
        public Loader<List<Track>> onCreateLoader(int id, Bundle args) {
            return new TrackLoaders.TrackSearchLoader(
                    activity, contentStore, tripGuid, login.getUserGuid());
        }

        @Override
        public void onLoadFinished(Loader<List<Track>> loader, List<Track> data) {
            // Add an option for not assigning a track to media
            Track noTrack = new Track();
            noTrack.setId(-1);
            noTrack.setTrackName(activity.getString(R.string.content_path_not_assigned));

            if (data != null && !data.isEmpty()) {
                // Get the correct trackGuid for the media
                for (Track ta : data) {
                    // mTrackGuid is taken from the loaded track whose id equals mTrackId, stopping
                    // at the first match.
                    if (ta.getId() == mTrackId) {
                        mTrackGuid = ta.getTrackGuid();
                        break;
                    }
                }
                mTracks = data;
            }
            // With no tracks the list becomes empty, the prepend below is skipped, and
            // setupTrackSpinner returns early.
            if (mTracks == null || mTracks.isEmpty()) {
                mTracks = new ArrayList<>();
            }

            // The not-assigned entry (id -1) is prepended only if it is not already first, so a
            // second delivery of the same list does not add it twice.
            if (mTracks != null && !mTracks.isEmpty() && mTracks.get(0).getId() != -1) {
                mTracks.add(0, noTrack);
            }
        }

        @Override
        public void onLoaderReset(Loader<List<Track>> loader) {
        }
    };

    /**
     * Loads the links for this trip and media into mMedias. An empty or null result keeps the
     * previous list and GUIDs.
     */
    private LoaderManager.LoaderCallbacks<List<MediaToTripPerson>> mSharedMediaLoaderCallbacks = new LoaderManager.LoaderCallbacks<List<MediaToTripPerson>>() {
        @Override
        public Loader<List<MediaToTripPerson>> onCreateLoader(int id, Bundle args) {
            return new MediaLoaders2.MediaQueryLoader(
                    activity, contentStore, login.getUserGuid(), tripGuid, mMediaGuid);
        }

        @Override
        public void onLoadFinished(Loader<List<MediaToTripPerson>> loader, List<MediaToTripPerson> data) {
            if (data != null && !data.isEmpty()) {
                mMedias = data;
                buildSharedGuids();
            }
        }

        @Override
        public void onLoaderReset(Loader<List<MediaToTripPerson>> loader) {
        }
    };

    /**
     * Loads the current user's membership in tripGuid. A null result keeps the previous value.
     */
    private LoaderManager.LoaderCallbacks<TripToPerson> mTripToPersonLoaderCallbacks = new LoaderManager.LoaderCallbacks<TripToPerson>() {
        @Override
        public Loader<TripToPerson> onCreateLoader(int id, Bundle args) {
            return new TravelerLoaders.TripToPersonLoader(
                    activity, contentStore, login.getUserGuid(), tripGuid, false);
        }

        @Override
        public void onLoadFinished(Loader<TripToPerson> loader, TripToPerson data) {
            if (data != null) {
                mTripToPerson = data;
            }
        }

        @Override
        public void onLoaderReset(Loader<TripToPerson> loader) {
        }
    };

    /**
     * The button icon shows the action the next press will take: play while paused, pause while
     * playing.
     */
    private void togglePlayback() {
        if (mPlayer != null) {
            if (mPlayer.isPlaying()) {
                // Stop playback
                mPlayer.pause();
                mPlay.setImageResource(R.drawable.btn_audio_play);
            } else {
                // Start/resume playback
                mPlayer.start();
                mPlay.setImageResource(R.drawable.btn_audio_pause);
            }
        }
    }

    /**
     * Sets up the recorder in the order MediaRecorder needs: source, output format, file, then
     * encoder. It records microphone audio as 3GPP/AMR-NB into mMediaPath.
     */
    private void startRecording() {

        mRecorder = new MediaRecorder();

        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mRecorder.setOutputFile(mMediaPath);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

        // Users without isBsuUser are limited to 90000 ms, and the info listener stops the
        // recording when that limit is reached.
        if (!isBsuUser) {
            mRecorder.setOnInfoListener(recorderInfoListener);
            mRecorder.setMaxDuration(90000); // 90 seconds
        }

        try {
            // prepare must succeed before start. The chronometer counts from this moment, and
            // mReadyToRecord turns false so the next press stops.
            mRecorder.prepare();
            mChronometer.setBase(SystemClock.elapsedRealtime());
            mChronometer.start();

            mRecord.setImageResource(R.drawable.btn_audio_stop);
            mReadyToRecord = false;

            // Without premium, the recording stops after 90 seconds
            String text = isBsuUser ? activity.getString(R.string.toast_recording_new_audio)
                    : activity.getString(R.string.toast_recording_new_audio_limit, DateTimeUtils.formatClock(90000L));
            Toast.makeText(activity, text, Toast.LENGTH_LONG).show();

            mRecorder.start();

        } catch (IOException e) {
            // An IOException from prepare only shows a toast, so mReadyToRecord stays true and the
            // next press tries again.
            e.printStackTrace();
            Toast.makeText(activity, R.string.toast_error_recording_audio, Toast.LENGTH_LONG).show();
        }
    }

    private void stopRecording() {
        // Does nothing when no recorder exists. Otherwise it stops, resets and releases the
        // recorder, disables the record button, and starts the save.
        try {
            if (mRecorder != null) {
                mRecorder.stop();
                mRecorder.reset();
                mRecorder.release();
                mRecorder = null;
                mChronometer.stop();

                if (mSaveMode != 1) {
                    // If this was a new Audio, don't change out the controls yet
                    showRecorderControls(false);
                }

                mRecord.setImageResource(R.drawable.btn_audio_record);
                // Disabling the button, while mReadyToRecord stays false, leaves one recording per
                // screen.
                mRecord.setEnabled(false);

                saveNewMedia();
            }
        } catch (Exception e) {
            // Any exception here, such as stop() failing right after start, shows a short toast
            // instead of saving.
            final Toast toast = Toast.makeText(activity, activity.getString(R.string.toast_error_saving_audio), Toast.LENGTH_SHORT);
            toast.show();
            e.printStackTrace();
        }
    }

    /**
     * Shows either the recorder's timer and button or the playback widgets, never both sets at
     * once.
     */
    private void showRecorderControls(boolean showRecorder) {
        // Change the timer out for the seekbar
        mRecorderCont.setVisibility(showRecorder ? View.VISIBLE : View.GONE);
        mRecord.setVisibility(showRecorder ? View.VISIBLE : View.GONE);
        mPlayerCont.setVisibility(!showRecorder ? View.VISIBLE : View.GONE);
        mSeekBar.setVisibility(!showRecorder ? View.VISIBLE : View.GONE);
        mPlay.setVisibility(!showRecorder ? View.VISIBLE : View.GONE);
        mSeekBack.setVisibility(!showRecorder ? View.VISIBLE : View.GONE);
        mSeekForward.setVisibility(!showRecorder ? View.VISIBLE : View.GONE);
    }

    /**
     * Schedules a call to mProgressUpdater in 1000 milliseconds.
     */
    private void scheduleProgressUpdate() {
        // Playback refreshes start after this first delay and then continue every 100 ms from
        // within mProgressUpdater.
        handler.postDelayed(mProgressUpdater, 1000);
    }
}
