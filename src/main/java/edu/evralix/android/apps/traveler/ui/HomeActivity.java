/*
 * Acts as the launch screen: it checks sign-in, prepares local data, then sends the user to a
 * start screen and finishes itself. onCreate either hands off to login or starts device
 * registration, token registration and a background read of the signed-in person. That result is
 * posted back as accountCheckedRunnable, which chooses login, logout or continuing. Continuing
 * passes through the storage permission check to routeToStart, which on first use downloads trip
 * and trip-member records on a worker thread and then reaches openHomeSection through
 * dataLoadedRunnable. Static AsyncTask classes handle token registration, search indexing, person
 * refresh and stylus support lookup, each holding its context only weakly.
 */
package edu.evralix.android.apps.traveler.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.api.DeviceLookup;
import edu.evralix.android.apps.traveler.api.GcmRegistrar;
import edu.evralix.android.apps.traveler.api.PersonService;
import edu.evralix.android.apps.traveler.api.TripPersonUploader;
import edu.evralix.android.apps.traveler.content.ContentQueries;
import edu.evralix.android.apps.traveler.content.loaders.DeviceLoaders;
import edu.evralix.android.apps.traveler.objects.Device;
import edu.evralix.android.apps.traveler.objects.LocalSync;
import edu.evralix.android.apps.traveler.objects.Media;
import edu.evralix.android.apps.traveler.objects.Person;
import edu.evralix.android.apps.traveler.objects.PersonDevice;
import edu.evralix.android.apps.traveler.objects.PersonToPurchase;
import edu.evralix.android.apps.traveler.objects.Search;
import edu.evralix.android.apps.traveler.objects.Sync;
import edu.evralix.android.apps.traveler.objects.Track;
import edu.evralix.android.apps.traveler.objects.Trip;
import edu.evralix.android.apps.traveler.objects.TripToPerson;
import edu.evralix.android.apps.traveler.services.SyncDataService;
import edu.evralix.android.apps.traveler.ui.base.BaseActivity;
import edu.evralix.android.apps.traveler.ui.phone.TripActivity;
import edu.evralix.android.apps.traveler.ui.tablet.TripMultiPaneActivity;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.DateTimeUtils;
import edu.evralix.android.apps.traveler.util.DialogHelper;
import edu.evralix.android.apps.traveler.util.FileUtils;
import edu.evralix.android.apps.traveler.util.LoginProvider;
import edu.evralix.android.apps.traveler.util.Permissions;
import edu.evralix.android.apps.traveler.util.PreferenceUtils;
import edu.evralix.android.apps.traveler.util.SettingsPrefs;
import edu.evralix.android.apps.traveler.util.SystemUtils;
import edu.evralix.android.apps.traveler.util.TravelerIntents;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.UUID;

import okhttp3.OkHttpClient;

/**
 * Uses activity, contentStore, login, deviceGuid, isBsuUser, hasPurchases and device, inherited
 * from BaseActivity, as the shared state that the runnables, loader callbacks and download code
 * read and write.
 */
