package edu.evralix.android.apps.traveler.ui;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.fastaccess.datetimepicker.callback.TimePickerCallback;

import edu.evralix.android.apps.traveler.ui.base.BaseMediaActivity;
import edu.evralix.android.apps.traveler.ui.base.BaseMediaFragment;
import edu.evralix.android.apps.traveler.ui.fragment.VideoEditFragment;
import edu.evralix.android.apps.traveler.ui.phone.PathActivity;
import edu.evralix.android.apps.traveler.ui.phone.TripActivity;
import edu.evralix.android.apps.traveler.ui.tablet.TripMultiPaneActivity;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.TravelerIntents;

/**
 * Hosts VideoEditFragment outside the media pager (TravelerIntents.startEditVideoActivity, the
 * geofence notification). The fragment takes its toolbar from the inherited getToolbar, and the
 * date picked in its edit dialog comes back here.
 */
public class VideoEditActivity extends BaseMediaActivity implements BaseMediaFragment.MediaListener,
        TimePickerCallback {

    @Override
    protected Fragment createFragment() {
        return VideoEditFragment.newInstanceForAction(source, action);
    }

    @Override
    public void onTimeSet(long timeOnly, long dateWithTime) {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof VideoEditFragment && fragment.isVisible()) {
                ((VideoEditFragment) fragment).updateDateTaken(dateWithTime);
            }
        }
    }

    @Override
    public void onMediaSelected(AppConstants.ScreenId screenId, long trackId) {
        // Back to the trip (or, from a path, to that path), as the other media editors do.
        if (device.getIs10InchTablet()) {
            activity.startActivity(TravelerIntents.createActivityIntent(activity, TripMultiPaneActivity.class));
        } else if (AppConstants.ScreenId.PathActivity.equals(screenId)) {
            Intent intent = TravelerIntents.createActivityIntent(activity, PathActivity.class);
            intent.putExtra("edu.evralix.android.apps.traveler.extra.TRACK_ID", trackId);
            activity.startActivity(intent);
        } else {
            activity.startActivity(TravelerIntents.createActivityIntent(activity, TripActivity.class));
        }
        finish();
    }

    @Override
    public void onMediaUpdated(String mediaGuid, long mediaTypeId, int mediaPosition) {
        Intent intent = TravelerIntents.createActivityIntent(activity, MediaActivity.class);
        intent.putExtra("edu.evralix.android.apps.traveler.extra.ACTION", AppConstants.Action.LOAD_MEDIA);
        intent.putExtra("edu.evralix.android.apps.traveler.extra.MEDIA_GUID", mediaGuid);
        intent.putExtra("edu.evralix.android.apps.traveler.extra.MEDIA_POSITION", mediaPosition);
        intent.putExtra("edu.evralix.android.apps.traveler.extra.MEDIA_TYPE_ID", mediaTypeId);
        intent.putExtra("edu.evralix.android.apps.traveler.extra.SOURCE", AppConstants.ScreenId.TripMultiPaneActivity);
        activity.startActivity(intent);
        finish();
    }
}
