/*
 * Runs a search from the query carried by an incoming intent and shows the matches in a sectioned
 * list, or opens a single match directly. Both onPostCreate and onNewIntent go through
 * performSearch, which saves the query as a recent suggestion, shows a loading dialog and restarts
 * one of two loaders. Their callbacks dismiss the dialog, re-enable intent handling, and then
 * either fill the adapter or open the result. While a load runs, acceptIntents is false, so
 * intents that arrive meanwhile are dropped rather than queued. openSearchResult stores the chosen
 * item's identifiers in shared preferences before starting the screen for its resource type, with
 * separate targets on 10-inch tablets.
 */
package edu.evralix.android.apps.traveler.ui;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Intent;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.tonicartos.superslim.LayoutManager;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.content.loaders.SearchLoaders;
import edu.evralix.android.apps.traveler.objects.Search;
import edu.evralix.android.apps.traveler.ui.base.BaseSearchActivity;
import edu.evralix.android.apps.traveler.ui.phone.PathActivity;
import edu.evralix.android.apps.traveler.ui.phone.TripActivity;
import edu.evralix.android.apps.traveler.ui.tablet.TripMultiPaneActivity;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.DialogHelper;
import edu.evralix.android.apps.traveler.util.PreferenceUtils;
import edu.evralix.android.apps.traveler.util.TravelerIntents;
import edu.evralix.android.apps.traveler.util.ViewUtils;
import edu.evralix.android.apps.traveler.util.adapters.SearchAdapter;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends BaseSearchActivity implements SearchView.OnQueryTextListener {
    private SearchAdapter resultAdapter;
    /**
     * Set from a "guid:" query before loader 7 is restarted, and read only when that loader is
     * created.
     */
    private String searchGuid;
    private String lastQuery;
    /**
     * Parsed from the text after the pipe; if parsing fails it keeps its previous value.
     */
    private long searchId;

    private MaterialDialog progressDialog;

    /**
     * True only while the current search is a direct guid lookup. openSearchResult then finishes
     * this activity, whereas a click on a list result leaves the search screen open.
     */
    private boolean isGuidSearch = false;
    /**
     * Starts true so the launch intent is searched. performSearch clears it, and each loader's
     * onLoadFinished sets it again.
     */
    private boolean acceptIntents = true;


    //--- Loader Callbacks --
    private LoaderManager.LoaderCallbacks<List<Search>> searchListCallbacks = new LoaderManager.LoaderCallbacks<List<Search>>() {
        // Called through restartLoader(6, ...). lastQuery is read here, at creation time, so
        // performSearch must assign it before restarting; a null or empty query is passed on
        // unchanged.
        @Override public Loader<List<Search>> onCreateLoader(int i, Bundle bundle) {
            return new SearchLoaders.SearchListLoader(activity, contentStore
                    , login.getUserGuid(), lastQuery);
        }

        @Override
        public void onLoadFinished(Loader<List<Search>> listLoader, List<Search> searches) {
            if(progressDialog!=null&&progressDialog.isShowing())
                progressDialog.dismiss();

            // Only once this load has delivered does the next search intent get through
            // onNewIntent.
            acceptIntents=true;

            // A null or empty result clears the previous results and shows the empty message.
            if(searches == null || searches.isEmpty()) {
                resultAdapter.setSearches(new ArrayList<Search>());
                verifyPurchase();
            } else {
                resultAdapter.setSearches(searches);
                // The empty container may still be visible from an earlier search with no matches,
                // so it is hidden again here.
                View emptyMessageView = findViewById(R.id.empty_search_result_container);
                if(emptyMessageView != null)
                    emptyMessageView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onLoaderReset(Loader<List<Search>> listLoader) { }
    };

    private LoaderManager.LoaderCallbacks<Search> searchGuidCallbacks = new LoaderManager.LoaderCallbacks<Search>() {
        // Called through restartLoader(7, ...). searchGuid and searchId must already have been
        // parsed from the query when this runs.
        @Override public Loader<Search> onCreateLoader(int i, Bundle bundle) {
            return new SearchLoaders.SearchLoader(activity, contentStore
                    , login.getUserGuid(), searchGuid, searchId);
        }

        @Override
        public void onLoadFinished(Loader<Search> listLoader, Search search) {
            if(progressDialog!=null&&progressDialog.isShowing())
                progressDialog.dismiss();

            acceptIntents=true;

            // A null result is handled inside openSearchResult, which shows the empty message.
            openSearchResult(search);
        }

        @Override
        public void onLoaderReset(Loader<Search> listLoader) { }
    };




    // --- Lifecycle Methods ---
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // floatingWindow is set first because setupToolbar reads it to choose the navigation icon:
        // a clear icon in a floating window, an up arrow otherwise.
        floatingWindow = isFloatingWindow();

        if(floatingWindow) {
            setDialogSize(R.dimen.floating_window_width);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        setupToolbar();
        // Needs the layout from setContentView to already be in place so the list view can be
        // found.
        setupResultList();
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        // The SearchView comes from the menu item's action view, so it exists only after this menu
        // is built. Until then performSearch skips collapsing it.
        activity.getMenuInflater().inflate(R.menu.search, menu);
        searchMenuItem = menu.findItem(R.id.menu_search);
        if(searchMenuItem != null)
            searchView = (SearchView) searchMenuItem.getActionView();

        if(searchView != null) {
            SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
            if(searchManager != null) {
                // Linking this component's searchable configuration makes a submitted query start
                // a search intent for it.
                SearchableInfo info = searchManager.getSearchableInfo(activity.getComponentName());
                searchView.setSearchableInfo(info);
            }

            searchView.setIconified(true);
            searchView.setIconifiedByDefault(true);
            searchView.setQueryRefinementEnabled(true);
            // With this activity registered as the listener, onQueryTextSubmit collapses the field
            // on each submit.
            searchView.setOnQueryTextListener(this);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The launch intent goes through onNewIntent once the content, toolbar and list exist, so
        // the first search takes the same path as later ones. acceptIntents is still true at this
        // point.
        onNewIntent(getIntent());
    }

    @Override
    protected void onDestroy() {
        // Dismissing an open dialog here keeps it from outliving the activity's window when a load
        // is still running.
        if(progressDialog!=null&&progressDialog.isShowing())
            progressDialog.dismiss();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // While a load is running, acceptIntents is false and the intent is ignored, not queued.
        if (acceptIntents) {
            performSearch(intent);
        }
    }

    @Override protected void setupToolbar() {
        super.setupToolbar();
        toolbar.setNavigationIcon( (floatingWindow)?R.drawable.ic_action_clear:R.drawable.ic_action_up);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // On a 10-inch tablet the search screen simply closes. On other devices the stored
                // trip guid decides the target: if it is missing (the default empty string) the
                // trip list opens, otherwise the trip screen.
                if(device.getIs10InchTablet())
                    finish();
                else {
                    if(TextUtils.isEmpty(PreferenceUtils.getStringPreference(activity
                            , "pref_trip_guid", "")))
                        activity.startActivity(
                                TravelerIntents.createActivityIntent(activity, TripListActivity.class));
                    else
                        activity.startActivity(
                                TravelerIntents.createActivityIntent(activity, TripActivity.class));
                }
            }
        });
    }


    @Override public boolean onQueryTextSubmit(String query) {
        // The field is collapsed here, and returning false leaves the SearchView to carry out its
        // default submit action.
        collapseSearch();
        return false;
    }

    @Override
    public boolean onQueryTextChange(String query) { return false; }


    private void performSearch(Intent intent) {
        // Cleared first so that intents arriving during the load are dropped until a loader
        // callback re-enables it.
        acceptIntents=false;
        isGuidSearch = false;
        // After this, later getIntent calls return this search intent rather than the one that
        // launched the activity.
        setIntent(intent);
        // Null when the intent carries no query extra.
        lastQuery = intent.getStringExtra(SearchManager.QUERY);
        // Posted so it runs on the UI thread after the current pass. The toolbar's built-in title
        // is blanked, and titleView shows the query, or the app name when the query is empty.
        toolbar.post(new Runnable() {
            @Override public void run() {
                toolbar.setTitle("");
                titleView.setText( (TextUtils.isEmpty(lastQuery))
                        ? activity.getString(R.string.app_name) : lastQuery );
            }
        });

        if(searchView != null)
            collapseSearch();

        // The authority and mode must match the recent-suggestions provider's own setup, or saved
        // queries will not appear as suggestions.
        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(activity, "edu.evralix.android.apps.traveler.SearchRecentProvider", 1);
        suggestions.saveRecentQuery(lastQuery, null);

        // A new dialog is created for every search and replaces the previous reference.
        progressDialog = DialogHelper.showConfirmDialog(this, -1, R.string.dialog_loading, true);
        progressDialog.show();

        // A query of the form "guid:<guid>|<id>" loads a single result directly
        if(!TextUtils.isEmpty(lastQuery) && lastQuery.contains("guid:")) {
            // Every "guid:" is removed, wherever it appears. For example, "guid:abc|42" becomes
            // "abc|42", then splits on the escaped pipe into ["abc", "42"], so searchGuid is "abc"
            // and searchId is 42. The id part must be a decimal long; a query without it is
            // searched for as words.
            String s = lastQuery.replace("guid:", "");
            String[] split = s.split("\\|");
            if (split.length > 1) {
                this.searchGuid = split[0];
                try {
                    this.searchId = Long.parseLong(split[1]);
                } catch (NumberFormatException e) {
                    // A non-numeric id such as "guid:abc|x" falls back to a list search for the
                    // whole query, and isGuidSearch stays false.
                    getSupportLoaderManager().restartLoader(6, null, searchListCallbacks);
                    return;
                }
                isGuidSearch = true;
                // isGuidSearch is already true when this load delivers, so openSearchResult
                // finishes the activity afterwards.
                getSupportLoaderManager().restartLoader(7, null, searchGuidCallbacks);
            } else {
                getSupportLoaderManager().restartLoader(6, null, searchListCallbacks);
            }
        } else {
            getSupportLoaderManager().restartLoader(6, null, searchListCallbacks);
        }
    }

    private void openSearchResult(Search search) {
        // A missing item shows the empty message and returns before the finish step below, so a
        // guid lookup with no result keeps the screen open.
        if(search == null)  {
            verifyPurchase();
            return;
        }

        // The type id selects the target screen. Each branch needs its linked object, and a type
        // that matches no branch opens nothing.
        if (search.getTypeId()==AppConstants.ResourceType.TRACK.getValue()) {
            if(search.track!=null) {
                // The track id is always stored, and the trip identifiers only when the track has
                // a trip link. The tablet screen gets no extras, while the phone path screen
                // receives the track id as an extra.
                PreferenceUtils.setLongPreference(activity, "pref_track_id", search.track.getId());
                if(search.tripToPerson!=null) {
                    PreferenceUtils.setStringPreference(activity, "pref_trip_guid", search.tripToPerson.getTripGuid());
                    PreferenceUtils.setStringPreference(activity, "pref_trip_to_person_guid", search.tripToPerson.getTripToPersonGuid());
                }
                if(device.getIs10InchTablet()) {
                    Intent intent = TravelerIntents.createActivityIntent(activity, TripMultiPaneActivity.class);
                    activity.startActivity(intent);
                } else {
                    Intent intent = TravelerIntents.createActivityIntent(activity, PathActivity.class);
                    intent.putExtra("edu.evralix.android.apps.traveler.extra.TRACK_ID", search.track.getId());
                    activity.startActivity(intent);
                }
            }
        } else if (search.getTypeId()==AppConstants.ResourceType.TRIP.getValue()) {
            if(search.tripToPerson!=null) {
                // For a trip result, the search guid itself is stored as the trip guid, and
                // preview mode is switched off before the screen opens.
                PreferenceUtils.setStringPreference(activity, "pref_trip_guid", search.getGuid());
                PreferenceUtils.setStringPreference(activity, "pref_trip_to_person_guid", search.tripToPerson.getTripToPersonGuid());
                PreferenceUtils.setStringPreference(activity, "pref_title", search.tripToPerson.trip.getTripName());
                PreferenceUtils.setBooleanPreference(activity, "pref_is_preview", false);
                Intent intent = (device.getIs10InchTablet()) ?
                        TravelerIntents.createActivityIntent(activity, TripMultiPaneActivity.class)
                                : TravelerIntents.createActivityIntent(activity, TripActivity.class);

                intent.putExtra("edu.evralix.android.apps.traveler.extra.TRIP_GUID", search.getGuid());
                intent.putExtra("edu.evralix.android.apps.traveler.extra.TRIP_TO_PERSON_GUID", search.tripToPerson.getTripToPersonGuid());
                activity.startActivity(intent);
            }
        } else if(search.getTypeId()==AppConstants.ResourceType.AUDIO.getValue()) {
            // Media results open their editor for the owning trip. Without the media link or its
            // trip link, a toast is shown instead.
            if(search.mediaToTripPerson!=null&&search.mediaToTripPerson.tripToPerson!=null) {
                TravelerIntents.startEditAudioActivity(activity
                        , AppConstants.ScreenId.SearchResultsActivity, search.getGuid(),
                        search.getTypeId(), search.mediaToTripPerson.tripToPerson.getTripGuid());
            } else
                Toast.makeText(activity, R.string.toast_error_loading_media, Toast.LENGTH_LONG).show();

        } else if (search.getTypeId()==AppConstants.ResourceType.MAP_MARKER.getValue()
                || search.getTypeId()==AppConstants.ResourceType.TEXT_NOTE.getValue()) {
            if (search.mediaToTripPerson != null && search.mediaToTripPerson.tripToPerson != null) {
                TravelerIntents.startEditNoteActivity(activity, AppConstants.ScreenId.SearchResultsActivity
                        , search.getGuid(), search.getTypeId(), search.mediaToTripPerson.tripToPerson.getTripGuid());
            } else
                Toast.makeText(activity, R.string.toast_error_loading_media, Toast.LENGTH_LONG).show();

        } else if(search.getTypeId()==AppConstants.ResourceType.PHOTO.getValue()) {
            if(search.mediaToTripPerson!=null&&search.mediaToTripPerson.tripToPerson!=null) {
                TravelerIntents.startEditPhotoActivity(activity
                        , AppConstants.ScreenId.SearchResultsActivity, search.getGuid(),
                        search.getTypeId(), search.mediaToTripPerson.tripToPerson.getTripGuid());
            } else
                Toast.makeText(activity, R.string.toast_error_loading_media, Toast.LENGTH_LONG).show();

        } else if(search.getTypeId()==AppConstants.ResourceType.SKETCH.getValue()) {
            if(search.mediaToTripPerson!=null&&search.mediaToTripPerson.tripToPerson!=null) {
                TravelerIntents.startEditSketchActivity(activity
                        , AppConstants.ScreenId.SearchResultsActivity, search.getGuid(),
                        search.getTypeId(), search.mediaToTripPerson.tripToPerson.getTripGuid(), -1L, -1);
            } else
                Toast.makeText(activity, R.string.toast_error_loading_media, Toast.LENGTH_LONG).show();

        } else if(search.getTypeId()==AppConstants.ResourceType.VIDEO.getValue()) {
            if(search.mediaToTripPerson!=null&&search.mediaToTripPerson.tripToPerson!=null) {
                TravelerIntents.startEditVideoActivity(activity
                        , AppConstants.ScreenId.SearchResultsActivity, search.getGuid(),
                        search.getTypeId(), search.mediaToTripPerson.tripToPerson.getTripGuid());
            } else
                Toast.makeText(activity, R.string.toast_error_loading_media, Toast.LENGTH_LONG).show();

        }

        // Only a direct guid lookup closes the search screen, and only after a non-null result,
        // because the null case returned earlier.
        if(isGuidSearch)
            activity.finish();
    }


    // --- Convenience Methods ---
    private void setupResultList() {
        RecyclerView resultList = (RecyclerView) findViewById(R.id.search_result_list);
        // The sectioning LayoutManager lets the adapter mix header rows with result rows.
        resultList.setLayoutManager(new LayoutManager(activity));

        resultAdapter = new SearchAdapter(activity
                , activity.getResources().getInteger(R.integer.search_results_per_row));

        resultAdapter.setOnItemClickListener(new SearchAdapter.OnItemClickListener() {
            @Override public void onItemClick(View itemView, int position) {
                // Header positions carry no Search, so clicks on them are ignored.
                if(!resultAdapter.isHeader(position))
                    openSearchResult(resultAdapter.getSearch(position));
            }
        });

        resultList.setAdapter(resultAdapter);
    }

    private void verifyPurchase() {
        // Shows the empty container and formats its message with lastQuery, which may be null when
        // the intent had no query, then collapses the search field.
        View emptyMessageView = findViewById(R.id.empty_search_result_container);
        if(emptyMessageView != null)
            emptyMessageView.setVisibility(View.VISIBLE);

        TextView emptyMessage = (TextView) findViewById(R.id.empty_search_result_list_message);
        ViewUtils.setTextOrHide(
                emptyMessage
                , activity.getString(R.string.empty_search_result_list_message, lastQuery)
        );
        collapseSearch();
    }
}
