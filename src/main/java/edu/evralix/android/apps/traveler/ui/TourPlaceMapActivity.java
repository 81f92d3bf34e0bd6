/*
 * Hosts a tour-place map fragment and lets the user filter its markers by tour category. onCreate
 * reads the title and organization GUID from preferences and the tour type GUID from the launching
 * intent. It then styles the toolbar and starts loader 30, whose result is cached in categories.
 * The filter menu item builds a single-choice dialog from that cache and hands the chosen category
 * GUID, or null for all, to the fragment's addMarkersForCategory. The fragment is added only on a
 * fresh create, and permission results are passed on to every fragment the manager holds.
 */
package edu.evralix.android.apps.traveler.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.content.loaders.TourCategoryLoaders;
import edu.evralix.android.apps.traveler.objects.TourCategory;
import edu.evralix.android.apps.traveler.ui.base.BaseActivity;
import edu.evralix.android.apps.traveler.ui.fragment.TourPlaceMapFragment;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.PreferenceUtils;
import edu.evralix.android.apps.traveler.util.adapters.TourCategoryFilterAdapter;

import java.util.List;

public class TourPlaceMapActivity extends BaseActivity
{

    /**
     * Filter dialog last built by verifyPurchase; the dialog's click callbacks dismiss through
     * this field, so it is assigned before show is called.
     */
    private MaterialDialog   dialog;
    private String title;
    private String organizationGuid;
    private String tourTypeGuid;
    /**
     * Set only from a non-empty loader result and null until then; while it is null or empty, the
     * filter menu item opens no dialog.
     */
    private List<TourCategory> categories;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_singlepane_empty);

        title = PreferenceUtils.getStringPreference(activity, "pref_title", activity.getString(R.string.title_explore));
        organizationGuid = PreferenceUtils.getStringPreference(activity, "pref_organization_guid", "");

        // checkServerPurchase has to run first. It reads the tour type GUID from the intent
        // extras, and both the fragment arguments below and the category loader started by
        // loadCategories read tourTypeGuid.
        checkServerPurchase();
        setupToolbar();
        loadCategories();

        // Only on first creation: after a configuration change the fragment manager restores the
        // existing fragment, and adding another would stack a second map in root_container.
        if (savedInstanceState == null)
        {
            // The GUID, which stays null when the launching intent had no extras, is wrapped in a
            // blank Intent so the inherited bundleFromIntent can turn it into the fragment's
            // arguments.
            Intent intent = new Intent();
            intent.putExtra("edu.evralix.android.apps.traveler.extra.TOUR_TYPE_GUID", tourTypeGuid);
            Bundle args = bundleFromIntent(intent);

            TourPlaceMapFragment mapFragment = new TourPlaceMapFragment();
            mapFragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(R.id.root_container, mapFragment).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        activity.getMenuInflater().inflate(R.menu.tour_place_map, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.menu_filter:
                verifyPurchase();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forwards the result to each fragment the manager holds, so a fragment that asked for a
        // permission through this activity still sees the answer.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null)
        {
            for (Fragment fragment : fragments)
            {
                fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    private void setupToolbar()
    {
        final Toolbar toolbar = initToolbar();
        if (toolbar != null)
        {
            // A floating window gets a close icon instead of the up arrow; either way the listener
            // below just finishes the activity.
            toolbar.setNavigationIcon(floatingWindow ? R.drawable.ic_action_close : R.drawable.ic_action_up);
            toolbar.setTitleTextColor(ContextCompat.getColor(activity, R.color.text_light));
            toolbar.setBackgroundResource(R.drawable.bg_toolbar_gradient);

            toolbar.setNavigationOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    TourPlaceMapActivity.this.finish();
                }
            });

            // Posted so it runs after the current setup pass; it blanks the built-in title and
            // writes the text into the custom toolbar_title view instead.
            toolbar.post(new Runnable()
            {
                @Override
                public void run()
                {
                    toolbar.setTitle("");

                    TextView toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
                    toolbarTitle.setTextColor(ContextCompat.getColor(TourPlaceMapActivity.this.activity, R.color.text_light));
                    // Uses title when it is non-empty and otherwise reads pref_title again with an
                    // empty default.
                    toolbarTitle.setText(TextUtils.isEmpty(title) ? PreferenceUtils.getStringPreference(TourPlaceMapActivity.this.activity, "pref_title", "") : title);
                }
            });
        }
    }

    private LoaderManager.LoaderCallbacks<List<TourCategory>> categoryLoaderCallbacks = new LoaderManager.LoaderCallbacks<List<TourCategory>>()
    {
        @Override
        public Loader<List<TourCategory>> onCreateLoader(int id, Bundle args)
        {
            // A null or empty tourTypeGuid falls back to the PLACE tour type value, so the loader
            // is always given a type to query.
            return new TourCategoryLoaders.TourCategoryOrganizationLoader(activity, login.getLoginGuid(), organizationGuid, TextUtils.isEmpty(tourTypeGuid) ? AppConstants.TourType2.PLACE.getValue() : tourTypeGuid);
        }

        @Override
        public void onLoadFinished(Loader<List<TourCategory>> loader, List<TourCategory> data)
        {
            // Null or empty results are ignored, which keeps any earlier list, and onLoaderReset
            // leaves categories untouched.
            if (data != null && !data.isEmpty())
            {
                categories = data;
            }
        }

        @Override
        public void onLoaderReset(Loader<List<TourCategory>> loader)
        {
        }
    };

    /**
     * Reads the tour type GUID from the intent extras; tourTypeGuid stays null when there are no
     * extras or the key is absent.
     */
    private void checkServerPurchase()
    {
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            tourTypeGuid = extras.getString("edu.evralix.android.apps.traveler.extra.TOUR_TYPE_GUID");
        }
    }

    private void loadCategories()
    {
        // initLoader with id 30 reconnects to an existing loader of that id after recreation
        // instead of starting a new load.
        getSupportLoaderManager().initLoader(30, null, categoryLoaderCallbacks);
    }

    /**
     * Builds the category filter dialog from the cached categories; with none loaded, the builder
     * is discarded and the menu tap has no visible effect.
     */
    private void verifyPurchase()
    {
        final TourCategoryFilterAdapter adapter = new TourCategoryFilterAdapter(categories);

        MaterialDialog.Builder builder = new MaterialDialog.Builder(activity)
                .title(R.string.dialog_select_category)
                .typeface(typeface, typeface)
                .alwaysCallSingleChoiceCallback()
                .negativeText(R.string.dialog_cancel)
                .neutralText(R.string.dialog_show_all)
                .onNeutral(new MaterialDialog.SingleButtonCallback()
                {
                    @Override
                    public void onClick(MaterialDialog dlg, DialogAction which)
                    {
                        // Null asks the fragment for markers of every category.
                        filterByCategory(null);
                        dialog.dismiss();
                    }
                });

        if (categories != null && !categories.isEmpty())
        {
            final TourCategoryFilterAdapter.OnCategoryClickListener listener = new TourCategoryFilterAdapter.OnCategoryClickListener()
            {
                @Override
                public void onItemClick(View view, int position)
                {
                    // A null category leaves the dialog open and the map unchanged.
                    TourCategory category = adapter.getCategory(position);
                    if (category != null)
                    {
                        filterByCategory(category.getCategoryGuid());
                        dialog.dismiss();
                    }
                }
            };
            adapter.setOnCategoryClickListener(listener);

            builder.adapter(adapter, new LinearLayoutManager(activity));
            dialog = builder.build();
            dialog.show();
        }
    }

    private void filterByCategory(String categoryGuid)
    {
        // The fragment in root_container is cast to the map fragment added in onCreate; if none is
        // attached, the filter request is dropped.
        TourPlaceMapFragment mapFragment = (TourPlaceMapFragment) getSupportFragmentManager().findFragmentById(R.id.root_container);
        if (mapFragment != null)
        {
            mapFragment.addMarkersForCategory(categoryGuid);
        }
    }

}
