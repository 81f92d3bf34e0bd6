/*
 * Turns a flat list of search results into a sectioned grid list for a RecyclerView laid out by
 * SuperSLiM. setSearches walks the results in order and inserts a header item wherever the type id
 * changes from the previous result, building the items list that every other method indexes.
 * getItemViewType tells headers (0) from results (1), createSearchViewHolder inflates the matching
 * layout, and bindSearchViewHolder fills the views by resource type and attaches GridSLM layout
 * params that tie each item to its section header. Clicks are forwarded with positions in items,
 * headers included, so callers resolve them through getSearch.
 */
package edu.evralix.android.apps.traveler.util.adapters;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.tonicartos.superslim.GridSLM;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.objects.Header;
import edu.evralix.android.apps.traveler.objects.Search;
import edu.evralix.android.apps.traveler.ui.widget.BezelImageView;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.DateTimeUtils;
import edu.evralix.android.apps.traveler.util.FormatUtils;
import edu.evralix.android.apps.traveler.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for binding search results to views.
 * Instructs views where to click to perform responses to clicks.
 * Manages the list of search results.
 * Implements SuperSLiM.
 */
public class SearchAdapter extends RecyclerView.Adapter {
    /**
     * Used only to resolve string resources for header titles and the grey trip and path labels.
     */
    private AppCompatActivity activity; //parent activity (for string resources)
    /**
     * Holds the results from the last setSearches call; items is rebuilt from it, and binding
     * reads items only.
     */
    private List<Search> searches;
    /**
     * Null until setOnItemClickListener is called; clicks are ignored while it is null.
     */
    private OnItemClickListener listener;
    /**
     * Column count given to every item's GridSLM layout params in bindSearchViewHolder.
     */
    private int spanCount;
    /**
     * Flattened headers and results, in the order and with the positions the RecyclerView uses.
     */
    private final ArrayList<ListItem> items;

