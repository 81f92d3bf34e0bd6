/*
 * Lists Track objects on the same card layout as the path list but with the overflow button and
 * shared indicator hidden, so row clicks are the only action. setTracks copies the given list and
 * refreshes, and getTrackAt maps a position back to a track. Card selection follows
 * selectedPosition, set through setSelectedPosition; a click refreshes that row and forwards the
 * adapter position to the click listener.
 */
package edu.evralix.android.apps.traveler.util.adapters;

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
import edu.evralix.android.apps.traveler.objects.Track;
import edu.evralix.android.apps.traveler.util.DateTimeUtils;
import edu.evralix.android.apps.traveler.util.Logger;
import edu.evralix.android.apps.traveler.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class SimplePathAdapter extends RecyclerView.Adapter<SimplePathAdapter.SimplePathViewHolder> {

  /**
   * -1 means no selection, and binding then leaves each card's selected state as it is.
   */
  private int selectedPosition;
  private SimplePathClickListener clickListener;
  private List<Track> tracks;

  public SimplePathAdapter() {
    selectedPosition = -1;
    tracks = new ArrayList();
  }

  @Override
  public SimplePathViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View itemView = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.list_item_path, parent, false);
    return new SimplePathViewHolder(itemView);
  }

  public void onBindViewHolder(SimplePathViewHolder holder, int position) {
    if (selectedPosition > -1)
      holder.cardView.setSelected(selectedPosition == position);

    Track track = tracks.get(position);

    if (track != null) {
      // Only a non-empty media path loads an image and darkens the info background. With an empty
      // path, both views are reset to their defaults.
      if (!TextUtils.isEmpty(track.media.getPath())) {
        Logger.log("***> image", track.media.getPath());

        // The info area is darkened only when an image is loaded.
        holder.infoBackgroundView.setBackgroundResource(R.color.black_transparent);

        // Keying the cache on the updated date forces a reload after the media changes.
        Glide.with(holder.itemView.getContext())
            .load(track.media.getPath())
            .placeholder(R.drawable.bg_path_list_bw)
            .crossFade()
            .dontAnimate()
            .centerCrop()
            .signature(new StringSignature(Long.toString(track.media.getUpdatedDate())))
            .into(holder.thumbView);
      } else {
        // Stops a pending request from an earlier binding replacing the default drawable.
        Glide.clear(holder.thumbView);
        holder.thumbView.setImageResource(R.drawable.bg_path_list_bw);
        holder.infoBackgroundView.setBackgroundResource(0);
      }

      ViewUtils.setTextOrHide(holder.pathNameView, track.getTrackName());
      // The date line shows today's date at bind time, not a date from the track.
      ViewUtils.setTextOrHide(holder.enteredDateView,
          DateTimeUtils.formatDate(DateTimeUtils.currentLocalMillis(), "MMM d, yyyy"));

      holder.sharedIndicatorView.setVisibility(View.GONE);
      // No menu listener exists in this adapter, so the overflow button is hidden.
      holder.overflowButton.setVisibility(View.GONE);
    }
  }

  public void setSelectedPosition(int position) {
    selectedPosition = position;
  }

  @Override
  public int getItemCount() {
    return tracks.size();
  }

  /**
   * Throws for an index outside the list.
   */
  public Track getTrackAt(int i) {
    return tracks.get(i);
  }

  /**
   * Copies into the adapter's own list, so later changes to the caller's list show only after
   * another setTracks.
   */
  public void setTracks(List<Track> tracks) {
    this.tracks.clear();
    this.tracks.addAll(tracks);
    notifyDataSetChanged();
  }

  public void clearTracks() {
    tracks.clear();
    notifyDataSetChanged();
  }

  public class SimplePathViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private TextView enteredDateView;
    private TextView pathNameView;
    private TextView sharedIndicatorView;
    private ImageView thumbView;
    private ImageButton overflowButton;
    private CardView cardView;
    private View infoBackgroundView;

    public SimplePathViewHolder(View itemView) {
      super(itemView);
      enteredDateView = (TextView) itemView.findViewById(R.id.entered_date);
      pathNameView = (TextView) itemView.findViewById(R.id.path_name);
      sharedIndicatorView = (TextView) itemView.findViewById(R.id.shared_indicator);
      thumbView = (ImageView) itemView.findViewById(R.id.path_thumb);
      overflowButton = (ImageButton) itemView.findViewById(R.id.overflow_menu);
      cardView = (CardView) itemView.findViewById(R.id.card_view);
      infoBackgroundView = itemView.findViewById(R.id.info_bg_container);

      itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
      // Only redraws the stored selected row; the selection itself changes only through
      // setSelectedPosition.
      SimplePathAdapter.this.notifyItemChanged(selectedPosition);

      if(clickListener != null) {
        clickListener.onPathClick(view, getAdapterPosition());
      }
    }
  }

  public static interface SimplePathClickListener {
    public void onPathClick(View view, int position);
  }

  public void setClickListener(SimplePathClickListener listener) {
    clickListener = listener;
  }
}
