/*
 * Lists an organization's places in tabs, one tab per tour type, under a collapsing header colored
 * from saved preferences. onCreate shows a loading dialog, reads preferences and extras, styles
 * the views and starts the type and event loaders. A non-empty type list builds the pager and
 * tabs. The tab selection tracks the type guid passed to the map screen. A place picked in a page
 * fragment opens TourPlaceInfoActivity with extras that tell it which loader to use. onListLoaded
 * from the fragments, an empty type result or onDestroy dismisses the loading dialog.
 */
package edu.evralix.android.apps.traveler.ui;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.provider.FontsContractCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.content.loaders.TourPlaceLoaders;
import edu.evralix.android.apps.traveler.content.loaders.TourTypeLoaders;
import edu.evralix.android.apps.traveler.objects.TourPlace;
import edu.evralix.android.apps.traveler.objects.TourType;
import edu.evralix.android.apps.traveler.ui.base.BaseSearchActivity;
import edu.evralix.android.apps.traveler.ui.fragment.TourPlaceListFragment;
import edu.evralix.android.apps.traveler.ui.view.ZoomOutPageTransformer;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.DialogHelper;
import edu.evralix.android.apps.traveler.util.PreferenceUtils;
import edu.evralix.android.apps.traveler.util.SettingsPrefs;
import edu.evralix.android.apps.traveler.util.TravelerIntents;
import edu.evralix.android.apps.traveler.util.ViewUtils;

import java.util.List;

