/*
 * Groups tour events under month headers for a sectioned SuperSLIM grid. setEvents flattens the
 * event list into EventItem rows and inserts a header row each time the formatted start month
 * changes. Each row also stores the adapter position of its section's header. getItemViewType,
 * onCreateViewHolder and onBindViewHolder all read those rows, so header rows get the header
 * layout and event rows get the event card. When an event card loads its image, the code computes
 * a palette color once and caches it on the event's media for later binds.
 */
package edu.evralix.android.apps.traveler.util.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.tonicartos.superslim.GridSLM;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.objects.Header;
import edu.evralix.android.apps.traveler.objects.TourEvent;
import edu.evralix.android.apps.traveler.util.DateTimeUtils;
import edu.evralix.android.apps.traveler.util.TripUtils;
import edu.evralix.android.apps.traveler.util.ViewUtils;
import edu.evralix.android.apps.traveler.util.imaging.MediaUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter that organizes events by month
 */
public class TourEventAdapter extends RecyclerView.Adapter<TourEventAdapter.EventViewHolder> {
    /**
     * Copy of the last list passed to setEvents; the event rows in items point at these same
     * objects.
     */
    private List<TourEvent> events;
    /**
     * Flattened rows actually shown, with headers and events interleaved; every RecyclerView
     * position indexes this list, not events.
     */
    private final ArrayList<EventItem> items;
    private int spanCount;
    private OnEventClickListener listener;
    private Context context;

    /**
     * Initializes TourEventAdapter. Sets context, span count, and empty lists for events and
     * header info
     */
    public TourEventAdapter(Context context, int spanCount) {
        this.context = context;
        this.spanCount = spanCount;
        events = new ArrayList<>();
        items = new ArrayList<>();
    }

    /**
     * One holder type serves both layouts, so a field whose id the inflated layout lacks stays
     * null; binding only touches the fields that belong to the row's type.
     */
    public class EventViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView titleText;
        private TextView dateText;
        private ImageView imageView;
        private View infoBackground;
        private TextView headerText;

