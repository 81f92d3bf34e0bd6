/*
 * Shows one or more tour places as swipeable info pages, chosen by the screen that opened this
 * one. The organization preference and intent extras fill the fields, then any saved state
 * restores the source and page index. loadData shows a loading dialog and picks one of three
 * loaders, or builds a one-item list. Each loader finds the page of the requested place and calls
 * setupPager, which either fills the pager or hides it. The pages' fragments call onInfoLoaded,
 * which dismisses the dialog.
 */
package edu.evralix.android.apps.traveler.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.content.loaders.TourPlaceLoaders;
import edu.evralix.android.apps.traveler.objects.TourPlace;
import edu.evralix.android.apps.traveler.ui.base.BaseActivity;
import edu.evralix.android.apps.traveler.ui.fragment.TourPlaceInfoFragment;
import edu.evralix.android.apps.traveler.ui.view.ZoomOutPageTransformer;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.DialogHelper;
import edu.evralix.android.apps.traveler.util.PreferenceUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the fragment listener so that the pages' fragments can report back through
 * onInfoLoaded.
 */
public class TourPlaceInfoActivity extends BaseActivity implements TourPlaceInfoFragment.TourPlaceInfoListener {
	private Toolbar toolbar;
	/**
	 * Created in loadData and dismissed only by onInfoLoaded or onDestroy.
	 */
	private MaterialDialog loadingDialog = null;
	private AppConstants.ScreenId source;
	private double latitude;
	private double longitude;
	/**
	 * These bounding-box values are passed only to the loader in placeCallbacks; extras that are
	 * absent leave them at 0.0.
	 */
	private double latitudeTop;
	private double latitudeBottom;
	private double longitudeTop;
	private double longitudeBottom;
	/**
	 * Index of the page to show. It is set by matching placeGuid, by restored state and by
	 * scrolling, and it is saved in onSaveInstanceState.
	 */
	private int tourPlacePosition;
	/**
	 * -1 means nothing was restored. It holds the saved index so that it wins over the index a
	 * loader later matches.
	 */
	private int restoredPosition = -1;
	/**
	 * The nearby radius, kept when the extras carry no DISTANCE.
	 */
	private long distance = AppConstants.SearchRadius.NEARBY.getValue();
	private String categoryGuid;
	private String organizationGuid;
	private String placeGuid;
	private String tourGuid;
	private String tourTypeGuid;
	private boolean loading = false;
	private TourPlace tourPlace;
	/**
	 * Stays null unless a loader returns a non-empty list while placeGuid is set, or a
	 * single-place source is used. A null list makes setupPager hide the pager.
	 */
	private List<TourPlace> tourPlaces;
	/**
	 * Loads the organization's places, filtered by category and tour type when a category guid was
	 * passed.
	 */
	private LoaderManager.LoaderCallbacks<List<TourPlace>> organizationCallbacks = new LoaderManager.LoaderCallbacks<List<TourPlace>>() {
		@Override
		public Loader<List<TourPlace>> onCreateLoader(int id,
				Bundle args) {
			if (TextUtils.isEmpty(categoryGuid)) {
				return new TourPlaceLoaders.TourPlaceListLoader
						(activity, login.getLoginGuid
								(), organizationGuid
						);
			}
			return new TourPlaceLoaders.TourPlaceListLoader
					(activity, login.getLoginGuid
							(), organizationGuid,
							categoryGuid,
							tourTypeGuid
					);
		}

		@Override
		public void onLoadFinished(Loader<List<TourPlace>>
				                       loader,
		                       List<TourPlace> data) {
			// The list is adopted only with a non-empty placeGuid. For example, a match at index 2
			// sets tourPlacePosition to 2. With no match, the previous position (0 or the restored
			// value) is kept.
			if (!TextUtils.isEmpty
					(placeGuid) &&
					null != data &&
					!data.isEmpty()) {
				tourPlaces = data;
				for (int i = 0;
				     i < tourPlaces.size();
				     i++) {
					if
							(tourPlaces.get
									(i)
									.getPlaceGuid()
									.equals
											(placeGuid)) {
						tourPlacePosition = i;
						break;
					}
				}
			}
			// Runs even when nothing was adopted; setupPager then hides the pager and dismisses
			// the dialog.
			setupPager();
		}

		@Override
		public void onLoaderReset(Loader<List<TourPlace>>
				                       loader) {
		}
	};
	/**
	 * Loads the places of tourGuid, then matches placeGuid the same way as organizationCallbacks.
	 */
	private LoaderManager.LoaderCallbacks<List<TourPlace>> mapCallbacks = new LoaderManager.LoaderCallbacks<List<TourPlace>>() {
		@Override
		public Loader<List<TourPlace>> onCreateLoader(int id,
				Bundle args) {
			return new TourPlaceLoaders.TourPlaceTourLoader
					(activity, login.getLoginGuid
							(), tourGuid);
		}

		@Override
		public void onLoadFinished(Loader<List<TourPlace>>
				                       loader,
		                       List<TourPlace> data) {
			if (!TextUtils.isEmpty
					(placeGuid) &&
					null != data &&
					!data.isEmpty()) {
				tourPlaces = data;
				for (int i = 0;
				     i < tourPlaces.size();
				     i++) {
					if
							(tourPlaces.get
									(i)
									.getPlaceGuid()
									.equals
											(placeGuid)) {
						tourPlacePosition = i;
						break;
					}
				}
			}
			setupPager();
		}

		@Override
		public void onLoaderReset(Loader<List<TourPlace>>
				                       loader) {
		}
	};
	/**
	 * Loads the organization's places inside the bounding box from the extras, together with
	 * placeGuid.
	 */
	private LoaderManager.LoaderCallbacks<List<TourPlace>> placeCallbacks = new LoaderManager.LoaderCallbacks<List<TourPlace>>() {
		@Override
		public Loader<List<TourPlace>> onCreateLoader(int id,
				Bundle args) {
			return new TourPlaceLoaders.TourPlaceListLoader
					(activity, login.getLoginGuid
							(), organizationGuid,
							latitudeBottom,
							latitudeTop,
							longitudeBottom,
							longitudeTop,
							placeGuid);
		}

		@Override
		public void onLoadFinished(Loader<List<TourPlace>>
				                       loader,
		                       List<TourPlace> data) {
			if (!TextUtils.isEmpty
					(placeGuid) &&
					null != data &&
					!data.isEmpty()) {
				tourPlaces = data;
				for (int i = 0;
				     i < tourPlaces.size();
				     i++) {
					if
							(tourPlaces.get
									(i)
									.getPlaceGuid()
									.equals
											(placeGuid)) {
						tourPlacePosition = i;
						break;
					}
				}
			}
			setupPager();
		}

		@Override
		public void onLoaderReset(Loader<List<TourPlace>>
				                       loader) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Also decides later whether the toolbar shows a close icon or an up arrow.
		floatingWindow = isFloatingWindow();
		if (floatingWindow) {
			setDialogSize(R.dimen
					              .floating_window_width);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout
				               .activity_basic_pager_toolbar);
		// Reads the preference and extras first, so that a saved SOURCE from restoreState then
		// replaces the one from the intent.
		verifyPurchase();
		restoreState
				(savedInstanceState);
		setupToolbar();
		// Needs source and the guids set above; with a null source no loader starts.
		loadData();
	}

