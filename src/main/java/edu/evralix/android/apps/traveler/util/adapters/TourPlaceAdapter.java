/*
 * Lists the places of a tour, with an optional category row at the top. setPlaces rebuilds items
 * with the header first when a category is given, then one row per place. All position callbacks
 * read items, so type 0 rows use the category layout and type 1 rows use the place layout. Each
 * place row shows a name, summary, address and an image that Glide loads with a placeholder chosen
 * from the place's category GUID.
 */
package edu.evralix.android.apps.traveler.util.adapters;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.objects.Header;
import edu.evralix.android.apps.traveler.objects.TourPlace;
import edu.evralix.android.apps.traveler.util.TourPlaceholderUtils;
import edu.evralix.android.apps.traveler.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter to display details about places that participate in a tour
 */
public class TourPlaceAdapter extends RecyclerView.Adapter<TourPlaceAdapter.PlaceViewHolder> {
    /**
     * Copy of the last list passed to setPlaces; items holds the rows actually shown.
     */
    private List<TourPlace> places;
    /**
     * When a header is present, a place's row index is one more than its index in places, so
     * positions must always go through items.
     */
    private final ArrayList<PlaceItem> items;
    private OnPlaceClickListener listener;

    /**
     * Initializes TourPlaceAdapter. Initializes places and items list
     */
    public TourPlaceAdapter() {
        places = new ArrayList<>();
        items = new ArrayList<>();
    }

    /**
     * One holder serves both layouts; an id the inflated layout lacks leaves its field null, and
     * binding only uses the fields of the row's type.
     */
    public class PlaceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView nameText;
        private TextView summaryText;
        private TextView addressText;
        private ImageView imageView;
        private TextView categoryText;

        public PlaceViewHolder(View view) {
            super(view);

            nameText = (TextView) view.findViewById(R.id.place_name);
            summaryText = (TextView) view.findViewById(R.id.place_summary);
            addressText = (TextView) view.findViewById(R.id.address);
            imageView = (ImageView) view.findViewById(R.id.image);
            categoryText = (TextView) view.findViewById(R.id.about_category);

            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (listener != null) {
                // This position indexes items; getPlace turns it into a place and returns null for
                // the header row.
                listener.onItemClick(view, getAdapterPosition());
            }
        }
    }

    @Override
    public PlaceViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = (i == 0) ? LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.list_item_tour_category_about, viewGroup, false)
                : LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.list_item_tour_place_map, viewGroup, false);
        return new PlaceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PlaceViewHolder holder, int i) {
        PlaceItem item = items.get(i);

        if (item != null) {
            if (item.isHeader) {
                Header header = item.header;
                if (header != null) {
                    ViewUtils.setTextOrHide(holder.categoryText, header.getFirstLine());
                }
            } else {
                TourPlace place = item.place;
                if (place != null) {
                    ViewUtils.setTextOrHide(holder.nameText, place.getPlaceName());
                    ViewUtils.setTextOrHide(holder.summaryText, place.getPlaceSummary());
                    ViewUtils.setTextOrHide(holder.addressText, place.getAddress());

                    // Both media and category are dereferenced here, so a place needs both set
                    // before it is bound.
                    Glide.with(holder.itemView.getContext())
                            .load(place.media.getUrl())
                            .placeholder(TourPlaceholderUtils.getPlaceholderResource(place.category.getCategoryGuid()))
                            .crossFade()
                            .dontAnimate()
                            .centerCrop()
                            .into(holder.imageView);
                }
            }
        }
    }

    @Override
    public int getItemViewType(int i) {
        return items.get(i).isHeader ? 0 : 1;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Returns null for the header row, whose item has no place.
     */
    public TourPlace getPlace(int position) {
        return items.get(position).place;
    }

    /**
     * Replaces {@code items} with an optional category header and the given places
     * @param category category of places in list
     */
    public void setPlaces(List<TourPlace> places, String category) {
        // Because items is cleared first, a null or empty category leaves no header and the place
        // rows start at index 0.
        items.clear();
        if (!TextUtils.isEmpty(category)) {
            Header header = new Header();
            header.setFirstLine(category);
            // parity and startPosition are 0 for every row in this adapter.
            PlaceItem categoryItem = new PlaceItem(null, header, true, 0, 0);
            items.add(categoryItem);
        }

        this.places.clear();
        this.places.addAll(places);
        notifyDataSetChanged();

        for (int i = 0; i < this.places.size(); i++) {
            PlaceItem mapItem = new PlaceItem(this.places.get(i), null, false, 0, 0);
            items.add(mapItem);
        }

        // This second notify comes after the rows exist; the earlier one fires while items holds
        // at most the header.
        notifyDataSetChanged();
    }

    public void setOnPlaceClickListener(OnPlaceClickListener listener) {
        this.listener = listener;
    }

    private static class PlaceItem {
        boolean isHeader;
        public TourPlace place;
        public Header header;
        int parity;
        int startPosition;

        PlaceItem(TourPlace place, Header header, boolean isHeader, int parity, int startPosition) {
            this.isHeader = isHeader;
            this.place = place;
            this.header = header;
            this.parity = parity;
            this.startPosition = startPosition;
        }
    }

    public interface OnPlaceClickListener {
        void onItemClick(View view, int position);
    }

}
