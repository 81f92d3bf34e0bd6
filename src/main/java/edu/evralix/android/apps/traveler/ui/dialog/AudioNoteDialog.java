/*
 * Shows a dialog that either records a new audio note or plays back and deletes an existing one,
 * and links the note to a parent media record. show builds the dialog and the MediaPlayer. It then
 * calls loadMediaInfo, which queries the repository on a worker thread and posts loadFinished to
 * the UI thread. loadFinished picks the recording layout or the playback layout and sets filePath,
 * noteGuid and noteState. Save and delete also run on worker threads and report back through
 * saveFinished and deleteFinished, which show a toast and close the dialogs. Fields are shared
 * between these threads and the UI callbacks, so Save stays disabled until the load has set them.
 */
package edu.evralix.android.apps.traveler.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.content.ContentQueries;
import edu.evralix.android.apps.traveler.objects.Login;
import edu.evralix.android.apps.traveler.objects.Media;
import edu.evralix.android.apps.traveler.objects.MediaToTripPerson;
import edu.evralix.android.apps.traveler.ui.phone.TripActivity;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.imaging.MediaUtils;
import edu.evralix.android.apps.traveler.util.DateTimeUtils;
import edu.evralix.android.apps.traveler.util.DialogHelper;
import edu.evralix.android.apps.traveler.util.FileUtils;
import edu.evralix.android.apps.traveler.util.FormatUtils;
import edu.evralix.android.apps.traveler.util.LoginProvider;
import edu.evralix.android.apps.traveler.util.PreferenceUtils;
import edu.evralix.android.apps.traveler.util.TravelerIntents;
import edu.evralix.android.apps.traveler.util.ViewUtils;

import java.io.IOException;
import java.util.UUID;

/**
 * Dialog that presents controls for an audio note
 */
public class AudioNoteDialog {

    private Activity activity;

    //View components
    private View playbackContainer;
    private View recorderContainer;
    private Chronometer recorderTimer;
    private TextView currentDurationView;
    private TextView totalDurationView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton seekBackButton;
    private ImageButton seekForwardButton;
    private ImageButton recordButton;
    private MaterialDialog dialog;

    private ContentQueries repository;
    private Login login;

    /**
     * Parent media record, looked up by the guid passed to show; a save sets its related-media
     * guid and a delete clears it.
     */
    private Media mediaRecord;
    /**
     * Link from the audio note's media to a trip person. Non-null means an existing note is shown;
     * saveAudioNote fills it in after inserting a new note.
     */
    private MediaToTripPerson tripPerson;
    /**
     * Starts as the guid passed to show and is used to load mediaRecord. loadFinished then
     * overwrites it with the existing note's media guid or with a fresh UUID that names the new
     * recording file.
     */
    private String noteGuid;
    /**
     * Guid of the audio note's own media. When show gets an empty one, loadMediaInfo generates a
     * UUID that saveAudioNote uses for the inserted Media and its link.
     */
    private String mediaGuid;
    /**
     * Stays 0 until loadFinished sets 1 when no link was found or 3 when one was. Only 1 makes
     * saveAudioNote insert records and makes cancel delete the recorded file.
     */
    private int noteState = 0;
    private String noteTitle;

    private MediaPlayer player;
    private String filePath;

    /**
     * True while the positive button saves; loadFinished clears it for an existing note so that
     * the same button deletes instead.
     */
    private boolean saveMode = true;
    private boolean deleteFailed = false;
    private boolean saveFailed = false;
    /**
     * Read by the record button: true starts a recording, and startRecording clears it so the next
     * press stops.
     */
    private boolean canRecord = true;

    /**
     * A no-argument Handler binds to the looper of the thread that constructs this object, and
     * progressUpdater runs on that looper.
     */
    private Handler handler = new Handler();

    private AppConstants.ScreenId screenId;

    private MediaRecorder recorder = null;
    private MaterialDialog progressDialog = null;