public class TourPlaceListActivity extends BaseSearchActivity implements TourPlaceListFragment.TourPlaceListListener {
	/**
	 * Set only from a non-empty loader result; the adapter and the tab listeners index into it by
	 * tab position.
	 */
	private List<TourType> tourTypes;
	private int selectedTabPosition = 0;
	private String tourTypeGuid;
	/**
	 * Guid of the current tab's type, sent to the map screen. It stays null until the types load.
	 */
	private String selectedTypeGuid;
	private TabLayout tabLayout;
	private MaterialDialog loadingDialog = null;
	private String organizationGuid;
	private String title;
	/**
	 * Palette color from preferences; 0 means none was stored.
	 */
	private int organizationPaletteColor;
	private boolean loading = false;
	/**
	 * Starts the event loader for the organization; its result is not used on this screen.
	 */
	private LoaderManager.LoaderCallbacks<List<TourPlace>> placesCallbacks = new LoaderManager.LoaderCallbacks<List<TourPlace>>() {
		@Override
		public Loader<List<TourPlace>> onCreateLoader(int id,
		                                              Bundle args) {
			return new TourPlaceLoaders.TourPlaceEventLoader
					(activity, login.getLoginGuid
							(), organizationGuid);
		}

		@Override
		public void onLoadFinished(Loader<List<TourPlace>>
				                       loader,
		                       List<TourPlace> data) {

		}

		@Override
		public void onLoaderReset(Loader<List<TourPlace>>
				                       loader) {

		}
	};
	/**
	 * A non-empty result builds the pager. A null or empty one only dismisses the dialog and
	 * leaves the pager empty.
	 */
	private LoaderManager.LoaderCallbacks<List<TourType>> typesCallbacks = new LoaderManager.LoaderCallbacks<List<TourType>>() {
		@Override
		public Loader<List<TourType>> onCreateLoader(int id,
		                                              Bundle args) {
			return new TourTypeLoaders.TourTypeLoader
					(activity, login.getLoginGuid
							(), organizationGuid,
							tourTypeGuid);
		}

		@Override
		public void onLoadFinished(Loader<List<TourType>>
				                       loader,
		                       List<TourType> data) {
			if (null != data &&
					!data.isEmpty()) {
				tourTypes = data;
				setupViewPager();
			} else {
				if
						(null !=
						        loadingDialog &&
						loadingDialog
								.isShowing
										()) {
					loading = false;
					loadingDialog
							.dismiss();
				}
			}
		}

		@Override
		public void onLoaderReset(Loader<List<TourType>>
				                       loader) {

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		floatingWindow = isFloatingWindow();
		if (floatingWindow) {
			setDialogSize(R.dimen
					              .floating_window_width);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tour_place_list);
		// Shown before any data loads. It is dismissed by onListLoaded, an empty type
		// result or onDestroy.
		loadingDialog =
				DialogHelper
						.showConfirmDialog
								(this,
										-1,
										R
												.string
												.dialog_loading,
										true);
		loadingDialog
				.show();
		loading = true;

		// Must run first, because the toolbar needs the title, the views need the color and the
		// loaders need the organization guid.
		readPreferencesAndExtras
				();
		setupToolbar();
		setupViews();
		startLoaders();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (null != loadingDialog &&
				loadingDialog.isShowing
						()) {
			loadingDialog
					.dismiss();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		activity
				.getMenuInflater()
				.inflate
						(R
								 .menu
								 .tour_place,
								menu
						);
		initSearchView
				(menu);
		return
				super
						.onCreateOptionsMenu
								(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem
			                                     item) {
		int id =
				item.getItemId();
		// The map screen is opened filtered to the current tab's type, which is null if the types
		// have not loaded.
		if (id ==
				R
						.id
						.menu_map) {
			Intent intent =
					TravelerIntents
							.createActivityIntent
									(activity,
											TourPlaceMapActivity
													.class
									);
			intent
					.putExtra
							("edu.evralix.android.apps.traveler.extra.TOUR_TYPE_GUID",
									selectedTypeGuid
							);
			activity
					.startActivity
							(intent);
			return
					true;
		}
		return
				super
						.onOptionsItemSelected
								(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu
			                                    menu) {
		// Makes the map item visible and enabled on each prepare. The tab listeners call
		// invalidateOptionsMenu to run this again.
		for (int i = 0;
		     i <
				     menu.size
						     ();
		     i++) {
			if (menu.getItem
					(i)
					.getItemId
							() ==
					R.id
							.menu_map) {
				menu.getItem
						(i)
						.setVisible
								(true);
				menu.getItem
						(i)
						.setEnabled
								(true);
			}
		}
		return
				super
						.onPrepareOptionsMenu
								(menu);
	}

	@Override
	public void onListLoaded() {
		// Called by the page fragments. The loading flag makes only the first call dismiss the
		// dialog.
		if (loading &&
				null !=
				        loadingDialog &&
				loadingDialog
						.isShowing
								()) {
			loading = false;
			loadingDialog
					.dismiss();
		}

	}

	@Override
	public void onPlaceSelected(int
			                            position,
	                            TourPlace place,
	                            AppConstants.ScreenId source,
	                            String tourTypeGuid) {

		// These extras are read by TourPlaceInfoActivity.verifyPurchase.
		Intent intent =
				TravelerIntents
						.createActivityIntent
								(activity,
										TourPlaceInfoActivity
												.class
								);
		// Without a category, the info screen loads all of the organization's places instead of
		// filtering by category and type.
		if (null !=
				place.category) {
			intent
					.putExtra
							("edu.evralix.android.apps.traveler.extra.TOUR_CATEGORY_GUID",
									place.category
											.getCategoryGuid()
							);
		}
		// The cast selects the Parcelable overload, which the info screen reads back with
		// getParcelable.
		intent
				.putExtra
						("edu.evralix.android.apps.traveler.extra.TOUR_PLACE",
								(Parcelable) place
						);
		intent
				.putExtra
						("edu.evralix.android.apps.traveler.extra.TOUR_PLACE_GUID",
								place
										.getPlaceGuid()
						);
		intent
				.putExtra
						("edu.evralix.android.apps.traveler.extra.TOUR_TITLE",
								place
										.getPlaceName()
						);
		// An empty type guid makes the info screen fall back to the PLACE type.
		intent
				.putExtra
						("edu.evralix.android.apps.traveler.extra.TOUR_TYPE_GUID",
								tourTypeGuid
						);
		if (null !=
				source) {
			intent
					.putExtra
							("edu.evralix.android.apps.traveler.extra.SOURCE",
									source
							);
		} else {
			// The default source routes the info screen to its organization loader.
			intent
					.putExtra
							("edu.evralix.android.apps.traveler.extra.SOURCE",
									AppConstants
											.ScreenId
											.TourOrganizationActivity
							);
		}
		activity
				.startActivity
						(intent);

	}

	@Override
	protected void setupToolbar() {
		super.setupToolbar();
		// The toolbar is transparent so that the collapsing header behind it stays visible.
		toolbar.setBackgroundColor(ContextCompat
				                          .getColor(activity, R.color.transparent));
		toolbar
				.setNavigationIcon
						(floatingWindow
								 ?
								 R.drawable
										 .ic_action_close
								 :
								 R.drawable
										 .ic_action_up);
		toolbar
				.setNavigationOnClickListener
						(new
								 View.OnClickListener
								() {
									@Override
									public void onClick
											(View
													 view) {
										finish
												();
									}
								});
		// Posted so it runs after setup. It clears the built-in title and writes the stored title
		// into the custom toolbar_title view.
		toolbar.post
				(new Runnable() {
					@Override
					public void run() {
						toolbar
								.setTitle("");
						((TextView)toolbar
								.findViewById
										(R.id
												 .toolbar_title))
								.setText
										(title);
					}
				});
	}

	private void readPreferencesAndExtras() {
		organizationGuid =
				PreferenceUtils
						.getStringPreference
								(activity, "pref_organization_guid", "");
		// The cast keeps the low 32 bits of the stored long, which hold the ARGB color; a missing
		// value gives 0.
		organizationPaletteColor =
				(int)PreferenceUtils
						.getLongPreference
								(activity,
										"pref_organization_palette",
										0L);
		// The title falls back to the explore string when no preference is stored.
		title =
				PreferenceUtils
						.getStringPreference
								(activity,
										"pref_title",
										activity
												.getString
														(R
																 .string
																 .title_explore
														));
		// Without a selected organization, fall back to the trip list
		if (TextUtils
				.isEmpty
						(organizationGuid)) {
			// Makes the trip list the default section and hands over to it. The rest of this
			// method still runs; the screen finishes, so its loaders never start.
			SettingsPrefs
					.setIntSetting
							(activity,
									R.string
											.default_section,
									AppConstants.ViewMode
											.TRIP_LIST
											.getValue
													()
							);
			activity
					.startActivity
							(TravelerIntents
									 .createActivityIntent
											 (activity,
													 TripListActivity
															 .class
											 ));
			finish();
		}
		Bundle bundle =
				getIntent()
						.getExtras();
		if (bundle != null) {
			// Passed to the type loader and may be null when the extra is absent.
			tourTypeGuid =
					bundle.getString
							("edu.evralix.android.apps.traveler.extra.TOUR_TYPE_GUID"
							);
			String url =
					bundle.getString
							("edu.evralix.android.apps.traveler.extra.URL");
			if
					(!TextUtils.
							isEmpty
									(url)) {
				// Loads the header photo from the URL extra, showing the organization placeholder
				// until it arrives and center-cropping it.
				Glide
						.with
								(this)
						.load
								(url
								)
						.placeholder
								(R.drawable
										 .ic_placeholder_organization)
						.crossFade
								()
						.dontAnimate
										()
						.centerCrop
										()
						.into
										((ImageView)findViewById
												 (R.id
														  .photo));
			}

		}
	}

	private void startLoaders() {
		// Type loader id 33 builds the tabs and event loader id 28 runs alongside it. initLoader
		// reuses existing loaders when the activity is recreated.
		getSupportLoaderManager
				()
				.initLoader
						(33,
								null,
								typesCallbacks
						);
		getSupportLoaderManager
				()
				.initLoader
						(28,
								null,
								placesCallbacks
						);
	}

	private void setupViews() {
		// The nearby list scrolls horizontally.
		RecyclerView nearbyRecyclerView =
				(RecyclerView)findViewById
						(R.id
								 .nearby_list);
		nearbyRecyclerView
				.setHasFixedSize
						(true);
		LinearLayoutManager mLayoutManager =
				new
						LinearLayoutManager
						(activity,
								LinearLayoutManager
										.HORIZONTAL,
								false
						);
		nearbyRecyclerView
				.setLayoutManager
						(mLayoutManager
						);
		CollapsingToolbarLayout mCollapsingToolbarLayout =
				(CollapsingToolbarLayout)findViewById
						(R.id
								 .collapsing_toolbar);
		// The raw palette color is used here even when it is 0, which is a fully transparent ARGB
		// value.
		mCollapsingToolbarLayout
				.setContentScrimColor
						(organizationPaletteColor
						);
		mCollapsingToolbarLayout
				.setStatusBarScrimColor
						(organizationPaletteColor
						);
		tabLayout =
				(TabLayout)findViewById
						(R.id
								 .tabs);
		if (null !=
				tabLayout) {
			// Without a stored palette color, the tabs use the standard toolbar background.
			tabLayout
					.setBackgroundColor
							(organizationPaletteColor !=
									0 ?
									organizationPaletteColor
									:
									ContextCompat
											.getColor
													(activity,
															R
																	.color
																	.background_toolbar
													)
							);
		}
	}

	private void setupViewPager() {
		ViewPager viewPager =
				(ViewPager)findViewById
						(R.id
								 .pager);
		// Without a pager, the tabs are never built and the dialog stays until onDestroy.
		if
				(viewPager == null) {
			return;
		}
		// Each delivery of types resets the selection to the first tab; the caller guarantees
		// tourTypes is non-empty, so get(0) is valid.
		selectedTabPosition = 0;
		selectedTypeGuid = tourTypes.get
				(selectedTabPosition).getTypeGuid
				();
		viewPager.setAdapter
				(new
						 TourPlaceListActivity.
						 TourPlaceListPagerAdapter
						 (getSupportFragmentManager()));
		viewPager.setPageTransformer
				(true,
						new
								ZoomOutPageTransformer
								());
		viewPager.setCurrentItem
				(0,
						true
				);
		// Keeps two pages on each side of the current one alive.
		viewPager.setOffscreenPageLimit
				(2);
		tabLayout
				.setSmoothScrollingEnabled
						(true);
		// Creates one tab per adapter page, titled by getPageTitle.
		tabLayout
				.setupWithViewPager
						(viewPager);
		if (selectedTabPosition >
				tabLayout
						.getTabCount
								()) {
			selectedTabPosition = 0;
		}
		// Keeps selectedTabPosition and selectedTypeGuid in step with the tabs, and refreshes the
		// menu on each selection or reselection.
		tabLayout.addOnTabSelectedListener
				(new
						 TabLayout.
						 OnTabSelectedListener
						() {
							@Override
							public void onTabSelected
									(TabLayout.
											 Tab
													 tab) {
								selectedTabPosition =
										tab.getPosition
												();
								selectedTypeGuid =
										tourTypes.get
												(selectedTabPosition).
												getTypeGuid
														();
								viewPager.setCurrentItem
										(tab.getPosition
														 (),
												true
										);
								invalidateOptionsMenu
										();
							}

							@Override
							public void onTabUnselected
									(TabLayout.
											 Tab
													 tab) {

							}

							@Override
							public void onTabReselected
									(TabLayout.
											 Tab
													 tab) {
								selectedTabPosition =
										tab.getPosition
												();
								selectedTypeGuid =
										tourTypes.get
												(selectedTabPosition).
												getTypeGuid
														();
								invalidateOptionsMenu
										();
							}
						}
				);
		// Selects the first tab once the listener is attached, so selectedTypeGuid is set through
		// the listener as well.
		final
		TabLayout.Tab tab =
				tabLayout.getTabAt
						(selectedTabPosition);
		if (null !=
				tab) {
			tab
					.select();
		}
		// Asks for Montserrat at weight 400 for the tab labels. If that request fails, the bundled
		// copy is used.
		requestFont
				("Montserrat",
						400,
						new
								FontsContractCompat.FontRequestCallback
										() {
									@Override
									public void onTypefaceRetrieved
											(Typeface typeface
									) {
										ViewUtils.setTabTypeface
												(tabLayout
														, typeface);

									}

									@Override
									public void onTypefaceRequestFailed
											(int reason
									) {
										// Fall back to the bundled font
										Typeface

												typeface
												= ResourcesCompat.getFont
												(activity
														,
														R.font
																.local_montserrat
												)
												;
										ViewUtils.setTabTypeface
												(tabLayout
														, typeface);
									}
								});
	}

	/**
	 * One TourPlaceListFragment per tour type. FragmentStatePagerAdapter saves and destroys the
	 * state of pages beyond the offscreen limit.
	 */
	private class TourPlaceListPagerAdapter
			extends FragmentStatePagerAdapter {

		TourPlaceListPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Returns an empty title while no types are loaded.
			return

					tourTypes != null && !tourTypes.isEmpty() ?
							tourTypes.get
									(position)
									.getTypeName()
							:

							"";
		}

		@Override
		public Fragment getItem(int position) {
			return

					TourPlaceListFragment.newInstance(tourTypes.get(position).getTypeGuid());
		}

		@Override
		public int getCount() {
			return

					tourTypes.size();
		}
	}
}
