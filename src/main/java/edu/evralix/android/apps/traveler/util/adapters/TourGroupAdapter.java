/*
 * Shows tours in category sections. Each section is a header row followed by one row that holds a
 * horizontal RecyclerView of that category's tours. setTours builds the flat groups list that
 * every position-based callback reads. onBindViewHolder creates a fresh TourAdapter for each tour
 * row and forwards its taps to the listener given to the constructor. SuperSLIM lays out every row
 * with a linear section manager, and each row points at its header's position.
 */
package edu.evralix.android.apps.traveler.util.adapters;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tonicartos.superslim.GridSLM;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.objects.Header;
import edu.evralix.android.apps.traveler.objects.Tour;
import edu.evralix.android.apps.traveler.util.Logger;
import edu.evralix.android.apps.traveler.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class TourGroupAdapter extends RecyclerView.Adapter<TourGroupAdapter.TourGroupViewHolder> {
    /**
     * Flattened rows, always added as header and tour-row pairs, so every section header sits at
     * an even index.
     */
    private final ArrayList<TourGroup> groups;
    private List<Tour> tours;
    private Context context;
    /**
     * Column count passed to each nested TourAdapter.
     */
    private int columns;
    private OnTourClickListener listener;

    public TourGroupAdapter(Context context, OnTourClickListener listener, int columns) {
        this.context = context;
        this.listener = listener;
        this.columns = columns;
        tours = new ArrayList<>();
        groups = new ArrayList<>();
    }

    /**
     * One holder type serves both layouts; a field whose id the inflated layout lacks stays null,
     * and binding only touches the field that belongs to the row's type.
     */
    public class TourGroupViewHolder extends RecyclerView.ViewHolder {
        private TextView headerText;
        private RecyclerView toursList;

        public TourGroupViewHolder(View view) {
            super(view);

            headerText = (TextView) view.findViewById(R.id.header);
            toursList = (RecyclerView) view.findViewById(R.id.tour_list);
        }

    }

    @Override
    public TourGroupViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view  = (i == 0) ? LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_header, viewGroup, false) :
                LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_tours, viewGroup, false);
        return new TourGroupViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TourGroupViewHolder holder, int i) {
        TourGroup group = groups.get(i);
        View itemView = holder.itemView;

        if(group != null) {
            if (group.isHeader) {
                Header header = group.header;
                if (header != null) {
                    // "empty" is the name setTours gives to tours without a category name, and
                    // such a header is hidden instead of printed.
                    if (!header.getFirstLine().equals("empty")) {
                        ViewUtils.setTextOrHide(holder.headerText, header.getFirstLine());
                    } else {
                        holder.headerText.setVisibility(View.GONE);
                    }
                }
            } else {
                List<Tour> groupTours = group.tours;
                // A new adapter and layout manager are built on every bind, so a recycled row that
                // comes back into view starts again from its first tour.
                final TourAdapter adapter = new TourAdapter(context, columns);
                adapter.setTours(groupTours);
                adapter.setOnItemClickListener(new TourAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        Logger.log("***> place", position + "");
                        Tour tour = adapter.getTour(position);
                        if (tour != null) {
                            // position is the tour's index inside this row's nested list, not a
                            // position in the outer list. The listener is called without a null
                            // check, so one must be passed to the constructor.
                            listener.onTourClick(position, tour);
                        }
                    }
                });

                LinearLayoutManager llm = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
                holder.toursList.setLayoutManager(llm);
                holder.toursList.setAdapter(adapter);
                // Turns off nested-scrolling dispatch from the inner horizontal list to its
                // scrolling parents.
                holder.toursList.setNestedScrollingEnabled(false);
            }

            GridSLM.LayoutParams lp = GridSLM.LayoutParams.from(itemView.getLayoutParams());
            if (group.isHeader) {
                lp.headerDisplay = Gravity.CENTER;
                lp.width = GridSLM.LayoutParams.MATCH_PARENT;
                lp.headerEndMarginIsAuto = true;
                lp.headerStartMarginIsAuto = true;
            }

            // Both rows of a section use the linear section manager and share the header's index
            // as their first position.
            lp.setSlm(com.tonicartos.superslim.LinearSLM.ID);
            lp.setFirstPosition(group.startPosition);
            itemView.setLayoutParams(lp);
        }
    }

    @Override
    public int getItemViewType(int i) {
        // 0 selects the header layout in onCreateViewHolder and 1 the row of tours.
        return groups.get(i).isHeader ? 0 : 1;
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    /**
     * Rebuilds groups from the given tours. Each time a tour's category name differs from the
     * previous tour's, a new section starts. That section collects this tour and every following
     * tour, up to the next change of name, with the same category GUID. Example: categories A, A,
     * B give [header A, row of 2, header B, row of 1], with startPositions 0 and 2. A name that
     * reappears after a different one opens another section.
     */
    public void setTours(List<Tour> tours) {
        groups.clear();
        this.tours.clear();
        this.tours.addAll(tours);
        int headerCount = 0;
        int mParity = -1;

        String lastCategory = "";

        for(int i = 0; i < this.tours.size(); i++) {
            String category;

            // The outer and inner loops map a blank name to the same sentinel, so tours with blank
            // names compare equal to each other.
            if(TextUtils.isEmpty(this.tours.get(i).category.getCategoryName())) {
                category = "empty";
            } else {
                category = this.tours.get(i).category.getCategoryName();
            }

            String categoryGuid = this.tours.get(i).category.getCategoryGuid();

            // The inner loop gathers this section's tours in advance. Later indexes with a
            // matching name open nothing when the outer loop reaches them, because they equal
            // lastCategory.
            if(!category.equals(lastCategory)) {
                mParity++;
                mParity %= 2;
                // The section start is the adapter row of its header, two rows per earlier
                // section. For B at i = 2 with one earlier section, that gives 2.
                int mPosition = groups.size();
                headerCount++;

                List<Tour> toursInCategory = new ArrayList<>();
                Header header = new Header();
                header.setFirstLine(category);

                toursInCategory.add(this.tours.get(i));

                for(int j = i + 1; j < this.tours.size(); j++) {
                    String nextName = this.tours.get(j).category.getCategoryName();
                    if(!category.equals(TextUtils.isEmpty(nextName) ? "empty" : nextName)) {
                        break;
                    }
                    if(this.tours.get(j).category.getCategoryGuid().equals(categoryGuid)) {
                        toursInCategory.add(this.tours.get(j));
                    }
                }

                TourGroup headerItem = new TourGroup(null, header, true, mParity, mPosition);
                groups.add(headerItem);

                // The tour row shares the header object and the section position with its header
                // row.
                TourGroup categoryItem = new TourGroup(toursInCategory, header, false, mParity, mPosition);
                groups.add(categoryItem);

                lastCategory = category;
            }
        }
        notifyDataSetChanged();

    }

    public void clearTours() {
        tours.clear();
        groups.clear();
        notifyDataSetChanged();
    }

    /**
     * A header entry carries only its header, while a tour-row entry carries its tours plus the
     * same header.
     */
    private static class TourGroup {
        boolean isHeader;
        List<Tour> tours;
        public Header header;
        int parity;
        int startPosition;

        TourGroup(List<Tour> tours, Header header, boolean isHeader, int parity, int position) {
            this.isHeader = isHeader;
            this.tours = tours;
            this.header = header;
            this.parity = parity;
            this.startPosition = position;
        }
    }

    public interface OnTourClickListener {
        void onTourClick(int position, Tour tour);
    }

}
