/*
 * Turns a list of tour organizations, sorted by distance, into rows for a SuperSLiM grid. setItems
 * opens a header row whenever the distance band changes, and each row keeps the index of its
 * section's header. onBindViewHolder hands that index and perRow to GridSLM, so items stack in
 * columns under their header. Organization images load through Glide. The first loaded bitmap's
 * palette colour is stored on the organization's media and tints the row's info background. A tap
 * reports only the adapter position, and the listener can resolve it with isHeader and
 * getOrganization.
 */
package edu.evralix.android.apps.traveler.util.adapters;

import android.content.Context;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.tonicartos.superslim.GridSLM;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.objects.Header;
import edu.evralix.android.apps.traveler.objects.TourOrganization;
import edu.evralix.android.apps.traveler.util.ViewUtils;
import edu.evralix.android.apps.traveler.util.imaging.MediaUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Tour organizations in a SuperSLiM grid of {@code perRow} columns, in sections by distance from
 * the device ("Within 10 km", ...; the list comes sorted by distance). Distances are metres, shown
 * in kilometres or miles; an unknown distance (below 0) goes to the last section.
 */
public class OrganizationAdapter extends RecyclerView.Adapter<OrganizationAdapter.OrganizationViewHolder> {

    /**
     * Upper limits of the distance bands, in kilometres or miles depending on kilometers. A
     * distance beyond the last limit, or an unknown one, gets band index BANDS.length.
     */
    private static final int[] BANDS = {1, 5, 10, 25, 50, 100, 200, 400};
    /**
     * Metres in one international mile, used by toUnits when kilometers is false.
     */
    private static final double METERS_PER_MILE = 1609.344;

    private final Context context;
    private final int perRow;
    private final boolean kilometers;
    private final List<Row> rows = new ArrayList<>();
    /**
     * Null until setOnItemClickListener is called; taps are ignored while it is null.
     */
    private OnItemClickListener listener;

