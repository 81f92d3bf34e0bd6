package edu.evralix.android.apps.traveler.util.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.g_2;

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
public class PlaceAdapter extends RecyclerView.a_2 {
    private Context context;
    private List<TourPlace> places;

    private OnPlaceClickListener listener;

    /**
     * Package-private. The adapter starts empty until setPlaces is called.
     */
    PlaceAdapter(Context context) {
        this.context = context;
        places = new ArrayList<>();
    }

    // Binds a recycled holder through the typed method below.
    @Override
    public void a(RecyclerView.v holder, int position) {
        onBindViewHolder((PlaceViewHolder) holder, position);
    }

    // Creates a holder through the typed method below.
    @Override
    public RecyclerView.v b(ViewGroup parent, int viewType) {
        return onCreateViewHolder(parent, viewType);
    }

    public PlaceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_tour_place, parent, false);
        return new PlaceViewHolder(view);
    }

    public void onBindViewHolder(final PlaceViewHolder holder, int position) {
        final TourPlace place = places.get(position);
        if (place != null) {
            ViewUtils.setTextOrHide(holder.nameView, place.getPlaceName());

            // Requires place.media and place.category to be non-null.
            g_2.b(holder.a.getContext())
                    .a(place.media.getUrl())
                    .a(TourPlaceholderUtils.getPlaceholderResource(place.category.getCategoryGuid()))
                    .c()
                    .d()
                    .a()
                    .a(new com.bumptech.glide.f.b.e<com.bumptech.glide.load.resource.a.b_2>(holder.imageView) {
                        @Override
                        protected void a(com.bumptech.glide.load.resource.a.b_2 resource) {
                            setImage(resource);

                            // The palette color is cached on the media object, with 0 meaning not
                            // computed yet, so it is worked out once and reused when the row is
                            // rebound. A computed color of exactly 0 looks the same as not
                            // computed and is worked out again on each load.
                            if (!hasPaletteBackground()) {
                                applyPalette(resource);
                            }

                            // Runs after applyPalette so a freshly computed color is used on the
                            // first load. The fade alpha comes from the standard_bg_alpha integer
                            // resource.
                            holder.infoBackground.setBackground(
                                    MediaUtils.createFadeDrawable(place.media.getPaletteBackground(),
                                            PlaceAdapter.this.context.getResources().getInteger(R.integer.standard_bg_alpha)));
                        }

                        private boolean hasPaletteBackground() {
                            return place.media.getPaletteBackground() != 0;
                        }

                        private void setImage(com.bumptech.glide.load.resource.a.b_2 resource) {
                            holder.imageView.setImageDrawable(resource.getCurrent());
                        }

                        private void applyPalette(com.bumptech.glide.load.resource.a.b_2 resource) {
                            android.support.v7.d.b_2 palette = android.support.v7.d.b_2.a(((com.bumptech.glide.load.resource.bitmap.j) resource.getCurrent()).b()).a();
                            int defaultColor = PlaceAdapter.this.context.getResources().getColor(R.color.background_dark);
                            int backgroundColor = palette.a(defaultColor);
                            // If the first choice comes back as the background_dark default, the
                            // second choice is tried with the same default and may still return
                            // it.
                            if (backgroundColor == defaultColor) {
                                backgroundColor = palette.b(defaultColor);
                            }

                            place.media.setPaletteBackground(backgroundColor);
                        }
                    });
        }
    }

    // Number of places in the list.
    @Override
    public int a() {
        return places.size();
    }

    public TourPlace getPlace(int position) {
        return places.get(position);
    }

    /**
     * The list is copied into this adapter's own list, so later changes to the caller's list are
     * not seen. A null argument throws from addAll.
     */
    public void setPlaces(List<TourPlace> places) {
        this.places.clear();
        this.places.addAll(places);
        f();
    }

    public void setOnPlaceClickListener(OnPlaceClickListener listener) {
        this.listener = listener;
    }

    public interface OnPlaceClickListener {
        void onPlaceClick(View view, int position);
    }

    public class PlaceViewHolder extends RecyclerView.v implements View.OnClickListener {
        private TextView nameView;
        private ImageView imageView;
        private View infoBackground;

        public PlaceViewHolder(View view) {
            super(view);
            nameView = (TextView) view.findViewById(R.id.place_name);
            imageView = (ImageView) view.findViewById(R.id.image);
            infoBackground = view.findViewById(R.id.info_bg_container);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (listener != null) {
                // e() is the holder's position in the adapter
                listener.onPlaceClick(view, e());
            }
        }
    }
}
