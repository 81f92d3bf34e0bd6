/*
 * Lists the travelers on the trip whose GUID is stored in preferences and lets the trip owner
 * invite more. Two loaders run: id 11 loads the current user's TripToPerson record, which decides
 * whether the invite button shows, and id 9 loads the traveler list shown through travelerAdapter.
 * When the owner taps invite, a record still flagged for upload is first pushed on a background
 * thread, trip then trip-to-person, and then inviteRunnable, run on the UI thread, dismisses the
 * sync dialog and opens the invitation screen. An already uploaded record opens that screen
 * directly when the device is online. uploadFailed carries the outcome from the worker thread to
 * inviteRunnable.
 */
package edu.evralix.android.apps.traveler.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.tonicartos.superslim.LayoutManager;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.api.TripPersonUploader;
import edu.evralix.android.apps.traveler.api.TripUploader;
import edu.evralix.android.apps.traveler.content.loaders.TravelerLoaders;
import edu.evralix.android.apps.traveler.objects.Trip;
import edu.evralix.android.apps.traveler.objects.TripToPerson;
import edu.evralix.android.apps.traveler.ui.base.BaseActivity;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.DateTimeUtils;
import edu.evralix.android.apps.traveler.util.DialogHelper;
import edu.evralix.android.apps.traveler.util.PreferenceUtils;
import edu.evralix.android.apps.traveler.util.SystemUtils;
import edu.evralix.android.apps.traveler.util.TravelerIntents;
import edu.evralix.android.apps.traveler.util.adapters.TravelerListAdapter;

import java.util.List;

public class TravelerListActivity extends BaseActivity
{

    /**
     * Progress dialog shown during the upload; dismissed by inviteRunnable or, if still showing,
     * in onDestroy.
     */
    private MaterialDialog    syncDialog   = null;
    private String    tripGuid;
    private TripToPerson    tripToPerson;
    /**
     * Written by the upload thread and read by inviteRunnable, which runOnUiThread starts only
     * after the writes are done.
     */
    private boolean         uploadFailed = false;
    private TravelerListAdapter travelerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Whether this is a floating window, and its size, are decided before super.onCreate and
        // setContentView.
        floatingWindow = isFloatingWindow();
        if (floatingWindow)
        {
            setDialogSize(R.dimen.floating_edit_window_width);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_traveler_list);

        tripGuid = PreferenceUtils.getStringPreference(activity, "pref_trip_guid", "");

