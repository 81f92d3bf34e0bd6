/*
 * Shows one sketch with its details, map, audio-note entry and a grid of nearby media, and lets
 * its owner open, edit, delete or share it with trip travelers. On view creation it reads
 * arguments, restores state, registers a content observer and starts the trip, track and media
 * loaders. The media loader starts the link loader, which starts the shared-travelers and nearby
 * loaders and then fills the views through refreshMedia. Loader results are kept in fields that
 * menu actions and dialogs read later. Deleting runs on a plain thread and sharing in an
 * AsyncTask, and both report back on the UI thread.
 */
package edu.evralix.android.apps.traveler.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.google.android.gms.maps.MapView;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.content.ContentQueries;
import edu.evralix.android.apps.traveler.content.contract.MediaColumns;
import edu.evralix.android.apps.traveler.content.contract.MediaToTripPersonColumns;
import edu.evralix.android.apps.traveler.content.loaders.MediaLoaders;
import edu.evralix.android.apps.traveler.content.loaders.MediaLoaders2;
import edu.evralix.android.apps.traveler.content.loaders.TrackLoaders;
import edu.evralix.android.apps.traveler.content.loaders.TripLoaders;
import edu.evralix.android.apps.traveler.objects.Media;
import edu.evralix.android.apps.traveler.objects.MediaToTripPerson;
import edu.evralix.android.apps.traveler.objects.Notification;
import edu.evralix.android.apps.traveler.objects.Track;
import edu.evralix.android.apps.traveler.objects.Trip;
import edu.evralix.android.apps.traveler.ui.MediaActivity;
import edu.evralix.android.apps.traveler.ui.TripSyncPurchaseActivity;
import edu.evralix.android.apps.traveler.ui.base.BaseActivity;
import edu.evralix.android.apps.traveler.ui.base.BaseMediaFragment;
import edu.evralix.android.apps.traveler.ui.dialog.AudioNoteDialog;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.DateTimeUtils;
import edu.evralix.android.apps.traveler.util.DialogHelper;
import edu.evralix.android.apps.traveler.util.FileUtils;
import edu.evralix.android.apps.traveler.util.FormatUtils;
import edu.evralix.android.apps.traveler.util.Logger;
import edu.evralix.android.apps.traveler.util.Permissions;
import edu.evralix.android.apps.traveler.util.SettingsPrefs;
import edu.evralix.android.apps.traveler.util.SystemUtils;
import edu.evralix.android.apps.traveler.util.TravelerIntents;
import edu.evralix.android.apps.traveler.util.ViewUtils;
import edu.evralix.android.apps.traveler.util.adapters.NearbyMediaAdapter;
import edu.evralix.android.apps.traveler.util.adapters.TrackSpinnerAdapter;
import edu.evralix.android.apps.traveler.util.geo.LocationUtils;
import edu.evralix.android.apps.traveler.util.imaging.MediaUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class SketchViewFragment extends BaseMediaFragment {
    private static final String TAG= Logger.makeLogTag(SketchViewFragment.class);
    /**
     * Screen that opened this view; it is passed to the edit-sketch intent and handed back to the
     * listener after a successful delete.
     */
    private AppConstants.ScreenId source;
    /**
     * Starts at -1 and is replaced by the TRACK_ID extra in readArguments, or by the stored
     * recording path id when that extra is 0 or less. The track loader matches it against track
     * ids to find currentTrackGuid.
     */
    private long trackId=-1L;
    /**
     * Guid of the sketch being shown. It comes from the arguments, is overridden by saved state,
     * and is reassigned from each loaded media record in refreshMedia; loaders read it when they
     * are created.
     */
    private String mediaGuid="";
    private int mediaPosition = 0;
    private String currentTrackGuid =null;
    /**
     * Link record for this media and the current user, from the link loader. Its type id (owner or
     * traveler) decides menu visibility, delete behaviour and whether the shared-by row appears.
     */
    private MediaToTripPerson selectedMediaToTripPerson =null;
    private Media media =null;
    private Trip trip =null;
    private List<Track> tracks =null;
    /**
     * Track chosen in the edit dialog's path spinner; saveEdits copies its guid and name into
     * media, or clears both when it is null.
     */
    private Track selectedTrack =null;
    /**
     * File path of the sketch, copied from media in refreshMedia and used by the share intent and
     * by file deletion.
     */
    private String mediaPath=null;
    /**
     * Written by the delete thread and read by deleteFinishedRunnable on the UI thread to choose
     * the result toast.
     */
    private boolean deleteFailed=false;
    /**
     * Edit-field text restored from saved state. When non-empty it overrides the media values the
     * next time the edit dialog opens.
     */
    private String savedEditTitle;
    private String savedEditDescription;
    private String savedEditPlacename;
    private MaterialDialog progressDialog=null;
    private MaterialDialog deleteDialog;
    private MaterialDialog editDialog;
    private MaterialDialog shareDialog;
    private CheckBox confirmDeleteCheckBox;
    private ImageView sketchImage;
    private FrameLayout titleContainer;
    private EditText editTitle;
    private EditText editDescription;
    private EditText editPlacename;
    private Spinner pathSpinner;
    /**
     * Non-empty media guids from the shared-travelers list, used to preselect rows in the share
     * dialog.
     */
    private String[] sharedMediaGuids;
    /**
     * Row indexes chosen in the share dialog. It may hold null slots when fewer rows matched than
     * the array length.
     */
    private Integer[] selectedSharePositions;
    /**
     * Index of the selected path in the edit spinner. A value of -1 means none has been chosen
     * yet, so setupPathSpinner computes one from the media's track or the current track.
     */
    private int trackPosition=-1;
    /**
     * Filled by the shared-travelers loader, not the nearby loader; it supplies the rows of the
     * share dialog.
     */
    private List<MediaToTripPerson> nearbyMedia =null;
    private ContentObserver mediaObserver;
    private NearbyMediaAdapter nearbyAdapter;
    /**
     * Replaces the sketch's traveler links with a new set, off the UI thread, and adds a
     * shared-media notification for each recipient that has none yet. The fragment is held through
     * a WeakReference so a pending task does not keep a destroyed fragment alive, and
     * onPostExecute only reports back while it still exists. The result is 1 on success and 0 if
     * any step throws.
     */
    private static class ShareMediaTask extends AsyncTask<Void, Void, Integer> {
        private WeakReference<SketchViewFragment> fragmentRef;
        private MediaToTripPerson mediaToTripPerson;
        private List<MediaToTripPerson> persons;
        private String tripGuid;
        private String mediaGuid;

        ShareMediaTask(SketchViewFragment fragment, MediaToTripPerson mediaToTripPerson, List<MediaToTripPerson> persons, String tripGuid, String mediaGuid) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.mediaToTripPerson =mediaToTripPerson;
            this.persons = persons;
            this.tripGuid=tripGuid;
            this.mediaGuid=mediaGuid;
        }

        /**
         * Fills the selected link's tripToPerson with the trip guid and its own trip-to-person
         * guid, then passes it to deleteTravelerMediaLinks before inserting each new link. A
         * notification is written only when getNotificationByMedia finds none for this media and
         * recipient, so sharing again with the same traveler adds no duplicate. The notification
         * carries the sharer's trip-to-person guid but the recipient's user guid. Any exception
         * turns into result 0, and links inserted before the failure stay in the store because
         * nothing here removes them.
         */
        @Override
        protected Integer doInBackground(Void... params) {
            try {
                if (this.fragmentRef == null) {
                    return 0;
                }
                ContentQueries store = ContentQueries.ContentStoreProvider.get(this.fragmentRef.get().getContext());
                this.mediaToTripPerson.tripToPerson.setTripGuid(this.tripGuid);
                this.mediaToTripPerson.tripToPerson.setTripToPersonGuid(this.mediaToTripPerson.getTripToPersonGuid());
                store.deleteTravelerMediaLinks(this.mediaToTripPerson);

                for(MediaToTripPerson person : this.persons){
                    store.insertMediaToTripPerson(person);

                    // Send notification that media has been shared
                    if(store.getNotificationByMedia(this.mediaGuid,person.tripToPerson.getUserGuid())==null) {
                        Notification notification = new Notification();
                        notification.setTripGuid(this.tripGuid);
                        notification.setEnteredDate(DateTimeUtils.currentUtcMillis());
                        notification.setMediaGuid(this.mediaGuid);
                        notification.setMediaTypeId(AppConstants.ResourceType.SKETCH.getValue());
                        notification.setNotificationGuid(UUID.randomUUID().toString());
                        notification.setNotificationTypeId(AppConstants.ResourceType.SHARED_MEDIA.getValue());
                        notification.setTripToPersonGuid(this.mediaToTripPerson.getTripToPersonGuid());
                        notification.setUserGuid(person.tripToPerson.getUserGuid());
                        notification.setUploadToSQL(true);
                        store.insertNotification(notification);
                    }
                }
                return 1;
            } catch(Exception e) {
                e.printStackTrace();
                return 0;
            }
        }

        /**
         * Runs on the UI thread and skips the callback when the fragment has been collected.
         */
        @Override
        protected void onPostExecute(Integer result) {
            if (this.fragmentRef != null && this.fragmentRef.get() != null) {
                this.fragmentRef.get().showShareResult(result);
            }
        }
    }
    /**
     * Stores the media guid, source screen and list position under the same extra keys
     * readArguments reads. No TRACK_ID is stored, so Bundle.getLong returns 0 for it and
     * readArguments falls back to the recording path id.
     */
    public static SketchViewFragment newInstance(int mediaPosition,String mediaGuid, AppConstants.ScreenId source) {
        SketchViewFragment fragment = new SketchViewFragment();
        Bundle args = new Bundle();
        args.putString("edu.evralix.android.apps.traveler.extra.MEDIA_GUID", mediaGuid);
        args.putSerializable("edu.evralix.android.apps.traveler.extra.SOURCE", source);
        args.putInt("edu.evralix.android.apps.traveler.extra.MEDIA_POSITION", mediaPosition);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu are not called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root is kept in the inherited container field, which initViews, showMedia
        // and the loader callbacks search for child views.
        this.container = (ViewGroup) inflater.inflate(R.layout.fragment_sketch_view, container, false);
        this.container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return this.container;
    }

    /**
     * Order matters here. Arguments must be read before setupPurchase uses tripGuid, and views
     * must exist before loaders fill them. restoreState runs after readArguments so that a saved
     * mediaGuid replaces the argument before the loaders query with it.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        readArguments(getArguments());
        setupPurchase(tripGuid);
        initViews();
        restoreState(savedInstanceState);
        registerMediaObserver();
        initLoaders();
    }

    /**
     * Fails fast with a ClassCastException when the host does not implement MediaListener, because
     * saveEdits and the delete callback call the listener without checks.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(!(context instanceof BaseMediaFragment.MediaListener)){
            throw new ClassCastException(context.toString()+" must implement "+TAG);
        }
        mediaListener=((BaseMediaFragment.MediaListener) context);
    }

    @Override
    public void onDetach(){
        // With emptyListener in place, a save or delete that finishes after detachment calls a
        // no-op listener instead of the old host.
        super.onDetach();
        mediaListener=emptyListener;
    }
    /**
     * Open dialogs are dismissed so they do not outlive the fragment's window. The observer is
     * unregistered so that later content changes no longer restart this fragment's loaders.
     */
    @Override
    public void onDestroy(){
        if(progressDialog!=null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if(deleteDialog!=null && deleteDialog.isShowing()) {
            deleteDialog.dismiss();
        }
        if(editDialog!=null && editDialog.isShowing()) {
            editDialog.dismiss();
        }
        if(shareDialog!=null && shareDialog.isShowing()){
            shareDialog.dismiss();
        }
        if(mediaObserver!=null && getContext()!=null) {
            getContext().getContentResolver().unregisterContentObserver(mediaObserver);
        }
        super.onDestroy();
    }

    /**
     * Edit text is saved only once the edit dialog has been built; restoreState puts it back into
     * the savedEdit fields for the next showEditDialog.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putString("edu.evralix.android.apps.traveler.extra.MEDIA_GUID", mediaGuid);
        savedInstanceState.putInt("edu.evralix.android.apps.traveler.extra.TRACK_POSITION", trackPosition);
        if(editTitle!=null){
            savedInstanceState.putString("edu.evralix.android.apps.traveler.extra.EDIT_TITLE",editTitle.getText().toString());
        }
        if(editDescription!=null){
            savedInstanceState.putString("edu.evralix.android.apps.traveler.extra.EDIT_DESC",editDescription.getText().toString());
        }
        if(editPlacename!=null){
            savedInstanceState.putString("edu.evralix.android.apps.traveler.extra.EDIT_PLACENAME",editPlacename.getText().toString());
        }
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Request code 180 is the one checkServerPurchase uses. When every permission is granted the
     * audio-note dialog opens; otherwise a microphone-permission toast is shown.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode==180){
            if(Permissions.allGranted(grantResults)){
                verifyPurchase();
            }else{
                Toast.makeText(activity,R.string.toast_error_permission_microphone,Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.sketch_view, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Every action needs both the media record and its link record. Until both loaders have
     * delivered, any item only shows an error toast and is passed on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final String sketch= activity.getString(R.string.content_sketch);
        if(media==null || selectedMediaToTripPerson ==null) {
            Toast.makeText(activity, R.string.toast_error_opening_media, Toast.LENGTH_LONG).show();
            return super.onOptionsItemSelected(item);
        }
        switch (item.getItemId()){
            case R.id.menu_open:
                TravelerIntents.startEditSketchActivity(activity,source,mediaGuid, AppConstants.ResourceType.SKETCH.getValue(),"",trackId,mediaPosition);
                return true;
            case R.id.menu_share:
                // The message uses the trip name and description from the link record and the file
                // at mediaPath, which refreshMedia set.
                String shareTitle= activity.getString(R.string.content_share_traveler,media.getMediaTitle());
                String shareMessage= activity.getString(R.string.content_value_share_media_message,sketch, selectedMediaToTripPerson.tripToPerson.trip.getTripName(), selectedMediaToTripPerson.media.getMediaDesc());
                TravelerIntents.shareMedia(activity,shareTitle,shareMessage, AppConstants.MimeType.IMAGE, FileUtils.getUriForPath(activity,mediaPath));
                return true;
            case R.id.menu_edit:
                showEditDialog();
                return true;
            case R.id.menu_share_travelers:
                // Shows the share dialog when a sync user guid exists or a purchase has completed.
                // Otherwise, and only when the device is online, it opens the purchase screen with
                // the trip guid and the start date of the trip from the trip loader.
                if(!(TextUtils.isEmpty(syncUserGuid)) || purchaseCompleted) {
                    showShareDialog();
                }else{
                    if(SystemUtils.isNetworkConnected(activity)) {
                        Intent shareIntent = TravelerIntents.createActivityIntent(activity, TripSyncPurchaseActivity.class);
                        shareIntent.putExtra("edu.evralix.android.apps.traveler.extra.SOURCE",AppConstants.ScreenId.MediaActivity);
                        shareIntent.putExtra("edu.evralix.android.apps.traveler.extra.TRIP_GUID",tripGuid);
                        shareIntent.putExtra("edu.evralix.android.apps.traveler.extra.TRIP_DATE",trip.getStartDate());
                        activity.startActivity(shareIntent);
                    }else{
                        Toast.makeText(activity,R.string.toast_error_not_online_purchase,Toast.LENGTH_LONG).show();
                    }
                }
                return true;
            case R.id.menu_delete_media:
                showDeleteDialog();
                return true;
       }
       return super.onOptionsItemSelected(item);
    }

    /**
     * Until the link record loads, typeId stays 0. Open is hidden for traveler-type links or when
     * pen support is off. Edit and delete show only for owner-type links, and sharing with
     * travelers needs both an owner-type link and isBsuUser.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        long typeId=0;
        // Only a stored value of exactly 0 turns pen support off; an unset setting returns the -1
        // default, and -1 != 0 counts as supported.
        boolean penSupported=SettingsPrefs.getIntSetting(activity,R.string.s_pen_supported_device_key,-1)!=0;
        if(selectedMediaToTripPerson !=null) {
            typeId = selectedMediaToTripPerson.getTypeId();
        }
        for(int i=0;i<menu.size();i++){
            int id=menu.getItem(i).getItemId();
            if (id == R.id.menu_open) {
                if(typeId== AppConstants.ResourceType.TRAVELER.getValue() || !penSupported){
                    menu.getItem(i).setVisible(false);
                    menu.getItem(i).setEnabled(false);
                }
            } else if(id == R.id.menu_edit ||
                    id == R.id.menu_delete_media){
                menu.getItem(i).setVisible(typeId== AppConstants.ResourceType.OWNER.getValue());
                menu.getItem(i).setEnabled(typeId== AppConstants.ResourceType.OWNER.getValue());
            } else if(id == R.id.menu_share_travelers){
                menu.getItem(i).setVisible(isBsuUser && typeId== AppConstants.ResourceType.OWNER.getValue());
                menu.getItem(i).setEnabled(isBsuUser && typeId== AppConstants.ResourceType.OWNER.getValue());
            }
        }
    }
    /**
     * Restarts loader 9 whatever the result, so the shared-travelers list and sharedMediaGuids
     * reflect the links the task wrote. A result of 1 also schedules an immediate sync.
     */
    public void showShareResult(int result){
        getLoaderManager().restartLoader(9,null, sharedTravelersCallbacks);
        switch (result){
            case 0:
                Toast.makeText(activity,activity.getString(R.string.toast_error_share_travelers),Toast.LENGTH_LONG).show();
                break;
            case 1:
                TravelerIntents.scheduleSyncData(activity,AppConstants.Action.SYNC_NOW);
                Toast.makeText(activity,activity.getString(R.string.toast_status_share_travelers),Toast.LENGTH_LONG).show();
                break;
        }
    }
    /**
     * Requests the recording permissions with code 180 when any is missing, and the dialog then
     * opens from onRequestPermissionsResult; when all are held it opens at once.
     */
    private void checkServerPurchase(){
        List<String> permissions = Permissions.getRecordingPermissions();
        if (!Permissions.hasPermissions(activity, permissions)) {
            Permissions.requestFragmentPermissions(this,180, permissions.toArray(new String[permissions.size()]));
        } else {
            verifyPurchase();
        }
    }
    /**
     * Shows a non-cancelable progress dialog, then deletes on a separate thread. The observer is
     * unregistered first so that the deletions do not restart the media and link loaders for a
     * sketch that is going away.
     */
    private void deleteSketch(){
        progressDialog= DialogHelper.showConfirmDialog(activity,-1,R.string.dialog_deleting,false);
        progressDialog.show();

        try{
            if(getContext()!=null){
                getContext().getContentResolver().unregisterContentObserver(mediaObserver);
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        Runnable handler = new Runnable() {
            @Override
            public void run() {
                try {
                    // Reset on each run so that a failure from an earlier attempt does not carry
                    // over.
                    deleteFailed=false;
                    // A traveler-type link, meaning media shared with this user, is only marked
                    // deleted; any other link goes through deleteMedia.
                    if(selectedMediaToTripPerson.getTypeId()==AppConstants.ResourceType.TRAVELER.getValue()){
                        contentStore.markMediaToTripPersonDeleted(selectedMediaToTripPerson);
                    }else {
                        contentStore.deleteMedia(selectedMediaToTripPerson);
                    }
                    // The checkbox is read on this worker thread. When it is checked, the sketch
                    // file and its thumbnail are also removed from storage.
                    if(confirmDeleteCheckBox.isChecked()){
                        MediaUtils.deleteFile(mediaPath);
                        MediaUtils.deleteFile(selectedMediaToTripPerson.media.getThumbnailPath());
                    }
                } catch (Exception e) {
                    deleteFailed=true;
                    e.printStackTrace();
                } finally {
                    // Posted in finally so that the progress dialog is dismissed and a toast is
                    // shown whether the delete succeeded or threw.
                    activity.runOnUiThread(deleteFinishedRunnable);
                }
            }

        };
        Thread deleteThread = new Thread(null, handler, "deleteMediaInfo");
        deleteThread.start();
    }
    /**
     * Fills the detail views. loadImage is false after an edit because the image has not changed.
     * The description, path, place name and shared-by rows are set only when their values are
     * non-empty or apply, so a later call with empty values leaves earlier text in place. Media
     * must be loaded, since the audio-note label and the map read it directly.
     */
    private void showMedia(boolean loadImage,String title, String desc,String path, String placename, long timeTaken){
        String photoPath;
        if(loadImage) {
            // For a path ending in the SPD extension, the thumbnail is loaded instead of the
            // sketch file itself.
            photoPath=selectedMediaToTripPerson.media.getPath().endsWith(AppConstants.FileExtension.SPD.getValue())?
                  selectedMediaToTripPerson.media.getThumbnailPath():selectedMediaToTripPerson.media.getPath();

            // Using the updated date as the cache signature makes Glide load the image again after
            // an edit changes that date, instead of showing the cached copy.
            Glide.with(this).load("file://"+photoPath).placeholder(R.drawable.media_placeholder_sketch).crossFade().dontAnimate().centerCrop().signature(new com.bumptech.glide.signature.StringSignature(Long.toString(selectedMediaToTripPerson.media.getUpdatedDate()))).into(sketchImage);
            sketchImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent photo=new Intent();
                    photo.setAction(Intent.ACTION_VIEW);
                    // Tapping opens the full file through a content URI from FileUtils, with read
                    // permission granted to the viewing app.
                    photo.setDataAndType(FileUtils.getUriForFile(activity,new File(selectedMediaToTripPerson.media.getPath())), AppConstants.MimeType.IMAGE_JPG.getValue());
                    photo.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(photo);
                }
            });
        }
        ViewUtils.setTextById(container, R.id.media_title,title);
        ViewUtils.setTextById(container, R.id.media_date, DateTimeUtils.formatDate(timeTaken,"MMM d, yyyy h:mm a, z"));
        if(!(TextUtils.isEmpty(desc))) {
            ViewUtils.setTextById(container, R.id.media_desc_header, activity.getString(R.string.content_value_about_media, activity.getString(R.string.content_sketch)));
            ViewUtils.setTextById(container, R.id.media_desc, desc);
        }
        if(!TextUtils.isEmpty(path)) {
            ViewUtils.showView(container,R.id.path_container);
            ViewUtils.setTextById(container, R.id.path, path);
        }
        if(!TextUtils.isEmpty(placename)) {
            ViewUtils.showView(container,R.id.placename_container);
            ViewUtils.setTextById(container, R.id.placename, placename);
        }
        // The shared-by row appears only for traveler-type links and names the person who shared
        // the sketch.
        if(selectedMediaToTripPerson !=null && selectedMediaToTripPerson.getTypeId()== AppConstants.ResourceType.TRAVELER.getValue()){
            String sharedBy= FormatUtils.formatPersonName(selectedMediaToTripPerson.tripToPerson.person,false,true);
            ViewUtils.showView(container,R.id.shared_by_container);
            ViewUtils.setTextById(container,R.id.shared_by,sharedBy);
        }
        container.findViewById(R.id.audio_note).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On API 23 and later the runtime permission check comes first; older versions
                // grant permissions at install, so the dialog opens directly.
                if(SystemUtils.isSdkAtLeast23()){
                    checkServerPurchase();
                }else {
                    verifyPurchase();
                }
            }
        });
        ViewUtils.showView(container,R.id.audio_note_container);
        String audioNoteText;
        // With no related media guid there is no audio note yet, so the label offers to add one;
        // otherwise it offers to listen.
        if (TextUtils.isEmpty(media.getRelatedMediaGuid())) {
            audioNoteText = activity.getString(R.string.content_add_audio_note);
        } else {
            audioNoteText = activity.getString(R.string.content_listen_audio_note);
        }
        ViewUtils.setTextById(container,R.id.audio_note,audioNoteText);

        ViewUtils.setTextById(container, R.id.map_header, activity.getString(R.string.content_location));
        ViewUtils.setTextById(container, R.id.map_view_note, activity.getString(R.string.content_media_map_hint));
        MapView mapView = (MapView) container.findViewById(R.id.media_map);
        if (mapView != null) {
            // MapView needs onCreate before getMapAsync; null is passed because there is no map
            // state to restore.
            mapView.onCreate(null);
            mapView.getMapAsync(createMapCallback(media, mediaPosition, AppConstants.ResourceType.SKETCH.getValue()));
        }
        // Coordinates text is set only when the pair is a valid coordinate.
        if (LocationUtils.isValidCoordinate(media.getLatitude(), media.getLongitude())) {
            ViewUtils.setTextById(container, R.id.media_coordinates, activity.getString(R.string.content_value_coordinates, media.getLatitude(), media.getLongitude()));
        }
    }
    /**
     * Opens the audio-note dialog for this sketch with its related media guid, which is empty when
     * no note exists yet.
     */
    private void verifyPurchase(){
        new AudioNoteDialog().show(activity,R.string.dialog_audio_note,mediaGuid,media.getRelatedMediaGuid(),media.getMediaTitle(), AppConstants.ScreenId.SketchViewFragment);
    }
    /**
     * Runs after each link-record load. While either record is missing it returns with an error
     * toast; otherwise it invalidates the menu so onPrepareOptionsMenu sees the new type id.
     */
    private void refreshMedia(){
        if(selectedMediaToTripPerson ==null || media ==null){
            Toast.makeText(activity,R.string.toast_error_loading_media, Toast.LENGTH_LONG).show();
            return;
        }
        if(getActivity()!=null){
            getActivity().invalidateOptionsMenu();
        }
        // The palette colours apply only when both the text and background values are non-zero.
        if(media.getPaletteText()!=0 && media.getPaletteBackground()!=0) {
            // 0x77FFFFFF is not used as a title background
            if(media.getPaletteBackground()!=2013265919) {
                titleContainer.setBackgroundColor(media.getPaletteBackground());
            }
        }
        // Taken from the loaded record so that the share and delete actions use the current path
        // and guid.
        mediaPath=media.getPath();
        mediaGuid=media.getMediaGuid();
        // The path text shown is the track name from the link record's track.
        showMedia(true, media.getMediaTitle(), media.getMediaDesc(), selectedMediaToTripPerson.track.getTrackName(),media.getPlacename(), media.getEnteredDate());
    }
    /**
     * Copies the edit dialog's fields into media, stamps it with the owner and current time, marks
     * it for upload and writes it. An empty title falls back to the field's hint, which
     * showEditDialog sets to the untitled hint when there is no saved title.
     */
    private void saveEdits() {

        media.setOwnerUserGuid(login.getUserGuid());
        media.setUpdatedDate(DateTimeUtils.currentUtcMillis());
        media.setUploadToSQL(true);
        media.setMediaTitle(TextUtils.isEmpty(editTitle.getText().toString())?
                editTitle.getHint().toString() :
                editTitle.getText().toString());
        media.setMediaDesc(editDescription.getText().toString());
        media.setPlacename(editPlacename.getText().toString());
        // A chosen track with a guid becomes the media's track. No choice, or an item without a
        // guid, clears both track fields.
        if (selectedTrack != null && !TextUtils.isEmpty(selectedTrack.getTrackGuid())) {
            media.setTrackGuid(selectedTrack.getTrackGuid());
            media.setTrackName(selectedTrack.getTrackName());
        } else {
            media.setTrackGuid("");
            media.setTrackName("");
        }
        contentStore.updateMedia(media, false);
        // Reset so the next edit dialog computes its spinner position from the saved media track.
        trackPosition=-1;

        // Update MediaToTripPerson record timestamp
        MediaToTripPerson mediaToTripPerson = contentStore.getMediaToTripPerson(selectedMediaToTripPerson.getMediaToTripPersonGuid(), false);
        if (mediaToTripPerson != null) {
            mediaToTripPerson.setUpdatedDate(DateTimeUtils.currentUtcMillis());
            mediaToTripPerson.setUploadToSQL(true);
            contentStore.updateMediaToTripPerson(mediaToTripPerson, true);
        }
        // The image is not reloaded and only the text rows are refreshed. The listener is told so
        // the host can update its entry at mediaPosition.
        showMedia(false, media.getMediaTitle(), editDescription.getText().toString(), media.getTrackName(), editPlacename.getText().toString(), media.getEnteredDate());
        mediaListener.onMediaUpdated(mediaGuid, AppConstants.ResourceType.SKETCH.getValue(),mediaPosition);
    }
    /**
     * Works in two passes: the first counts non-empty guids to size the array, and the second
     * fills it. For guids "a", "" and "b" the array has length 2 and holds "a" and "b".
     * nearbyMedia must be non-null.
     */
    private void collectSharedMediaGuids(){
        int guidCount = 0;
        for (int q = 0; q < nearbyMedia.size(); q++) {
            if (!TextUtils.isEmpty(nearbyMedia.get(q).getMediaGuid())) {
                guidCount++;
            }
        }
        /* Size the array to the number of non-empty guids */
        sharedMediaGuids = new String[guidCount];
        int position = 0;
        for (int q = 0; q < nearbyMedia.size(); q++) {
            if (!TextUtils.isEmpty(nearbyMedia.get(q).getMediaGuid())) {
                sharedMediaGuids[position++] = nearbyMedia.get(q).getMediaGuid();
            }
        }
    }
    /* Loader section */
    private void initLoaders(){
        // Trip, track and media load independently. Completion of the media loader starts loader 2
        // for the link record, which starts the rest.
        getLoaderManager().initLoader(8,null, tripCallbacks);
        getLoaderManager().initLoader(1,null, trackCallbacks);
        getLoaderManager().initLoader(14,null, mediaCallbacks);
    }
    /**
     * Binds the edit dialog's path spinner to tracks and chooses its first item. Returns without
     * binding when the track loader has not delivered or found nothing.
     */
    private void setupPathSpinner(View view) {
        if(tracks ==null || tracks.isEmpty()){
            return;
        }
        /* Get the recording track id from SharedPreferences */
        long recordingTrackId = SettingsPrefs.getLongSetting(activity,R.string.recording_path_id_key);
        // Index 0 holds the blank item the track loader inserts, so index 1 is treated as the
        // recording track. The label is added only if missing, so reopening the dialog does not
        // repeat it.
        if (recordingTrackId != -1 && tracks.size() > 1) {
            /* If missing, append "Current Path" text to the current recording track */
            if(!tracks.get(1).getTrackName().contains(activity.getString(R.string.content_current_path))) {
                tracks.get(1).setTrackName(activity.getString(R.string.content_value_current_path, tracks.get(1).getTrackName()));
            }else{
                tracks.get(1).setTrackName(tracks.get(1).getTrackName());
            }
        }
        TrackSpinnerAdapter spinnerAdapter = new TrackSpinnerAdapter(activity, tracks);
        pathSpinner = (Spinner) view.findViewById(R.id.edit_path);
        pathSpinner.setAdapter(spinnerAdapter);
        pathSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // The first selection callback, from the spinner's initial layout, is ignored;
            // selectedTrack for the starting item is set directly below.
            boolean initialSelection = true;

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (!initialSelection) {
                    selectedTrack = (Track) pathSpinner.getItemAtPosition(position);
                }
                initialSelection = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        /* If no position was restored, select the media's track or the current track */
        if (trackPosition == -1) {
            // For example, media whose track guid sits at adapter index 3 gives trackPosition 3,
            // and media with no track gets 0, the blank item.
            if (media != null) {
                if (!TextUtils.isEmpty(media.getTrackGuid())) {
                    trackPosition = spinnerAdapter.indexOfTrackGuid(media.getTrackGuid());
                } else {
                    /* Media without a track selects the first item */
                    trackPosition = 0;
                }
            } else if (!TextUtils.isEmpty(currentTrackGuid)) {
                // The current recording track is used only when no media is loaded yet.
                trackPosition = spinnerAdapter.indexOfTrackGuid(currentTrackGuid);
            }
        }
        /* Set the spinner's position based on trackPosition */
        if (trackPosition > -1) {
            // A position of -1 leaves the spinner selection and selectedTrack unchanged.
            pathSpinner.setSelection(trackPosition);
            selectedTrack = (Track) pathSpinner.getItemAtPosition(trackPosition);
        }
    }
    /**
     * Despite the parameter name, this receives the fragment arguments. Extras are read from the
     * Intent that BaseActivity.intentFromBundle builds from them, and the trip guid from the
     * extras is used only when none is set yet.
     */
    private void readArguments(Bundle savedInstanceState){
        Intent intent=BaseActivity.intentFromBundle(savedInstanceState);
        Bundle args=intent.getExtras();
        if(args!=null){
            trackId=args.getLong("edu.evralix.android.apps.traveler.extra.TRACK_ID");
            mediaGuid=args.getString("edu.evralix.android.apps.traveler.extra.MEDIA_GUID");
            source=(AppConstants.ScreenId)args.getSerializable("edu.evralix.android.apps.traveler.extra.SOURCE");
            mediaPosition=args.getInt("edu.evralix.android.apps.traveler.extra.MEDIA_POSITION");
            if(TextUtils.isEmpty(tripGuid)) {
                tripGuid=args.getString("edu.evralix.android.apps.traveler.extra.TRIP_GUID");
            }
        }
        /* If a trackId is not specified, use the current recording path */
        if (trackId <= 0) {
            // For example, a missing TRACK_ID reads as 0, so trackId becomes the stored recording
            // path id.
            trackId=SettingsPrefs.getLongSetting(activity,R.string.recording_path_id_key);
        }
    }
    /**
     * Runs after readArguments, so a saved media guid and spinner position replace the values
     * taken from the arguments.
     */
    private void restoreState(Bundle savedInstanceState){
        if(savedInstanceState!=null) {
            mediaGuid = savedInstanceState.getString("edu.evralix.android.apps.traveler.extra.MEDIA_GUID");
            savedEditTitle = savedInstanceState.getString("edu.evralix.android.apps.traveler.extra.EDIT_TITLE");
            savedEditDescription = savedInstanceState.getString("edu.evralix.android.apps.traveler.extra.EDIT_DESC");
            savedEditPlacename = savedInstanceState.getString("edu.evralix.android.apps.traveler.extra.EDIT_PLACENAME");
            trackPosition = savedInstanceState.getInt("edu.evralix.android.apps.traveler.extra.TRACK_POSITION");
        }
    }
    /**
     * The observer is created once and registered for both content URIs, descendants included. Its
     * Handler is created on the calling thread, the UI thread here, so onChange runs there and can
     * restart loaders.
     */
    private void registerMediaObserver(){
        if(mediaObserver==null) {
            // Reload on changes to the MediaToTripPerson and Media tables
            mediaObserver = new ContentObserver(new Handler()) {
                @Override
                public void onChange(boolean selfChange, Uri uri) {
                    super.onChange(selfChange, uri);
                    // The link-table URI is checked first. A change there reloads the link record,
                    // while a change to the media table reloads media, which then chains into the
                    // link loader.
                    if(uri.toString().contains(MediaToTripPersonColumns.contentUri.toString())) {
                        try{
                            Logger.debug("***> Observer", selfChange + "|" + uri.toString());
                            // Wrapped in a try so that a change arriving while the LoaderManager
                            // cannot be used only logs a stack trace.
                            getLoaderManager().restartLoader(2, null, mediaToTripPersonCallbacks);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }else if(uri.toString().contains(MediaColumns.contentUri.toString())){
                        try {
                            Logger.debug("***> Observer", selfChange + "|" + uri.toString());
                            getLoaderManager().restartLoader(14, null, mediaCallbacks);
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                }
            };
            if(getContext()!=null) {
                getContext().getContentResolver().registerContentObserver(MediaToTripPersonColumns.contentUri, true, mediaObserver);
                getContext().getContentResolver().registerContentObserver(MediaColumns.contentUri, true, mediaObserver);
            }
        }
    }
    /**
     * Finds the image and title views and sets up the nearby grid. The column count comes from a
     * resource, and every cell spans one column.
     */
    private void initViews(){
        sketchImage = (ImageView)container.findViewById(R.id.sketch);
        titleContainer=(FrameLayout)container.findViewById(R.id.title_container);
        ViewUtils.setTextById(container,R.id.nearby_header,activity.getString(R.string.content_nearby_media));
        ViewUtils.setTextById(container,R.id.nearby_note,activity.getString(R.string.content_nearby_media_note));
        nearbyAdapter=new NearbyMediaAdapter();
        nearbyAdapter.setOnItemClickListener(nearbyItemClickListener);
        RecyclerView nearbyList=(RecyclerView)container.findViewById(R.id.nearby_list);
        nearbyList.setNestedScrollingEnabled(false);
        nearbyList.setHasFixedSize(true);

        GridLayoutManager layoutManager=new GridLayoutManager(activity, activity.getResources().getInteger(R.integer.nearby_media_per_row));
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return 1;
            }
        });
        nearbyList.setLayoutManager(layoutManager);
        nearbyList.setAdapter(nearbyAdapter);
    }
    /**
     * The delete runs only on OK. The checkbox from the dialog's custom view decides whether the
     * files are removed as well.
     */
    private void showDeleteDialog(){
        MaterialDialog.SingleButtonCallback confirmCallback =new MaterialDialog.SingleButtonCallback(){
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                deleteSketch();
            }
        };
        deleteDialog = DialogHelper.showDialog(activity,R.layout.dialog_media_delete,R.string.dialog_ok,R.string.dialog_cancel,false,confirmCallback,null);
        if(deleteDialog.getCustomView()!=null){
            confirmDeleteCheckBox=(CheckBox)deleteDialog.getCustomView().findViewById(R.id.confirm_delete_check_box);
            ViewUtils.setCheckBoxText(confirmDeleteCheckBox,activity.getString(R.string.dialog_confirm_delete_sd_card, activity.getString(R.string.content_sketch)));
        }
        deleteDialog.show();
    }
    /**
     * Builds the edit dialog, binds the path spinner, then fills each field from media and lets
     * any non-empty saved text from an earlier instance overwrite it. Where there is no saved
     * text, a hint is set instead.
     */
    private void showEditDialog(){
        MaterialDialog.SingleButtonCallback confirmCallback  =new MaterialDialog.SingleButtonCallback(){
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                saveEdits();
            }
        };

        editDialog =DialogHelper.showDialog(activity,R.string.dialog_edit_sketch,-1,R.layout.dialog_media_edit,R.string.dialog_save,R.string.dialog_cancel,-1,false,confirmCallback,null,null);
        if(editDialog.getCustomView()!=null){
            ViewUtils.setTextById(editDialog.getCustomView(),R.id.title_header,activity.getString(R.string.content_media_title));
            ViewUtils.setTextById(editDialog.getCustomView(),R.id.description_header,activity.getString(R.string.content_description));
            ViewUtils.setTextById(editDialog.getCustomView(),R.id.location_header,activity.getString(R.string.content_location));
            ViewUtils.setTextById(editDialog.getCustomView(),R.id.path_header,activity.getString(R.string.content_path));
            setupPathSpinner(editDialog.getCustomView());
            editTitle = (EditText)editDialog.getCustomView().findViewById(R.id.edit_media_title);
            editDescription = (EditText)editDialog.getCustomView().findViewById(R.id.edit_media_description);
            editPlacename = (EditText)editDialog.getCustomView().findViewById(R.id.edit_placename);
            ViewUtils.setEditText(editTitle,media.getMediaTitle());
            ViewUtils.setEditText(editDescription,media.getMediaDesc());
            ViewUtils.setEditText(editPlacename, media.getPlacename());
            if(!TextUtils.isEmpty(savedEditTitle)){
                ViewUtils.setEditText(editTitle, savedEditTitle);
            }else{
                ViewUtils.setEditHint(editTitle,activity.getString(R.string.content_untitled_hint));
            }
            if(!TextUtils.isEmpty(savedEditDescription)){
                ViewUtils.setEditText(editDescription, savedEditDescription);
            }else{
                ViewUtils.setEditHint(editDescription,activity.getString(R.string.content_media_desc_hint));
            }
            if(!TextUtils.isEmpty(savedEditPlacename)){
                ViewUtils.setEditText(editPlacename, savedEditPlacename);
            }else{
                ViewUtils.setEditHint(editPlacename,activity.getString(R.string.content_location_hint));
            }
        }
        editDialog.show();
    }
    /**
     * Lists each person in nearbyMedia and preselects rows whose media guid is in
     * sharedMediaGuids. Because sharedMediaGuids is built from this same list, every row with a
     * non-empty media guid is preselected. Nothing opens when the list is empty.
     */
    private void showShareDialog() {
        if(nearbyMedia ==null || nearbyMedia.isEmpty()){
            Toast.makeText(activity,activity.getString(R.string.toast_error_no_travelers),Toast.LENGTH_LONG).show();
            return;
        }
        String[] listItems = new String[nearbyMedia.size()];
        int position=0;
        boolean savedInstance=false;
        selectedSharePositions=new Integer[0];

        if(sharedMediaGuids!=null && sharedMediaGuids.length>0){
            // The array is sized to the guid count, or to the row count when there are no guids.
            // For example, with no guids and three rows it holds three nulls, savedInstance stays
            // false, and no preselection is passed.
            selectedSharePositions=new Integer[sharedMediaGuids.length];
        } else if (nearbyMedia!=null && !nearbyMedia.isEmpty()) {
            selectedSharePositions=new Integer[nearbyMedia.size()];
        }

        for(int q=0;q<nearbyMedia.size();q++){
            listItems[q]= FormatUtils.formatPersonName(nearbyMedia.get(q).tripToPerson.person,false,false);
            if(sharedMediaGuids!=null && sharedMediaGuids.length>0 && Arrays.asList(sharedMediaGuids).contains(nearbyMedia.get(q).getMediaGuid())){
                selectedSharePositions[position++]=q;
                savedInstance=true;
            }
        }
        final MaterialDialog.ListCallbackMultiChoice selectCallback= new MaterialDialog.ListCallbackMultiChoice(){
            @Override
            public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {
                // Each change of selection replaces the stored indexes with the dialog's current
                // ones, and returning true keeps the change.
                selectedSharePositions=which;
                return true;
            }
        };

        final MaterialDialog.SingleButtonCallback confirmCallback  =new MaterialDialog.SingleButtonCallback(){
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                // Builds a new traveler-type link with a fresh guid for each non-null index,
                // copying that row's trip-to-person and user guids; null slots are skipped.
                List<MediaToTripPerson>insert=new ArrayList<>();
                MediaToTripPerson person;
                for(Integer index : selectedSharePositions) {
                    if(index!=null) {
                        person = new MediaToTripPerson();
                        person.setEnteredDate(DateTimeUtils.currentUtcMillis());
                        person.setMediaGuid(mediaGuid);
                        person.setMediaToTripPersonGuid(UUID.randomUUID().toString());
                        person.setTripToPersonGuid(nearbyMedia.get(index).tripToPerson.getTripToPersonGuid());
                        person.tripToPerson.setUserGuid(nearbyMedia.get(index).tripToPerson.getUserGuid());
                        person.setTypeId(AppConstants.ResourceType.TRAVELER.getValue());
                        person.setUploadToSQL(true);
                        insert.add(person);
                    }
                }
                // The task replaces the existing traveler links with this list and reports back
                // through showShareResult.
                new ShareMediaTask(SketchViewFragment.this ,selectedMediaToTripPerson,insert, tripGuid, mediaGuid).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        };

        // Preselection is passed only when at least one row matched.
        shareDialog = DialogHelper.showListDialog(activity,R.string.dialog_share_travelers,-1,listItems,savedInstance?selectedSharePositions:null,selectCallback,confirmCallback,null);
        shareDialog.show();
    }
    /**
     * Opens the media screen at the tapped position. It passes the current media guid and type and
     * the bounding box so the same nearby set can be loaded there.
     */
    private NearbyMediaAdapter.OnItemClickListener nearbyItemClickListener =new NearbyMediaAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            Intent nearbyIntent= TravelerIntents.createActivityIntent(activity, MediaActivity.class);
            nearbyIntent.putExtra("edu.evralix.android.apps.traveler.extra.ACTION", AppConstants.Action.LOAD_MEDIA);
            nearbyIntent.putExtra("edu.evralix.android.apps.traveler.extra.MEDIA_GUID",mediaGuid);
            nearbyIntent.putExtra("edu.evralix.android.apps.traveler.extra.MEDIA_POSITION",position);
            nearbyIntent.putExtra("edu.evralix.android.apps.traveler.extra.MEDIA_TYPE_ID",media.getMediaTypeId());
            nearbyIntent.putExtra("edu.evralix.android.apps.traveler.extra.LATITUDE_BOTTOM",latitudeBottom);
            nearbyIntent.putExtra("edu.evralix.android.apps.traveler.extra.LATITUDE_TOP",latitudeTop);
            nearbyIntent.putExtra("edu.evralix.android.apps.traveler.extra.LONGITUDE_BOTTOM",longitudeBottom);
            nearbyIntent.putExtra("edu.evralix.android.apps.traveler.extra.LONGITUDE_TOP",longitudeTop);
            nearbyIntent.putExtra("edu.evralix.android.apps.traveler.extra.SOURCE", AppConstants.ScreenId.MediaActivity );
            activity.startActivity(nearbyIntent);
        }
    };
    /**
     * Loads the sketch by mediaGuid, and a null result keeps the previous media. Each delivery
     * then starts the link loader, whose completion calls refreshMedia, which reads media.
     */
    private LoaderManager.LoaderCallbacks<Media> mediaCallbacks=new LoaderManager.LoaderCallbacks<Media>() {
        @Override
        public Loader<Media> onCreateLoader(int id, Bundle args) {
            return new MediaLoaders.MediaFlagLoader(activity,contentStore,mediaGuid,false);
        }

        @Override
        public void onLoadFinished(Loader<Media> loader, Media object) {
            if (object != null) {
                media = object;
            }
            getLoaderManager().initLoader(2, null, mediaToTripPersonCallbacks);
        }

        @Override
        public void onLoaderReset(Loader<Media> loader) {

        }
    };
    /**
     * A null trip leaves the previous one in place. Its start date is read when the purchase
     * screen is opened.
     */
    private LoaderManager.LoaderCallbacks<Trip> tripCallbacks=new LoaderManager.LoaderCallbacks<Trip>() {
        @Override
        public Loader<Trip> onCreateLoader(int id, Bundle args) {
            return new TripLoaders.TripLoader(activity,contentStore,tripGuid,false);
        }

        @Override
        public void onLoadFinished(Loader<Trip> loader, Trip object) {
            if(object!=null) {
                trip =object;
            }
        }

        @Override
        public void onLoaderReset(Loader<Trip> loader) {
        }
    };
    /**
     * Queries media inside the bounding box set by the link callback, passing the current guid. An
     * empty result shows the empty-list message but leaves any earlier adapter contents.
     */
    private LoaderManager.LoaderCallbacks<List<MediaToTripPerson>>nearbyMediaCallbacks=new LoaderManager.LoaderCallbacks<List<MediaToTripPerson>>() {
        @Override
        public Loader<List<MediaToTripPerson>> onCreateLoader(int id, Bundle args) {
            return new MediaLoaders2.MediaQueryLoader(activity,contentStore,login.getUserGuid(),tripGuid, latitudeBottom, latitudeTop, longitudeBottom, longitudeTop, mediaGuid);
        }

        @Override
        public void onLoadFinished(Loader<List<MediaToTripPerson>> loader, List<MediaToTripPerson> object) {
            if(object!=null && !object.isEmpty()){
                nearbyAdapter.setMedia(object);
            }else{
                ViewUtils.setTextById(container, R.id.empty_nearby_list_message,activity.getString(R.string.empty_nearby_list_message));
            }
        }

        @Override
        public void onLoaderReset(Loader<List<MediaToTripPerson>> loader) {
            nearbyAdapter.clear();
        }
    };
    /**
     * Loads this user's link for mediaGuid; its media coordinates define the nearby box.
     */
    private LoaderManager.LoaderCallbacks<MediaToTripPerson>mediaToTripPersonCallbacks=new LoaderManager.LoaderCallbacks<MediaToTripPerson>() {
        @Override
        public Loader<MediaToTripPerson> onCreateLoader(int id, Bundle args) {
            return new MediaLoaders2.MediaByIdLoader(activity,contentStore,login.getUserGuid(),mediaGuid);
        }

        @Override
        public void onLoadFinished(Loader<MediaToTripPerson> loader, MediaToTripPerson object) {
            if (object != null) {
                selectedMediaToTripPerson = object;
                // Loader 9 fetches the sharing list that the share dialog reads.
                getLoaderManager().initLoader(9,null,sharedTravelersCallbacks);
                // Built only so that isValidLocation can check the coordinates; the provider name
                // is just a label.
                Location loc =new Location("media");
                loc.setLongitude(selectedMediaToTripPerson.media.getLongitude());
                loc.setLatitude(selectedMediaToTripPerson.media.getLatitude());
                if(LocationUtils.isValidLocation(loc)) {
                    // Bounding box of 50 around the media location
                    double latLength = LocationUtils.metersToDegrees(false, loc.getLatitude(), 50.0);
                    double lngLength = LocationUtils.metersToDegrees(true, loc.getLatitude(), 50.0);
                    // The nearby loader and the nearby click intent both read these edges. For
                    // example, at latitude 40.0 a latLength of 0.00045 gives a south edge of
                    // 39.99955 and a north edge of 40.00045.
                    latitudeBottom = loc.getLatitude() - latLength;
                    latitudeTop = loc.getLatitude() + latLength;
                    longitudeBottom = loc.getLongitude() - lngLength;
                    longitudeTop = loc.getLongitude() + lngLength;
                    getLoaderManager().initLoader(20, null, nearbyMediaCallbacks);
                }
            }
            // Called whether or not a record was found; refreshMedia shows an error toast while no
            // link record exists.
            refreshMedia();
        }

        @Override
        public void onLoaderReset(Loader<MediaToTripPerson> loader) {
        }
    };
    /**
     * Loads the trip's tracks for this user, records the guid of the track whose id equals
     * trackId, and puts a blank "not assigned" item at index 0.
     */
    private LoaderManager.LoaderCallbacks<List<Track>> trackCallbacks =new LoaderManager.LoaderCallbacks<List<Track>>() {
        @Override
        public Loader<List<Track>> onCreateLoader(int id, Bundle args) {
            return new TrackLoaders.TrackSearchLoader(activity,contentStore,tripGuid,login.getUserGuid());
        }

        @Override
        public void onLoadFinished(Loader<List<Track>> loader, List<Track> object) {
            Track spinnerBlankItem=new Track();
            spinnerBlankItem.setId(-1L);
            spinnerBlankItem.setTrackName(activity.getString(R.string.content_path_not_assigned));
            if(object!=null && !object.isEmpty()){
                for(Track track : object){
                    // Stops at the first match; with no match, currentTrackGuid keeps its earlier
                    // value.
                    if(track.getId()==trackId){
                        currentTrackGuid=track.getTrackGuid();
                        break;
                    }
                }
                // Empty or null results keep the previous list.
                tracks = object;
            }
            if(tracks ==null || tracks.isEmpty()){
                tracks=new ArrayList<>();
            }
            // Index 0 is checked so that a redelivered list already starting with the blank item
            // (id -1) does not get a second one. An empty list gets none, which makes
            // setupPathSpinner return early.
            if(!tracks.isEmpty() && tracks.get(0).getId()!=-1L) {
                tracks.add(0, spinnerBlankItem);
            }
        }

        @Override
        public void onLoaderReset(Loader<List<Track>> loader) {
        }
    };
    /**
     * Loads the links of this media to other travelers. An empty or null result keeps the previous
     * nearbyMedia and guid array.
     */
    private LoaderManager.LoaderCallbacks<List<MediaToTripPerson>>sharedTravelersCallbacks=new LoaderManager.LoaderCallbacks<List<MediaToTripPerson>>() {
        @Override
        public Loader<List<MediaToTripPerson>> onCreateLoader(int id, Bundle args) {
            return new MediaLoaders2.MediaQueryLoader(activity,contentStore,login.getUserGuid(),tripGuid,mediaGuid);
        }

        @Override
        public void onLoadFinished(Loader<List<MediaToTripPerson>> loader, List<MediaToTripPerson> object) {
            if(object!=null && !object.isEmpty()){
                 nearbyMedia=object;
                 collectSharedMediaGuids();
            }
        }
        @Override
        public void onLoaderReset(Loader<List<MediaToTripPerson>> loader) {
        }
    };
    /**
     * Runs on the UI thread after the delete thread ends. On success the listener gets the source
     * screen and trackId so the host can move off this sketch. The progress dialog is closed
     * either way.
     */
    private final Runnable deleteFinishedRunnable=new Runnable() {
        @Override
        public void run() {
            if(deleteFailed){
                Toast.makeText(activity,activity.getString(R.string.toast_error_deleting_sketch),Toast.LENGTH_LONG).show();
            }else {
                Toast.makeText(activity,activity.getString(R.string.toast_status_delete_sketch),Toast.LENGTH_LONG).show();
                mediaListener.onMediaSelected(source,trackId);
            }
            if(progressDialog!=null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    };
}
