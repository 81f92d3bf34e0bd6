/*
 * Shows tour places as photo tiles in a RecyclerView. setPlaces copies the given list and rebinds
 * everything. onBindViewHolder loads each place's media through Glide, keyed on its URL and its
 * update date. A tap reaches the listener with the adapter position, which getPlace maps back to
 * the place.
 */
package edu.evralix.android.apps.traveler.util.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.objects.TourPlace;

import java.util.ArrayList;
import java.util.List;

public class NearbyPlaceAdapter  extends RecyclerView.Adapter<NearbyPlaceAdapter.NearbyPlaceViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(View view, int position );
    }

    /**
     * Refilled by copying on each setPlaces call, so getPlace and the bound rows read the same
     * entries.
     */
    private List<TourPlace> places;
    private OnItemClickListener itemClickListener;

    public NearbyPlaceAdapter() {
        places = new ArrayList<>();
    }

    @Override
    public NearbyPlaceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_nearby_place, parent, false);
        return new NearbyPlaceViewHolder(view);
    }

    public class NearbyPlaceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView photoView;
        public NearbyPlaceViewHolder(View itemView) {
            super(itemView);
            photoView = (ImageView)itemView.findViewById(R.id.photo);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position can be -1 (RecyclerView.NO_POSITION) during data changes; getPlace(-1)
            // would throw IndexOutOfBoundsException, so callers should check it first.
            if (itemClickListener != null)
                itemClickListener.onItemClick(view, getAdapterPosition());
        }
    }

    @Override
    public void onBindViewHolder(NearbyPlaceViewHolder holder, int position) {
        TourPlace item = places.get(position);
        // Places with no media show the placeholder. Nothing is loaded, and any earlier load on the
        // view is cleared.
        if (item != null && item.media != null){
            // getUrl is loaded as given, with no scheme added. Using the update date as the
            // signature makes Glide fetch again when the place's media changes, instead of showing
            // a cached copy.
            Glide.with(holder.itemView.getContext())
                    .load(item.media.getUrl())
                    .placeholder(R.drawable.ic_placeholder_place)
                    .crossFade()
                    .dontAnimate()
                    .centerCrop()
                    .signature(new com.bumptech.glide.signature.StringSignature(Long.toString(item.media.getUpdatedDate())))
                    .into(holder.photoView);
            // The place name is the accessibility label for the photo.
            holder.photoView.setContentDescription(item.getPlaceName());
        } else {
            Glide.clear(holder.photoView);
            holder.photoView.setImageResource(R.drawable.ic_placeholder_place);
            holder.photoView.setContentDescription(item != null ? item.getPlaceName() : null);
        }
    }
    @Override
    public int getItemCount() {
        return places.size();
    }
    /**
     * Returns the place at an adapter position; meant for the position handed to the click
     * listener.
     */
    public TourPlace getPlace(int position) {
        return places.get(position);
    }
    public void setPlaces(List<TourPlace> places) {
        this.places.clear();
        this.places.addAll(places);
        notifyDataSetChanged();
    }
    public void clear() {
        this.places.clear();
        notifyDataSetChanged();
    }
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }
}
