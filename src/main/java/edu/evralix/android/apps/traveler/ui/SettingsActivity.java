/*
 * Shows the app's settings as a PreferenceActivity whose headers come from the settings XML
 * resource, with an app toolbar inserted above the list. The same resource is loaded again to
 * decide which fragment class names the activity is allowed to show.
 */
package edu.evralix.android.apps.traveler.ui;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends PreferenceActivity {

    /**
     * Refers to this activity so the posted runnable can reach it.
     */
    private PreferenceActivity settingsActivity;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settingsActivity=this;
    }

    @Override protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Insert the toolbar at the top of the layout that holds the preference list
        LinearLayout linearLayout = (LinearLayout)findViewById(android.R.id.list).getParent().getParent().getParent();
        // Inflated against the parent so it gets the right layout params, but not attached,
        // because addView then places it at index 0.
        final Toolbar toolbar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.toolbar_settings, linearLayout, false);
        linearLayout.addView(toolbar,0);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        });
        // Posted so the title is set after the toolbar's own setup: the toolbar's title is blanked
        // and the custom title view shows the settings label.
        toolbar.post(new Runnable() {
            @Override public void run() {
                toolbar.setTitle("");
                TextView title = (TextView) toolbar.findViewById(R.id.toolbar_title);
                title.setText(settingsActivity.getString(R.string.navdrawer_item_settings));
            }
        });

    }


    @Override public void onBuildHeaders(List<Header> target) {
        // The logged size is taken before any headers are loaded into the list.
        Logger.debug("***> target", target.size() + "");
        loadHeadersFromResource(R.xml.settings, target);
    }

    /**
     * PreferenceActivity calls this before creating a fragment named in an intent. Only classes
     * listed as a header fragment in the settings XML pass, and a null name is rejected.
     */
    @Override protected boolean isValidFragment(String fragmentName) {
        if (fragmentName == null)
            return false;
        List<Header> headers = new ArrayList<Header>();
        loadHeadersFromResource(R.xml.settings, headers);
        for (Header header : headers) {
            if (fragmentName.equals(header.fragment))
                return true;
        }
        return false;
    }



}
