/*
 * Adds a styled toolbar and a collapsible search action to the base activity. setupToolbar stores
 * the toolbar and, once layout has run, the custom title view. initSearchView takes the options
 * menu and links its search item to this activity's searchable configuration; on phones it hides
 * the title while search is open and shows it again on close. collapseSearch folds the search back
 * and has the menu rebuilt. The listeners check titleView for null because it is set only when the
 * posted runnable runs.
 */
package edu.evralix.android.apps.traveler.ui.base;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import edu.evralix.android.apps.traveler.R;

@SuppressLint("Registered")
public class BaseSearchActivity extends BaseActivity {

    protected MenuItem searchMenuItem;
    protected SearchView searchView;
    protected Toolbar toolbar;
    protected TextView titleView;

    /**
     * Each part is null-checked, so this also works before initSearchView has found a search item.
     * invalidateOptionsMenu makes Android rebuild the options menu afterwards.
     */
    protected void collapseSearch() {
        if (searchView != null) {
            searchView.clearFocus();
            searchView.setIconified(true);
            searchView.setIconifiedByDefault(true);
        }
        if (searchMenuItem != null) {
            searchMenuItem.collapseActionView();
        }
        activity.invalidateOptionsMenu();
    }

    protected void initSearchView(Menu menu) {
        searchMenuItem = menu.findItem(R.id.menu_search);
        // Cleared first, so a menu without a search item does not keep the view from an earlier
        // menu.
        searchView = null;
        if (searchMenuItem != null) {
            searchView = (SearchView) searchMenuItem.getActionView();
        }
        // getActionView can also return null when the item has no action view; everything below is
        // then skipped.
        if (searchView != null) {
            // Assumes current activity is the searchable activity
            SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            SearchableInfo searchableInfo = searchManager.getSearchableInfo(activity.getComponentName());
            searchView.setSearchableInfo(searchableInfo);
            searchView.setIconified(true);
            searchView.setQueryRefinementEnabled(true);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    if (device.getIs10InchTablet() || device.getIs7InchTablet()) {
                        collapseSearch();
                    }
                    // Returning false lets SearchView run its default submit, which hands the
                    // query to the searchable activity. On 7- and 10-inch tablets the field
                    // collapses first.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String query) {
                    return false;
                }
            });
            searchView.setOnSearchClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Phones hide the custom title while the search field is open, to free toolbar
                    // width.
                    if (device.getIsPhone() && titleView != null) {
                        titleView.setVisibility(View.GONE);
                    }
                }
            });
            searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    if (device.getIsPhone() && titleView != null) {
                        titleView.setVisibility(View.VISIBLE);
                    }
                    // Returning false keeps SearchView's default close behaviour of clearing and
                    // iconifying the field.
                    return false;
                }
            });
        }
    }

    /**
     * Finds the toolbar and sets the background color and then stores for later use
     */
    protected void setupToolbar() {
        toolbar = initToolbar();
        toolbar.setBackgroundColor(ContextCompat.getColor(activity, R.color.background_toolbar));
        // Deferred with post so it runs after the toolbar is laid out; until then titleView stays
        // null.
        toolbar.post(new Runnable() {
            @Override
            public void run() {
                //Hide the toolbar title because the custom title is used
                toolbar.setTitle("");
                titleView = (TextView) toolbar.findViewById(R.id.toolbar_title);
            }
        });
    }
}
