/*
 * Hosts the photo edit page and sends the user on to the next screen once editing ends.
 * createFragment builds a PhotoEditFragment from the inherited source screen. The fragment reports
 * back through the MediaListener callbacks, and each callback starts another activity and then
 * finishes this one. Times picked in the date-time picker are passed to every PhotoEditFragment
 * the fragment manager holds.
 */
package edu.evralix.android.apps.traveler.ui;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.fastaccess.datetimepicker.callback.TimePickerCallback;

import edu.evralix.android.apps.traveler.ui.base.BaseMediaActivity;
import edu.evralix.android.apps.traveler.ui.base.BaseMediaFragment;
import edu.evralix.android.apps.traveler.ui.fragment.PhotoEditFragment;
import edu.evralix.android.apps.traveler.ui.phone.PathActivity;
import edu.evralix.android.apps.traveler.ui.phone.TripActivity;
import edu.evralix.android.apps.traveler.ui.tablet.TripMultiPaneActivity;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.TravelerIntents;

public class PhotoEditActivity extends BaseMediaActivity implements BaseMediaFragment.MediaListener,
        TimePickerCallback {

    @Override
    protected Fragment createFragment() {
        return PhotoEditFragment.newInstance(source);
    }

    @Override
    public void onMediaSelected(AppConstants.ScreenId source, long id) {
        // The tablet check comes first, so on a 10-inch tablet the multi-pane trip screen opens
        // even when the source is the path screen, and the id is not passed on.
        if (device.getIs10InchTablet()) {
            activity.startActivity(TravelerIntents.createActivityIntent(activity, TripMultiPaneActivity.class));
        } else if (source.equals(AppConstants.ScreenId.PathActivity)) {
            Intent intent = TravelerIntents.createActivityIntent(activity, PathActivity.class);
            // Only the path screen receives the id, as the track id extra; the trip screens are
            // opened without it.
            intent.putExtra("edu.evralix.android.apps.traveler.extra.TRACK_ID", id);
            activity.startActivity(intent);
        } else {
            activity.startActivity(TravelerIntents.createActivityIntent(activity, TripActivity.class));
        }
        // Finishing after starting the next screen keeps this editor off the back stack.
        finish();
    }

    @Override
    public void onMediaUpdated(final String mediaGuid, final long mediaTypeId, final int mediaPosition) {

        // Reopens the media viewer on the updated item: the GUID, type id and position identify
        // it, and the source is always set to the multi-pane trip screen whatever screen opened
        // this editor.
        Intent intent = TravelerIntents.createActivityIntent(activity, MediaActivity.class);
        intent.putExtra("edu.evralix.android.apps.traveler.extra.ACTION", AppConstants.Action.LOAD_MEDIA);
        intent.putExtra("edu.evralix.android.apps.traveler.extra.MEDIA_GUID", mediaGuid);
        intent.putExtra("edu.evralix.android.apps.traveler.extra.MEDIA_POSITION", mediaPosition);
        intent.putExtra("edu.evralix.android.apps.traveler.extra.MEDIA_TYPE_ID", mediaTypeId);
        intent.putExtra("edu.evralix.android.apps.traveler.extra.SOURCE", AppConstants.ScreenId.TripMultiPaneActivity);
        activity.startActivity(intent);

        finish();
    }

    /** The date and time picked in the edit dialog's date picker go to the edit page. */
    @Override
    public void onTimeSet(long timeOnly, long dateWithTime) {
        // Every attached fragment is checked by type rather than one looked up by tag; timeOnly is
        // ignored and only the combined date and time reaches the fragment.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PhotoEditFragment) {
                ((PhotoEditFragment) fragment).updateDateTaken(dateWithTime);
            }
        }
    }
}
