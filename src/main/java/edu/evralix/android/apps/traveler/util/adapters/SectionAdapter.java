/*
 * Turns a flat list of places into category groups. Each group is shown as a header entry followed
 * by a row entry that hosts a horizontal list of that group's places. setPlaces builds the flat
 * sections list, which serves as both the adapter's data and the source of view types. Each bind
 * of a row creates a fresh PlaceAdapter and wires its clicks to the listener passed to the
 * constructor. Every item also gets SuperSLiM layout params, which tie a header and its row into
 * one section through a shared first position.
 */
package edu.evralix.android.apps.traveler.util.adapters;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tonicartos.superslim.GridSLM;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.objects.Header;
import edu.evralix.android.apps.traveler.objects.TourPlace;
import edu.evralix.android.apps.traveler.util.Logger;
import edu.evralix.android.apps.traveler.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class SectionAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<TourPlace> places;

    /**
     * Flat list in adapter order: for each group, a header entry followed by a row entry, so group
     * n sits at positions 2n and 2n+1.
     */
    private final ArrayList<Section> sections;
    private OnSectionPlaceClickListener listener;

    /**
     * Creates a section adapter that reports place clicks to the given listener.
     */
    public SectionAdapter(Context context, OnSectionPlaceClickListener listener) {
        this.context = context;
        this.listener = listener;
        places = new ArrayList<>();

        sections = new ArrayList<>();
    }

    // Binds a recycled holder through the typed method below.
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        onBindViewHolder((SectionViewHolder) holder, position);
    }

    public SectionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view;
        // View type 0 is a header and any other type is a place row, matching getItemViewType.
        if (viewType == 0) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_header, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_tour_places, parent, false);
        }

        return new SectionViewHolder(view);
    }

    public void onBindViewHolder(SectionViewHolder holder, int position) {
        Section section = sections.get(position);

        View view = holder.itemView;

        if (section != null) {
            if (section.isHeader) {
                Header header = section.header;
                if (header != null) {

                    TextView headerView = holder.headerView;
                    ViewUtils.setTextOrHide(headerView, header.getFirstLine());
                }

            } else {
                List<TourPlace> sectionPlaces = section.places;
                // A new inner adapter is built on every bind of a row, so the nested list always
                // shows the current section's places. The cost is that the list is rebuilt
                // whenever the row is scrolled back into view.
                final PlaceAdapter placeAdapter = new PlaceAdapter(context);
                placeAdapter.setPlaces(sectionPlaces);
                placeAdapter.setOnPlaceClickListener(new PlaceAdapter.OnPlaceClickListener() {
                    @Override
                    public void onPlaceClick(View view, int placePosition) {
                        // placePosition is the index within this category's row, not within the
                        // full place list, and that index is what the outer listener receives.
                        Logger.log("***> place", "" + placePosition);
                        TourPlace place = placeAdapter.getPlace(placePosition);
                        if (place != null) {
                            listener.onPlaceSelected(placePosition, place);
                        }
                    }
                });

                // Each bind also gets a new horizontal layout manager, which replaces the one left
                // from the holder's previous use.
                LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
                holder.placeList.setLayoutManager(layoutManager);
                holder.placeList.setAdapter(placeAdapter);
                holder.placeList.setNestedScrollingEnabled(false);
            }
            // Configure the SuperSLiM layout params of the item
            GridSLM.LayoutParams lp = GridSLM.LayoutParams.from(view.getLayoutParams());

            if (section.isHeader) {
                lp.headerDisplay = 17;

                // Width is MATCH_PARENT.
                lp.width = -1;

                lp.headerEndMarginIsAuto = true;

                lp.headerStartMarginIsAuto = true;
            }

            // Every item uses the linear SuperSLiM layout; only headers get the header settings
            // above.
            lp.setSlm(com.tonicartos.superslim.LinearSLM.ID);
            // section.span holds the constructor's fifth argument, which setPlaces passes as the
            // group's header position. A header and its row therefore share one first position,
            // and SuperSLiM treats them as one section.
            lp.setFirstPosition(section.span);

            view.setLayoutParams(lp);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Must agree with onCreateViewHolder, where 0 inflates the header layout and 1 the row
        // layout.
        return sections.get(position).isHeader ? 0 : 1;
    }

    // Number of header and section rows.
    @Override
    public int getItemCount() {
        return sections.size();
    }

    /**
     * Rebuilds all sections from scratch: each call discards the previous grouping and rebinds
     * everything.
     */
    public void setPlaces(List<TourPlace> places) {
        sections.clear();
        this.places.clear();
        this.places.addAll(places);


        String previousCategory = "";
        // Starts at -1 so that the first group gets 0. Later groups then alternate 1, 0, 1, and so
        // on.
        int span = -1;
        int labelCount = 0;
        List<String> groupedCategories = new ArrayList<>();

        for (int i = 0; i < this.places.size(); i++) {
            String categoryName = this.places.get(i).category.getCategoryName();

            String categoryDesc = this.places.get(i).category.getCategoryGuid();

            // A group starts when the name differs from the last group's name and its GUID has
            // not been grouped yet. Its members are then gathered by GUID from every later place,
            // adjacent or not.
            if (!categoryName.equals(previousCategory) && !groupedCategories.contains(categoryDesc)) {

                span += 1;
                span = span % 2;

                // This is the adapter position of the group's header, as every earlier group
                // added one header and one row entry. For example, the third group gives 2 * 2 = 4.
                int firstPosition = sections.size();
                labelCount++;
                groupedCategories.add(categoryDesc);

                List<TourPlace> sectionPlaces = new ArrayList<>();
                Header h = new Header();
                h.setFirstLine(categoryName);

                sectionPlaces.add(this.places.get(i));

                // Example: places with GUIDs A, B, A give two groups, A holding places 0 and 2 and
                // B holding place 1. At index 2, A is already grouped, so that place is skipped.
                for (int ii = i + 1; ii < this.places.size(); ii++) {
                    if (this.places.get(ii).category.getCategoryGuid().equals(categoryDesc)) {
                        sectionPlaces.add(this.places.get(ii));
                    }
                }

                // Both entries share the header object, the span parity and the header position.
                // Only the row entry carries the place list; the header entry's list is null.
                sections.add(new Section(null, h, true, span, firstPosition));
                sections.add(new Section(sectionPlaces, h, false, span, firstPosition));


                previousCategory = categoryName;
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Empties both lists and rebinds, leaving the adapter with no items until setPlaces runs
     * again.
     */
    public void clearPlaces() {
        this.places.clear();
        sections.clear();
        notifyDataSetChanged();
    }

    //region Classes

    public interface OnSectionPlaceClickListener {
        void onPlaceSelected(int position, TourPlace place);
    }

    /**
     * Wrapper for a section or header.
     */
    private static class Section {
        boolean isHeader;
        public List<TourPlace> places; // In the case of a section.
        public Header header;
        int index = 0;
        int span = 0;

        /**
         * Stores its fourth argument in index and its fifth in span. setPlaces passes the parity
         * as the fourth argument and the header position as the fifth.
         */
        Section(List<TourPlace> places, Header header, boolean isHeader, int index, int span) {
            this.isHeader = isHeader;
            this.places = places;
            this.header = header;
            this.index = index;
            this.span = span;
        }
    }


    /**
     * Holds both the header text view and the nested place list. Each bind reads only the one that
     * fits the entry's type.
     */
    public class SectionViewHolder extends RecyclerView.ViewHolder {
        private RecyclerView placeList;
        private TextView headerView;

        public SectionViewHolder(View view) {
            super(view);

            headerView = (TextView) view.findViewById(R.id.header);
            placeList = (RecyclerView) view.findViewById(R.id.place_list);
        }

    }
    //endregion
}
