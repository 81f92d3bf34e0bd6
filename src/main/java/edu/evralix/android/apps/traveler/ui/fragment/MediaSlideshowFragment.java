/*
 * Shows one media item in the slideshow: it loads the item by guid through loader 2, draws its
 * image with Glide and fills in title, date and description. Dragging the bottom sheet pauses the
 * hosting slideshow, and collapsing it resumes. newInstance stores the guid in the arguments, and
 * readArguments recovers it through BaseActivity.intentFromBundle. onViewCreated must find the
 * views first and read the guid before starting the loader, because onCreateLoader reads mediaGuid
 * and showMedia writes into mediaImage.
 */
package edu.evralix.android.apps.traveler.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.content.loaders.MediaLoaders2;
import edu.evralix.android.apps.traveler.objects.MediaToTripPerson;
import edu.evralix.android.apps.traveler.ui.MediaSlideshowActivity;
import edu.evralix.android.apps.traveler.ui.base.BaseActivity;
import edu.evralix.android.apps.traveler.ui.base.BaseFragment;
import edu.evralix.android.apps.traveler.util.DateTimeUtils;
import edu.evralix.android.apps.traveler.util.Logger;
import edu.evralix.android.apps.traveler.util.ViewUtils;

public class MediaSlideshowFragment extends BaseFragment {
	private String mediaGuid;
	private ImageView mediaImage;
	/**
	 * Set on the first drag, so repeated STATE_DRAGGING events call stopSlideshow only once.
	 * Collapse clears it.
	 */
	private boolean slideshowPaused = false;

	public static MediaSlideshowFragment newInstance(String mediaGuid) {
		MediaSlideshowFragment fragment = new MediaSlideshowFragment();
		Bundle args = new Bundle();
		args.putString("edu.evralix.android.apps.traveler.extra.MEDIA_GUID", mediaGuid);
		fragment.setArguments(args);
		return fragment;
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		container = (ViewGroup) inflater.inflate(R.layout.fragment_media_slideshow, parent, false);
		return container;
	}

	@Override public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setupViews();
		readArguments(getArguments());
		loadMedia();
	}

	@Override public void onDestroy() {
		super.onDestroy();
		if (mediaImage != null) {
			// Drops the image view's drawable when the fragment is destroyed.
			mediaImage.setImageDrawable(null);
		}
	}

	private void showMedia(MediaToTripPerson mtp) {
		// Image and text are filled only when the host is MediaSlideshowActivity. The click
		// listener below is attached whenever the host implements View.OnClickListener,
		// independent of that check.
		if (MediaSlideshowActivity.class.isInstance(getActivity())) {
			// The updated date is the cache signature, so an edited file at the same path loads
			// fresh rather than from Glide's cache.
			Glide
				.with(this)
				.load("file://" + mtp.media.getPath())
				.placeholder(R.drawable.bg_loading_slideshow)
				.crossFade()
				.dontAnimate()
				.centerCrop()
				.signature(new StringSignature(Long.toString(mtp.media.getUpdatedDate())))
				.into(mediaImage);
			ViewUtils.setTextById(container, R.id.media_title, mtp.media.getMediaTitle());
			ViewUtils.setTextById(container, R.id.media_date, DateTimeUtils.formatDate(mtp.media.getEnteredDate(), "MMM d, yyyy"));
			ViewUtils.setTextById(container, R.id.media_desc, mtp.media.getMediaDesc());
		}
		if (View.OnClickListener.class.isInstance(getActivity())) {
			mediaImage.setOnClickListener((View.OnClickListener) getActivity());
		}
	}

	private void loadMedia() {
		getLoaderManager().initLoader(2, null, loaderCallbacks);
	}

	private void setupViews() {
		mediaImage = (ImageView) container.findViewById(R.id.image);
		BottomSheetBehavior.from(container.findViewById(R.id.bottom_sheet_container)).setBottomSheetCallback(sheetCallback);
	}

	private void readArguments(Bundle args) {
		Intent intent = BaseActivity.intentFromBundle(args);
		Bundle extras = intent.getExtras();
		if (extras != null) {
			mediaGuid = extras.getString("edu.evralix.android.apps.traveler.extra.MEDIA_GUID");
		}
	}

	//==============================================================================================
	// Callbacks
	//==============================================================================================

	private BottomSheetBehavior.BottomSheetCallback sheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
		@Override public void onStateChanged(View bottomSheet, int newState) {
			switch (newState) {
				// Casting activity assumes the slideshow activity hosts this fragment.
				case BottomSheetBehavior.STATE_DRAGGING:
					if (!slideshowPaused) {
						Logger.log("***> stop", "here");
						((MediaSlideshowActivity) activity).stopSlideshow();
						slideshowPaused = true;
					}
					break;
				// Collapsing calls startSlideshow every time, even when no drag came first.
				case BottomSheetBehavior.STATE_COLLAPSED:
					Logger.log("***> start", "here");
					((MediaSlideshowActivity) activity).startSlideshow();
					slideshowPaused = false;
					break;
				default:
					break;
			}
		}

		@Override public void onSlide(View bottomSheet, float slideOffset) {}
	};

	//----------------------------------------------------------------------------------------------
	// MediaByIdLoaderCallbacks
	//----------------------------------------------------------------------------------------------

	private LoaderManager.LoaderCallbacks<MediaToTripPerson> loaderCallbacks = new LoaderManager.LoaderCallbacks<MediaToTripPerson>() {
		@Override
		public Loader<MediaToTripPerson> onCreateLoader(int id, Bundle args) {
			// Looks up one item by mediaGuid for the logged-in user.
			return new MediaLoaders2.MediaByIdLoader(activity, contentStore, login.getUserGuid(), mediaGuid);
		}

		@Override
		public void onLoadFinished(Loader<MediaToTripPerson> loader, MediaToTripPerson data) {
			// A null result leaves the views untouched.
			if (data != null) {
				showMedia(data);
			}
		}

		@Override
		public void onLoaderReset(Loader<MediaToTripPerson> loader) {}
	};

}
