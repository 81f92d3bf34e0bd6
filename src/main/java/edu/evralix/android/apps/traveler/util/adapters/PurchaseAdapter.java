package edu.evralix.android.apps.traveler.util.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.objects.PersonToPurchase;
import edu.evralix.android.apps.traveler.util.FormatUtils;
import edu.evralix.android.apps.traveler.util.TripUtils;
import edu.evralix.android.apps.traveler.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for binding pass purchases to
 * {@link android.support.v4.app.Fragment Fragments}.
 * Instructs views where to click to perform responses to clicks.
 * Manages the list of {@link edu.evralix.android.apps.traveler.objects.PersonToPurchase purchases}.
 */
public class PurchaseAdapter extends RecyclerView.Adapter {
    /**
     * Holds its own list of purchases; setPurchases copies entries into it, so later changes to
     * the caller's list are not shown until the next call.
     */
    private Fragment fragment;
    private List<PersonToPurchase> purchases;
    private OnItemClickListener listener;

    public PurchaseAdapter(Fragment fragment) {
        this.fragment = fragment;
        // Starts empty so getItemCount is 0 before any purchases are set, never null.
        this.purchases = new ArrayList<>();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createPurchaseViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createPurchaseViewHolder is the only source of holders; viewType
        // is ignored and every row uses one layout.
        bindPurchase((PurchaseViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return purchases.size();
    }

    /**
     * Define what to do when a view holder is made clickable
     */
    public class PurchaseViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        // view to show media thumbnail
        private ImageView thumbView;
        private TextView passNameView, tripNameView, tripDateView;

        public PurchaseViewHolder(View itemView) {
            super(itemView);
            thumbView = (ImageView) itemView.findViewById(R.id.trip_thumb);
            passNameView = (TextView) itemView.findViewById(R.id.pass_name);
            tripNameView = (TextView) itemView.findViewById(R.id.trip_name);
            tripDateView = (TextView) itemView.findViewById(R.id.trip_date);

            // when view is clicked...
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // pass off to OnItemClickListener attached to adapter
            if (listener != null) {
                // With no listener attached, clicks on a row do nothing.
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
    public PurchaseViewHolder createPurchaseViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();

        // inflate layout for view
        LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot is false because the RecyclerView adds the row itself; passing the parent
        // still gives the row root its layout params.
        View view = inflater.inflate(R.layout.list_item_purchase,
                parent, false);

        // create view holder to contain view
        return new PurchaseViewHolder(view);
    }

    /**
     * Binds the purchase at a position to a view holder
     *
     * @param viewHolder view holder to fill
     * @param position   position of view
     */
    public void bindPurchase(PurchaseViewHolder viewHolder, int position) {
        PersonToPurchase purchase = purchases.get(position);

        // A null entry binds nothing, and the recycled holder keeps whatever it last showed.
        if (purchase != null) {
            // show pass names
            ViewUtils.setHtmlText(viewHolder.passNameView,
                    FormatUtils.wrapWithColor(
                            fragment.getString(R.string.content_traveler_pass_label), "#807f7b"),
                    purchase.getSkuName());

            // show trip names
            ViewUtils.setHtmlText(viewHolder.tripNameView,
                    FormatUtils.wrapWithColor(
                            fragment.getString(R.string.content_trip_label), "#807f7b"),
                    purchase.trip.getTripName());

            // if available, show trip dates
            if (purchase.trip.getStartDate() > -1) {
                // A start date of -1 or below means the trip has no date; otherwise the range uses
                // both the start and end values.
                ViewUtils.setTextOrHide(viewHolder.tripDateView,
                        TripUtils.formatDateRange(purchase.trip.getStartDate(),
                                purchase.trip.getEndDate()));
            } else {
                ViewUtils.setTextOrHide(viewHolder.tripDateView, "No trip date");
            }

            // asynchronously load and set thumbnail for view
            if (!TextUtils.isEmpty(purchase.trip.media.getPath())) {
                Glide.with(viewHolder.itemView.getContext())
                        .load("file://" + purchase.trip.media.getPath())
                        .placeholder(R.drawable.ic_placeholder_pass)
                        .crossFade()
                        .dontAnimate()
                        .centerCrop()
                        .signature(new com.bumptech.glide.signature.StringSignature(Long.toString(purchase.trip.media.getUpdatedDate())))
                        .into(viewHolder.thumbView);
            } else {
                // Set explicitly so a recycled holder does not keep the previous purchase's
                // thumbnail.
                viewHolder.thumbView.setImageResource(R.drawable.bg_trip_list);
            }
        }
    }

    /**
     * Sets the list of purchases to display in the RecyclerView
     *
     * @param purchases List of purchases to display in adapter
     */
    public void setPurchases(List<PersonToPurchase> purchases) {
        // Clearing and refilling keeps the same list instance that the adapter owns.
        this.purchases.clear();
        this.purchases.addAll(purchases);
        notifyDataSetChanged();
    }

    /**
     * Clear the list of purchases for the RecyclerView
     */
    public void clearPurchases() {
        // Notifying after the clear makes getItemCount report 0 to the RecyclerView.
        purchases.clear();
        notifyDataSetChanged();
    }

    /**
     * Interface definition for a callback applied to clicked items in this adapter.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
}