    /**
     * Both lists start empty, so getItemCount returns 0 until setSearches is called.
     */
    public SearchAdapter(AppCompatActivity context, int spanCount) {
        this.activity = context;
        this.spanCount = spanCount;
        this.searches = new ArrayList<Search>();
        this.items = new ArrayList<ListItem>();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType comes from getItemViewType: 0 builds a header holder, anything else a result
        // holder.
        return createSearchViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every holder this adapter creates is a SearchViewHolder, whether it wraps a header or a
        // result, so this cast matches createSearchViewHolder.
        bindSearchViewHolder((SearchViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        // Counts headers as well as results: three results in two type runs give five items.
        return items.size();
    }

    /**
     * Get specific search result
     *
     * @param position position of search result wanted
     * @return specific search result
     */
    public Search getSearch(int position) {
        // Indexed by item position, not result index, and header items carry a null search, so a
        // header position returns null.
        return items.get(position).search;
    }

    /**
     * Sets the search results to display in the RecyclerView
     *
     * @param searches List of search results to display in adapter
     */
    public void setSearches(List<Search> searches) {
        // items is cleared before rebuilding so the new sections replace the old ones instead of
        // being appended to them.
        items.clear();
        this.searches.clear();
        // The adapter's list gets the caller's elements, so later adds or removes on the caller's
        // list do not change it, though the Search objects themselves are shared.
        this.searches.addAll(searches);

        // create list of headers for search result sections
        long currentType = -1;
        // Starts at -1 so the first section gets 0 after the increment below.
        int sectionManager = -1;
        // Index in items of the current section's header; each result copies it as its section
        // start.
        int sectionFirstPosition = 0;
        // Header items are interleaved with results, so a result at index i sits at items index i
        // + headerCount.
        int headerCount = 0;
        // Sections follow runs of equal type ids: for types TRIP, TRIP, PHOTO the items become
        // header (start 0), two trips (start 0), then header at 2 + 1 = 3 and the photo (start 3).
        // A type that reappears after another type opens a new section with its own header.
        for (int i = 0; i < this.searches.size(); i++) {
            // Results are compared to the previous one's type id only, never to all earlier ones.
            long type = this.searches.get(i).getTypeId();

            // add header item if this is a new section header
            if (type != currentType) {
                // alternates between 0 and 1 for each new section
                sectionManager = (sectionManager + 1) % 2;

                // position of this section's header in the item list
                sectionFirstPosition = i + headerCount;

                // number of headers added so far
                headerCount += 1;
                // Remembered so the following results of the same type join this section without
                // another header.
                currentType = type;

                // Any type id not matched below leaves the header text empty.
                String headerText = "";
                if (type == AppConstants.ResourceType.TRACK.getValue()) {
                    headerText = activity.getString(R.string.content_search_paths);
                } else if (type == AppConstants.ResourceType.TRIP.getValue()) {
                    headerText = activity.getString(R.string.content_search_trips);
                } else if (type == AppConstants.ResourceType.AUDIO.getValue()) {
                    headerText = activity.getString(R.string.content_search_audio_clips);
                } else if (type == AppConstants.ResourceType.AUDIO_NOTE.getValue()) {
                    // Audio notes and text notes share the notes title but still form separate
                    // sections when their runs are separate.
                    headerText = activity.getString(R.string.content_search_notes);
                } else if (type == AppConstants.ResourceType.MAP_MARKER.getValue()) {
                    headerText = activity.getString(R.string.content_search_markers);
                } else if (type == AppConstants.ResourceType.PHOTO.getValue() ||
                        type == AppConstants.ResourceType.TRIP_PHOTO.getValue() ||
                        type == AppConstants.ResourceType.PATH_PHOTO.getValue()) {
                    // The three photo resource types share one section title, yet a change between
                    // them still starts a new section, because the test above compares raw type
                    // ids.
                    headerText = activity.getString(R.string.content_search_photos);
                } else if (type == AppConstants.ResourceType.SKETCH.getValue()) {
                    headerText = activity.getString(R.string.content_search_sketches);
                } else if (type == AppConstants.ResourceType.TEXT_NOTE.getValue()) {
                    headerText = activity.getString(R.string.content_search_notes);
                } else if (type == AppConstants.ResourceType.VIDEO.getValue()) {
                    headerText = activity.getString(R.string.content_search_videos);
                }

                Header header = new Header();
                header.setFirstLine(headerText);
                // The header item has no search, the header flag set, and the same parity and
                // start as the results that follow it.
                items.add(new ListItem(null, header, true, sectionManager, sectionFirstPosition));
            }
            // add search result to list, create header if it is new grouping
            items.add(new ListItem(this.searches.get(i), null, false, sectionManager, sectionFirstPosition));
        }
        // A full refresh is used because inserted headers can shift every position in the list.
        notifyDataSetChanged();
    }

    /**
     * Initializes the OnItemClickListener for this adapter
     *
     * @param listener listener used for each view holder in a RecyclerView
     */
    public void setOnItemClickListener(final OnItemClickListener listener) {
        // Replaces any earlier listener; passing null makes clicks do nothing.
        this.listener = listener;
    }

    /**
     * Interface definition for a callback applied to clicked items in this adapter.
     */
    public interface OnItemClickListener {
        /**
         * position is an index into items, headers included, so it can land on a header for which
         * getSearch returns null.
         */
        void onItemClick(View view, int position);
    }

    /**
     * Define what to do when a view holder is made clickable
     */
    public class SearchViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        // group of views to support clicks and selection events
        private TextView headerView, subheaderView, pathNameView, dateView, tripNameView, nameView;
        /**
         * Shows a loaded thumbnail or a type-specific placeholder for result items.
         */
        private BezelImageView imageView;

        /**
         * Both the header and result layouts use this holder, and findViewById returns null for
         * ids the inflated layout lacks, so binding touches only the views that belong to each
         * kind.
         */
        public SearchViewHolder(View itemView) {
            super(itemView);
            dateView = (TextView) itemView.findViewById(R.id.date);
            nameView = (TextView) itemView.findViewById(R.id.name);
            pathNameView = (TextView) itemView.findViewById(R.id.path_name);
            tripNameView = (TextView) itemView.findViewById(R.id.trip_name);
            imageView = (BezelImageView) itemView.findViewById(R.id.image);
            headerView = (TextView) itemView.findViewById(R.id.header);
            subheaderView = (TextView) itemView.findViewById(R.id.subheader);

            // when view is clicked...
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // pass off to OnItemClickListener attached to adapter
            if (listener != null) {
                // getAdapterPosition returns RecyclerView.NO_POSITION (-1) when the item's
                // position is not known at click time, and that value is passed on as it is.
                listener.onItemClick(v, getAdapterPosition());
            }
        }
    }

    /**
     * Called when a view holder is made clickable
     *
     * @param parent parent object containing the view holder
     * @return view holder made clickable
     */
    public SearchViewHolder createSearchViewHolder(ViewGroup parent, int viewType) {

        // Build appropriate header/list item views
        // based upon whether the adapter indicates the type.
        final View view;
        LayoutInflater inflater;
        // Must agree with getItemViewType: 0 marks a header, and every other value gets the search
        // result layout.
        if (viewType == 0) {
            inflater = LayoutInflater.from(parent.getContext());
            view = inflater.inflate(R.layout.list_item_header, parent, false);
        } else {
            inflater = LayoutInflater.from(parent.getContext());
            view = inflater.inflate(R.layout.list_item_search_result, parent, false);
        }

        // create view holder to contain view
        SearchViewHolder searchViewHolder = new SearchViewHolder(view);
        // The same holder class serves both layouts; which views are non-null depends on the
        // layout inflated.
        return searchViewHolder;
    }

    /**
     * Binds the header or search result at a position to a view holder
     *
     * @param viewHolder view holder to fill
     * @param position   position of view
     */
    public void bindSearchViewHolder(SearchViewHolder viewHolder, int position) {

        // position comes from RecyclerView and indexes items, so it already accounts for headers.
        final ListItem listItem = items.get(position);
        final View itemView = viewHolder.itemView;

        if (listItem != null) {
            // Header items only set the header text; all result-specific views are left alone.
            if (listItem.isHeaderItem) {
                Header header = listItem.header;
                if (header != null) {
                    // display text for header
                    ViewUtils.setTextOrHide(viewHolder.headerView, header.getFirstLine());
                    // Search headers never show a subheader line, so it is hidden every time a
                    // header is bound.
                    viewHolder.subheaderView.setVisibility(View.GONE);
                }

            } else {
                Search search = listItem.search;

                if (search != null) {
                    // hide optional detail views by default
                    viewHolder.dateView.setVisibility(View.GONE);
                    // Holders are recycled, so detail views shown for an earlier result would keep
                    // their old text and visibility unless hidden here; each branch below shows
                    // only what applies.
                    viewHolder.pathNameView.setVisibility(View.GONE);
                    viewHolder.tripNameView.setVisibility(View.GONE);

                    // display search item name
                    ViewUtils.setTextOrHide(viewHolder.nameView, search.getName());

                    // if this is a path, show associated trip/media if available
                    if (search.getTypeId() == AppConstants.ResourceType.TRACK.getValue()) {
                        // asynchronously load and set thumbnail image for view
                        if (search.media != null && !TextUtils.isEmpty(search.media.getPath())) {
                            // Loads the local file asynchronously; the signature built from the
                            // media's updated date makes the image cache treat a changed file as a
                            // new image.
                            Glide.with(viewHolder.itemView.getContext())
                                    .load("file://" + search.media.getPath())
                                    .placeholder(R.drawable.media_placeholder_path)
                                    .crossFade()
                                    .dontAnimate()
                                    .centerCrop()
                                    .signature(new com.bumptech.glide.signature.StringSignature(Long.toString(search.media.getUpdatedDate())))
                                    .into(viewHolder.imageView);
                        } else {
                            // Paths without a usable media path show the path placeholder right
                            // away.
                            viewHolder.imageView.setImageResource(R.drawable.media_placeholder_path);
                        }

                        // show path's entered date
                        if (search.track != null) {
                            // The date view is shown only when the path has a track; otherwise it
                            // stays hidden from the reset above.
                            ViewUtils.setTextOrHide(viewHolder.dateView, DateTimeUtils.formatDate(
                                    search.track.getEnteredDate(), "MMM d, yyyy"));
                        }

                        // show trip path is part of
                        if (search.tripToPerson != null && search.tripToPerson.trip != null
                                && !TextUtils.isEmpty(search.tripToPerson.trip.getTripName())) {
                            // Prefixes the trip name with the trip label in grey; shown only when
                            // a non-empty trip name exists.
                            ViewUtils.setHtmlText(viewHolder.tripNameView,
                                    FormatUtils.wrapWithColor(
                                            activity.getString(R.string.content_trip_label), "#807f7b"),
                                    search.tripToPerson.trip.getTripName());
                        }

                        // if this is a trip, show the date(s) it took place if available
                    } else if (search.getTypeId() == AppConstants.ResourceType.TRIP.getValue()) {
                        // A trip without tripToPerson or a trip gets the placeholder image and no
                        // date.
                        if (search.tripToPerson != null && search.tripToPerson.trip != null) {
                            // asynchronously load and set thumbnail image for view
                            if (search.tripToPerson.trip.media != null &&
                                    !TextUtils.isEmpty(search.tripToPerson.trip.media.getPath())) {
                                Glide.with(viewHolder.itemView.getContext())
                                        .load("file://" + search.tripToPerson.trip.media.getPath())
                                        .placeholder(R.drawable.media_placeholder_trip)
                                        .crossFade()
                                        .dontAnimate()
                                        .centerCrop()
                                        .signature(new com.bumptech.glide.signature.StringSignature(Long.toString(search.tripToPerson.trip.media.getUpdatedDate())))
                                        .into(viewHolder.imageView);
                            } else {
                                // The trip has no media path, so the trip placeholder is shown
                                // without starting a load.
                                viewHolder.imageView.setImageResource(R.drawable.media_placeholder_trip);
                            }

                            // show trip date(s)
                            if (search.tripToPerson.trip.getStartDate() > -1) {
                                // A start date of -1 or lower means no date, and the date view
                                // then stays hidden.
                                String formattedTripDate = DateTimeUtils.formatDate(
                                        search.tripToPerson.trip.getStartDate(), "MMM d, yyyy");

                                // if trip began and ended on different days, display both dates
                                if (search.tripToPerson.trip.getEndDate() > -1 && search.tripToPerson.trip.getEndDate() != search.tripToPerson.trip.getStartDate()) {
                                    // An end date is added only when present and different from
                                    // the start; if end equals start or is -1, a single date is
                                    // shown.
                                    formattedTripDate += " - " + DateTimeUtils
                                            .formatDate(search.tripToPerson.trip.getEndDate(),
                                                    "MMM d, yyyy");
                                }

                                // The string holds either one date or a start and end range joined
                                // by a dash.
                                ViewUtils.setTextOrHide(viewHolder.dateView, formattedTripDate);
                            }
                        } else {
                            // A trip result without tripToPerson or its trip gets the placeholder
                            // image and no date.
                            viewHolder.imageView.setImageResource(R.drawable.media_placeholder_trip);
                        }
                    } else {
                        // show thumbnail for media view if available, otherwise default to placeholder
                        if (search.getTypeId() == AppConstants.ResourceType.PHOTO.getValue() ||
                                search.getTypeId() == AppConstants.ResourceType.TRIP_PHOTO.getValue() ||
                                search.getTypeId() == AppConstants.ResourceType.PATH_PHOTO.getValue()) {
                            // Set whenever no load was started, so the fallback image is applied
                            // once after the try block.
                            boolean setDefault = false;
                            try {
                                // Any exception thrown while building the Glide request falls
                                // through to the placeholder as well.
                                if (search.media != null && !TextUtils.isEmpty(search.media.getPath())) {
                                    Glide.with(viewHolder.itemView.getContext())
                                            .load("file://" + search.media.getPath())
                                            .placeholder(R.drawable.media_placeholder_photo)
                                            .crossFade()
                                            .dontAnimate()
                                            .centerCrop()
                                            .signature(new com.bumptech.glide.signature.StringSignature(Long.toString(search.media.getUpdatedDate())))
                                            .into(viewHolder.imageView);
                                } else {
                                    // No media path: skip loading and use the photo placeholder.
                                    setDefault = true;
                                }
                            } catch (Exception e) {
                                setDefault = true;
                            }

                            if (setDefault) {
                                viewHolder.imageView.setImageResource(R.drawable.media_placeholder_photo);
                            }

                        } else if (search.getTypeId() == AppConstants.ResourceType.SKETCH.getValue() ||
                                search.getTypeId() == AppConstants.ResourceType.VIDEO.getValue()) {
                            boolean setDefault = false;
                            try {
                                if (search.media != null && !TextUtils.isEmpty(search.media.getThumbnailPath())) {
                                    // The loading placeholder follows the media's own type id,
                                    // while the fallback below follows the search's type id.
                                    int placeholder = R.drawable.media_placeholder_sketch;
                                    if (search.media.getMediaTypeId() == AppConstants.ResourceType.VIDEO.getValue()) {
                                        placeholder = R.drawable.media_placeholder_video;
                                    }
                                    // Sketches and videos load from the thumbnail path, not the
                                    // media path used for photos.
                                    Glide.with(viewHolder.itemView.getContext())
                                            .load("file://" + search.media.getThumbnailPath())
                                            .placeholder(placeholder)
                                            .crossFade()
                                            .dontAnimate()
                                            .centerCrop()
                                            .signature(new com.bumptech.glide.signature.StringSignature(Long.toString(search.media.getUpdatedDate())))
                                            .into(viewHolder.imageView);
                                } else {
                                    // No thumbnail path: fall back below to the placeholder for
                                    // the search type.
                                    setDefault = true;
                                }
                            } catch (Exception e) {
                                setDefault = true;
                            }

                            if (setDefault) {
                                // Picks the fallback by the search's type, which this branch
                                // limits to sketch or video.
                                if (search.getTypeId() == AppConstants.ResourceType.SKETCH.getValue()) {
                                    viewHolder.imageView.setImageResource(R.drawable.media_placeholder_sketch);
                                } else if (search.getTypeId() == AppConstants.ResourceType.VIDEO.getValue()) {
                                    viewHolder.imageView.setImageResource(R.drawable.media_placeholder_video);
                                }
                            }

                        } else if (search.getTypeId() == AppConstants.ResourceType.AUDIO.getValue() ||
                                search.getTypeId() == AppConstants.ResourceType.AUDIO_NOTE.getValue()) {
                            // Audio clips and audio notes have no thumbnail; they always get the
                            // audio placeholder.
                            viewHolder.imageView.setImageResource(R.drawable.media_placeholder_audio);
                        } else if (search.getTypeId() == AppConstants.ResourceType.MAP_MARKER.getValue()) {
                            viewHolder.imageView.setImageResource(R.drawable.media_placeholder_marker);
                        } else if (search.getTypeId() == AppConstants.ResourceType.TEXT_NOTE.getValue()) {
                            // Types not matched in these branches get no image call here, so a
                            // recycled holder keeps whatever it showed before.
                            viewHolder.imageView.setImageResource(R.drawable.media_placeholder_note);
                        }

                        // if object is associated with a trip/path, show name and date associated with them
                        if (search.mediaToTripPerson != null) {
                            // show date media item was created/recorded
                            if (search.mediaToTripPerson.media != null) {
                                // The date shown is the associated media's entered date, not the
                                // search item's own date.
                                ViewUtils.setTextOrHide(viewHolder.dateView,
                                        DateTimeUtils.formatDate(search.mediaToTripPerson.media.getEnteredDate(),
                                                "MMM d, yyyy"));
                            }

                            // if associated with trip, show trip name
                            if (search.mediaToTripPerson.tripToPerson != null
                                    && search.mediaToTripPerson.tripToPerson.trip != null
                                    && !TextUtils.isEmpty(search.mediaToTripPerson.tripToPerson.trip.getTripName())) {
                                // Shown only when the linked trip exists and has a non-empty name;
                                // otherwise the reset keeps it hidden.
                                ViewUtils.setHtmlText(viewHolder.tripNameView,
                                        FormatUtils.wrapWithColor(
                                                activity.getString(R.string.content_trip_label), "#807f7b"),
                                        search.mediaToTripPerson.tripToPerson.trip.getTripName());
                            }

                            // if associated with path, show path name
                            if (search.mediaToTripPerson.track != null
                                    && !TextUtils.isEmpty(search.mediaToTripPerson.track.getTrackName())) {
                                // Shows the linked path's name with the grey path label when that
                                // name is non-empty.
                                ViewUtils.setHtmlText(viewHolder.pathNameView,
                                        FormatUtils.wrapWithColor(
                                                activity.getString(R.string.content_path_label), "#807f7b"),
                                        search.mediaToTripPerson.track.getTrackName());
                            }
                        }
                    }
                }
            }

            // Get layout LayoutParams from view
            final GridSLM.LayoutParams lp = GridSLM.LayoutParams.from(itemView.getLayoutParams());

            // make header span the full width
            if (listItem.isHeaderItem) {
                // Headers are centred, span the full width and use automatic start and end
                // margins, so they sit above the grid columns of their section.
                lp.headerDisplay = Gravity.CENTER;
                lp.width = GridSLM.LayoutParams.MATCH_PARENT;
                lp.headerEndMarginIsAuto = true;
                lp.headerStartMarginIsAuto = true;
            }

            // Set section header parameters so SuperSlim can layout the cards
            lp.setSlm(GridSLM.ID);
            // Every item, header or result, gets the grid layout, the column count and its
            // section's header index; SuperSLiM groups items into sections by that first position.
            lp.setNumColumns(spanCount);
            lp.setFirstPosition(listItem.sectionStart);
            // The params are set back on the view so the header and section settings take effect
            // on the next layout.
            itemView.setLayoutParams(lp);
        }
    }

    public boolean isHeader(int position) {
        // Throws for a position outside 0 to getItemCount() - 1, as items.get does.
        return items.get(position).isHeaderItem;
    }

    @Override
    public int getItemViewType(int position) {
        // The returned value decides which layout createSearchViewHolder inflates for this
        // position.
        final ListItem item = items.get(position);
        if (item.isHeaderItem) {
            return 0;
        }
        return 1;
    }

    /**
     * Used to manage search results and headers for SearchAdapter.
     */
    private static class ListItem {

        /**
         * 0 or 1, alternating from one section to the next as set in setSearches.
         */
        int sectionParity;
        /**
         * Index in items of this item's section header; headers store their own index.
         */
        int sectionStart;
        public Header header;
        public Search search;
        boolean isHeaderItem;

        /**
         * Headers are built with a null search and results with a null header, so exactly one of
         * the two is set.
         */
        ListItem(Search search, Header header, boolean isHeaderItem, int sectionParity, int sectionStart) {
            this.isHeaderItem = isHeaderItem;
            this.search = search;
            this.header = header;
            this.sectionParity = sectionParity;
            this.sectionStart = sectionStart;
        }
    }
}
