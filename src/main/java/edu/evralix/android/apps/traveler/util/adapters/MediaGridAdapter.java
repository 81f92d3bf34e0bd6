/*
 * Builds a sectioned media grid for a RecyclerView laid out by SuperSLIM. setMedia copies the
 * given media and flattens it into GridRow entries, inserting a header row before each run of
 * consecutive items that share a track guid. Binding, view types, item count, getMediaAt and
 * isHeaderAt all index into that one rows list, so positions count headers as well as media. Each
 * bound row gets GridSLM layout params whose first position is its section header's position,
 * which is how the layout manager ties a header to the media after it. A click stores its adapter
 * position in selectedPosition and refreshes the old and new rows, so one thumbnail container
 * shows as selected.
 */
package edu.evralix.android.apps.traveler.util.adapters;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.tonicartos.superslim.GridSLM;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.objects.Header;
import edu.evralix.android.apps.traveler.objects.Media;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.DateTimeUtils;
import edu.evralix.android.apps.traveler.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class MediaGridAdapter extends RecyclerView.Adapter<MediaGridAdapter.MediaViewHolder> {

  /**
   * Adapter position of the last clicked row, or -1 before any click; while it is -1, binding
   * leaves the selected state of thumb containers as it is.
   */
  private int selectedPosition;
  private MediaClickListener clickListener;
  private List<Media> media;
  private Fragment fragment;
  /**
   * Column count applied to every row's GridSLM params.
   */
  private int spanCount;
  /**
   * Headers and media in display order; every position, count and view type is read from this
   * list.
   */
  private final ArrayList<GridRow> rows;

  public MediaGridAdapter(Fragment fragment, int spanCount) {
    this.fragment = fragment;
    this.selectedPosition = -1;
    this.spanCount = spanCount;
    media = new ArrayList();
    rows = new ArrayList();
  }

  @Override
  public MediaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View itemView;

    // View type 0 is a header row, matching getItemViewType; any other type gets the media tile
    // layout.
    if (viewType == 0) {
      itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_header, parent, false);
    } else {
      itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_media, parent, false);
    }

    return new MediaViewHolder(itemView);
  }

  @Override
  public void onBindViewHolder(MediaViewHolder holder, int position) {
    // Header rows share this holder type but their layout may have no thumb container, hence the
    // null check.
    if (selectedPosition > -1 && holder.thumbContainer != null)
      holder.thumbContainer.setSelected(selectedPosition == position);

    GridRow row = rows.get(position);
    View view = holder.itemView;

    if (row != null) {
      if (row.isHeader) {
        Header header = row.header;

        if (header != null) {
          ViewUtils.setTextOrHide(holder.headerView, header.getFirstLine());
          ViewUtils.setTextOrHide(holder.subheaderView, header.getSecondLine());
        }
      } else {
        Media item = row.media;

        if (item != null) {

          // The video icon is set on every bind, so a recycled holder never keeps it from an
          // earlier video item.
          holder.videoIconView.setVisibility(
              item.getMediaTypeId() == AppConstants.ResourceType.VIDEO.getValue() ? View.VISIBLE : View.GONE);

          // Photo is the default placeholder; sketch and video replace it. For example, a sketch
          // item shows the sketch placeholder until Glide delivers its image.
          int placeholder = R.drawable.media_placeholder_photo;

          if (item.getMediaTypeId() == AppConstants.ResourceType.SKETCH.getValue()) {
            placeholder = R.drawable.media_placeholder_sketch;
          } else if (item.getMediaTypeId() == AppConstants.ResourceType.VIDEO.getValue()) {
            placeholder = R.drawable.media_placeholder_video;
          }

          // Only photo, sketch and video items have an image to load; every other type gets a
          // fixed drawable and a visible title instead.
          if (item.getMediaTypeId() == AppConstants.ResourceType.PHOTO.getValue() ||
              item.getMediaTypeId() == AppConstants.ResourceType.SKETCH.getValue() ||
              item.getMediaTypeId() == AppConstants.ResourceType.VIDEO.getValue()) {
            // Keying the cache on the updated date makes Glide treat an edited item as a new
            // image, so its thumbnail reloads instead of coming from cache.
            Glide.with(holder.itemView.getContext())
                .load(item.getPath())
                .placeholder(placeholder)
                .crossFade()
                .dontAnimate()
                .centerCrop()
                .signature(new StringSignature(Long.toString(item.getUpdatedDate())))
                .into(holder.thumbView);

            holder.thumbView.setVisibility(View.VISIBLE);

            holder.thumbView.setContentDescription(item.getMediaTitle());
            // Image-based tiles show no title text, so the name view is hidden.
            holder.mediaNameView.setVisibility(View.GONE);

          } else {
            // Cancels any Glide request still pending on this recycled view, so it cannot
            // overwrite the fixed drawable set next.
            Glide.clear(holder.thumbView);
            // Audio, marker and note types replace this starting drawable; any other type keeps
            // the photo placeholder.
            holder.thumbView.setImageResource(placeholder);
            if (item.getMediaTypeId() == AppConstants.ResourceType.AUDIO.getValue()) {
              holder.thumbView.setImageResource(R.drawable.media_placeholder_audio);
            } else if (item.getMediaTypeId() == AppConstants.ResourceType.MAP_MARKER.getValue()) {
              holder.thumbView.setImageResource(R.drawable.media_placeholder_marker);
            } else if (item.getMediaTypeId() == AppConstants.ResourceType.TEXT_NOTE.getValue()) {
              holder.thumbView.setImageResource(R.drawable.media_placeholder_note);
            }

            ViewUtils.setTextOrHide((TextView) holder.mediaNameView, item.getMediaTitle());
          }

          holder.thumbContainer.setVisibility(View.VISIBLE);
        }
      }

      // Converts the existing params so the layout manager can read section data from every row,
      // header or media.
      GridSLM.LayoutParams lp = GridSLM.LayoutParams.from(view.getLayoutParams());

      // Headers span the full width and are centered through automatic start and end margins.
      if (row.isHeader) {
        lp.headerDisplay = Gravity.CENTER;
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.headerEndMarginIsAuto = true;
        lp.headerStartMarginIsAuto = true;
      }

      lp.setSlm(GridSLM.ID);
      lp.setNumColumns(spanCount);
      // row.position is the adapter position of the section's header, shared by the header and all
      // of its media rows.
      lp.setFirstPosition(row.position);
      view.setLayoutParams(lp);
    }
  }

  @Override
  public int getItemViewType(int position) {
    // Must stay consistent with onCreateViewHolder: 0 inflates the header layout, 1 the media
    // layout.
    return rows.get(position).isHeader ? 0 : 1;
  }

  @Override
  public int getItemCount() {
    return rows.size();
  }

  public void setClickListener(MediaClickListener listener) {
    clickListener = listener;
  }

  /**
   * Returns null for a header row; the position counts headers, so callers can check isHeaderAt
   * first.
   */
  public Media getMediaAt(int position) {
    return rows.get(position).media;
  }

  /**
   * Rebuilds every row from scratch. Items are grouped only while consecutive items share a guid;
   * the input is not sorted here, so a guid that reappears after a different one starts a new
   * section with its own header.
   */
  public void setMedia(List<Media> media) {
    rows.clear();
    this.media.clear();
    this.media.addAll(media);
    int currentPosition = 0;

    String currentTrackGuid = "";
    String trackGuid;
    String trackName = "";
    int groupCount = -1;
    int offset = 0;

    for(int i = 0; i < this.media.size(); i++) {

      // Items without a track guid all fall back to one fixed key, so consecutive unassigned items
      // form one section.
      trackGuid = TextUtils.isEmpty(this.media.get(i).getTrackGuid()) ?
              "5e6ca665-fc62-4968-9d94-adf5b7e33355" :
              this.media.get(i).getTrackGuid();

      // Unassigned items get the resource string as their section title.
      trackName = TextUtils.isEmpty(this.media.get(i).getTrackName()) ?
              fragment.getString(R.string.content_path_not_assigned) :
              this.media.get(i).getTrackName();

      // Each time a new path assignment shows up; add a header row in the list
      if (!TextUtils.equals(trackGuid, currentTrackGuid)) {
        currentTrackGuid = trackGuid;
        // Alternates 0, 1, 0, 1 for successive sections; the value is stored as each row's column.
        groupCount++;
        groupCount %= 2;

        // A header's position is the media index plus the headers already inserted. For media A,
        // A, B: A's header is 0, the A items are 1 and 2; at i = 2 offset is 1, so B's header is 3
        // and B is 4.
        currentPosition = i + offset;
        offset++;

        Header header = new Header();

        header.setFirstLine(trackName);
        // The subheader shows today's date at the moment the rows are built, not a date taken from
        // the media.
        header.setSecondLine(
            DateTimeUtils.formatDate(DateTimeUtils.currentLocalMillis(), "MMM d, yyyy"));

        // The header and the media rows added after it carry the same currentPosition, which
        // becomes their GridSLM first position.
        rows.add(new GridRow(null, header, true, groupCount, currentPosition));
      }

      rows.add(new GridRow(this.media.get(i), null, false, groupCount, currentPosition));
    }

    // A full refresh is needed because any position may have moved.
    notifyDataSetChanged();
  }

  public void clearMedia() {
    rows.clear();
    media.clear();
    notifyDataSetChanged();
  }

  /**
   * One display row: a header row has isHeader true and no media, a media row has no header.
   * column holds the section's alternating parity and position its header's adapter position.
   */
  private static class GridRow {
    boolean isHeader;
    public Media media;
    public Header header;
    int column;
    int position;

    GridRow(Media media, Header header, boolean isHeader, int column, int position) {
      this.isHeader = isHeader;
      this.media = media;
      this.header = header;
      this.column = column;
      this.position = position;
    }
  }

  public class MediaViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private TextView mediaNameView;
    private ImageView thumbView;
    private FrameLayout thumbContainer;
    private ImageView videoIconView;
    private TextView headerView;
    private TextView subheaderView;

    /**
     * Header and media layouts share this holder, so fields for ids that the inflated layout lacks
     * are null; binding uses only those that fit the row type.
     */
    public MediaViewHolder(View itemView) {
      super(itemView);
      mediaNameView = (TextView) itemView.findViewById(R.id.media_name);
      thumbView = (ImageView) itemView.findViewById(R.id.media_thumb);
      thumbContainer = (FrameLayout) itemView.findViewById(R.id.media_thumb_container);
      videoIconView = (ImageView) itemView.findViewById(R.id.video_icon);
      headerView = (TextView) itemView.findViewById(R.id.header);
      subheaderView = (TextView) itemView.findViewById(R.id.subheader);

      itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
      // The old row is refreshed first so it redraws unselected, then the new one redraws
      // selected; header rows also take the selection.
      if (selectedPosition > -1)
        MediaGridAdapter.this.notifyItemChanged(selectedPosition);
      selectedPosition = getAdapterPosition();
      MediaGridAdapter.this.notifyItemChanged(selectedPosition);

      if(clickListener != null) {
        // The position counts header rows; getMediaAt and isHeaderAt resolve it.
        clickListener.onMediaClick(view, getAdapterPosition());
      }
    }
  }

  public static interface MediaClickListener {
    public void onMediaClick(View view, int position);
  }

  public boolean isHeaderAt(int position) {
    return rows.get(position).isHeader;
  }
}