    /**
     * titleId sets the dialog title. audioNoteGuid names the parent media record. mediaGuid names
     * the audio note's own media and is empty for a new note. screenId decides whether closing the
     * dialog opens TripActivity.
     */
    public void show(Activity activity, int titleId, String audioNoteGuid, String mediaGuid, String audioNoteTitle, AppConstants.ScreenId screenId) {
        this.activity = activity;
        this.noteGuid = audioNoteGuid;
        this.mediaGuid = mediaGuid;
        this.noteTitle = audioNoteTitle;
        this.screenId = screenId;

        // The repository and login are fetched once per show and are then used by the worker
        // threads as well.
        repository = ContentQueries.ContentStoreProvider.get(activity);
        login = LoginProvider.getLogin(activity);

        Typeface regularFont = ResourcesCompat.getFont(this.activity, R.font.local_source_sans_pro);

        // Positive button: saveMode chooses between saving the recording and deleting the loaded
        // note.
        MaterialDialog.SingleButtonCallback saveClickListener = new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                if (saveMode) {
                    // Save any new notes
                    saveAudioNote();
                } else {
                    // Delete the existing note
                    deleteAudioNote();
                }
            }
        };

        // Negative button, also reached from the back key through the cancel listener below; it
        // stops playback and any recording before discarding the new file.
        MaterialDialog.SingleButtonCallback cancelClickListener = new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                releasePlayer();
                if (recorder != null) {
                    recorder.stop();
                    recorder.reset();
                    recorder.release();
                    recorder = null;
                    recorderTimer.stop();
                }

                // If this is a new audio note, delete the newly recorded note file
                if (noteState == 1) {
                    MediaUtils.deleteFile(filePath);
                }

                // When the dialog was opened from the photo-add screen, closing it navigates to
                // TripActivity, as a successful save also does.
                if(AudioNoteDialog.this.screenId == AppConstants.ScreenId.PhotoAddActivity) {
                    openTripActivity();
                }
            }
        };

        dialog = new MaterialDialog.Builder(this.activity)
                .title(titleId)
                .typeface(regularFont, regularFont)
                .customView(R.layout.dialog_audio_note, true)
                .positiveText(R.string.dialog_save)
                .negativeText(R.string.dialog_cancel)
                .onPositive(saveClickListener)
                .onNegative(cancelClickListener)
                .cancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        cancelClickListener.onClick(dialog, DialogAction.NEGATIVE);
                    }
                })
                .build();

        // Save stays disabled until loadFinished finds an existing note or a recording exists.
        dialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);
        // An outside touch would dismiss the dialog without the cancel callback, skipping the
        // player, recorder and file cleanup above; the back key runs it through cancelListener.
        dialog.setCanceledOnTouchOutside(false);
        // Created here so playback can be prepared once loadFinished knows the file; releasePlayer
        // nulls it, and preparePlayer recreates it when it is null.
        player = new MediaPlayer();
        player.setOnCompletionListener(completionListener);
        player.setOnErrorListener(errorListener);

        // Without the custom view no controls are bound and loadMediaInfo never runs, so the
        // dialog is shown with Save disabled.
        if (dialog.getCustomView() != null) {
            playbackContainer = dialog.getCustomView().findViewById(R.id.timer_playback_container);
            recorderContainer = dialog.getCustomView().findViewById(R.id.timer_recorder_container);
            recorderTimer = (Chronometer) dialog.getCustomView().findViewById(R.id.timer_recorder);
            currentDurationView = (TextView) dialog.getCustomView().findViewById(R.id.audio_current_duration);
            currentDurationView.setTypeface(regularFont);
            totalDurationView = (TextView) dialog.getCustomView().findViewById(R.id.audio_total_duration);
            totalDurationView.setTypeface(regularFont);
            seekBar = (SeekBar) dialog.getCustomView().findViewById(R.id.audio_seek_bar);
            seekBar.setOnSeekBarChangeListener(seekBarListener);
            playButton = (ImageButton) dialog.getCustomView().findViewById(R.id.button_play);
            playButton.setOnClickListener(buttonClickListener);
            recordButton = (ImageButton) dialog.getCustomView().findViewById(R.id.button_record);
            recordButton.setOnClickListener(buttonClickListener);
            seekBackButton = (ImageButton) dialog.getCustomView().findViewById(R.id.button_seek_back);
            seekBackButton.setOnClickListener(buttonClickListener);
            seekForwardButton = (ImageButton) dialog.getCustomView().findViewById(R.id.button_seek_forward);
            seekForwardButton.setOnClickListener(buttonClickListener);

            // Started only after every view is bound, because loadFinished and updateHeader use
            // these fields.
            loadMediaInfo();
        }

        // Shown at once while the load is still running; loadFinished then sets up the controls
        // and the header.
        dialog.show();
    }

    /**
     * Runs on the UI thread after the delete worker finishes, whether it succeeded or not.
     * progressDialog was assigned before that thread started, so it is set here.
     */
    private final Runnable deleteFinished = new Runnable() {
        public void run() {
            if (deleteFailed) {
                Toast.makeText(activity, activity.getString(R.string.toast_error_deleting_audio_note), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(activity, activity.getString(R.string.toast_status_delete_audio_note), Toast.LENGTH_LONG).show();
            }
            releasePlayer();
            dialog.dismiss();
            progressDialog.dismiss();
        }
    };

    /**
     * Posted from loadMediaInfo's finally block, so it also runs when the query threw. In that
     * case tripPerson is still null and the dialog falls back to recording a new note.
     */
    private final Runnable loadFinished = new Runnable() {
        public void run() {

            if (tripPerson != null) {
                setControlsVisible(false);
                // The existing note plays from its stored media path, and noteGuid becomes that
                // note's media guid.
                filePath = tripPerson.media.getPath();
                noteGuid = tripPerson.getMediaGuid();
                noteState = 3;

                preparePlayer(); //Playback existing note
                // Show the delete button for existing audio notes
                dialog.setActionButton(DialogAction.POSITIVE, R.string.dialog_delete);
                dialog.getActionButton(DialogAction.POSITIVE).setEnabled(true);
                // From here on the positive button deletes, and Close replaces Cancel because
                // nothing new will be recorded.
                saveMode = false;
                dialog.setActionButton(DialogAction.NEGATIVE, R.string.dialog_close);

            } else {
                setControlsVisible(true);
                noteState = 1;
                // The random guid names the file the recorder will write; noteState 1 marks that
                // file for deletion if the dialog is cancelled.
                noteGuid = UUID.randomUUID().toString();
                filePath = FileUtils.getNormalizedPath(
                        AppConstants.ResourceType.AUDIO_NOTE,
                        noteGuid,
                        AppConstants.FileExtension.AUDIO);
            }

            updateHeader();
        }
    };

    /**
     * Posted after each save attempt. On failure the main dialog stays open with the error toast,
     * so Save can be pressed again; the progress dialog closes in every case.
     */
    private final Runnable saveFinished = new Runnable() {
        public void run() {

            if (saveFailed) {
                Toast.makeText(activity, activity.getString(R.string.toast_error_saving_audio_note), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(activity, activity.getString(R.string.toast_status_save_audio_note), Toast.LENGTH_LONG).show();

                releasePlayer();
                dialog.dismiss();

                if(screenId == AppConstants.ScreenId.PhotoAddActivity) {
                    openTripActivity();
                }
            }
            if(progressDialog!=null) {
                progressDialog.dismiss();
            }
        }
    };

    /**
     * Dispatches on the view id. The record button starts or stops according to canRecord, which
     * startRecording clears.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        public void onClick(View view) {

            if (view.getId() == playButton.getId()) {
                togglePlayback();
            } else if (view.getId() == recordButton.getId()) {
                setRecording(canRecord);
            } else if (view.getId() == seekBackButton.getId()) {
                seekBack();
            } else if (view.getId() == seekForwardButton.getId()) {
                seekForward();
            }
        }
    };

    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer mediaPlayer) {
        }
    };

    private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
            return false;
        }
    };

    /**
     * Stops progress updates while the thumb is dragged so they do not move it, and seeks when the
     * drag ends.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        public void onProgressChanged(SeekBar seekBar, int i, boolean byUser) {
            //Do nothing
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
            handler.removeCallbacks(progressUpdater);
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
            if (player != null) {
                handler.removeCallbacks(progressUpdater);
                int duration = player.getDuration();
                // Progress, out of the maximum of 100 set in onPrepared, is turned into a position
                // by MediaUtils.scaleByPercent. Updates then resume after one second.
                int position = MediaUtils.scaleByPercent(seekBar.getProgress(), duration);
                player.seekTo(position);
                scheduleProgressUpdate();
            }
        }
    };

    /**
     * Refreshes both clock labels and the seek bar, then reposts itself every 100 ms. Once
     * releasePlayer nulls player, the next run does nothing and the loop ends.
     */
    private final Runnable progressUpdater = new Runnable() {
        public void run() {
            if (player != null) {

                final long duration = player.getDuration();
                final long position = player.getCurrentPosition();

                // Display total duration
                ViewUtils.setTextOrHide(totalDurationView,
                        DateTimeUtils.formatClock(duration));

                // Display current position
                ViewUtils.setTextOrHide(currentDurationView,
                        DateTimeUtils.formatClock(position));

                // Update seek bar
                int percent = MediaUtils.computePercent(position, duration);
                seekBar.setProgress(percent);
                handler.postDelayed(this, 100);
            }
        }
    };

    /**
     * Shows a progress dialog, then on a worker thread removes the note's link row, its audio file
     * and the parent's reference to it; deleteFinished reports the result.
     */
    private void deleteAudioNote() {
        progressDialog = DialogHelper.showConfirmDialog(activity, -1, R.string.dialog_deleting, false);
        progressDialog.show();

        Runnable saveSceneRunnable = new Runnable() {
            public void run() {
                try {
                    // Remove the existing trip-to-person-to-media relationship
                    repository.deleteMedia(tripPerson);

                    // Remove the audio file
                    MediaUtils.deleteFile(filePath);

                    // Remove the association to the deleted audio note
                    mediaRecord.setRelatedMediaGuid(null);
                    // Marked for upload with a fresh updated date, like every other record changed
                    // in this class.
                    mediaRecord.setUploadToSQL(true);
                    mediaRecord.setUpdatedDate(DateTimeUtils.currentUtcMillis());
                    repository.updateMedia(mediaRecord, false);
                } catch (Exception e) {
                    deleteFailed = true;
                    e.printStackTrace();
                } finally {
                    // Always posted, so the dialogs close even if a repository call threw partway
                    // through; steps that already ran stay done.
                    activity.runOnUiThread(deleteFinished);
                }
            }
        };

        Thread saveSceneThread = new Thread(null,
                saveSceneRunnable, "deleteMediaInfo");
        saveSceneThread.start();
    }

    /**
     * An existing note shows its title and its entered date formatted as "MMM d, yyyy"; a new note
     * hides both fields.
     */
    private void updateHeader() {

        if (tripPerson != null) {
            ViewUtils.setTextById(dialog.getCustomView(), R.id.audio_title, tripPerson.media.getMediaTitle());
            ViewUtils.setHtmlTextById(dialog.getCustomView(), R.id.audio_date,
                    FormatUtils.wrapWithColor(activity.getString(R.string.content_date_added_label), "#807f7b"),
                    DateTimeUtils.formatDate(tripPerson.media.getEnteredDate(), "MMM d, yyyy"));
        } else {
            ViewUtils.hideView(dialog.getCustomView(), R.id.audio_title);
            ViewUtils.hideView(dialog.getCustomView(), R.id.audio_date);
        }
    }

    /**
     * Also stops any active recording through stopRecording, which enables Save when a recording
     * was running.
     */
    private void releasePlayer() {
        stopRecording();

        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Queries on a worker thread: mediaRecord by noteGuid, and the current user's link when a
     * mediaGuid was given; otherwise a fresh mediaGuid is made for a new note. Exceptions are only
     * printed.
     */
    private void loadMediaInfo() {
        Runnable saveSceneRunnable = new Runnable() {
            public void run() {
                try {
                    mediaRecord = repository.getMedia(noteGuid, false);
                    if (!TextUtils.isEmpty(mediaGuid)) {
                        tripPerson = repository.getMediaForUser(login.getUserGuid(), mediaGuid);
                    } else {
                        mediaGuid = UUID.randomUUID().toString();
                        tripPerson = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    activity.runOnUiThread(loadFinished);
                }
            }
        };

        Thread saveSceneThread = new Thread(null,
                saveSceneRunnable, "getMediaInfo");
        saveSceneThread.start();
    }

    private void setRecording(boolean record) {

        if (record) {
            startRecording();
        } else {
            stopRecording();
        }
    }

    /**
     * Resets the player, installs its listeners and prepares filePath asynchronously. onPrepared
     * then schedules progress updates and sets the seek bar range to 0..100. Exceptions are only
     * printed.
     */
    private void preparePlayer() {
        try {
            if (player == null) {
                player = new MediaPlayer();
            }
            // reset returns a reused player to the idle state, which setDataSource requires.
            player.reset();
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mediaPlayer) {
                    scheduleProgressUpdate();
                    seekBar.setProgress(0);
                    seekBar.setMax(100);
                }
            });
            // The first seek to complete starts playback and then unregisters this listener, so
            // later seeks keep the current play state.
            player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                public void onSeekComplete(MediaPlayer mediaPlayer) {
                    mediaPlayer.start();
                    mediaPlayer.setOnSeekCompleteListener(null);
                }
            });
            player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                public void onVideoSizeChanged(MediaPlayer mediaPlayer, int i, int i1) {
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mediaPlayer) {
                }
            });
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setDataSource(filePath);
            // Returns at once; onPrepared follows when the file is ready.
            player.prepareAsync();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on a background thread. Only noteState 1 inserts the Media record and its owner link,
     * once; every path then points the parent record at mediaGuid.
     */
    private void saveAudioNote() {
        // Cleared on each attempt so that an earlier failure does not mark a retry as failed.
        saveFailed = false;
        progressDialog = DialogHelper.showConfirmDialog(activity, -1, R.string.dialog_saving, false);
        progressDialog.show();

        Runnable saveRunnable = new Runnable() {
            public void run() {
                try {

                    // A new note that has no link yet gets its Media row and an owner link. After
                    // a successful insert tripPerson is set, so a later save skips this block.
                    if (noteState == 1 && tripPerson == null) {
                        Media media = new Media();
                        media.setDeleted(false);
                        media.setEnteredDate(DateTimeUtils.currentUtcMillis());
                        media.setDateTaken(DateTimeUtils.currentUtcMillis());
                        media.setDateTakenTimeZone(DateTimeUtils.getDefaultZone().getID());
                        media.setMediaGuid(mediaGuid);
                        media.setMediaTitle(activity.getString(R.string.content_value_audio_note, noteTitle));
                        media.setMediaTypeId(AppConstants.ResourceType.AUDIO_NOTE.getValue());
                        media.setOwnerUserGuid(login.getUserGuid());
                        media.setPath(filePath);
                        media.setUploadToSQL(true);
                        // The row id is parsed from the last path segment of the insert result; a
                        // non-numeric segment throws and is reported as a failed save.
                        media.setId(Long.parseLong(repository.insertMedia(media).getLastPathSegment()));

                        // Get the current trip-to-person association
                        String tripToPersonGuid = PreferenceUtils.getStringPreference(
                                activity, "pref_trip_to_person_guid", "");

                        // The owner link ties the new media to the trip-to-person guid that was
                        // read from preferences just above.
                        MediaToTripPerson link = new MediaToTripPerson();
                        link.setDeleted(false);
                        link.setEnteredDate(DateTimeUtils.currentUtcMillis());
                        link.setMediaGuid(mediaGuid);
                        link.setMediaToTripPersonGuid(UUID.randomUUID().toString());
                        link.setTripToPersonGuid(tripToPersonGuid);
                        link.setTypeId(AppConstants.ResourceType.OWNER.getValue());
                        link.setUploadToSQL(true);
                        link.setId(Long.parseLong(repository.insertMediaToTripPerson(link).getLastPathSegment()));

                        TravelerIntents.scanMediaFile(activity, filePath);
                        // Keeping the link with its media attached gives tripPerson the same shape
                        // loadFinished uses for an existing note.
                        tripPerson = link;
                        tripPerson.media = media;
                    }

                    // Create an association with the parent media
                    mediaRecord.setRelatedMediaGuid(mediaGuid);
                    // If mediaRecord was not loaded, it is null, the line above throws and the
                    // save is reported as failed.
                    mediaRecord.setUploadToSQL(true);
                    mediaRecord.setUpdatedDate(DateTimeUtils.currentUtcMillis());
                    repository.updateMedia(mediaRecord, false);

                } catch (Exception e) {
                    e.printStackTrace();
                    saveFailed = true;
                } finally {
                    // Posted in every case so that the progress dialog closes.
                    activity.runOnUiThread(saveFinished);
                }
            }
        };

        Thread saveThread = new Thread(null, saveRunnable, "saveMediaInfo");
        saveThread.start();
    }

    /**
     * Skips 5000 ms ahead, clamped to the duration: at 58000 of 60000 ms the target 63000 is past
     * the end, so it seeks to 60000.
     */
    private void seekForward() {
        if (player != null) {
            int position = player.getCurrentPosition();
            // Skip ahead five seconds
            int newPosition = position + 5000;
            if (newPosition <= player.getDuration()) {
                player.seekTo(newPosition);
            } else {
                player.seekTo(player.getDuration());
            }
        }
    }

    /**
     * Skips 5000 ms back, clamped at 0: at 3000 ms the target -2000 becomes 0.
     */
    private void seekBack() {
        if (player != null) {
            int position = player.getCurrentPosition();
            // Skip back five seconds
            int newPosition = position - 5000;
            if (newPosition >= 0) {
                player.seekTo(newPosition);
            } else {
                player.seekTo(0);
            }
        }
    }

    private void openTripActivity() {
        Intent intent = TravelerIntents.createActivityIntent(activity, TripActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Toggles between playing and paused and sets the icon to the action the next press will take.
     */
    private void togglePlayback() {
        if (player != null) {
            if (player.isPlaying()) {
                player.pause();
                playButton.setImageResource(R.drawable.btn_audio_play);
            } else {
                player.start();
                playButton.setImageResource(R.drawable.btn_audio_pause);
            }
        }
    }

    /**
     * The first update comes one second after this call; progressUpdater then reposts itself every
     * 100 ms.
     */
    private void scheduleProgressUpdate() {
        handler.postDelayed(progressUpdater, 1000);
    }

    /**
     * Writes AMR narrowband audio in a 3GPP container to filePath, which loadFinished set for a
     * new note. The output settings must come before prepare. The timer and icon change only after
     * prepare succeeds; if prepare throws, canRecord stays true and the recorder is left for
     * stopRecording to release.
     */
    private void startRecording() {
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        recorder.setOutputFile(filePath);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

        try {
            recorder.prepare();
            recorderTimer.setBase(SystemClock.elapsedRealtime());
            recorderTimer.start();
            recordButton.setImageResource(R.drawable.btn_audio_stop);
            // Cleared before start so that the next press of the record button calls
            // stopRecording.
            canRecord = false;
            recorder.start();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(activity, R.string.toast_error_recording_audio,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A dialog records once: after stopping, the record button is disabled and Save is enabled.
     * stop() throws if nothing valid was recorded; the exception skips the remaining steps, the
     * recorder is then released, and it is shown as a toast.
     */
    private void stopRecording() {

        try {
            if (recorder != null) {
                recorder.stop();
                recorder.reset();
                recorder.release();
                recorder = null;
                recorderTimer.stop();
                recordButton.setImageResource(R.drawable.btn_audio_record_disabled);
                recordButton.setEnabled(false);

                //Enable the Save button to save the recording
                dialog.getActionButton(DialogAction.POSITIVE).setEnabled(true);
            }
        } catch (Exception e) {
            if (recorder != null) {
                recorder.reset();
                recorder.release();
                recorder = null;
                recorderTimer.stop();
            }
            Toast.makeText(activity, activity.getString(R.string.toast_error_saving_audio),
                    Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * true shows the recording controls and hides the playback ones; false, used for an existing
     * note, does the reverse.
     */
    private void setControlsVisible(boolean visible) {
        recorderContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
        recordButton.setVisibility(visible ? View.VISIBLE : View.GONE);

        playbackContainer.setVisibility(visible ? View.GONE : View.VISIBLE);
        seekBar.setVisibility(visible ? View.GONE : View.VISIBLE);
        playButton.setVisibility(visible ? View.GONE : View.VISIBLE);
        seekBackButton.setVisibility(visible ? View.GONE : View.VISIBLE);
        seekForwardButton.setVisibility(visible ? View.GONE : View.VISIBLE);
    }
}
