/*
 * Exercises AudioEditActivity and its AudioEditFragment under Robolectric. The tests record a new
 * clip, check the 90-second limit that applies without the pref_is_bsu_user flag, and play and
 * delete an existing clip. Activities start through MediaFixture.start with the TravelerIntents
 * call a trip screen would make, and the fragment is looked up in root_container. The fragment
 * fills its fields and saves off the main thread, so the tests read its private fields by
 * reflection and poll with TestApp.waitUntil. The recorder and player are shadows, so the tests
 * write the recorded bytes and declare the clip's duration themselves.
 */
package edu.evralix.android.apps.traveler.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.widget.CheckBox;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import edu.evralix.android.apps.traveler.PathFixture;
import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.TestApp;
import edu.evralix.android.apps.traveler.objects.Media;
import edu.evralix.android.apps.traveler.ui.fragment.AudioEditFragment;
import edu.evralix.android.apps.traveler.ui.phone.TripActivity;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.AppConstants.Action;
import edu.evralix.android.apps.traveler.util.AppConstants.ResourceType;
import edu.evralix.android.apps.traveler.util.AppConstants.ScreenId;
import edu.evralix.android.apps.traveler.util.FileUtils;
import edu.evralix.android.apps.traveler.util.PreferenceUtils;
import edu.evralix.android.apps.traveler.util.TravelerIntents;

@RunWith(RobolectricTestRunner.class)
public class AudioEditActivityTest {

    /**
     * The activity hosts its fragment in root_container; the cast fails if a different fragment
     * type is placed there.
     */
    private static AudioEditFragment fragmentOf(AudioEditActivity activity) {
        return (AudioEditFragment) activity.getSupportFragmentManager().findFragmentById(R.id.root_container);
    }

    /** The audio screen for a new clip, as the trip screen's add-media chooser opens it, ready to record. */
    private AudioEditActivity openNew() throws Exception {
        return openNew(ScreenId.TripActivity, Action.NEW_MEDIA);
    }

    private AudioEditActivity openNew(ScreenId source, Action action) throws Exception {
        AudioEditActivity activity = MediaFixture.start(AudioEditActivity.class,
                trip -> TravelerIntents.startNewAudioActivity(trip, source, action));
        AudioEditFragment fragment = fragmentOf(activity);
        // Record is tapped only after the fragment has set both its media path and its
        // trip-to-person fields.
        TestApp.waitUntil(() -> ReflectionHelpers.getField(fragment, "mMediaPath") != null
                && ReflectionHelpers.getField(fragment, "mTripToPerson") != null);
        return activity;
    }

    /** Taps record; the microphone's recording lands in the recorder's output file. */
    private static MediaRecorder startRecording(AudioEditActivity activity) throws Exception {
        activity.findViewById(R.id.button_record).performClick();
        // The fragment's recorder is read after the tap.
        MediaRecorder recorder = ReflectionHelpers.getField(fragmentOf(activity), "mRecorder");
        // The shadow recorder writes no audio, so five bytes go to its output path; the first test
        // later checks that the saved file is exactly 5 bytes long.
        Files.write(new File(shadowOf(recorder).getOutputPath()).toPath(), new byte[]{'#', '!', 'A', 'M', 'R'});
        return recorder;
    }

    @Test
    public void recordsANewClipAndSavesItsDetails() throws Exception {
        PathFixture.signedInWithTrip();
        AudioEditActivity activity = openNew();

        MediaRecorder recorder = startRecording(activity);
        assertEquals(MediaRecorder.AudioSource.MIC, shadowOf(recorder).getAudioSource());
        // A second tap on the same button stops the recording, and the save then runs on its own
        // thread.
        activity.findViewById(R.id.button_record).performClick();
        MediaFixture.awaitSaveThread();

        // The edit dialog appears only after the save, so it is polled for before it is used.
        TestApp.waitUntil(() -> MediaFixture.dialogWith(R.id.edit_media_title) != null);
        MaterialDialog edit = MediaFixture.dialogWith(R.id.edit_media_title);
        ((EditText) edit.getCustomView().findViewById(R.id.edit_media_title)).setText("Birdsong");
        ((EditText) edit.getCustomView().findViewById(R.id.edit_media_description)).setText("Dawn chorus");
        // Picks noon on 9 March 2019; only the year is asserted below.
        MediaFixture.pickDateTaken(edit, 2019, Calendar.MARCH, 9, 12, 0);
        edit.getActionButton(DialogAction.POSITIVE).performClick();

        Media media = PathFixture.onlyMedia();
        assertEquals(ResourceType.AUDIO.getValue(), media.getMediaTypeId());
        assertEquals("Birdsong", media.getMediaTitle());
        assertEquals("Dawn chorus", media.getMediaDesc());
        // 5 matches the five bytes written in startRecording, so the media's path holds the
        // recorded bytes.
        assertEquals(5, new File(media.getPath()).length());
        Calendar taken = Calendar.getInstance();
        taken.setTimeInMillis(media.getDateTaken());
        assertEquals(2019, taken.get(Calendar.YEAR));
        // After saving, the activity opens MediaActivity on the new clip's guid.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(media.getMediaGuid(), next.getStringExtra(TestApp.EXTRA + "MEDIA_GUID"));
    }