	@Override
	protected void onDestroy() {
		if (null != loadingDialog &&
				loadingDialog.isShowing
						()) {
			loadingDialog
					.dismiss();
		}
		super.onDestroy();
	}

	@Override
	protected void
	onSaveInstanceState(Bundle
			                    outState) {
		// These keys match the ones restoreState reads back.
		outState
				.putSerializable
						("edu.evralix.android.apps.traveler.extra.SOURCE",
								source
						);
		outState
				.putInt
						("edu.evralix.android.apps.traveler.extra.TOUR_PLACE_POSITION",
								tourPlacePosition
						);
		super
				.onSaveInstanceState
						(outState);
	}

	@Override
	public void onInfoLoaded() {
		// The loading flag makes only the first call dismiss the dialog, even though every page
		// fragment and setupPager's failure path can call this.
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

	public Toolbar getToolbar() {
		return
				toolbar;
	}

	/**
	 * Reads the organization preference and the intent extras. Missing string keys give null and
	 * missing doubles give 0.0. categoryGuid changes only when its key is present.
	 */
	private void verifyPurchase() {
		organizationGuid =
				PreferenceUtils
						.getStringPreference
								(activity, "pref_organization_guid", "");
		Bundle bundle =
				getIntent()
						.getExtras();
		if (bundle != null) {
			if
					(bundle.containsKey
							 ("edu.evralix.android.apps.traveler.extra.TOUR_CATEGORY_GUID"
							 )) {
				categoryGuid =
						bundle.getString
								("edu.evralix.android.apps.traveler.extra.TOUR_CATEGORY_GUID"
								);
			}
			placeGuid =
					bundle.getString
							("edu.evralix.android.apps.traveler.extra.TOUR_PLACE_GUID");
			tourTypeGuid =
					bundle.getString
							("edu.evralix.android.apps.traveler.extra.TOUR_TYPE_GUID");
			if
					(TextUtils
							 .isEmpty
									 (tourTypeGuid)) {
				// An empty or missing tour type defaults to the PLACE type.
				tourTypeGuid =
						AppConstants
								.TourType2.PLACE
								.getValue
										();
			}
			tourGuid =
					bundle.getString
							("edu.evralix.android.apps.traveler.extra.TOUR_GUID");
			// A missing SOURCE leaves this null, which sends loadData to its final branch.
			source = (AppConstants
					          .ScreenId)
					bundle.getSerializable
							("edu.evralix.android.apps.traveler.extra.SOURCE");
			latitude =
					bundle.getDouble
							("edu.evralix.android.apps.traveler.extra.LATITUDE");
			longitude =
					bundle.getDouble
							("edu.evralix.android.apps.traveler.extra.LONGITUDE");
			distance =
					bundle.getLong
							("edu.evralix.android.apps.traveler.extra.DISTANCE", distance);
			latitudeBottom =
					bundle.getDouble
							("edu.evralix.android.apps.traveler.extra.LATITUDE_BOTTOM");
			latitudeTop =
					bundle.getDouble
							("edu.evralix.android.apps.traveler.extra.LATITUDE_TOP");
			longitudeBottom =
					bundle.getDouble
							("edu.evralix.android.apps.traveler.extra.LONGITUDE_BOTTOM");
			longitudeTop =
					bundle.getDouble
							("edu.evralix.android.apps.traveler.extra.LONGITUDE_TOP");
			tourPlace =
					bundle.getParcelable
							("edu.evralix.android.apps.traveler.extra.TOUR_PLACE");
		}
	}

	private void loadData() {
		// The loading flag and dialog are left for onInfoLoaded or onDestroy to clear.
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
		// The screen that opened this one decides which places are paged through
		if (null !=
				source &&
				source.equals
						(AppConstants
								 .ScreenId.TourOrganizationActivity)) {
			// Every branch uses loader id 28 and only one runs. initLoader reuses an existing
			// loader with that id, for example after rotation, and delivers its last result again.
			getSupportLoaderManager
					()
					.initLoader
							(28,
									null,
									organizationCallbacks
							);
		} else if
		(null != source &&
				source.equals
				 (AppConstants
						  .ScreenId.TourMapActivity)) {
			getSupportLoaderManager
					()
					.initLoader
							(28,
									null,
									mapCallbacks
							);
		} else if
		(null != source &&
				source.equals
				 (AppConstants
						  .ScreenId.TourPlaceInfoFragment)) {
			getSupportLoaderManager
					()
					.initLoader
							(28,
									null,
									placeCallbacks
							);
		} else if
		(null != source &&
				(source.equals
				 (AppConstants
						  .ScreenId.TourFeatureListFragment) ||
				source.equals
						(AppConstants
								 .ScreenId.TourPlaceMapFragment))) {
			// This source passes the place itself as a parcel, so no loader is needed.
			tourPlaces =
					new ArrayList
							<>();
			tourPlaces.add
					(tourPlace);
			setupPager();
		} else {
			// With an unknown or null source, tourPlaces stays null; setupPager hides the pager
			// and dismisses the dialog.
			setupPager();
		}
	}

	private void restoreState(Bundle
			                          savedInstanceState) {
		if (savedInstanceState !=
				null) {
			source = (AppConstants
					          .ScreenId)
					savedInstanceState
							.getSerializable
									("edu.evralix.android.apps.traveler.extra.SOURCE");
			tourPlacePosition =
					savedInstanceState
							.getInt
									("edu.evralix.android.apps.traveler.extra.TOUR_PLACE_POSITION");
			restoredPosition =
					tourPlacePosition;
		}
	}

	private void setupToolbar() {
		toolbar =
				initToolbar();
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
						(new View.OnClickListener() {
							@Override
							public void onClick
									(View view) {
								finish
										();
							}
						});
		// Posted to the view's queue, so the title is cleared after onCreate has finished.
		toolbar.post
				(new Runnable() {
					@Override
					public void run() {
						toolbar
								.setTitle("");
					}
				});
	}

	private void setupPager() {
		ViewPager pager =
				(ViewPager)findViewById
						(R.id.pager);
		// With no pager in the layout, nothing is set up and the dialog stays until onDestroy.
		if (pager != null) {
			boolean success =
					false;
			// Accepts exactly the sources that loadData handles, and only with a non-empty list.
			if (source !=
					null &&
					(source
							 .equals
									 (AppConstants.ScreenId.TourOrganizationActivity) ||
							source.equals
									(AppConstants.ScreenId.TourMapActivity) ||
							source.equals
									(AppConstants.ScreenId.TourPlaceInfoFragment) ||
							source.equals
									(AppConstants.ScreenId.TourPlaceMapFragment) ||
							source.equals
									(AppConstants.ScreenId.TourFeatureListFragment)) &&
					tourPlaces !=
							null &&
					!tourPlaces.isEmpty
							()) {
				pager.setAdapter
						(new
								 TourPlaceInfoPagerAdapter
								 (getSupportFragmentManager
										  (),
										 tourPlaces
								 ));
				success = true;
			}
			if (success) {
				// A restored index is applied once and then reset. For example, after rotating on
				// page 4, the reload matches index 1 but page 4 is shown; later calls use the
				// matched index.
				if (restoredPosition >= 0) {
					tourPlacePosition =
							restoredPosition;
					restoredPosition = -1;
				}
				pager.setCurrentItem
						(tourPlacePosition);
				// Keeps three pages on each side of the current one alive.
				pager.setOffscreenPageLimit
						(3);
				pager.setCurrentItem
						(tourPlacePosition,
								true);
				pager.setPageTransformer
						(true,
								new
										ZoomOutPageTransformer
										());
				pager.addOnPageChangeListener
						(new
								 ViewPager
												.OnPageChangeListener
								() {
									@Override
									public void onPageScrolled
											(int
													 position,
											 float
													 positionOffset,
											 int
													 positionOffsetPixels
											) {
										// While dragging, this reports the leftmost visible page,
										// so the saved index follows the scroll.
										tourPlacePosition =
												position;
									}

									@Override
									public void onPageScrollStateChanged
											(int
													 state
											) {

									}

									@Override
									public void onPageSelected
											(int
													 position
											) {

									}
								}
								);
			} else {
				// The pager is hidden and onInfoLoaded is called directly, because no fragment
				// will ever call it.
				pager.setVisibility
						(View
								 .GONE);
				onInfoLoaded();
			}
		}
	}

	/**
	 * Creates one TourPlaceInfoFragment per place. FragmentPagerAdapter keeps created fragments in
	 * the fragment manager.
	 */
	private class TourPlaceInfoPagerAdapter
			extends FragmentPagerAdapter {
		private final List<TourPlace>
				places;

		TourPlaceInfoPagerAdapter(FragmentManager fm,
		                          List<TourPlace> places) {
			super(fm);
			this.places =
					places;
		}

		@Override
		public int getCount() {
			return
					places.size();
		}

		@Override
		public Fragment getItem(int position) {
			// Each page gets its place and index plus the activity-wide source, coordinates,
			// distance and tour guid.
			return
					TourPlaceInfoFragment.newInstance
							(places.get
									(position),
									source,
									position,
									latitude,
									longitude,
									distance,
									tourGuid);
		}
	}
}
