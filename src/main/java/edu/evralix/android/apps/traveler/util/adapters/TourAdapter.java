package edu.evralix.android.apps.traveler.util.adapters;

import android.content.Context;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.objects.Tour;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.TripUtils;
import edu.evralix.android.apps.traveler.util.ViewUtils;
import edu.evralix.android.apps.traveler.util.imaging.MediaUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds tour information to views in a
 * {@link android.support.v7.widget.RecyclerView RecyclerView}.
 * Communicates the appropriate responses to clicks depending upon the view.
 * Manages the list of {@link edu.evralix.android.apps.traveler.objects.Tour tours}.
 */
public class TourAdapter extends RecyclerView.Adapter {
    /**
     * organization is set only in the constructor, so every row of one adapter uses the same
     * layout.
     */
    private Context context; // context for resources
    private List<Tour> tours; // tours to list
    private OnItemClickListener listener; // list item click action

    private int organization; //type of organization for displaying tours in a list

    /**
     * Package-private, so only classes in this package can create the adapter.
     */
    TourAdapter(Context context, int organization) {
        this.context = context;
        this.organization = organization;
        this.tours = new ArrayList<>();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return this.createTourViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createTourViewHolder is the only source of holders.
        bindTour((TourViewHolder) holder, position);
    }

    /**
     * Defines the behavior and layout of a view.
     */
    public class TourViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        private TextView tourNameView, tourDateView; //view displaying a tour's data
        private ImageView imageView; //view for tour image
        private View infoBackground; //view for color shown behind tour information