    @Test
    public void aNonPremiumRecordingStopsAndIsSavedAt90SecondsAPremiumOneRunsOn() throws Exception {
        Context app = PathFixture.signedInWithTrip();
        AudioEditActivity activity = openNew();
        MediaRecorder recorder = startRecording(activity);
        // Without the flag the recorder is capped at 90000 ms, that is 90 seconds.
        assertEquals(90000, shadowOf(recorder).getMaxDuration());
        // Fires the recorder's max-duration event as the platform would at the cap; this alone
        // must stop the recording and save the clip, with no second tap.
        shadowOf(recorder).getInfoListener().onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        awaitSaved();

        // With pref_is_bsu_user set, a fresh screen records uncapped: the max duration is 0 and no
        // info listener is registered.
        PreferenceUtils.setBooleanPreference(app, "pref_is_bsu_user", true);
        activity = openNew();
        activity.findViewById(R.id.button_record).performClick();
        recorder = ReflectionHelpers.getField(fragmentOf(activity), "mRecorder");
        assertEquals(0, shadowOf(recorder).getMaxDuration());
        assertNull(shadowOf(recorder).getInfoListener());
    }

    @Test
    public void aClipStartedWithoutAnActionAsTheMediaTabStartsItAlsoGetsItsEditDialog() throws Exception {
        PathFixture.signedInWithTrip();
        // A null source and action, as when the media tab starts the screen; the edit dialog must
        // still follow the save.
        AudioEditActivity activity = openNew(null, null);
        startRecording(activity);
        activity.findViewById(R.id.button_record).performClick();

        awaitSaved();
    }

    /** The edit dialog shows, and the clip is saved as the trip's one media item. */
    private static void awaitSaved() throws InterruptedException {
        MediaFixture.awaitSaveThread();
        TestApp.waitUntil(() -> MediaFixture.dialogWith(R.id.edit_media_title) != null);
        // The dialog can show before the media row is written, so the store is polled separately.
        TestApp.waitUntil(() -> !PathFixture.store().listTripMedia(PathFixture.USER, PathFixture.TRIP, false).isEmpty());
        PathFixture.onlyMedia();
    }

    @Test
    public void playsAClipAndDeletesItWithItsFile() throws Exception {
        PathFixture.signedInWithTrip();
        // The path comes from the same FileUtils rule the app uses, so the existence check after
        // deletion targets the app's own file.
        String path = FileUtils.getFilePath(ResourceType.AUDIO, "c1d2e3f4-clip", AppConstants.FileExtension.AUDIO);
        PathFixture.media("c1d2e3f4-clip", ResourceType.AUDIO, "Waves", path);
        // Registers a 20000 ms duration with no preparation delay for that path, so the shadow
        // player can prepare the clip and seek within it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(20000, 0));

        AudioEditActivity activity = MediaFixture.start(AudioEditActivity.class, trip -> TravelerIntents
                .startEditAudioActivity(trip, ScreenId.TripActivity, "c1d2e3f4-clip", ResourceType.AUDIO.getValue(), PathFixture.TRIP));
        AudioEditFragment fragment = fragmentOf(activity);
        // The player is created and prepared off the main thread, so play is tapped only once it
        // reports prepared.
        TestApp.waitUntil(() -> ReflectionHelpers.getField(fragment, "mPlayer") != null
                && shadowOf((MediaPlayer) ReflectionHelpers.getField(fragment, "mPlayer")).isPrepared());

        activity.findViewById(R.id.button_play).performClick();
        MediaPlayer player = ReflectionHelpers.getField(fragment, "mPlayer");
        assertTrue(player.isPlaying());
        activity.findViewById(R.id.button_seek_forward).performClick();
        // Seek forward must take the position to at least 5000 ms; the check uses >= because
        // playback keeps advancing while the test waits.
        TestApp.waitUntil(() -> player.getCurrentPosition() >= 5000);

        shadowOf(activity).clickMenuItem(R.id.menu_delete_media);
        MaterialDialog delete = MediaFixture.dialogWith(R.id.confirm_delete_check_box);
        ((CheckBox) delete.getCustomView().findViewById(R.id.confirm_delete_check_box)).setChecked(true);
        delete.getActionButton(DialogAction.POSITIVE).performClick();
        // Deletion finishes the screen, which then starts TripActivity.
        TestApp.waitUntil(() -> activity.isFinishing());

        assertNull(PathFixture.store().getMedia("c1d2e3f4-clip", false));
        assertFalse(new File(path).exists());
        assertEquals(TripActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
