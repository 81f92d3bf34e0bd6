package edu.evralix.android.apps.traveler.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.Logger;
import edu.evralix.android.apps.traveler.util.TravelerIntents;

/**
 * Opened from FitSyncService's notification with the failed Fit connection (extra
 * "connectResult"): starts its resolution, runs the Fit sync again once it succeeds, and finishes.
 */
public class ResolverActivity extends Activity {

    private static final String TAG = Logger.makeLogTag(ResolverActivity.class);
    private static final int REQUEST_RESOLVE_CONNECTION = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // The resolution is already running; its result comes to onActivityResult.
            return;
        }
        ConnectionResult connectionResult = getIntent().getParcelableExtra("connectResult");
        if (connectionResult != null && connectionResult.hasResolution()) {
            try {
                connectionResult.startResolutionForResult(this, REQUEST_RESOLVE_CONNECTION);
                return;
            } catch (IntentSender.SendIntentException e) {
                Logger.debug(TAG, "resolution failed: " + e.getMessage());
            }
        }
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_RESOLVE_CONNECTION && resultCode == RESULT_OK) {
            TravelerIntents.scheduleFitSync(this, AppConstants.Action.SYNC_NOW);
        }
        finish();
    }
}