        public TourViewHolder(View itemView) {
            super(itemView);
            tourNameView = (TextView) itemView.findViewById(R.id.tour_name);
            tourDateView = (TextView) itemView.findViewById(R.id.tour_date);
            imageView = (ImageView) itemView.findViewById(R.id.image);
            infoBackground = itemView.findViewById(R.id.info_bg_container);

            // when view is clicked...
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // pass off to OnItemClickListener attached to adapter
            if (listener != null) {
                // With no listener attached, clicks on a row do nothing.
                listener.onItemClick(v, getAdapterPosition());
            }
        }
    }

    /**
     * Creates the view in the
     * {@link android.support.v7.widget.RecyclerView RecyclerView}.
     *
     * @param parent parent object containing the view
     * @return created view in list
     */
    public TourViewHolder createTourViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // show tour explore by default, change to permit alternative view
        int layoutId = R.layout.list_item_tour;
        // Any value other than the explore organization selects the layout without a category.
        if (organization != (AppConstants.ViewMode.TOUR_EXPLORE_ORGANIZATION).getValue()) {
            layoutId = R.layout.list_item_tour_no_category;
        }

        View view = inflater.inflate(layoutId,
                parent, false);

        TourViewHolder viewHolder = new TourViewHolder(view);
        return viewHolder;
    }

    /**
     * Edits a view in the
     * {@link android.support.v7.widget.RecyclerView RecyclerView}.
     *
     * @param viewHolder view in list to modify
     * @param position   position of view
     */
    public void bindTour(final TourViewHolder viewHolder, int position) {
        // Throws for a position outside the list; a null entry binds nothing.
        final Tour tour = tours.get(position);

        if (tour != null) {
            // display tour name
            ViewUtils.setTextOrHide(viewHolder.tourNameView, tour.getTourName());

            // show placeholder until the image is loaded
            Glide.clear(viewHolder.imageView);
            viewHolder.imageView.setImageResource(R.drawable.media_placeholder_path);

            // if tour date is available, show the date otherwise show duration
            if (tour.getStartDate() > -1) {
                // A start date of -1 or below means no date, and the duration text is shown
                // instead.
                ViewUtils.setTextOrHide(viewHolder.tourDateView,
                        TripUtils.formatDateRange(tour.getStartDate(), tour.getEndDate()));

                // show duration if available
            } else {
                ViewUtils.setTextOrHide(viewHolder.tourDateView, tour.getDuration());
            }

            // asynchronously load and set thumbnail image for view
            if (!TextUtils.isEmpty(tour.media.getUrl())) {
                // Loads from the URL as given, with no file prefix or signature, so cached results
                // follow the URL alone.
                Glide
                        .with(viewHolder.itemView.getContext())
                        .load(tour.media.getUrl())
                        .placeholder(R.drawable.media_placeholder_path)
                        .crossFade()
                        .dontAnimate()
                        .centerCrop()
                        .into(new com.bumptech.glide.request.target.ImageViewTarget<GlideDrawable>(viewHolder.imageView) {
                            // The custom target sets the image and then tints the info background
                            // with the extracted colour each time a load finishes.
                            @Override
                            protected void setResource(GlideDrawable loadedImage) {
                                setImage(loadedImage);
                                // The colour is cached on tour.media, so later binds of the same
                                // tour skip extraction.
                                if (!hasPaletteBackground()
                                        && loadedImage.getCurrent() instanceof GlideBitmapDrawable) {
                                    // extract the color scheme only once per media item
                                    extractPalette(loadedImage);
                                }

                                // create background using palette's extracted color for displaying tour name
                                viewHolder.infoBackground.setBackground(MediaUtils.createFadeDrawable
                                        (tour.media.getPaletteBackground(),
                                                TourAdapter.this.context.getResources().getInteger(R.integer.standard_bg_alpha)));
                            }

                            /**
                             * Check if media has an extracted color scheme.
                             */
                            private boolean hasPaletteBackground() {
                                // 0 is treated as "not extracted", so a stored colour whose int
                                // value is 0 would be extracted again on each load.
                                return tour.media.getPaletteBackground() != 0;
                            }

                            /**
                             * Display the tour image.
                             *
                             * @param loadedImage loaded tour image
                             */
                            private void setImage(GlideDrawable loadedImage) {
                                // Shows the current drawable inside the Glide wrapper.
                                viewHolder.imageView.setImageDrawable(loadedImage.getCurrent());
                            }

                            /**
                             * Attempt to retrieve the color palette for an image.
                             *
                             * @param loadedImage loaded image to get color palette from
                             */
                            private void extractPalette(GlideDrawable loadedImage) {
                                // The cast holds only when the loaded drawable is bitmap-backed.
                                Palette palette =
                                        Palette.from(((GlideBitmapDrawable) loadedImage.getCurrent()).getBitmap()).generate();

                                int backgroundColor = TourAdapter.this.context.getResources().getColor(R.color.background_dark);
                                // The dark background colour is both the fallback and the test for
                                // an unusable sample.
                                int colorSample = palette.getVibrantColor(backgroundColor);

                                // get alternative color if first sample is not usable
                                if (colorSample == backgroundColor) {
                                    // The second sample uses the same fallback, so the stored
                                    // colour can still be the background colour itself.
                                    colorSample = palette.getMutedColor(backgroundColor);
                                }

                                // Stored on the tour's media object, so the result lasts as long
                                // as that Tour instance.
                                tour.media.setPaletteBackground(colorSample);
                            }
                        });
            }
        }
    }

    @Override
    public int getItemCount() {
        return tours.size();
    }

    /**
     * Get a tour based on the selected position in the
     * {@link android.support.v7.widget.RecyclerView RecyclerView}.
     *
     * @param position position of the tour in the list
     * @return tour at the position
     */
    public Tour getTour(int position) {
        // Throws for a position outside the list.
        return tours.get(position);
    }

    /**
     * Set the tours to display in the
     * {@link android.support.v7.widget.RecyclerView RecyclerView}.
     *
     * @param tours tours to display
     */
    public void setTours(List<Tour> tours) {
        // Copies into the adapter's own list; later changes to the caller's list are not shown
        // until the next call.
        this.tours.clear();
        this.tours.addAll(tours);
        notifyDataSetChanged();
    }

    /**
     * Set action to perform when a list item is clicked.
     *
     * @param listener list item click action
     */
    public void setOnItemClickListener(final OnItemClickListener listener) {
        // Passing null turns off click handling.
        this.listener = listener;
    }

    /**
     * An interface to define what happens when a list item is clicked.
     */
    public interface OnItemClickListener {

        /**
         * Describes the response to a click on a list item.
         *
         * @param view     list item selected
         * @param position position of list item selected
         */
        void onItemClick(View view, int position);
    }
}
