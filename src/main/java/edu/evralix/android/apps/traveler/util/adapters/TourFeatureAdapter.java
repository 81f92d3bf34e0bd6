/*
 * Shows an organization's featured places and tours as image cards, each with a name and a tinted
 * info strip. Each bind picks the place if its media has a non-empty URL, or else the tour under
 * the same test, and loads that image through Glide into a custom target. The target tints the
 * strip with the media's cached palette color or, when none is cached, with a color computed from
 * the loaded image and then written back to the media. Taps reach an optional listener as adapter
 * positions, which getFeature maps back to items.
 */
package edu.evralix.android.apps.traveler.util.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.objects.TourOrganizationToItem;
import edu.evralix.android.apps.traveler.util.ViewUtils;
import edu.evralix.android.apps.traveler.util.imaging.MediaUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays featured tours and places of an organization
 */
public class TourFeatureAdapter extends RecyclerView.Adapter<TourFeatureAdapter.FeatureViewHolder> {
    private List<TourOrganizationToItem> features;
    private OnFeatureClickListener listener;
    private Context context;
    /**
     * Set again by each bind and copied into that bind's image target; 0 means no palette color is
     * cached.
     */
    private int backgroundColor = 0;

    public TourFeatureAdapter(Context context) {
        this.context = context;
        features = new ArrayList<>();
    }

    public class FeatureViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView nameText;
        private ImageView imageView;
        private View infoBackground;

        public FeatureViewHolder(View view) {
            super(view);

            nameText = (TextView) view.findViewById(R.id.name);
            imageView = (ImageView) view.findViewById(R.id.image);
            infoBackground = view.findViewById(R.id.info_bg_container);

            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (listener != null) {
                listener.onItemClick(view, getAdapterPosition());
            }
        }
    }

    @Override
    public FeatureViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_tour_feature, viewGroup, false);
        return new FeatureViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final FeatureViewHolder holder, int i) {
        final TourOrganizationToItem item = features.get(i);

        // These defaults remain when neither the place nor the tour has a usable image URL: an
        // empty name and an updatedDate of -1.
        if (item != null) {
            String name = "";
            String imageUrl = "";
            long updatedDate = -1;

            // A place takes priority over a tour, and either one is used only if its media exists
            // and has a non-empty URL.
            if (item.place != null && item.place.media != null && !TextUtils.isEmpty(item.place.media.getUrl())) {
                name = item.place.getPlaceName();
                imageUrl = item.place.media.getUrl();
                updatedDate = item.place.media.getUpdatedDate();
                backgroundColor = item.place.media.getPaletteBackground();
            } else if (item.tour != null && item.tour.media != null && !TextUtils.isEmpty(item.tour.media.getUrl())) {
                name = item.tour.getTourName();
                imageUrl = item.tour.media.getUrl();
                updatedDate = item.tour.media.getUpdatedDate();
                backgroundColor = item.tour.media.getPaletteBackground();
            }

            ViewUtils.setTextOrHide(holder.nameText, name);

            // The signature built from updatedDate changes Glide's cache key whenever the media
            // timestamp changes, so an updated image is fetched instead of served from cache.
            Glide.with(holder.itemView.getContext())
                    .load(imageUrl)
                    .placeholder(R.drawable.ic_placeholder_place)
                    .crossFade()
                    .dontAnimate()
                    .centerCrop()
                    .signature(new com.bumptech.glide.signature.StringSignature(Long.toString(updatedDate)))
                    .into(new com.bumptech.glide.request.target.ImageViewTarget<com.bumptech.glide.load.resource.drawable.GlideDrawable>(holder.imageView) {
                        // Copied when the target is built because the next bind overwrites the
                        // adapter field, possibly before this image finishes loading; the copy
                        // keeps this card's own color.
                        private int backgroundColor = TourFeatureAdapter.this.backgroundColor;

                        @Override
                        protected void setResource(com.bumptech.glide.load.resource.drawable.GlideDrawable resource) {
                            showImage(resource);

                            // Any drawable type can reach computePalette here, since it also
                            // handles animated GIFs.
                            if (!hasBackgroundColor()) {
                                computePalette(resource);
                            }

                            // Uses the target's own copy, which computePalette may just have
                            // replaced.
                            holder.infoBackground.setBackground(MediaUtils.createFadeDrawable(
                                    backgroundColor,
                                    context.getResources().getInteger(R.integer.standard_bg_alpha)));
                        }

                        private boolean hasBackgroundColor() {
                            return backgroundColor != 0;
                        }

                        private void showImage(com.bumptech.glide.load.resource.drawable.GlideDrawable resource) {
                            holder.imageView.setImageDrawable(resource.getCurrent());
                        }

                        private void computePalette(com.bumptech.glide.load.resource.drawable.GlideDrawable resource) {
                            // Animated images use their first frame; otherwise the loaded drawable
                            // is taken to be a GlideBitmapDrawable.
                            Bitmap bitmap = resource instanceof com.bumptech.glide.load.resource.gif.GifDrawable
                                    ? ((com.bumptech.glide.load.resource.gif.GifDrawable) resource).getFirstFrame()
                                    : ((GlideBitmapDrawable) resource.getCurrent()).getBitmap();
                            android.support.v7.graphics.Palette palette = android.support.v7.graphics.Palette.from(bitmap).generate();
                            int defaultColor = context.getResources().getColor(R.color.background_dark);
                            // getVibrantColor returns the default when no vibrant swatch exists;
                            // in that case the muted swatch is tried, with background_dark as the
                            // last fallback.
                            int swatchColor = palette.getVibrantColor(defaultColor);

                            if (swatchColor == defaultColor) {
                                swatchColor = palette.getMutedColor(defaultColor);
                            }
                            backgroundColor = swatchColor;

                            // The computed color is cached on the place's media when there is one,
                            // or otherwise on the tour's, so later binds of this item skip palette
                            // work.
                            if (item.place != null && item.place.media != null) {
                                item.place.media.setPaletteBackground(swatchColor);
                            } else if (item.tour != null && item.tour.media != null) {
                                item.tour.media.setPaletteBackground(swatchColor);
                            }

                        }
                    });
        }
    }

    @Override
    public int getItemCount() {
        return features.size();
    }

    public TourOrganizationToItem getFeature(int position) {
        return features.get(position);
    }

    /**
     * Copies the given list into the adapter's own list, so later changes to the caller's list do
     * not show.
     */
    public void setFeatures(List<TourOrganizationToItem> features) {
        this.features.clear();
        this.features.addAll(features);
        notifyDataSetChanged();
    }

    public void setOnFeatureClickListener(OnFeatureClickListener listener) {
        this.listener = listener;
    }

    public interface OnFeatureClickListener {
        void onItemClick(View view, int position);
    }

}
