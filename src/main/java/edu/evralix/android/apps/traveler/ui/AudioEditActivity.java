package edu.evralix.android.apps.traveler.ui;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.fastaccess.datetimepicker.callback.TimePickerCallback;

import edu.evralix.android.apps.traveler.ui.base.BaseMediaActivity;
import edu.evralix.android.apps.traveler.ui.base.BaseMediaFragment;
import edu.evralix.android.apps.traveler.ui.fragment.AudioEditFragment;
import edu.evralix.android.apps.traveler.ui.phone.PathActivity;
import edu.evralix.android.apps.traveler.ui.phone.TripActivity;
import edu.evralix.android.apps.traveler.ui.tablet.TripMultiPaneActivity;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.TravelerIntents;

/**
 * Activity hosting the <code>AudioEditFragment</code>.
 */
public class AudioEditActivity extends BaseMediaActivity implements BaseMediaFragment.MediaListener,
        TimePickerCallback {

    //region Protected Methods

    /**
     * Have abstract parent create the fragment actually used in this Activity.
     *
     * @return the fragment
     */
    @Override
    protected Fragment createFragment() {
        // Hands the source and action held by the base activity on to the fragment it creates.
        return AudioEditFragment.newInstance(source, action);
    }
    //endregion

    //region MediaListener Events

    /**
     * Called by the media fragment to leave this screen. On 10-inch tablets the
     * <code>TripMultiPaneActivity</code> is opened, otherwise <code>screenId</code> decides between
     * <code>PathActivity</code> and <code>TripActivity</code>.
     *
     * @param screenId screen identifier, references a <code>AppConstants.ScreenId</code>
     * @param trackId  track id passed on to <code>PathActivity</code>
     */
    @Override
    public void onMediaSelected(AppConstants.ScreenId screenId, final long trackId) {
        // The tablet check comes first, so on 10-inch tablets screenId and trackId are ignored.
        if (device.getIs10InchTablet()) {
            context.startActivity(TravelerIntents.createActivityIntent(context, TripMultiPaneActivity.class));
        } else {
            // On other devices screenId must be non-null, since equals is called on it.
            if (screenId.equals(AppConstants.ScreenId.PathActivity)) {
                final Intent intent = TravelerIntents.createActivityIntent(context, PathActivity.class);
                // Only the PathActivity branch carries the track id; TripActivity and
                // TripMultiPaneActivity receive no extras.
                intent.putExtra("edu.evralix.android.apps.traveler.extra.TRACK_ID", trackId);
                context.startActivity(intent);
            } else {
                context.startActivity(TravelerIntents.createActivityIntent(context, TripActivity.class));
            }
        }
        // Finishing after the start keeps Back from returning to this edit screen.
        finish();
    }
    //endregion

    // region MediaListener Events

    /**
     * Opens <code>MediaActivity</code> to load the given media item.
     *
     * @param guid     audio file GUID
     * @param typeId   media type id
     * @param position audio file position in list
     */
    @Override
    public void onMediaUpdated(final String guid, final long typeId, final int position) {

        // Setup intent for MediaActivity
        final Intent intent = TravelerIntents.createActivityIntent(context, MediaActivity.class);
        // These extra keys are plain strings, so the receiving side must read them under exactly
        // the same names.
        intent.putExtra("edu.evralix.android.apps.traveler.extra.ACTION", AppConstants.Action.LOAD_MEDIA);
        intent.putExtra("edu.evralix.android.apps.traveler.extra.MEDIA_GUID", guid);
        intent.putExtra("edu.evralix.android.apps.traveler.extra.MEDIA_POSITION", position);
        // The type id is stored as a long and the position as an int, so they must be read back
        // with the matching long and int getters.
        intent.putExtra("edu.evralix.android.apps.traveler.extra.MEDIA_TYPE_ID", typeId);
        intent.putExtra("edu.evralix.android.apps.traveler.extra.SOURCE", AppConstants.ScreenId.TripMultiPaneActivity);
        context.startActivity(intent);
        // Finished as in onMediaSelected, so this screen is not left behind the media screen.
        finish();
    }
    //endregion

    /** The date and time picked in the edit dialog's date picker go to the edit page. */
    @Override
    public void onTimeSet(long timeOnly, long dateWithTime) {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof AudioEditFragment) {
                ((AudioEditFragment) fragment).updateDateTaken(dateWithTime);
            }
        }
    }
}
