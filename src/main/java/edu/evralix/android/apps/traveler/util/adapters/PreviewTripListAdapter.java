/*
 * Binds preview Trip objects to card rows showing the trip name, a fixed learn-more line where
 * dates would be, and the trip's media image. setTrips copies the given list and refreshes;
 * getTripAt maps a position back to a trip. Overflow buttons share one menu listener and carry
 * their row position as a tag, while row clicks forward the adapter position to the click
 * listener. No selection state is kept.
 */
package edu.evralix.android.apps.traveler.util.adapters;

import android.content.Context;
import android.graphics.RectF;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.objects.Trip;
import edu.evralix.android.apps.traveler.util.ExpandedTouchDelegate;
import edu.evralix.android.apps.traveler.util.SystemUtils;
import edu.evralix.android.apps.traveler.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter view binder for custom Trip list view items
 */
public class PreviewTripListAdapter extends RecyclerView.Adapter<PreviewTripListAdapter.TripViewHolder> {

  private List<Trip> trips;
  private TripClickListener clickListener;
  private TripMenuListener menuListener;
  private Fragment fragment;
  /**
   * Supplies strings and colours for binding; the fragment supplies only the overflow description.
   */
  private Context context;

  public PreviewTripListAdapter(Fragment fragment, Context context) {
    this.context = context;
    this.fragment = fragment;
    trips = new ArrayList();
  }

  @Override
  public TripViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View itemView = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.list_item_preview_trip, parent, false);
    return new TripViewHolder(itemView);
  }

  @Override
  public void onBindViewHolder(TripViewHolder holder, int position) {

    Trip trip = trips.get(position);

    if (trip != null) {

      ViewUtils.setTextOrHide(holder.tripNameView, trip.getTripName());
      // The second line shows the same string and light colour for every trip.
      ViewUtils.setTextOrHide(holder.tripDatesView, context.getString(R.string.content_preview_trip_learn_more));
      holder.tripDatesView.setTextColor(ContextCompat.getColor(context, R.color.text_light_2));

      // A non-empty path darkens the info area and loads the image; an empty one resets both
      // views.
      if(!TextUtils.isEmpty(trip.media.getPath())) {
        holder.infoBackgroundView.setBackgroundResource(R.color.black_transparent);

        // Keying the cache on the updated date forces a reload after the media changes.
        Glide.with(holder.itemView.getContext())
            .load(trip.media.getPath())
            .placeholder(R.drawable.bg_trip_list)
            .crossFade()
            .dontAnimate()
            .centerCrop()
            .signature(new StringSignature(Long.toString(trip.media.getUpdatedDate())))
            .into(holder.thumbView);
      } else {
        holder.infoBackgroundView.setBackgroundResource(0);
        // Stops a request from an earlier binding of this recycled view from replacing the default
        // drawable.
        Glide.clear(holder.thumbView);
        holder.thumbView.setImageResource(R.drawable.bg_trip_list);
      }

      // Runs only below API level 18, per SystemUtils.isSdkAtLeast18.
      if(!SystemUtils.isSdkAtLeast18()) {
        // Widen the overflow button's touch area inside the card
        ExpandedTouchDelegate.install(
            holder.cardView,
            holder.overflowButton,
            new RectF(0.8f, 0, 1f, 1f)
        );
      }

      holder.overflowButton.setOnClickListener(menuListener);
      // The menu listener reads this tag to find which trip's button was pressed.
      holder.overflowButton.setTag(R.id.trip_list_menu_position, position);

      holder.overflowButton.setContentDescription(
              fragment.getString(R.string.content_value_overflow, trip.getTripName())
      );
    }
  }

  @Override
  public int getItemCount() {
    return trips.size();
  }

  /**
   * Copies into the adapter's own list, so later changes to the caller's list show only after
   * another setTrips.
   */
  public void setTrips(List<Trip> trips) {
    this.trips.clear();
    this.trips.addAll(trips);
    notifyDataSetChanged();
  }

  public void clearTrips() {
    trips.clear();
    notifyDataSetChanged();
  }

  /**
   * Throws for an index outside the list.
   */
  public Trip getTripAt(int index) {
    return trips.get(index);
  }

  public class TripViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private TextView tripNameView;
    private TextView tripDatesView;
    private ImageView thumbView;
    private ImageButton overflowButton;
    private CardView cardView;
    private View infoBackgroundView;

    public TripViewHolder(View itemView) {
      super(itemView);
      tripNameView = (TextView) itemView.findViewById(R.id.trip_name);
      tripDatesView = (TextView) itemView.findViewById(R.id.trip_dates);
      thumbView = (ImageView) itemView.findViewById(R.id.trip_thumb);
      overflowButton = (ImageButton) itemView.findViewById(R.id.overflow_menu);
      cardView = (CardView) itemView.findViewById(R.id.card_view);
      infoBackgroundView = itemView.findViewById(R.id.info_bg_container);

      itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
      if(clickListener != null) {
        clickListener.onTripClick(view, getAdapterPosition());
      }
    }
  }

  public static interface TripClickListener {
    public void onTripClick(View view, int position);
  }

  /**
   * Covers only the overflow button click; no popup item handling is part of this type.
   */
  public static interface TripMenuListener extends View.OnClickListener {}

  public void setClickListener(TripClickListener listener) {
    clickListener = listener;
  }

  public void setMenuListener(TripMenuListener listener) {
    menuListener = listener;
  }
}