public class HomeActivity extends BaseActivity
{
    /**
     * Written by the checkAccount worker thread and read only after that thread posts
     * accountCheckedRunnable to the UI thread. It stays null when no person record is found or the
     * lookup throws, and that sends the user to login.
     */
    private Person currentPerson;
    /**
     * Created only by downloadTripData and null otherwise, so both dismiss sites test for null
     * before calling isShowing.
     */
    private com.afollestad.materialdialogs.MaterialDialog progressDialog = null;
    /**
     * Set to true by the download thread when syncTrips throws, and read by dataLoadedRunnable to
     * choose between an error toast and stamping pref_sql_check.
     */
    private boolean sqlLoadFailed = false;
    /**
     * Runs on the UI thread once checkAccount's worker finishes, whether or not the person lookup
     * succeeded, and decides between going on into the app and returning to the account screen.
     */
    private final Runnable accountCheckedRunnable = new Runnable()
    {

        @Override
        public void run()
        {
            try
            {
                if(currentPerson != null)
                {
                    // The person refresh runs only when online, and it starts before the account
                    // id check below, so it also runs when the user is about to be logged out.
                    if(SystemUtils.isNetworkConnected(activity))
                    {
                        new BsuUserSyncTask(activity.getApplicationContext(),
                                contentStore,
                                currentPerson
                        ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                    }

                    // Logout needs both conditions: a person with no Google account id is logged
                    // out only while online, and offline falls through to the normal path.
                    if(TextUtils.isEmpty(currentPerson.getGoogleAccountId()) && SystemUtils.isNetworkConnected(activity))
                    {
                        Intent intent = TravelerIntents.createActivityIntent(activity, AccountActivity.class);
                        intent.putExtra("edu.evralix.android.apps.traveler.extra.ACTION", AppConstants.Action.LOGOUT);
                        activity.startActivity(intent);
                        activity.finish();
                    }
                    else
                    {
                        AsyncTask.Status status = SyncDataService.getSyncStatus();
                        boolean hasLoadedSearch = SettingsPrefs.getBooleanSetting(activity, R.string.initial_search_load_key, false);
                        // The search index is built once per install. SearchIndexTask sets
                        // initial_search_load_key only after indexing finishes without an
                        // exception, and it is started only when SyncDataService reports FINISHED;
                        // any other status leaves it for a later launch.
                        if(!hasLoadedSearch)
                        {
                            if(status == AsyncTask.Status.FINISHED)
                            {
                                // The task gets the application context and the login's user GUID,
                                // so the indexing work is not tied to this activity instance.
                                new SearchIndexTask(activity.getApplicationContext(), contentStore, login.getUserGuid()
                                ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                            }
                        }

                        // Any non-empty purchase list for the user sets hasPurchases to true; a
                        // null or empty list leaves the flag as it was.
                        List<PersonToPurchase> purchases = contentStore.listPersonPurchases(login.getUserGuid());
                        if(purchases != null && !purchases.isEmpty())
                        {
                            hasPurchases = true;
                        }

                        // From API 23 onward storage access has to be granted at runtime, so
                        // routing waits for checkPermissions; earlier versions route at once.
                        if(SystemUtils.isSdkAtLeast23())
                        {
                            checkPermissions();
                        }
                        else
                        {
                            routeToStart();
                        }

                        // Both jobs are scheduled on every continuing launch. Routing above can
                        // still be pending at this point, because a permission prompt or a
                        // download finishes later.
                        TravelerIntents.scheduleNotificationService(activity);
                        TravelerIntents.scheduleRemoveTempFiles(activity);
                    }
                }
                else
                {
                    // No local person record: clear the saved account and send the user to log in.
                    SettingsPrefs.setStringSetting(activity, R.string.google_account_key, "");
                    // Clearing login_done makes the next onCreate take the login branch even when
                    // LoginProvider still reports a signed-in user.
                    PreferenceUtils.setBooleanPreference(activity, "login_done", false);
                    Intent intent = TravelerIntents.createActivityIntent(activity, AccountActivity.class);
                    intent.putExtra("edu.evralix.android.apps.traveler.extra.ACTION", AppConstants.Action.LOGIN);
                    activity.startActivity(intent);
                    activity.finish();
                }
            }
            catch (Exception e)
            {
                // Any exception in the steps above falls back to the same reset as a missing
                // person: the saved account and login_done are cleared, and AccountActivity opens
                // with the LOGIN action.
                SettingsPrefs.setStringSetting(activity, R.string.google_account_key, "");
                PreferenceUtils.setBooleanPreference(activity, "login_done", false);
                Intent intent = TravelerIntents.createActivityIntent(activity, AccountActivity.class);
                intent.putExtra("edu.evralix.android.apps.traveler.extra.ACTION", AppConstants.Action.LOGIN);
                activity.startActivity(intent);
                activity.finish();
                e.printStackTrace();
            }
        }
    };

    /**
     * Posted to the UI thread from the download thread's finally block, so it runs after both
     * successful and failed syncs.
     */
    private final Runnable dataLoadedRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // After a failure pref_sql_check keeps its old value. With the default of 0,
            // routeToStart tries the download again on the next launch that has a network.
            if(sqlLoadFailed)
            {
                Toast.makeText(activity, activity.getString(R.string.toast_error_sql_load), Toast.LENGTH_LONG).show();
            }
            else
            {
                // A nonzero timestamp here makes routeToStart skip the download and open the home
                // section directly on every later launch.
                PreferenceUtils.setLongPreference(activity, "pref_sql_check", DateTimeUtils.currentUtcMillis());
            }

            if(progressDialog != null)
            {
                if(progressDialog.isShowing())
                {
                    progressDialog.dismiss();
                }
            }

            // The home section opens even after a failed download, so the user reaches the app
            // with whatever data is already stored.
            openHomeSection();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        View content = findViewById(R.id.home_root);
        if (content != null)
        {
            content.setVisibility(View.VISIBLE);
        }

        // A device GUID is generated and saved only when none is stored. The device loader can
        // later replace it with the GUID of the registered record.
        String personDeviceGuid = SettingsPrefs.getStringSetting(activity, R.string.person_device_guid_key, "");
        if(TextUtils.isEmpty(personDeviceGuid))
        {
            deviceGuid = UUID.randomUUID().toString();
            SettingsPrefs.setStringSetting(activity, R.string.person_device_guid_key, deviceGuid);
        }

        // Both must hold: LoginProvider reports a signed-in user, and login_done is true. The
        // account checks in accountCheckedRunnable clear login_done to force a fresh login.
        if(!LoginProvider.isSignedIn(this) || !PreferenceUtils.getBooleanPreference(activity, "login_done", false))
        {
            LoginProvider.startLogin(this, getIntent());
            activity.finish();
        }
        else
        {
            // Four independent jobs start here: the stylus support lookup, the device registration
            // loader, Firebase token registration and the account check. Only the account check
            // leads on to routing.
            new SPenCheckTask(activity.getApplicationContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            initDeviceLoader();
            // The success listener is registered with the activity, so it is scoped to this
            // activity's lifecycle instead of outliving it.
            FirebaseInstanceId.getInstance().getInstanceId().
                    addOnSuccessListener(activity, new OnSuccessListener()
                    {
                        @Override
                        public void onSuccess(Object o)
                        {
                            // The raw listener type receives an Object, so it is cast to the
                            // InstanceIdResult that getInstanceId produces.
                            InstanceIdResult instanceIdResult = (InstanceIdResult)o;
                            handleToken(instanceIdResult);
                        }

                        public void handleToken(InstanceIdResult instanceIdResult)
                        {
                            new RegisterTokenTask(activity, instanceIdResult.getToken()
                            ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                        }
                    });
            checkAccount();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch(requestCode)
        {
            // Request code 0 matches the one passed to getErrorDialog in checkPlayServices.
            // Returning from the Play Services resolution screen therefore retries
            // openHomeSection, which checks availability again.
            case 0:
                openHomeSection();
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    protected void onDestroy()
    {
        // The dialog is dismissed before destruction because a dialog still showing would leak the
        // activity's window.
        if(progressDialog != null)
        {
            if(progressDialog.isShowing())
            {
                progressDialog.dismiss();
            }
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch(requestCode)
        {
            // 154 is the request code checkPermissions uses. A denial only shows a toast and does
            // not route, so the activity stays on this screen.
            case 154:
                if(Permissions.allGranted(grantResults))
                {
                    routeToStart();
                }
                else
                {
                    Toast.makeText(activity, R.string.toast_error_permission_storage, Toast.LENGTH_LONG).show();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Reads the signed-in person on a separate thread to keep the database query off the UI
     * thread. The finally block posts accountCheckedRunnable even when getPerson throws, which
     * leaves currentPerson unchanged.
     */
    private void checkAccount()
    {
        Runnable checkAccount = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    currentPerson = contentStore.getPerson(login.getUserGuid(), false);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
                finally
                {
                    activity.runOnUiThread(accountCheckedRunnable);
                }
            }
        };
        // The named thread runs once per onCreate that passes the sign-in check.
        Thread accountThread = new Thread(null, checkAccount, "checkAccount");
        accountThread.start();
    }

    /**
     * Returns true only when Play Services reports SUCCESS. Otherwise it shows the resolution
     * dialog when one can be built and returns false, so no start screen opens. Cancelling the
     * dialog finishes the activity, while completing it comes back through onActivityResult with
     * request code 0.
     */
    private boolean checkPlayServices()
    {
        //If the result is not SUCCESS it indicates Play Services is not available for some reason
        int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if(result != ConnectionResult.SUCCESS)
        {
            //Displays the Play Services Dialog to walk the user through the process. If
            //Google Play Services is not available for some reason, then an Android error dialog is displayed
            Dialog errDialog = GoogleApiAvailability.getInstance().getErrorDialog(activity, result, 0, new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    activity.finish();
                }
            });
            if(errDialog != null)
            {
                errDialog.show();
            }
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * When the storage permissions are already held, routing goes on at once. Otherwise the system
     * prompt appears, and routing resumes in onRequestPermissionsResult under request code 154.
     */
    private void checkPermissions()
    {
        List<String> permissions = Permissions.getStoragePermissions();
        if(Permissions.hasPermissions(activity, permissions))
        {
            routeToStart();
        }
        else
        {
            Permissions.requestActivityPermissions(activity,
                    154,
                    permissions.toArray(new String[permissions.size()])
            );
        }
    }

    /**
     * Shows a progress dialog, then runs syncTrips on a worker thread. The finally block posts
     * dataLoadedRunnable, so the dialog is dismissed and the home section opened whatever the
     * outcome.
     */
    private void downloadTripData()
    {
        progressDialog = DialogHelper.showConfirmDialog(
                this,
                -1,
                R.string.dialog_syncing_data,
                false
        );

        // Turning off cancel and outside touches keeps the dialog up until dataLoadedRunnable
        // dismisses it, so the user cannot reach the app mid-sync.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        Runnable dataLoad = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    syncTrips();
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    // Only exceptions mark the load as failed; empty server lists finish without
                    // error.
                    sqlLoadFailed = true;
                }
                finally
                {
                    activity.runOnUiThread(dataLoadedRunnable);
                }
            }
        };
        Thread dataThread = new Thread(null, dataLoad, "downloadTripData");
        dataThread.start();
    }

    /**
     * Pulls the user's trips, then the trip-member records, and merges both into the local store.
     * It runs on the download thread and lets exceptions pass to its caller, which records the
     * failure.
     */
    private void syncTrips()
    {
        OkHttpClient httpClient = new OkHttpClient();
        List<TripToPerson> tripsAvailable = TripPersonUploader.getTrips(httpClient, login.getLoginGuid(), 0L, isBsuUser);
        // A trip is inserted when it is unknown locally and replaced only when the server copy has
        // a later updatedDate. For example, three server trips where one is new, one is newer and
        // one is older give insertCount 2, and the older copy is left untouched.
        if(!tripsAvailable.isEmpty())
        {
            SettingsPrefs.setBooleanSetting(activity, R.string.initial_trip_preview_key, true);

            int insertCount = 0;

            for(TripToPerson userTrip : tripsAvailable)
            {
                Trip currentTrip = contentStore.getTripByGuid(userTrip.getTripGuid(), true);
                // Records that came from the server are stored with uploadToSQL set to false.
                userTrip.trip.setUploadToSQL(false);
                if(currentTrip == null)
                {
                    contentStore.insertTrip(userTrip.trip);
                    insertCount++;
                }
                else if(userTrip.trip.getUpdatedDate() > currentTrip.getUpdatedDate())
                {
                    contentStore.updateTrip(userTrip.trip, false);
                    insertCount++;
                }
            }
            // This sync record is written only when the server returned at least one trip. An
            // empty list writes no TRIP entry and leaves sqlLoadFailed as it was.
            Sync localSync = new Sync();
            localSync.setCount(insertCount);
            localSync.setSyncDate(DateTimeUtils.currentUtcMillis());
            localSync.setSyncTableId(AppConstants.RecordType.TRIP.getValue());
            localSync.setUserGuid(login.getUserGuid());
            contentStore.insertSync(localSync);
            sqlLoadFailed = false;
        }

        // This second pass runs even when no trips came back, and it depends on the trips stored
        // above: members of a trip not found locally are skipped.
        List<TripToPerson> tripUsersAvailable = TripPersonUploader.getTripToPersons(httpClient, login.getLoginGuid(), 0L, isBsuUser);
        if(!tripUsersAvailable.isEmpty())
        {
            for(TripToPerson tripDetails : tripUsersAvailable)
            {
                // Download the person records for whoever has accounts on the trip data.
                Trip possibleTrip = contentStore.getTripByGuid(tripDetails.getTripGuid(), true);
                tripDetails.trip.setUploadToSQL(false);
                if(possibleTrip != null)
                {
                    // The person is looked up by the member's user GUID. An existing local record
                    // is saved back as it is, with only the user GUID set from the membership; the
                    // downloaded person object is used only for new records.
                    Person assignment = contentStore.getPerson(tripDetails.getUserGuid(), true);
                    if(assignment == null)
                    {
                        tripDetails.person.setUserGuid(tripDetails.getUserGuid());
                        contentStore.insertPerson(tripDetails.person);
                    }
                    else
                    {
                        tripDetails.person = assignment;
                        tripDetails.person.setUserGuid(tripDetails.getUserGuid());
                        contentStore.updatePerson(tripDetails.person);
                    }

                    // Memberships follow the same rule as trips: insert when the GUID is unknown,
                    // update only when the server updatedDate is later.
                    TripToPerson assignedTrip = contentStore.getTripToPersonByGuid(tripDetails.getTripToPersonGuid(), true);
                    if(assignedTrip == null)
                    {
                        contentStore.insertTripToPerson(tripDetails);

                        // Add a local sync record for the current user's own new trip if there is none yet.
                        if(tripDetails.getUserGuid().equals(login.getUserGuid()) &&
                                !TextUtils.isEmpty(deviceGuid))
                        {
                            // Looking for an existing entry first keeps a repeated download from
                            // creating a second LocalSync for the same trip and user.
                            LocalSync userTrip =
                                    contentStore.getLocalSyncForUser(
                                            tripDetails.getTripGuid(),
                                            login.getUserGuid()
                                    );
                            if(userTrip == null)
                            {
                                // The new entry starts disabled and is tied to this device's GUID,
                                // which the guard above requires to be non-empty.
                                LocalSync localSync = new LocalSync();
                                localSync.setLocalSyncGuid(UUID.randomUUID().toString());
                                localSync.setLocalSyncEnabled(false);
                                localSync.setTripGuid(tripDetails.getTripGuid());
                                localSync.setUserGuid(tripDetails.getUserGuid());
                                localSync.setPersonDeviceGuid(deviceGuid);
                                localSync.setEnteredDate(DateTimeUtils.currentUtcMillis());
                                localSync.setUploadToSQL(false);
                                contentStore.insertLocalSync(localSync);
                            }
                        }
                    }
                    else if(tripDetails.getUpdatedDate() > assignedTrip.getUpdatedDate())
                    {
                        contentStore.updateTripToPerson(tripDetails);
                    }
                }
            }
            // Unlike the trip pass, this count is the full server list size. It includes members
            // skipped because their trip is missing locally and memberships that were not changed.
            Sync localSync = new Sync();
            localSync.setCount(tripUsersAvailable.size());
            localSync.setSyncDate(DateTimeUtils.currentUtcMillis());
            localSync.setSyncTableId(AppConstants.RecordType.TRIP_TO_PERSON.getValue());
            localSync.setUserGuid(login.getUserGuid());
            contentStore.insertSync(localSync);
        }
    }

    private void initDeviceLoader()
    {
        LoaderManager manager = getSupportLoaderManager();
        // Loader id 19 identifies the device registration loader. initLoader reuses an existing
        // loader with that id instead of creating a second one.
        manager.initLoader(19, null, personDeviceLoaderCallbacks);
    }

    // Loads the person device record for this device and stores its GUID.
    private LoaderManager.LoaderCallbacks<PersonDevice> personDeviceLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<PersonDevice>()
            {
                @Override
                public android.support.v4.content.Loader<PersonDevice> onCreateLoader(int id, Bundle args)
                {
                    // The loader is built with the device GUID current at creation time, together
                    // with the login's user and login GUIDs.
                    return new DeviceLoaders.DeviceRegistrationLoader(
                            activity,
                            contentStore,
                            login.getUserGuid(),
                            login.getLoginGuid(),
                            deviceGuid,
                            isBsuUser);
                }

                @Override
                public void onLoadFinished(android.support.v4.content.Loader<PersonDevice> loader, PersonDevice data)
                {
                    // A null result leaves both the in-memory device GUID and the stored
                    // preference unchanged.
                    if(data != null)
                    {
                        deviceGuid = data.getGuid();
                        SettingsPrefs.setStringSetting(activity, R.string.person_device_guid_key, deviceGuid);
                    }
                }

                @Override
                public void onLoaderReset(android.support.v4.content.Loader<PersonDevice> loader)
                {

                }
            };

    /**
     * Opens exactly one start screen and finishes this activity, but only after checkPlayServices
     * passes. Otherwise nothing opens, and the Play Services dialog decides what happens next.
     */
    private void openHomeSection()
    {
        if(checkPlayServices())
        {
            // The fit sync job is scheduled with a null action every time a start screen is
            // opened.
            TravelerIntents.scheduleFitSync((android.content.Context)activity, (AppConstants.Action)null);
            // The default_section setting picks the target; unset, it defaults to TRIP_LIST, and
            // any value not matched below also lands on TripListActivity.
            int settingsGoToSection = SettingsPrefs.getIntSetting(
                    activity,
                    R.string.default_section,
                    AppConstants.ViewMode.TRIP_LIST.getValue());

            // The first start after a login shows the intro, which then opens the trip list.
            if(PreferenceUtils.getBooleanPreference(activity, "initial_login", false))
            {
                // The flag is cleared before the welcome screen starts, so it appears only on the
                // first pass after a login.
                PreferenceUtils.setBooleanPreference(activity, "initial_login", false);
                activity.startActivity(TravelerIntents.createActivityIntent(activity, WelcomeActivity.class));
            }
            else if(settingsGoToSection == AppConstants.ViewMode.TOUR_EXPLORE.getValue())
            {
                activity.startActivity(TravelerIntents.createActivityIntent(activity, TourOrganizationListActivity.class));
            }
            else if(settingsGoToSection == AppConstants.ViewMode.TOUR_EXPLORE_ORGANIZATION.getValue())
            {
                activity.startActivity(TravelerIntents.createActivityIntent(activity, TourOrganizationActivity.class));
            }
            else if(settingsGoToSection == AppConstants.ViewMode.TOUR_EXPLORE_ORGANIZATION_ADVANCED.getValue())
            {
                activity.startActivity(TravelerIntents.createActivityIntent(activity, TourOrganizationAdvancedActivity.class));
            }
            else if(settingsGoToSection == AppConstants.ViewMode.TRIP_INFO.getValue())
            {
                // The trip info section opens the multi-pane screen on 10-inch tablets and the
                // single-pane screen elsewhere.
                if(device.getIs10InchTablet())
                {
                    activity.startActivity(TravelerIntents.createActivityIntent(activity, TripMultiPaneActivity.class));
                }
                else
                {
                    activity.startActivity(TravelerIntents.createActivityIntent(activity, TripActivity.class));
                }
            }
            else
            {
                activity.startActivity(TravelerIntents.createActivityIntent(activity, TripListActivity.class));
            }

            activity.finish();
        }
    }

    /**
     * Reached only after storage permissions are held or not needed. It creates the default
     * directories, then chooses between the first download and opening the home section.
     */
    private void routeToStart()
    {
        FileUtils.createDefaultDirectories();

        // Holds the time of the last successful download; 0 means none has succeeded yet, because
        // dataLoadedRunnable writes it only on success. An offline first launch opens the home
        // section without downloading and tries again later.
        long lastSqlCheck = PreferenceUtils.getLongPreference(activity, "pref_sql_check", 0L);

        // Download the trip data from the server if it has never been loaded and a network is available.
        if(SystemUtils.isNetworkConnected(activity) && lastSqlCheck == 0)
        {
            downloadTripData();
        }
        else
        {
            openHomeSection();
        }
    }

    // Registers the Firebase instance token.
    private static class RegisterTokenTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * The activity is held weakly so a pending task does not keep a destroyed activity alive.
         * Registration is skipped once the activity has been collected.
         */
        private WeakReference<AppCompatActivity> activityRef;
        private String token;

        RegisterTokenTask(AppCompatActivity activity, String token)
        {
            this.activityRef = new WeakReference<AppCompatActivity>(activity);
            this.token = token;
        }

        /**
         * Runs on the background thread through doInBackground and hands the live activity and the
         * token string to GcmRegistrar.
         */
        protected Void registerToken(Void... params)
        {
            if(activityRef != null && activityRef.get() != null)
            {
                GcmRegistrar.registerGcm(activityRef.get(), token);
            }

            return null;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            return registerToken(params);
        }
    }

    // used to index all of the searchable items in the local database.
    private static class SearchIndexTask extends AsyncTask<Void, Void, Void>
    {
        private WeakReference<android.content.Context> contextRef;
        private ContentQueries store;
        private String userGuid;

        SearchIndexTask(android.content.Context context, ContentQueries loader, String userGuid)
        {
            this.contextRef = new WeakReference<android.content.Context>(context);
            this.store = loader;
            this.userGuid = userGuid;
        }

        /**
         * Walks the user's trips, tracks and media. For each item not deleted it inserts a Search
         * row when none exists and rewrites the existing row otherwise, so repeated runs do not
         * duplicate entries. The orderBy value ranks result types: trips 1, tracks 2, media 3 to
         * 8.
         */
        protected Void buildSearchIndex(Void... params)
        {
            try
            {
                // Create search index for Trips
                List<Trip> trips = store.getTrips(userGuid, false);
                for(Trip trip : trips)
                {
                    if(!trip.getDeleted())
                    {
                        // Existing rows are found by the item's GUID, which also becomes the
                        // Search row's GUID.
                        Search index = store.findSearch(trip.getTripGuid());
                        if(index == null)
                        {
                            index = new Search();
                            index.setGuid(trip.getTripGuid());
                            index.setName(trip.getTripName());
                            index.setDesc(trip.getTripDesc());
                            index.setOrderBy(1);
                            index.setTypeId(AppConstants.ResourceType.TRIP.getValue());
                            store.insertSearch(index);
                        }
                        else
                        {
                            index.setGuid(trip.getTripGuid());
                            index.setName(trip.getTripName());
                            index.setDesc(trip.getTripDesc());
                            index.setOrderBy(1);
                            index.setTypeId(AppConstants.ResourceType.TRIP.getValue());
                            store.updateSearch(index);
                        }
                    }
                }

                // Create search index for Tracks
                List<Track> tracks = store.getTracksForUser(userGuid, false);
                for(Track track : tracks)
                {
                    if (!track.getDeleted())
                    {
                        Search index = store.findSearch(track.getTrackGuid());
                        if (index == null)
                        {
                            index = new Search();
                            index.setGuid(track.getTrackGuid());
                            index.setName(track.getTrackName());
                            index.setDesc(track.getTrackDesc());
                            index.setOrderBy(2);
                            index.setTypeId(AppConstants.ResourceType.TRACK.getValue());
                            store.insertSearch(index);
                        }
                        else
                        {
                            index.setGuid(track.getTrackGuid());
                            index.setName(track.getTrackName());
                            index.setDesc(track.getTrackDesc());
                            index.setOrderBy(2);
                            index.setTypeId(AppConstants.ResourceType.TRACK.getValue());
                            store.updateSearch(index);
                        }
                    }
                }

                // Create search index for Media
                List<Media> media = store.getMediaForUser(userGuid);
                for(Media item : media)
                {
                    if (!item.getDeleted())
                    {
                        // Only the six listed media types are indexed; any other type id leaves
                        // addToIndex false, and the item is skipped. Each type has a fixed rank:
                        // for example, a PHOTO item gets orderBy 3 and an AUDIO item gets 8.
                        boolean addToIndex = false;
                        int searchOrderBy = 0;

                        if (item.getMediaTypeId() == AppConstants.ResourceType.AUDIO.getValue())
                        {
                            addToIndex = true;
                            searchOrderBy = 8;
                        }
                        else if (item.getMediaTypeId() == AppConstants.ResourceType.MAP_MARKER.getValue())
                        {

                            addToIndex = true;
                            searchOrderBy = 4;
                        }
                        else if (item.getMediaTypeId() == AppConstants.ResourceType.PHOTO.getValue())
                        {
                            addToIndex = true;
                            searchOrderBy = 3;
                        }
                        else if (item.getMediaTypeId() == AppConstants.ResourceType.SKETCH.getValue())
                        {
                            addToIndex = true;
                            searchOrderBy = 5;
                        }
                        else if (item.getMediaTypeId() == AppConstants.ResourceType.TEXT_NOTE.getValue())
                        {
                            addToIndex = true;
                            searchOrderBy = 6;
                        }
                        else if (item.getMediaTypeId() == AppConstants.ResourceType.VIDEO.getValue())
                        {
                            addToIndex = true;
                            searchOrderBy = 7;
                        }

                        if(addToIndex)
                        {
                            Search index = store.findSearch(item.getMediaGuid());
                            if (index == null)
                            {
                                index = new Search();
                                index.setGuid(item.getMediaGuid());
                                index.setName(item.getMediaTitle());
                                index.setDesc(item.getMediaDesc());
                                index.setOrderBy(searchOrderBy);
                                // Media rows keep the item's own type id, while trip and track
                                // rows take theirs from ResourceType.
                                index.setTypeId(item.getMediaTypeId());
                                store.insertSearch(index);
                            }
                            else
                            {
                                index.setGuid(item.getMediaGuid());
                                index.setName(item.getMediaTitle());
                                index.setDesc(item.getMediaDesc());
                                index.setOrderBy(searchOrderBy);
                                index.setTypeId(item.getMediaTypeId());
                                store.updateSearch(index);
                            }
                        }
                    }
                }
                // The done flag is written only after all three passes complete. An exception
                // skips it, so indexing is tried again on a later launch when SyncDataService
                // reports FINISHED.
                if(contextRef != null)
                {
                    SettingsPrefs.setBooleanSetting(contextRef.get(), R.string.initial_search_load_key, true);
                }
            }
            catch (Exception ex)
            {
                // Errors are printed and swallowed, so doInBackground returns null in every case.
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            return buildSearchIndex(params);
        }
    }

    // Refreshes the person's sync user GUID and BSU user flag from the server.
    private static class BsuUserSyncTask extends AsyncTask<Void, Void, Void>
    {
        private WeakReference<android.content.Context> contextRef;
        private ContentQueries store;
        /**
         * This is the same Person object as the activity's currentPerson, so the fields set below
         * also change that object in memory.
         */
        private Person person;

        BsuUserSyncTask(android.content.Context context, ContentQueries loader, Person person)
        {
            this.contextRef = new WeakReference<android.content.Context>(context);
            this.store = loader;
            this.person = person;
        }

        /**
         * Fetches the server person by Google account id, then copies the sync user GUID and the
         * BSU flag onto the local record. It stamps updatedDate, sets uploadToSQL to true, saves
         * the record and mirrors both values into preferences. A null server result leaves
         * everything unchanged.
         */
        protected Void syncBsuUser(Void... params)
        {
            try
            {
                if(person != null)
                {
                    Person rawPerson = PersonService.getPerson(new OkHttpClient(), person.getGoogleAccountId());
                    if(rawPerson != null)
                    {
                        person.setSyncUserGuid(rawPerson.getSyncUserGuid());
                        person.setIsBSUUser(rawPerson.getIsBSUUser());
                        person.setUpdatedDate(DateTimeUtils.currentUtcMillis());
                        // Unlike the downloaded records in syncTrips, this locally changed record
                        // is saved with uploadToSQL set to true.
                        person.setUploadToSQL(true);
                        store.updatePerson(person);
                        if(contextRef != null)
                        {
                            PreferenceUtils.setBooleanPreference(contextRef.get(),
                                    "pref_is_bsu_user",
                                    rawPerson.getIsBSUUser()
                            );
                            PreferenceUtils.setStringPreference(contextRef.get(),
                                    "pref_sync_user_guid",
                                    rawPerson.getSyncUserGuid()
                            );
                        }
                    }
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

            return null;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            return syncBsuUser(params);
        }
    }

    // Check for S Pen support on the device
    private static class SPenCheckTask extends AsyncTask<Void, Void, Void>
    {
        private WeakReference<android.content.Context> contextRef;

        SPenCheckTask(android.content.Context context)
        {
            this.contextRef = new WeakReference<android.content.Context>(context);
        }

        /**
         * The stored setting is -1 until a lookup returns a device, then 1 for supported and 0 for
         * unsupported. After that the network lookup is not repeated; offline launches and null
         * results leave -1 and try again next time.
         */
        protected Void checkSPenSupport(Void... params)
        {
            try
            {
                if(contextRef != null && contextRef.get() != null)
                {

                    int currentSupport = SettingsPrefs.getIntSetting(contextRef.get(), R.string.s_pen_supported_device_key, -1);
                    if(currentSupport == -1 && SystemUtils.isNetworkConnected(contextRef.get()))
                    {
                        // The device is identified by Build.DEVICE together with the S_PEN stylus
                        // type value.
                        Device supportedDevice = DeviceLookup.getDevice(Build.DEVICE, AppConstants.StylusType.S_PEN.getValue());
                        if(supportedDevice != null)
                        {
                            SettingsPrefs.setIntSetting(contextRef.get(), R.string.s_pen_supported_device_key, supportedDevice.getSupported()? 1 : 0);
                        }
                    }
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            return checkSPenSupport(params);
        }
    }
}
