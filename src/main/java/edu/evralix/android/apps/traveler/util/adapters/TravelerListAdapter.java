/*
 * Turns a list of trip-person links into a sectioned grid: setTrips inserts a header row before
 * each run of trips with the same type name, and onBindViewHolder fills either a header or a
 * traveler row. Each item records the adapter position of its section's header, which is handed to
 * the SuperSLiM grid layout params on every bind. View types 0 (header) and 1 (traveler) tie
 * getItemViewType to the layout chosen in onCreateViewHolder. Traveler rows show a name, an email
 * and a profile photo loaded with Glide.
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
import com.tonicartos.superslim.GridSLM;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.objects.Header;
import edu.evralix.android.apps.traveler.objects.TripToPerson;
import edu.evralix.android.apps.traveler.util.FormatUtils;
import edu.evralix.android.apps.traveler.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class TravelerListAdapter extends RecyclerView.Adapter<TravelerListAdapter.TravelerViewHolder> {
    private List<TripToPerson> trips;
    private final ArrayList<TravelerListItem> items;
    /**
     * Column count handed to the grid section layout for every item.
     */
    private int spanCount;

    public TravelerListAdapter(int spanCount) {
        this.spanCount = spanCount;
        trips = new ArrayList<>();
        items = new ArrayList<>();
    }

    @Override
    public TravelerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType 0 must stay the header type returned by getItemViewType; any other value gets
        // the traveler layout.
        View v = viewType == 0 ? LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_header, parent, false) : LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_traveler, parent, false);
        return new TravelerViewHolder(v);
    }

    @Override
    public void onBindViewHolder(TravelerViewHolder holder, int position) {
        TravelerListItem item = items.get(position);
        View view = holder.itemView;
        if (item != null) {
            if (item.isHeader) {
                Header header = item.header;
                if (header != null) {
                    ViewUtils.setTextOrHide(holder.headerView, header.getFirstLine());
                    // Header rows show only the first line; the subheader is always hidden.
                    holder.subheaderView.setVisibility(View.GONE);
                }
            } else {
                TripToPerson trip = item.trip;
                if (trip != null) {
                    // Any pending load is cleared and the placeholder shown first, so a recycled
                    // row never keeps another person's photo.
                    Glide.clear(holder.photoView);
                    holder.photoView.setImageResource(R.drawable.person_image_empty);
                    // Deleted entries show the display name, or the last name when the display
                    // name is empty; they hide the email and keep the placeholder photo.
                    if (trip.getDeleted()) {
                        ViewUtils.setTextOrHide(holder.nameView,
                            !TextUtils.isEmpty(trip.person.getDisplayName()) ? trip.person.getDisplayName() : trip.person.getLastName());
                        holder.emailView.setVisibility(View.GONE);
                    } else {
                        String name = FormatUtils.formatPersonName(trip.person, false, false);
                        ViewUtils.setTextOrHide(holder.nameView, name);
                        ViewUtils.setTextOrHide(holder.emailView, trip.person.getEmailAddress());
                        if (!TextUtils.isEmpty(trip.person.getProfilePhotoUrl())) {
                            // Every "/s50" in the photo URL is replaced with "/s250" before
                            // loading.
                            Glide.with(holder.itemView.getContext()).load(trip.person.getProfilePhotoUrl()
                                .replace("/s50", "/s250"))
                                .placeholder(R.drawable.person_image_empty)
                                .crossFade()
                                .dontAnimate()
                                .centerCrop()
                                .into(holder.photoView);
                        }
                    }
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

    @Override
    public int getItemViewType(int position) {
        // Must agree with onCreateViewHolder: 0 is a header, 1 a traveler.
        return items.get(position).isHeader ? 0 : 1;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Trips are expected to arrive grouped by type name, because a header is added whenever the
     * name differs from the previous trip's; a type that reappears later gets a second header.
     * firstPosition adds the headers already placed, so for types A, A, B: header at 0, trips at 1
     * and 2, then the B header at 1 + 2 = 3 and its trip at 4.
     */
    public void setTrips(List<TripToPerson> trips) {
        items.clear();
        this.trips.clear();
        this.trips.addAll(trips);
        // Because the starting value is an empty string, leading trips whose type name is empty
        // get no header and keep firstPosition 0 and column -1.
        String lastType = "";
        int headerCount = 0;
        int firstPosition = 0;
        int column = -1;

        for (int i=0; i<this.trips.size(); i++) {
            String displayType = this.trips.get(i).type.getTypeName();

            if (!TextUtils.equals(displayType, lastType)) {
                // Alternates 0, 1, 0 and so on for each new section.
                column = (column + 1) % 2;
                firstPosition = headerCount + i;
                lastType = displayType;
                headerCount++;

                Header header = new Header();
                header.setFirstLine(displayType);
                items.add(new TravelerListItem(null, header, true, column, firstPosition));
            }
            items.add(new TravelerListItem(this.trips.get(i), null, false, column, firstPosition));
        }

        notifyDataSetChanged();
    }

    public void clear() {
        items.clear();
        trips.clear();
        notifyDataSetChanged();
    }

    /**
     * Holds either a header (trip null) or a trip (header null), plus the section data copied from
     * setTrips.
     */
    private static class TravelerListItem {
        public boolean isHeader;
        public TripToPerson trip;
        public Header header;
        int column;
        int firstPosition;

        TravelerListItem(TripToPerson trip, Header header, boolean isHeader, int column, int firstPosition) {
            this.isHeader = isHeader;
            this.trip = trip;
            this.header = header;
            this.column = column;
            this.firstPosition = firstPosition;
        }
    }

    public class TravelerViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private TextView emailView;
        private ImageView photoView;
        private TextView headerView;
        private TextView subheaderView;

        /**
         * Both layouts share this holder, so views absent from the inflated layout come back null
         * from findViewById; binding touches only the views of the row's own type.
         */
        public TravelerViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.name);
            emailView = (TextView) itemView.findViewById(R.id.email);
            photoView = (ImageView) itemView.findViewById(R.id.image);
            headerView = (TextView) itemView.findViewById(R.id.header);
            subheaderView = (TextView) itemView.findViewById(R.id.subheader);
        }
    }
}
