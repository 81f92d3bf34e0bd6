/*
 * Hosts NoteEditFragment and routes the user onward when that fragment reports media as selected
 * or updated. The base class builds the screen through createFragment. The date-time picker
 * delivers its result to onTimeSet, which forwards the time to the visible editor fragment. The
 * MediaListener callbacks choose the next activity and then close this one.
 */
package edu.evralix.android.apps.traveler.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.support.v4.app.Fragment;

import edu.evralix.android.apps.traveler.ui.base.BaseMediaActivity;
import edu.evralix.android.apps.traveler.ui.base.BaseMediaFragment;
import edu.evralix.android.apps.traveler.ui.fragment.NoteEditFragment;
import edu.evralix.android.apps.traveler.ui.phone.PathActivity;
import edu.evralix.android.apps.traveler.ui.phone.TripActivity;
import edu.evralix.android.apps.traveler.ui.tablet.TripMultiPaneActivity;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.TravelerIntents;

import java.util.Calendar;
import java.util.List;

public class NoteEditActivity extends BaseMediaActivity implements com.fastaccess.datetimepicker.callback.DatePickerCallback,
        com.fastaccess.datetimepicker.callback.TimePickerCallback, BaseMediaFragment.MediaListener {

    /**
     * Holds the last picker result handed to the editor fragment.
     */
    private long selectedTime;

    @Override
    protected Fragment createFragment() {
        // source and mediaTypeId are fields of BaseMediaActivity, passed through to the editor.
        return NoteEditFragment.newInstance(source, mediaTypeId);
    }

    @Override
    @SuppressLint("WrongConstant")
    public void onTimeSet(long date, long time) {
        // A positive time is used as picked. Otherwise the date is used as it is.
        if (time > 0) {
            selectedTime = time;
        } else {
            Calendar today = Calendar.getInstance();
            today.setTimeInMillis(date);
            selectedTime = today.getTimeInMillis();
        }

        try {
            // Every visible NoteEditFragment receives the time. getFragments may hold null slots,
            // hence the null check, and on any exception the stack trace is printed and the update
            // is dropped.
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            for (Fragment fragment : fragments) {
                if (fragment != null && fragment.isVisible() && fragment instanceof NoteEditFragment) {
                    ((NoteEditFragment) fragment).updateDateTaken(selectedTime);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDateSet(long time) { /* Ignore */ }

    @Override
    public void onMediaSelected(AppConstants.ScreenId screen, long trackId) {
        // A 10-inch tablet always goes to the multi-pane trip screen. Phones go to PathActivity
        // with the track id when the screen id names it, and to TripActivity otherwise. finish
        // then removes the editor from the back stack.
        if (device.getIs10InchTablet()) {
            activity.startActivity(TravelerIntents.createActivityIntent(activity, TripMultiPaneActivity.class));
        } else {
            if (screen.equals(AppConstants.ScreenId.PathActivity)) {
                Intent intent = TravelerIntents.createActivityIntent(activity, PathActivity.class);
                intent.putExtra("edu.evralix.android.apps.traveler.extra.TRACK_ID", trackId);
                activity.startActivity(intent);
            } else {
                activity.startActivity(TravelerIntents.createActivityIntent(activity, TripActivity.class));
            }
        }

        finish();
    }

    @Override
    public void onMediaUpdated(String mediaGuid, long mediaTypeId, int mediaPosition) {
        // Opens MediaActivity to load the updated item by GUID, type and position, always giving
        // TripMultiPaneActivity as the source, then closes the editor.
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
