package edu.evralix.android.apps.traveler.util.geo;

import android.app.Activity;
import android.content.Intent;

import edu.evralix.android.apps.traveler.ui.phone.PathActivity;
import edu.evralix.android.apps.traveler.util.TravelerIntents;

/**
 * Plays a recorded path: opens the path screen for the track, which draws it on the map.
 */
public final class PathPlayer {

    private PathPlayer() {
    }

    public static void play(Activity activity, long trackId) {
        Intent intent = TravelerIntents.createActivityIntent(activity, PathActivity.class);
        intent.putExtra("edu.evralix.android.apps.traveler.extra.TRACK_ID", trackId);
        activity.startActivity(intent);
    }
}
