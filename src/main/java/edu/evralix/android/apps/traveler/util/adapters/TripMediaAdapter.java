/*
 * Shows a trip's media in a sectioned grid, where consecutive items that share a track are grouped
 * under a header row naming the track and its entry date. setMedia turns the flat media list into
 * rows with header rows in between, and records for each row the adapter position of its section's
 * header. onBindViewHolder hands that position and the column count to the SuperSLIM GridSLM
 * layout through each item's layout params. Row type 0 is a header and type 1 a media tile, and
 * both share one holder class. A click moves the single highlighted selection, redrawing the old
 * and new rows, before calling the click listener.
 */
package edu.evralix.android.apps.traveler.util.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.tonicartos.superslim.GridSLM;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.objects.Header;
import edu.evralix.android.apps.traveler.objects.MediaToTripPerson;
import edu.evralix.android.apps.traveler.util.DateTimeUtils;
import edu.evralix.android.apps.traveler.util.ViewUtils;
import edu.evralix.android.apps.traveler.util.AppConstants.ResourceType;

import java.util.ArrayList;
import java.util.List;

public class TripMediaAdapter extends RecyclerView.Adapter<TripMediaAdapter.MediaViewHolder> {
    public interface OnItemClickListener {
        void onItemClick(View view, int position );
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(View view, int position );
    }
    /**
     * One adapter row: either a header (isHeader true, header set, media null) or a media tile
     * (media set, header null). sectionId alternates between 0 and 1 from one section to the next.
     * spanIndex is the adapter position of the header that starts the row's section.
     */
    private static class MediaRow {
        public MediaToTripPerson media;
        public Header header;
        int sectionId;
        int spanIndex;
        boolean isHeader;
        MediaRow(MediaToTripPerson media, Header header, boolean isHeader, int sectionId, int spanIndex) {
            this.isHeader = isHeader;
            this.media = media;
            this.header = header;
            this.sectionId = sectionId;
            this.spanIndex = spanIndex;
        }
    }
    /**
     * Copy of the last list given to setMedia; rows is built from it, and every adapter position
     * refers to rows.
     */
    private List<MediaToTripPerson> media;
    private final ArrayList<MediaRow> rows;
    /**
     * Adapter position of the highlighted row, counted in rows so headers are included; -1 means
     * none.
     */
    private int selectedPosition;
    private OnItemClickListener itemClickListener;
    private OnItemLongClickListener itemLongClickListener;
    /**
     * Used to read the fallback label for media whose track has no name.
     */
    private Context context;
    /**
     * Column count passed to GridSLM for every row.
     */
    private int columnSpan;
    public TripMediaAdapter(Context context, int columnSpan) {
        this.context = context;
        this.selectedPosition = -1;
        this.columnSpan = columnSpan;
        this.media = new ArrayList<>();
        this.rows = new ArrayList<>();
    }
    @Override
    public MediaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // Matches getItemViewType: 0 is a header row, anything else is a media tile.
        if (viewType == 0) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_media_header, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_media, parent, false);

        }
        return new MediaViewHolder(view);
    }
    /**
     * One holder class serves both layouts, so findViewById returns null for views the inflated
     * layout lacks. The bind code touches only the views that belong to the row's kind.
     */
    public class MediaViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener ,View.OnLongClickListener{
        private TextView nameView;
        private TextView durationView;
        private ImageView thumbView;
        private LinearLayout durationContainer;
        private FrameLayout thumbContainer;
        private TextView headerView;
        private TextView subheaderView;
        public MediaViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView)itemView.findViewById(R.id.media_name);
            durationView = (TextView)itemView.findViewById(R.id.duration);
            thumbView = (ImageView)itemView.findViewById(R.id.media_thumb);
            durationContainer = (LinearLayout)itemView.findViewById(R.id.duration_container);
            thumbContainer = (FrameLayout)itemView.findViewById(R.id.media_thumb_container);
            headerView = (TextView)itemView.findViewById(R.id.header);
            subheaderView = (TextView)itemView.findViewById(R.id.subheader);

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            itemView.setLongClickable(true);
        }

        @Override
        public void onClick(View view) {
            // Rebinds the previously selected row so it loses the highlight, then the newly tapped
            // row so it gains it. The -1 checks skip a missing selection or a row with no current
            // position.
            if (selectedPosition > -1)
                TripMediaAdapter.this.notifyItemChanged(selectedPosition);
            selectedPosition = getAdapterPosition();
            if (selectedPosition > -1)
                TripMediaAdapter.this.notifyItemChanged(selectedPosition);
            if (itemClickListener != null)
                itemClickListener.onItemClick(view, getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View view) {
            if (itemLongClickListener != null)
                itemLongClickListener.onItemLongClick(view, getAdapterPosition());
            // Returning false leaves the long press unconsumed, so Android may still deliver a
            // click to onClick when the finger lifts, and that click also moves the selection.
            return false;
        }
    }

    /**
     * True for header rows; position is a row index and must be below getItemCount.
     */
    public boolean isHeader(int position) {
        return rows.get(position).isHeader;
    }
    @Override
    public int getItemViewType(int position) {
        return rows.get(position).isHeader ? 0 : 1;
    }
    @Override
    public void onBindViewHolder(final MediaViewHolder holder, int position) {
        // The selected state is only written while some position is selected. With -1, a recycled
        // view keeps whatever state it had before. Header rows have no thumbnail container.
        if (selectedPosition>-1 && holder.thumbContainer != null)
            holder.thumbContainer.setSelected(selectedPosition == position);

        MediaRow row = rows.get(position);
        View itemView = holder.itemView;
        if (row != null) {

            if (row.isHeader) {
                Header header = row.header;
                if (header != null) {
                    ViewUtils.setTextOrHide(holder.headerView, header.getFirstLine());
                    ViewUtils.setTextOrHide(holder.subheaderView,header.getSecondLine());
                }
            } else {
                MediaToTripPerson item = row.media;
                if (item != null) {
                    int placeholderResId = R.drawable.media_placeholder_photo;
                    // Hidden first on every bind and shown again only for videos, so a recycled
                    // tile never keeps another item's duration.
                    holder.durationContainer.setVisibility(View.GONE);
                    if (item.media.getMediaTypeId() == ResourceType.SKETCH.getValue()) {
                        placeholderResId = R.drawable.media_placeholder_sketch;
                    } else if (item.media.getMediaTypeId() == ResourceType.VIDEO.getValue()) {
                        placeholderResId = R.drawable.media_placeholder_video;
                        holder.durationContainer.setVisibility(View.VISIBLE);
                        ViewUtils.setTextOrHide(holder.durationView,DateTimeUtils.formatClock(item.media.getDuration()));
                    }
                    boolean isBroken = false;
                    // Photos load the image file itself. isBroken is cleared only once a non-empty
                    // path is found, so an empty path or an exception while building the request
                    // ends with the fallback icon and a visible title.
                    if (item.media.getMediaTypeId() == ResourceType.PHOTO.getValue()) {
                        isBroken = true;
                        try {
                            if (!TextUtils.isEmpty(item.media.getPath())) {
                                isBroken = false;
                                Glide.with(holder.itemView.getContext())
                                        .load("file://" + item.media.getPath())
                                        .placeholder(placeholderResId)
                                        .crossFade()
                                        .dontAnimate()
                                        .centerCrop()
                                        .signature(new com.bumptech.glide.signature.StringSignature(Long.toString(item.media.getUpdatedDate())))
                                        .into(holder.thumbView);
                            }
                        } catch (Exception ex) {
                            isBroken = true;
                        }
                        holder.thumbView.setVisibility(View.VISIBLE);
                        holder.thumbView.setContentDescription(item.media.getMediaTitle());
                        // The title is hidden by default and shown only when no image could be
                        // requested.
                        holder.nameView.setVisibility(View.GONE);
                        if (isBroken) {
                            holder.thumbView.setImageResource(R.drawable.media_placeholder_photo);
                            ViewUtils.setTextOrHide(holder.nameView,item.media.getMediaTitle());
                        }
                    }
                    else
                    if (item.media.getMediaTypeId() == ResourceType.SKETCH.getValue() || item.media.getMediaTypeId() == ResourceType.VIDEO.getValue()) {
                        isBroken = true;
                        try {
                            if (!TextUtils.isEmpty(item.media.getThumbnailPath())) {
                                isBroken = false;
                                Glide.with(holder.itemView.getContext())
                                        .load("file://" + item.media.getThumbnailPath())
                                        .placeholder(placeholderResId)
                                        .crossFade()
                                        .dontAnimate()
                                        .centerCrop()
                                        .signature(new com.bumptech.glide.signature.StringSignature(Long.toString(item.media.getUpdatedDate())))
                                        .into(holder.thumbView);
                            }
                        } catch (Exception ex) {
                            isBroken = true;
                        }
                        holder.thumbView.setVisibility(View.VISIBLE);
                        holder.thumbView.setContentDescription(item.media.getMediaTitle());
                        holder.nameView.setVisibility(View.GONE);
                        if (isBroken) {
                            if (item.media.getMediaTypeId() == ResourceType.SKETCH.getValue()) {
                                holder.thumbView.setImageResource(R.drawable.media_placeholder_sketch);
                            } else if (item.media.getMediaTypeId() == ResourceType.VIDEO.getValue()) {
                                holder.thumbView.setImageResource(R.drawable.media_placeholder_video);
                            }
                            ViewUtils.setTextOrHide(holder.nameView,item.media.getMediaTitle());
                        }
                    } else if (item.media.getMediaTypeId() == ResourceType.TEMP_TOUR_MARKER.getValue()) {
                        isBroken = true;
                        try {
                            if (!TextUtils.isEmpty(item.media.getPath())) {
                                isBroken = false;
                                Glide.with(holder.itemView.getContext())
                                        .load(item.media.getPath())
                                        .placeholder(placeholderResId)
                                        .crossFade()
                                        .dontAnimate()
                                        .centerCrop()
                                        .signature(new com.bumptech.glide.signature.StringSignature(Long.toString(item.media.getUpdatedDate())))
                                        .into(holder.thumbView);
                            }
                        } catch (Exception ex) {
                            isBroken = true;
                        }
                        holder.thumbView.setVisibility(View.VISIBLE);
                        holder.thumbView.setContentDescription(item.media.getMediaTitle());
                        holder.nameView.setVisibility(View.GONE);
                        if (isBroken) {
                            holder.thumbView.setImageResource(R.drawable.media_placeholder_photo);
                            ViewUtils.setTextOrHide(holder.nameView,item.media.getMediaTitle());
                        }
                    } else {
                        // These types show a fixed icon, so any Glide load still pending from the
                        // view's previous row is cancelled first; otherwise it could finish later
                        // and replace the icon.
                        Glide.clear(holder.thumbView);
                        if (item.media.getMediaTypeId() == ResourceType.AUDIO.getValue()) {
                            holder.thumbView.setImageResource(R.drawable.media_placeholder_audio);
                        } else if (item.media.getMediaTypeId() == ResourceType.MAP_MARKER.getValue()) {
                            holder.thumbView.setImageResource(R.drawable.media_placeholder_marker);
                        } else if (item.media.getMediaTypeId() == ResourceType.TEXT_NOTE.getValue()) {
                            holder.thumbView.setImageResource(R.drawable.media_placeholder_note);
                        }
                        ViewUtils.setTextOrHide(holder.nameView,item.media.getMediaTitle());
                    }
                    holder.thumbContainer.setVisibility(View.VISIBLE);
                }
            }
            // Layout params are rebuilt on every bind because GridSLM reads each child's section
            // start position and column count from its params.
            GridSLM.LayoutParams layoutParams = GridSLM.LayoutParams.from(itemView.getLayoutParams());
            if (row.isHeader) {
                // header rows stretch across the full width of the section
                layoutParams.headerDisplay = 17;
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                layoutParams.headerEndMarginIsAuto = true;
                layoutParams.headerStartMarginIsAuto = true;
            }
            // Each row names the grid section manager, the column count and the adapter position
            // of its section header; rows with the same spanIndex belong to one section.
            layoutParams.setSlm(GridSLM.ID);
            layoutParams.setNumColumns(columnSpan);
            layoutParams.setFirstPosition(row.spanIndex);
            itemView.setLayoutParams(layoutParams);
        }

    }
    @Override
    public int getItemCount() {
        return rows.size();
    }
    /**
     * Returns null for header rows, since only media rows carry an item.
     */
    public MediaToTripPerson getMedia(int position) {
        return rows.get(position).media;
    }
    /**
     * Rebuilds every row from scratch. Grouping works by runs: a header is added whenever an
     * item's track GUID differs from the previous item's, so a track's items stay together only if
     * the input is already ordered by track.
     */
    public void setMedia(List<MediaToTripPerson> media) {
        this.rows.clear();
        this.media.clear();
        this.media.addAll(media);
        // Starts empty so the first item always opens a section, because after the fallback below
        // its GUID is never empty.
        String trackGuid = "";
        int sectionId = -1;
        int spanIndex = 0;
        int dividerCount = 0;
        for (int i = 0; i < this.media.size(); i++) {
            // media without a track are grouped under a fixed fallback GUID
            String trackGuidFromContent = TextUtils.isEmpty(this.media.get(i).track.getTrackGuid()) ? "5e6ca665-fc62-4968-9d94-adf5b7e33355" : this.media.get(i).track.getTrackGuid();
            // Tracks with an empty or null name are labelled with the content_path_not_assigned
            // string.
            String trackNameFromContent = TextUtils.isEmpty(this.media.get(i).track.getTrackName()) ? context.getString(R.string.content_path_not_assigned) : this.media.get(i).track.getTrackName() ;
            // a header row starts each new track section
            if (!TextUtils.equals(trackGuidFromContent,trackGuid)) {
                // sectionId only alternates 0, 1, 0, ... and does not count sections.
                sectionId++;
                sectionId %= 2;
                // The header's own position is the number of items before it plus the headers
                // already added. Example with tracks A, A, B: the first A gives a header at row 0
                // and tiles at rows 1 and 2, all with spanIndex 0. B at i = 2 gives spanIndex 2 +
                // 1 = 3, with its header at row 3 and its tile at row 4.
                spanIndex = i + dividerCount;
                dividerCount++;
                Header dividerEntry = new Header();
                dividerEntry.setFirstLine(trackNameFromContent);
                // The second line holds the track's entry date, or stays empty when the date is -1
                // or lower.
                dividerEntry.setSecondLine(this.media.get(i).track.getEnteredDate() > -1 ? DateTimeUtils.formatDate(this.media.get(i).track.getEnteredDate(),"MMM d, yyyy") : "");
                this.rows.add(new MediaRow(null, dividerEntry, true, sectionId, spanIndex));
                trackGuid = trackGuidFromContent;
            }
            // The tile takes the sectionId and spanIndex of its run's header.
            this.rows.add(new MediaRow(this.media.get(i), null, false, sectionId, spanIndex));
        }
        notifyDataSetChanged();
    }
    /**
     * Empties both the source list and its rows, leaving an empty grid.
     */
    public void clear() {
        this.rows.clear();
        this.media.clear();
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }
}
