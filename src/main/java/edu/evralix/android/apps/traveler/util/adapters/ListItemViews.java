package edu.evralix.android.apps.traveler.util.adapters;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.util.AppConstants;

/**
 * Views contained in list items and where they are located.
 */
public class ListItemViews {
    public FrameLayout thumbContainer = null; //container for thumbnail in media list
    public ProgressBar progressBar = null; //progress bar in media list
    TextView labelView = null; //media or track label in media/track view

    /**
     * Looks up the views of a list item.
     *
     * @param view view to construct from
     * @param type type of view
     */
    ListItemViews(View view, AppConstants.ListItemType type) {
        // Fields a type does not set stay null. MEDIA_LIST sets all three; TRACK_LIST and ITEM set
        // only the label, from the platform's text1 id; any other type leaves everything null.
        switch (type) {
            case MEDIA_LIST:
                labelView = (TextView) view.findViewById(R.id.media_name);
                progressBar = (ProgressBar) view.findViewById(R.id.progress);
                thumbContainer = (FrameLayout) view.findViewById(R.id.media_thumb_container);
                break;
            case TRACK_LIST:
            case ITEM:
                labelView = (TextView) view.findViewById(android.R.id.text1);
                break;
        }
    }
}