    public OrganizationAdapter(Context context, int perRow, boolean kilometers) {
        this.context = context;
        this.perRow = perRow;
        this.kilometers = kilometers;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /** Replaces the rows with the given organizations, a header opening each distance band. */
    public void setItems(List<TourOrganization> organizations) {
        rows.clear();
        // Integer.MIN_VALUE is never returned by bandOf, which only returns 0 to BANDS.length, so
        // the first organization always opens a header.
        int lastBand = Integer.MIN_VALUE;
        int sectionStart = 0;
        if (organizations != null) {
            for (TourOrganization org : organizations) {
                int band = bandOf(org.getDistanceTo());
                // If a band shows up again after another band, it opens a second header, so the
                // sections rely on the input being sorted. Example with kilometres and distances
                // 500, 800 and 3000 m: the rows become header "1" (sectionStart 0), org, header
                // "5" (sectionStart 2), org... wait, 800 m is also band 1, so the rows are
                // header(0), org, org, header(3), org.
                if (band != lastBand) {
                    // The header's own index becomes sectionStart for the header and for every
                    // organization after it, until the next band change.
                    sectionStart = rows.size();
                    Header header = new Header();
                    header.setFirstLine(bandTitle(band));
                    rows.add(new Row(null, header, sectionStart));
                    lastBand = band;
                }
                rows.add(new Row(org, null, sectionStart));
            }
        }
        notifyDataSetChanged();
    }

    public void clearItems() {
        rows.clear();
        notifyDataSetChanged();
    }

    public boolean isHeader(int position) {
        return position >= 0 && position < rows.size() && rows.get(position).header != null;
    }

    /** The organization at a position, or null for a header or a position out of range. */
    public TourOrganization getOrganization(int position) {
        return (position >= 0 && position < rows.size()) ? rows.get(position).organization : null;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is a header and type 1 is an organization; onCreateViewHolder picks the layout
        // from this value.
        return isHeader(position) ? 0 : 1;
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @Override
    public OrganizationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate((viewType == 0)
                ? R.layout.list_item_header : R.layout.list_item_tour_organization, parent, false);
        return new OrganizationViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final OrganizationViewHolder holder, int position) {
        // The header check is done before any organization field is read, because header rows
        // carry a null organization.
        Row row = rows.get(position);
        View itemView = holder.itemView;
        GridSLM.LayoutParams lp = GridSLM.LayoutParams.from(itemView.getLayoutParams());

        if (row.header != null) {
            ViewUtils.setTextOrHide(holder.headerText, row.header.getFirstLine());
            // Header rows span the full width and are centred with automatic margins on both
            // sides.
            lp.headerDisplay = Gravity.CENTER;
            lp.width = GridSLM.LayoutParams.MATCH_PARENT;
            lp.headerEndMarginIsAuto = true;
            lp.headerStartMarginIsAuto = true;
        } else {
            final TourOrganization org = row.organization;
            ViewUtils.setTextOrHide(holder.nameText, org.getOrganizationName());
            ViewUtils.setTextOrHide(holder.distanceText, formatDistance(org.getDistanceTo()));
            // The placeholder is set before the load starts, so a recycled holder doesn't show the
            // previous organization's image meanwhile.
            holder.imageView.setImageResource(R.drawable.ic_placeholder_organization);
            Glide.with(itemView.getContext())
                    .load(org.media.getUrl())
                    .placeholder(R.drawable.ic_placeholder_organization)
                    .crossFade()
                    .dontAnimate()
                    .centerCrop()
                    .into(new ImageViewTarget<GlideDrawable>(holder.imageView) {
                        @Override
                        protected void setResource(GlideDrawable resource) {
                            holder.imageView.setImageDrawable(resource.getCurrent());
                            // The colour is kept on the media (0 = not yet worked out); the
                            // list screen hands it on to the organization's screens.
                            if (org.media.getPaletteBackground() == 0
                                    && resource.getCurrent() instanceof GlideBitmapDrawable) {
                                org.media.setPaletteBackground(paletteColor(
                                        ((GlideBitmapDrawable) resource.getCurrent()).getBitmap()));
                            }
                            // findViewById returns null when the inflated layout lacks the id, so
                            // the background is tinted only where the container exists.
                            if (holder.infoBackground != null) {
                                holder.infoBackground.setBackground(MediaUtils.createFadeDrawable(
                                        org.media.getPaletteBackground(),
                                        context.getResources().getInteger(R.integer.standard_bg_alpha)));
                            }
                        }
                    });
        }

        // Every row of a section gets the same first position, its header's index. SuperSLiM uses
        // it to group the row under that header.
        lp.setSlm(GridSLM.ID);
        lp.setNumColumns(perRow);
        lp.setFirstPosition(row.sectionStart);
        itemView.setLayoutParams(lp);
    }

    private int paletteColor(android.graphics.Bitmap bitmap) {
        int fallback = context.getResources().getColor(R.color.background_dark);
        Palette palette = Palette.from(bitmap).generate();
        // The fallback doubles as a "not found" marker. When the vibrant colour equals it, the
        // muted colour is tried, and the fallback is kept if that is missing too.
        int color = palette.getVibrantColor(fallback);
        return (color == fallback) ? palette.getMutedColor(fallback) : color;
    }

    /** Index of the first band the distance lies within; BANDS.length for farther or unknown. */
    private int bandOf(long meters) {
        // A negative distance means the distance is unknown and goes to the last, "farther" band.
        if (meters < 0) return BANDS.length;
        double distance = toUnits(meters);
        for (int i = 0; i < BANDS.length; i++) {
            // Limits are inclusive. Example: 7,500 m is 7.5 km, which gives index 2 (limit 10), or
            // 4.66 miles, which gives index 1 (limit 5). 500,000 m is 500 km, over 400, so it
            // gives index 8.
            if (distance <= BANDS[i]) return i;
        }
        return BANDS.length;
    }

    private String bandTitle(int band) {
        if (band >= BANDS.length) {
            return context.getString(R.string.content_header_organizations_farther);
        }
        return context.getString(R.string.content_header_organizations_within, BANDS[band],
                context.getString(kilometers ? R.string.content_unit_kilometer : R.string.content_unit_mile));
    }

    private String formatDistance(long meters) {
        // An unknown distance gets empty text instead of a formatted value.
        if (meters < 0) return "";
        return context.getString(kilometers ? R.string.content_value_unit_kilometer
                : R.string.content_value_unit_mile, toUnits(meters));
    }

    private double toUnits(long meters) {
        return kilometers ? meters / 1000d : meters / METERS_PER_MILE;
    }

    private static class Row {
        final TourOrganization organization;
        final Header header;
        final int sectionStart;

        Row(TourOrganization organization, Header header, int sectionStart) {
            this.organization = organization;
            this.header = header;
            this.sectionStart = sectionStart;
        }
    }

    public class OrganizationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView headerText, nameText, distanceText;
        private final ImageView imageView;
        private final View infoBackground;

        public OrganizationViewHolder(View view) {
            super(view);
            headerText = (TextView) view.findViewById(R.id.header);
            nameText = (TextView) view.findViewById(R.id.organization_name);
            distanceText = (TextView) view.findViewById(R.id.organization_distance);
            imageView = (ImageView) view.findViewById(R.id.image);
            infoBackground = view.findViewById(R.id.info_bg_container);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be -1 while the row is being removed; getOrganization and
            // isHeader treat that as out of range.
            if (listener != null) {
                listener.onItemClick(view, getAdapterPosition());
            }
        }
    }
}