        public EventViewHolder(View view) {
            super(view);

            titleText = (TextView) view.findViewById(R.id.event_title);
            dateText = (TextView) view.findViewById(R.id.event_date);
            imageView = (ImageView) view.findViewById(R.id.image);
            infoBackground = view.findViewById(R.id.info_bg_container);
            headerText = (TextView) view.findViewById(R.id.header);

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
    public EventViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // View type 0 is a header and any other type is an event card, matching getItemViewType.
        View view = (i == 0)
                ? LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_header, viewGroup, false)
                : LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_tour_event, viewGroup, false);
        return new EventViewHolder(view);
    }

    @Override
    public void onBindViewHolder(EventViewHolder holder, int i) {
        EventItem item = items.get(i);
        View itemView = holder.itemView;

        if (item != null) {
            if (item.isHeader) {
                Header header = item.header;
                if (header != null) {
                    ViewUtils.setTextOrHide(holder.headerText, header.getFirstLine());
                }
            } else {
                final TourEvent event = item.event;
                if (event != null) {
                    ViewUtils.setTextOrHide(holder.titleText, event.getEventTitle());

                    // Only a start date above -1 counts as a date, so -1 and any other negative
                    // value hide the date line.
                    if (event.getStartDate() > -1) {
                        ViewUtils.setTextOrHide(holder.dateText, TripUtils.formatDateRange(event.getStartDate(), event.getEndDate()));
                    } else {
                        holder.dateText.setVisibility(View.GONE);
                    }

                    // A final alias that the anonymous target below captures to reach this row's
                    // views.
                    final EventViewHolder h = holder;

                    // Glide hands the drawable to this custom target rather than straight to the
                    // view, so the info strip can be tinted once the image arrives.
                    Glide.with(holder.itemView.getContext())
                            .load(event.media.getUrl())
                            .placeholder(R.drawable.ic_placeholder_event)
                            .crossFade()
                            .dontAnimate()
                            .centerCrop()
                            .into(new com.bumptech.glide.request.target.ImageViewTarget<com.bumptech.glide.load.resource.drawable.GlideDrawable>(holder.imageView) {
                                @Override
                                protected void setResource(com.bumptech.glide.load.resource.drawable.GlideDrawable resource) {
                                    showImage(resource);

                                    // A palette is built only when the media has no cached color
                                    // (0 means none) and the drawable is a plain bitmap; for other
                                    // drawables the stored value stays 0 and the fade below uses
                                    // it as is.
                                    if (!hasPaletteBackground()
                                            && resource.getCurrent() instanceof GlideBitmapDrawable) {
                                        computePalette(resource);
                                    }

                                    // The color is read back from the media, so this call sees a
                                    // value computePalette has just stored as well as one cached
                                    // by an earlier bind.
                                    h.infoBackground.setBackground(MediaUtils.createFadeDrawable(
                                            event.media.getPaletteBackground(),
                                            context.getResources().getInteger(R.integer.standard_bg_alpha)));
                                }

                                private boolean hasPaletteBackground() {
                                    return event.media.getPaletteBackground() != 0;
                                }

                                private void showImage(com.bumptech.glide.load.resource.drawable.GlideDrawable resource) {
                                    h.imageView.setImageDrawable(resource.getCurrent());
                                }

                                private void computePalette(com.bumptech.glide.load.resource.drawable.GlideDrawable resource) {
                                    // Called only when the loaded drawable is a GlideBitmapDrawable.
                                    GlideBitmapDrawable bitmapDrawable = (GlideBitmapDrawable) resource.getCurrent();
                                    Bitmap bitmap = bitmapDrawable.getBitmap();
                                    android.support.v7.graphics.Palette palette = android.support.v7.graphics.Palette.from(bitmap).generate();
                                    int defaultColor = context.getResources().getColor(R.color.background_dark);
                                    // getVibrantColor returns the default when the image has no
                                    // vibrant swatch, and then the muted swatch is tried with the
                                    // same default as the last resort. For example, a photo with
                                    // neither swatch ends up with background_dark.
                                    int swatchColor = palette.getVibrantColor(defaultColor);

                                    if (swatchColor == defaultColor) {
                                        swatchColor = palette.getMutedColor(defaultColor);
                                    }

                                    // Caching on the media means later binds of the same event
                                    // skip palette generation.
                                    event.media.setPaletteBackground(swatchColor);
                                }

                            });
                }
            }

            // SuperSLIM needs every row to carry its section's manager id, column count and the
            // adapter position of the section header. Header rows also span the full width and are
            // centered with automatic side margins.
            GridSLM.LayoutParams lp = GridSLM.LayoutParams.from(itemView.getLayoutParams());
            if (item.isHeader) {
                lp.headerDisplay = Gravity.CENTER;
                lp.width = GridSLM.LayoutParams.MATCH_PARENT;
                lp.headerEndMarginIsAuto = true;
                lp.headerStartMarginIsAuto = true;
            }
            lp.setSlm(GridSLM.ID);
            lp.setNumColumns(spanCount);
            lp.setFirstPosition(item.startPosition);
            itemView.setLayoutParams(lp);
        }
    }

    public boolean isHeader(int position) {
        return items.get(position).isHeader;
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
     * Header rows carry no event, so this returns null at their positions.
     */
    public TourEvent getEvent(int position) {
        return items.get(position).event;
    }

    /**
     * Replaces the event list and rebuilds {@code items} from headers and events, with a header
     * where a new month begins.
     */
    public void setEvents(List<TourEvent> events) {
        this.events.clear();
        items.clear();
        this.events.addAll(events);
        notifyDataSetChanged();
        String lastMonth = "";
        int headerCount = 0;
        int position = 0;
        // Starts at -1 so the first section gets 0; each new month then flips it between 0 and 1.
        int parity = -1;

        for (int i = 0; i < this.events.size(); i++) {
            // Each month is compared only with the previous event's month, so events need to be
            // ordered by start date to get one header per month. The year in the pattern keeps the
            // same month of different years apart.
            String month = DateTimeUtils.formatDate(this.events.get(i).getStartDate(), "MMMM yyyy");

            if (!month.equals(lastMonth)) {
                parity++;
                parity %= 2;
                // A header's adapter position is the event index plus the number of headers
                // already inserted. Example: start months Jan, Jan, Feb put the Jan header at 0
                // and, at i = 2 with one earlier header, the Feb header at 3, giving items [H0,
                // E0, E0, H3, E3].
                position = i + headerCount;
                headerCount++;

                Header header = new Header();
                header.setFirstLine(month);
                EventItem headerItem = new EventItem(null, header, true, parity, position);
                items.add(headerItem);
                lastMonth = month;
            }

            // Each event row takes the current section's parity and header position.
            EventItem eventItem = new EventItem(this.events.get(i), null, false, parity, position);
            items.add(eventItem);
        }

        notifyDataSetChanged();
    }

    public void clearEvents() {
        events.clear();
        items.clear();
        notifyDataSetChanged();
    }

    public void setOnEventClickListener(OnEventClickListener listener) {
        this.listener = listener;
    }

    /**
     * One row of the flattened list: a header row with a null event, or an event row with a null
     * header, plus its section's parity and header position.
     */
    private static class EventItem {
        boolean isHeader;
        public TourEvent event;
        public Header header;
        int parity;
        int startPosition;

        EventItem(TourEvent event, Header header, boolean isHeader, int parity, int startPosition) {
            this.isHeader = isHeader;
            this.event = event;
            this.header = header;
            this.parity = parity;
            this.startPosition = startPosition;
        }
    }

    public interface OnEventClickListener {
        void onItemClick(View view, int position);
    }

}