        verifyPurchase();
        setupTravelerList();
        // Loaders start only after setupTravelerList has created travelerAdapter, because the
        // travelers callbacks write to it.
        checkServerPurchase();
    }

    @Override
    public void onActivityResult(int requestCode, final int resultCode, final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result other than RESULT_OK, including a cancel, shows the error toast; the request
        // code is not checked, so results of any request end up here.
        if (resultCode == RESULT_OK)
        {
            Toast.makeText(activity, R.string.toast_status_invite_travelers, Toast.LENGTH_LONG).show();
        }
        else
        {
            Toast.makeText(activity, R.string.toast_error_inviting_travelers, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onDestroy()
    {
        // Dismissed here so the dialog window is not left attached to an activity being destroyed.
        if (syncDialog != null && syncDialog.isShowing())
        {
            syncDialog.dismiss();
        }

        super.onDestroy();
    }

    private void checkServerPurchase()
    {
        getSupportLoaderManager().initLoader(11, null, tripToPersonLoaderCallbacks);
        getSupportLoaderManager().initLoader(9, null, travelersLoaderCallbacks);
    }

    private void setupInviteButton()
    {
        FloatingActionButton inviteButton = (FloatingActionButton) findViewById(R.id.fab_invite_traveler);
        if (inviteButton != null)
        {
            // Hidden first, so only an owner record turns it on and a non-owner record leaves it
            // gone.
            inviteButton.setVisibility(View.GONE);
            if (tripToPerson.getTypeId() == AppConstants.ResourceType.OWNER.getValue())
            {
                inviteButton.setVisibility(View.VISIBLE);
                inviteButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The flag is cleared only after a successful upload, so true means the
                        // trip data is not yet on the server and must be uploaded before the
                        // invite.
                        if (tripToPerson.getUploadToSQL())
                        {
                            uploadAndInvite(tripToPerson);
                        }
                        else if(SystemUtils.isNetworkConnected(activity))
                        {
                            Intent intent = TravelerIntents.createTripInvitationIntent(activity, tripToPerson.trip.getTripGuid(), tripToPerson.getTripToPersonGuid(), tripToPerson.trip.getTripName());
                            // Request code 120; the outcome comes back through onActivityResult as
                            // a toast.
                            startActivityForResult(intent, 120);
                        }
                        else
                        {
                            Toast.makeText(activity, R.string.toast_error_not_online_invite_travelers, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }
    }

    @SuppressLint("NewApi")
    private void verifyPurchase()
    {
        final Toolbar toolbar = initToolbar();
        toolbar.setBackgroundColor(ContextCompat.getColor(activity, R.color.background_toolbar));
        toolbar.setNavigationIcon(floatingWindow ? R.drawable.ic_action_clear : R.drawable.ic_action_up);

        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                TravelerListActivity.this.finish();
            }
        });

        toolbar.post(new Runnable()
        {
            @Override
            public void run()
            {
                toolbar.setTitle("");

                TextView toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
                // Falls back to the app name when pref_title is empty.
                toolbarTitle.setText(TextUtils.isEmpty(PreferenceUtils.getStringPreference(activity, "pref_title", "")) ? activity.getString(R.string.app_name) : PreferenceUtils.getStringPreference(activity, "pref_title", ""));
            }
        });
    }

    private void setupTravelerList()
    {
        // The adapter's per-row count comes from an integer resource, so it can vary by device
        // configuration.
        travelerAdapter = new TravelerListAdapter(activity.getResources().getInteger(R.integer.travelers_per_row));

        RecyclerView listView = (RecyclerView) findViewById(R.id.traveler_list);
        if (listView != null)
        {
            listView.setHasFixedSize(true);
            final LayoutManager layoutManager = new LayoutManager(activity);
            listView.setLayoutManager(layoutManager);

            listView.setAdapter(travelerAdapter);
        }
    }

    private LoaderManager.LoaderCallbacks<TripToPerson> tripToPersonLoaderCallbacks = new LoaderManager.LoaderCallbacks<TripToPerson>()
    {
        @Override
        public Loader<TripToPerson> onCreateLoader(int id, Bundle args)
        {
            return new TravelerLoaders.TripToPersonLoader(activity, contentStore, login.getUserGuid(), tripGuid, false);
        }

        @Override
        public void onLoadFinished(Loader<TripToPerson> loader, TripToPerson data)
        {
            // A null result is ignored, so setupInviteButton only ever runs with a non-null
            // tripToPerson.
            if (data != null)
            {
                tripToPerson = data;
                setupInviteButton();
            }
        }

        @Override
        public void onLoaderReset(Loader<TripToPerson> loader)
        {
        }
    };

    private LoaderManager.LoaderCallbacks<List<TripToPerson>> travelersLoaderCallbacks = new LoaderManager.LoaderCallbacks<List<TripToPerson>>()
    {
        @Override
        public Loader<List<TripToPerson>> onCreateLoader(int id, Bundle args)
        {
            return new TravelerLoaders.TripToPersonListLoader(activity, contentStore, login.getUserGuid(), tripGuid);
        }

        @Override
        public void onLoadFinished(Loader<List<TripToPerson>> loader, List<TripToPerson> data)
        {
            // An empty or null list leaves the current rows; only a loader reset clears the
            // adapter.
            if (data != null && !data.isEmpty())
            {
                travelerAdapter.setTrips(data);
            }
        }

        @Override
        public void onLoaderReset(Loader<List<TripToPerson>> loader)
        {
            travelerAdapter.clear();
        }
    };

    private void uploadAndInvite(final TripToPerson tripToPerson)
    {
        // Shown before the worker starts and dismissed by inviteRunnable, which runs on every path
        // out of the worker.
        syncDialog = DialogHelper.showConfirmDialog(this, -1, R.string.dialog_syncing_data, false);
        syncDialog.show();

        final Runnable uploadRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // A trip missing from the local store counts as an upload failure.
                    Trip trip = contentStore.getTripByGuid(tripToPerson.getTripGuid(), false);
                    if (trip != null)
                    {
                        okhttp3.OkHttpClient client = new okhttp3.OkHttpClient();

                        // Upload Trip
                        uploadFailed = TripUploader.uploadTrip(client, login.getLoginGuid(), trip, isBsuUser);
                        if (!uploadFailed)
                        {
                            // Clearing the upload flag and stamping the time records that the trip
                            // is now on the server.
                            trip.setUploadToSQL(false);
                            trip.setUpdatedDate(DateTimeUtils.currentUtcMillis());
                            contentStore.updateTrip(trip, true);

                            // Upload Trip to Person
                            uploadFailed = TripPersonUploader.uploadTripToPerson(client, login.getLoginGuid(), tripToPerson, isBsuUser);
                            if (!uploadFailed)
                            {
                                // Saving the cleared flag means a later tap skips the upload and
                                // opens the invitation directly.
                                tripToPerson.setUploadToSQL(false);
                                tripToPerson.setUpdatedDate(DateTimeUtils.currentUtcMillis());
                                contentStore.updateTripToPerson(tripToPerson);
                            }
                        }
                    }
                    else
                    {
                        uploadFailed = true;
                    }
                }
                catch (Exception e)
                {
                    // Any exception, network or store, is reported as a failed invite.
                    uploadFailed = true;
                    e.printStackTrace();
                }
                finally
                {
                    // In finally so the dialog is dismissed and the user gets a result on success,
                    // failure and exception alike.
                    activity.runOnUiThread(inviteRunnable);
                }
            }
        };

        // Network calls run on a separate thread because Android disallows them on the main
        // thread.
        Thread uploadThread = new Thread(null, uploadRunnable, "uploadTrip");
        uploadThread.start();
    }

    private final Runnable inviteRunnable = new Runnable()
    {
        public void run()
        {
            if (syncDialog != null && syncDialog.isShowing())
            {
                syncDialog.dismiss();
            }

            // On failure the invitation screen is not opened; the upload flags stay set, so the
            // next tap tries the upload again.
            if (uploadFailed)
            {
                Toast.makeText(activity, R.string.toast_error_inviting_travelers, Toast.LENGTH_LONG).show();
            }
            else
            {
                // Reads the tripToPerson field, which holds the same record the click handler
                // passed to uploadAndInvite.
                Intent intent = TravelerIntents.createTripInvitationIntent(activity, tripToPerson.trip.getTripGuid(), tripToPerson.getTripToPersonGuid(),
                                                                       tripToPerson.trip.getTripName());
                startActivityForResult(intent, 120);
            }
        }
    };

}
