/*
 * Shows a user's trips as a sectioned grid of cards, grouped under on-device and on-cloud headers
 * by each trip's local sync flag. setTrips flattens the trips into header and trip items with
 * section start positions. onBindViewHolder fills cards with name, dates, cover image and a
 * shared-by line, then sets SuperSLiM layout params. A loaded cover's info-area color comes from
 * the media's stored palette value, or is extracted with Palette, saved through the ContentQueries
 * store and cached on the media object. Row taps go to an OnItemClickListener; overflow buttons
 * carry their row position in a tag for the TripMenuListener.
 */
package edu.evralix.android.apps.traveler.util.adapters;

import android.content.Context;
import android.graphics.Color;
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
import android.widget.PopupMenu;
import android.widget.TextView;

import com.bumptech.glide.request.target.ImageViewTarget;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.tonicartos.superslim.GridSLM;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.content.ContentQueries;
import edu.evralix.android.apps.traveler.objects.Header;
import edu.evralix.android.apps.traveler.objects.TripToPerson;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.ExpandedTouchDelegate;
import edu.evralix.android.apps.traveler.util.FormatUtils;
import edu.evralix.android.apps.traveler.util.imaging.MediaUtils;
import edu.evralix.android.apps.traveler.util.SystemUtils;
import edu.evralix.android.apps.traveler.util.TripUtils;
import edu.evralix.android.apps.traveler.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class TripListAdapter extends RecyclerView.Adapter<TripListAdapter.TripViewHolder> {
    private List<TripToPerson> trips;
    private final ArrayList<TripListItem> items;
    private TripMenuListener menuListener;
    private OnItemClickListener itemClickListener;
    private Fragment fragment;
    /**
     * Used only to save palette colors extracted from trip cover images.
     */
    private ContentQueries tripStore;
    private Context context;
    private int spanCount;

    /**
     * The fragment supplies strings and resources for headers and labels; the context supplies
     * colors and the content store.
     */
    public TripListAdapter(Fragment fragment, Context context, int spanCount) {
        this.context = context;
        this.fragment = fragment;
        this.spanCount = spanCount;
        trips = new ArrayList<>();
        items = new ArrayList<>();
        tripStore = ContentQueries.ContentStoreProvider.get(context);
    }

    @Override
    public TripViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType 0 is a header; any other value gets the trip card layout.
        View v = viewType == 0 ? LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_header, parent, false) : LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_trip, parent, false);
        return new TripViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final TripViewHolder holder, int position) {
        TripListItem item = items.get(position);
        View view = holder.itemView;

        if (item != null) {
            if (item.isHeader) {
                Header header = item.header;
                if (header != null) {
                    ViewUtils.setTextOrHide(holder.headerView, header.getFirstLine());
                    ViewUtils.setTextOrHide(holder.subheaderView, header.getSecondLine());
                }
            } else {
                final TripToPerson trip = item.trip;
                if (trip != null) {
                    ViewUtils.setTextOrHide(holder.nameView, trip.trip.getTripName());

                    // A start date above -1 counts as set; otherwise the placeholder text is drawn
                    // in a transparent color, so it keeps its space without being seen. The color
                    // is set in both branches because a recycled card keeps the last one.
                    if (trip.trip.getStartDate() > -1) {
                        String dateText = TripUtils.formatDateRange(trip.trip.getStartDate(), trip.trip.getEndDate());
                        ViewUtils.setTextOrHide(holder.datesView, dateText);
                        holder.datesView.setTextColor(ContextCompat.getColor(context, R.color.text_light_2));
                    } else {
                        ViewUtils.setTextOrHide(holder.datesView, "No trip date");
                        holder.datesView.setTextColor(ContextCompat.getColor(context, android.R.color.transparent));
                    }

                    if (!TextUtils.isEmpty(trip.trip.media.getPath())) {
                        Glide.with(holder.itemView.getContext()).load("file://" + trip.trip.media.getPath())
                            .placeholder(R.drawable.bg_trip_list)
                            .crossFade()
                            .dontAnimate()
                            .centerCrop()
                            .signature(new com.bumptech.glide.signature.StringSignature("" + trip.trip.media.getUpdatedDate()))
                            .into(new ImageViewTarget<GlideDrawable>(holder.thumbView) {
                                @Override
                                protected void setResource(GlideDrawable resource) {
                                    setThumbDrawable(resource);

                                    // A stored value of 0 means no palette yet; a color that is
                                    // exactly 0 cannot be told apart from that and is extracted
                                    // again.
                                    if (!hasPaletteBackground())
                                        extractPalette(resource);
                                    else {
                                        // Keeps the stored color's red, green and blue but forces
                                        // full opacity, so only the first bind after extraction
                                        // uses the half-transparent color; later binds use the
                                        // opaque one.
                                        int alpha = 255;
                                        int red = (trip.trip.media.getPaletteBackground() >> 16) & 0xFF;
                                        int green = (trip.trip.media.getPaletteBackground() >> 8) & 0xFF;
                                        int blue = (trip.trip.media.getPaletteBackground() & 0xFF);

                                        trip.trip.media.setPaletteBackground(Color.argb(alpha, red, green, blue));
                                    }

                                    // Runs after either branch; if extraction returned early
                                    // because the image is not a bitmap drawable, the stored value
                                    // is still 0 and is passed on as is.
                                    holder.infoBackground.setBackground(MediaUtils.createFadeDrawable(trip.trip.media.getPaletteBackground(),
                                            context.getResources().getInteger(R.integer.standard_bg_alpha)));
                                }

                                private boolean hasPaletteBackground() {
                                    return trip.trip.media.getPaletteBackground() != 0;
                                }

                                private void setThumbDrawable(GlideDrawable resource) {
                                    holder.thumbView.setImageDrawable(resource.getCurrent());
                                }

                                private void extractPalette(GlideDrawable resource) {
                                    // Only bitmap results are sampled; other drawables return with
                                    // no palette saved.
                                    if (!(resource.getCurrent() instanceof GlideBitmapDrawable))
                                        return;
                                    // Derive a background and a text color from the loaded bitmap
                                    android.support.v7.graphics.Palette palette
                                            = android.support.v7.graphics.Palette.from(((GlideBitmapDrawable) resource.getCurrent()).getBitmap()).generate();

                                    // Fallback colors, used when the image has neither a vibrant
                                    // nor a muted swatch.
                                    int bgColor = context.getResources().getColor(R.color.background_dark);
                                    int textColor = context.getResources().getColor(R.color.text_light);
                                    // The vibrant swatch is preferred and the muted one is the
                                    // fallback.
                                    android.support.v7.graphics.Palette.Swatch swatch = palette.getVibrantSwatch();

                                    if (swatch != null) {
                                        bgColor = swatch.getRgb();
                                        textColor = swatch.getTitleTextColor();
                                    } else {
                                        swatch = palette.getMutedSwatch();
                                        if (swatch != null) {
                                            bgColor = swatch.getRgb();
                                            textColor = swatch.getTitleTextColor();
                                        }
                                    }
                                    // Save the extracted colors for this media item
                                    tripStore.updateMediaPalette(trip.trip.media.getMediaGuid(), bgColor, textColor);

                                    // Keeps the background's RGB at alpha 128; for example,
                                    // bgColor 0xFF3366CC yields red 0x33, green 0x66, blue 0xCC
                                    // and stores 0x803366CC.
                                    int alpha = 128;
                                    int red = (bgColor >> 16) & 0xFF;
                                    int green = (bgColor >> 8) & 0xFF;
                                    int blue = (bgColor & 0xFF);

                                    trip.trip.media.setPaletteBackground(Color.argb(alpha, red, green, blue));
                                }
                            });
                    } else {
                        // Without a media path, any pending load for the recycled card is
                        // cancelled and the placeholder shown.
                        Glide.clear(holder.thumbView);
                        holder.thumbView.setImageResource(R.drawable.bg_trip_list);
                    }

                    // Trips whose type id equals the TRAVELER resource type show a shared-by line
                    // with the formatted person name; all others hide it.
                    if (trip.getTypeId() == AppConstants.ResourceType.TRAVELER.getValue()) {
                        String name = FormatUtils.formatPersonName(trip.person, false, false);
                        String text = fragment.getResources().getString(R.string.content_shared_by, name);
                        ViewUtils.setTextOrHide(holder.sharedIndicator, text);
                    } else {
                        holder.sharedIndicator.setVisibility(View.GONE);
                    }

                    if (!SystemUtils.isSdkAtLeast18()) {
                        ExpandedTouchDelegate.install(holder.cardView, holder.overflowButton, new RectF(0.8f, 0f, 1f, 1f));
                    }
                    // All rows share one menu listener; it learns which row was tapped from the
                    // position tag set next, which getTrip can turn back into a trip.
                    holder.overflowButton.setOnClickListener(menuListener);
                    holder.overflowButton.setTag(R.id.trip_list_menu_position, position);
                    // The spoken label includes the trip name, so each card's overflow button can
                    // be told apart with a screen reader.
                    holder.overflowButton.setContentDescription(fragment.getString(R.string.content_value_overflow, trip.trip.getTripName()));
                }
            }
            GridSLM.LayoutParams lp = GridSLM.LayoutParams.from(view
                    .getLayoutParams());
            if (item.isHeader) {
                // Set params for 'header' items
                lp.headerDisplay = 17;
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.headerEndMarginIsAuto = true;
                lp.headerStartMarginIsAuto = true;
            }

            // Section layout: grid manager, span count and the section's first position
            lp.setSlm(GridSLM.ID);
            lp.setNumColumns(spanCount);
            lp.setFirstPosition(item.firstPosition);
            view.setLayoutParams(lp);
        }
    }

    public boolean isHeaderPosition(int position) {
        // Reads the item directly, so a position outside 0 to getItemCount() - 1 throws.
        return items.get(position).isHeader;
    }

    @Override
    public int getItemViewType(int position) {
        // 0 for headers, 1 for trips, matching onCreateViewHolder.
        return items.get(position).isHeader ? 0 : 1;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Headers mark each change of the local sync flag, starting from on-device, so on-device trips
     * that come before any cloud trip get no header. For device, device, cloud, cloud, the trips
     * sit at 0 and 1 with firstPosition 0 and column -1, the cloud header at 0 + 2 = 2, and the
     * cloud trips at 3 and 4 with firstPosition 2.
     */
    public void setTrips(List<TripToPerson> trips) {
        items.clear();
        this.trips.clear();
        this.trips.addAll(trips);

        boolean lastOnDevice = true;
        int headerCount = 0;
        int firstPosition = 0;
        int column = -1;

        for (int i=0; i<this.trips.size(); i++) {
            // Trips with no local sync record or an empty sync GUID never open a section; they
            // join whichever section is current.
            if (this.trips.get(i).localSync != null
                    && lastOnDevice != this.trips.get(i).localSync.getLocalSyncEnabled()
                    && !TextUtils.isEmpty(this.trips.get(i).localSync.getLocalSyncGuid())) {
                column = (column + 1) % 2;
                // headerCount is the number of headers already placed before this trip, so the sum
                // is the adapter position the new header takes.
                firstPosition = headerCount + i;
                lastOnDevice = this.trips.get(i).localSync.getLocalSyncEnabled();
                headerCount++;

                Header header = new Header();
                // Both header lines follow the flag that opened the section.
                header.setFirstLine(lastOnDevice ?
                        fragment.getString(R.string.content_trip_on_device) : fragment.getString(R.string.content_trip_on_cloud));
                header.setSecondLine(lastOnDevice ?
                        fragment.getString(R.string.content_trip_on_device_note) : fragment.getString(R.string.content_trip_on_cloud_note));
                items.add(new TripListItem(null, header, true, column, firstPosition));
            }
            items.add(new TripListItem(this.trips.get(i), null, false, column, firstPosition));
        }

        notifyDataSetChanged();
    }

    public void clear() {
        items.clear();
        trips.clear();
        notifyDataSetChanged();
    }

    public TripToPerson getTrip(int position) {
        // Returns null past the end and for header rows, whose trip is null.
        return position < items.size() ? items.get(position).trip : null;
    }

    public void setOnItemClickListener(final OnItemClickListener listener) {
        // Read at click time, so it may be set after holders exist; null means taps are ignored.
        this.itemClickListener = listener;
    }

    public void setOnMenuListener(TripMenuListener listener) {
        // Applies only to rows bound after this call, since each bind copies it onto the button.
        this.menuListener = listener;
    }

    /**
     * Holds either a header (trip null) or a trip (header null), plus the section data from
     * setTrips.
     */
    private static class TripListItem {
        boolean isHeader;
        public TripToPerson trip;
        public Header header;
        /**
         * Alternates 0 and 1 per section, and stays -1 for trips before the first header.
         */
        int column;
        int firstPosition;

        TripListItem(TripToPerson trip, Header header, boolean isHeader, int column, int firstPosition) {
            this.isHeader = isHeader;
            this.trip = trip;
            this.header = header;
            this.column = column;
            this.firstPosition = firstPosition;
        }
    }

    public class TripViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView nameView;
        private TextView datesView;
        private TextView sharedIndicator;
        private CardView cardView;
        private ImageView thumbView;
        private ImageButton overflowButton;
        private View infoBackground;
        private TextView headerView;
        private TextView subheaderView;

        /**
         * Header and card layouts share this holder, so views missing from the inflated layout are
         * null; binding touches only the views of the row's own type.
         */
        public TripViewHolder(View view) {
            super(view);

            nameView = (TextView) view.findViewById(R.id.trip_name);
            datesView = (TextView) view.findViewById(R.id.trip_dates);
            thumbView = (ImageView) view.findViewById(R.id.trip_thumb);
            overflowButton = (ImageButton) view.findViewById(R.id.overflow_menu);
            sharedIndicator = (TextView) view.findViewById(R.id.shared_indicator);
            cardView = (CardView) view.findViewById(R.id.card_view);
            infoBackground = view.findViewById(R.id.info_bg_container);
            headerView = (TextView) view.findViewById(R.id.header);
            subheaderView = (TextView) view.findViewById(R.id.subheader);

            // The whole row is the click target, header rows included.
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (itemClickListener != null) {
                // getAdapterPosition can be RecyclerView.NO_POSITION while the data is changing,
                // and it is passed on unchanged.
                itemClickListener.onItemClick(view, getAdapterPosition());
            }
        }
    }

    /**
     * Lets one object act as the overflow buttons' click listener and as a PopupMenu item-click
     * listener.
     */
    public interface TripMenuListener extends View.OnClickListener, PopupMenu.OnMenuItemClickListener {}

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
}
