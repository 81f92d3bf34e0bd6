/*
 * Shows one horizontal row of places, each with its name and an image loaded by Glide. The place
 * list is a private copy that setPlaces replaces. The first time an image arrives, a background
 * color is taken from the bitmap's palette and stored on the place's media. That color is then
 * drawn as a fade behind the name at the resource alpha, and later binds reuse it. Row clicks are
 * forwarded with the holder's adapter position to the listener set by setOnPlaceClickListener, and
 * getPlace turns that position back into a place.
 */
package edu.evralix.android.apps.traveler.util.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.objects.TourPlace;
import edu.evralix.android.apps.traveler.util.TourPlaceholderUtils;
import edu.evralix.android.apps.traveler.util.ViewUtils;
import edu.evralix.android.apps.traveler.util.imaging.MediaUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is the adapter for the places shown in one tour category row.
 */
public class PlaceAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<TourPlace> places;

    private OnPlaceClickListener listener;

    /**
     * Package-private, so only code in this package creates it. The list stays empty until
     * setPlaces is called.
     */
    PlaceAdapter(Context context) {
        this.context = context;
        places = new ArrayList<>();
    }

    // Binds a recycled holder through the typed method below.
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because every holder comes from onCreateViewHolder below.
        onBindViewHolder((PlaceViewHolder) holder, position);
    }

    public PlaceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_tour_place, parent, false);
        return new PlaceViewHolder(view);
    }

    public void onBindViewHolder(final PlaceViewHolder holder, int position) {
        final TourPlace place = places.get(position);
        // A null entry is skipped, which leaves the recycled views with their previous content.
        if (place != null) {
            ViewUtils.setTextOrHide(holder.nameView, place.getPlaceName());

            // The placeholder is picked by category GUID, so place.category and place.media must
            // be non-null for every bound place.
            Glide.with(holder.itemView.getContext())
                    .load(place.media.getUrl())
                    .placeholder(TourPlaceholderUtils.getPlaceholderResource(place.category.getCategoryGuid()))
                    .crossFade()
                    .dontAnimate()
                    .centerCrop()
                    .into(new com.bumptech.glide.request.target.ImageViewTarget<com.bumptech.glide.load.resource.drawable.GlideDrawable>(holder.imageView) {
                        @Override
                        protected void setResource(com.bumptech.glide.load.resource.drawable.GlideDrawable resource) {
                            // Sets the image and computes and stores the palette color only if
                            // none is stored yet. It then builds the fade background from the
                            // stored value, so a cached color survives rebinds and scrolling.
                            setImage(resource);

                            if (!hasPaletteBackground()) {
                                applyPalette(resource);
                            }

                            holder.infoBackground.setBackground(
                                    MediaUtils.createFadeDrawable(place.media.getPaletteBackground(),
                                            PlaceAdapter.this.context.getResources().getInteger(R.integer.standard_bg_alpha)));
                        }

                        private boolean hasPaletteBackground() {
                            // A stored value of 0 means not computed yet, so a palette color whose
                            // int value is 0 would be computed again on each load.
                            return place.media.getPaletteBackground() != 0;
                        }

                        private void setImage(com.bumptech.glide.load.resource.drawable.GlideDrawable resource) {
                            holder.imageView.setImageDrawable(resource.getCurrent());
                        }

                        private void applyPalette(com.bumptech.glide.load.resource.drawable.GlideDrawable resource) {
                            // Only bitmap-backed drawables yield a palette. For anything else the
                            // stored color stays 0, and the fade is built from that.
                            if (!(resource.getCurrent() instanceof com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable)) {
                                return;
                            }
                            android.support.v7.graphics.Palette palette = android.support.v7.graphics.Palette.from(((com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable) resource.getCurrent()).getBitmap()).generate();
                            int defaultColor = PlaceAdapter.this.context.getResources().getColor(R.color.background_dark);
                            int backgroundColor = palette.getVibrantColor(defaultColor);
                            // Falls back to the muted swatch when there is no vibrant one. If
                            // neither exists, both calls return the dark default, and that default
                            // is what gets stored.
                            if (backgroundColor == defaultColor) {
                                backgroundColor = palette.getMutedColor(defaultColor);
                            }

                            // The color is stored on the place's media object, so every later bind
                            // of this place finds it and skips the palette work.
                            place.media.setPaletteBackground(backgroundColor);
                        }
                    });
        }
    }

    // Number of places in the list.
    @Override
    public int getItemCount() {
        return places.size();
    }

    public TourPlace getPlace(int position) {
        return places.get(position);
    }

    /**
     * Copies the given items into the adapter's own list, so later changes to the caller's list do
     * not show until setPlaces is called again. The whole list is then rebound.
     */
    public void setPlaces(List<TourPlace> places) {
        this.places.clear();
        this.places.addAll(places);
        notifyDataSetChanged();
    }

    public void setOnPlaceClickListener(OnPlaceClickListener listener) {
        this.listener = listener;
    }

    public interface OnPlaceClickListener {
        void onPlaceClick(View view, int position);
    }

    public class PlaceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView nameView;
        private ImageView imageView;
        private View infoBackground;

        public PlaceViewHolder(View view) {
            super(view);
            nameView = (TextView) view.findViewById(R.id.place_name);
            imageView = (ImageView) view.findViewById(R.id.image);
            infoBackground = view.findViewById(R.id.info_bg_container);
            // The whole row is the click target, and onClick below forwards it.
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Clicks that happen before a listener is set are ignored.
            if (listener != null) {
                // getAdapterPosition() is the holder's position in the adapter
                listener.onPlaceClick(view, getAdapterPosition());
            }
        }
    }
}
