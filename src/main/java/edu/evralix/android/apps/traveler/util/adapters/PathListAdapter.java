/*
 * Binds Track objects to card rows that show the track's media image over a palette-tinted fade,
 * the track name, its start date and an overflow button. setTracks copies the given list and
 * refreshes; getTrack maps a position back to a track. Each overflow button carries its row
 * position in a view tag so one shared menu listener can tell which track it was pressed for. Card
 * selection follows selectedPosition, which only setSelectedPosition changes; a row click
 * refreshes that row and forwards the adapter position to the click listener.
 */
package edu.evralix.android.apps.traveler.util.adapters;

import android.graphics.RectF;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.objects.Track;
import edu.evralix.android.apps.traveler.util.DateTimeUtils;
import edu.evralix.android.apps.traveler.util.ExpandedTouchDelegate;
import edu.evralix.android.apps.traveler.util.SystemUtils;
import edu.evralix.android.apps.traveler.util.ViewUtils;
import edu.evralix.android.apps.traveler.util.imaging.MediaUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter view binder for custom Path list view items
 */
public class PathListAdapter extends RecyclerView.Adapter<PathListAdapter.PathViewHolder> {

  /**
   * -1 means no selection, and binding then leaves each card's selected state as it is.
   */
  private int selectedPosition;
  private PathClickListener clickListener;
  private PathMenuListener menuListener;
  private List<Track> tracks;
  private Fragment fragment;

  public PathListAdapter(Fragment fragment) {
    this.fragment = fragment;
    this.selectedPosition = -1;
    tracks = new ArrayList();
  }

  @Override
  public PathViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View itemView = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.list_item_path, parent, false);
    return new PathViewHolder(itemView);
  }

  @Override
  public void onBindViewHolder(PathViewHolder holder, int position) {

    if (selectedPosition > -1)
      holder.cardView.setSelected(selectedPosition == position);

    Track track = tracks.get(position);
    if (track != null) {
      boolean hasImg = false;

      if(!TextUtils.isEmpty(track.media.getPath())) {
        holder.infoBackgroundView.setBackground(
            MediaUtils.createFadeDrawable(
                track.media.getPaletteBackground(),
                fragment.getResources().getInteger(R.integer.standard_bg_alpha)
            )
        );

        // Keying the cache on the updated date forces a reload after the media changes.
        Glide.with(holder.itemView.getContext())
            .load("file://" + track.media.getPath())
            .placeholder(R.drawable.bg_path_list_bw)
            .crossFade()
            .dontAnimate()
            .centerCrop()
            .signature(new StringSignature(Long.toString(track.media.getUpdatedDate())))
            .into(holder.thumbView);

        hasImg = true;
      }

      // Without an image the tinted background is removed and the default drawable is shown,
      // cropped to fill.
      if(!hasImg) {
        holder.infoBackgroundView.setBackgroundResource(0);
        holder.thumbView.setImageResource(R.drawable.bg_path_list_bw);
        holder.thumbView.setScaleType(ImageView.ScaleType.CENTER_CROP);
      }

      ViewUtils.setTextOrHide(holder.pathNameView, track.getTrackName());
      // The date line comes from the track's trip statistics start time.
      ViewUtils.setTextOrHide(holder.enteredDateView,
          DateTimeUtils.formatDate(track.getTripStatistics().getStartTime(), "MMM d, yyyy"));

      // The shared indicator is hidden for every row.
      holder.sharedIndicatorView.setVisibility(View.GONE);

      // Runs only below API level 18, per SystemUtils.isSdkAtLeast18; newer versions install no
      // delegate here.
      if(!SystemUtils.isSdkAtLeast18()) {
        // Widen the overflow button's touch area inside the card
        ExpandedTouchDelegate.install(
            holder.cardView,
            holder.overflowButton,
            new RectF(0.8f, 0, 1f, 1f)
        );
      }

      holder.overflowButton.setOnClickListener(menuListener);
      // Rebinding rewrites this tag, so a recycled button always reports the row it currently
      // shows.
      holder.overflowButton.setTag(R.id.path_list_menu_position, position);

      // The overflow string is formatted with the track name, so each button's description names
      // its track.
      holder.overflowButton.setContentDescription(
          fragment.getString(R.string.content_value_overflow, track.getTrackName())
      );
    }
  }

  @Override
  public int getItemCount() {
    return tracks.size();
  }

  /**
   * A negative position yields a new empty Track instead of an index error; positions at or past
   * the size still throw.
   */
  public Track getTrack(int position) {
    return position > -1 ? tracks.get(position) : new Track();
  }

  public void setSelectedPosition(int position) {
    selectedPosition = position;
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

  public class PathViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private TextView enteredDateView;
    private TextView pathNameView;
    private TextView sharedIndicatorView;
    private ImageView thumbView;
    private ImageButton overflowButton;
    private CardView cardView;
    private View infoBackgroundView;

    public PathViewHolder(View itemView) {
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
      PathListAdapter.this.notifyItemChanged(selectedPosition);

      if(clickListener != null) {
        clickListener.onPathClick(view, getAdapterPosition());
      }
    }
  }

  public static interface PathClickListener {
    public void onPathClick(View view, int position);
  }

  /**
   * One object both handles the overflow button click and handles the popup menu's item clicks.
   */
  public static interface PathMenuListener extends View.OnClickListener, PopupMenu.OnMenuItemClickListener {}

  public void setClickListener(PathClickListener listener) {
    clickListener = listener;
  }

  public void setMenuListener(PathMenuListener listener) {
    menuListener = listener;
  }
}
