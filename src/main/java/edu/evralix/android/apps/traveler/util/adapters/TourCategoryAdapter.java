/*
 * Shows tour categories as rounded, colored buttons, each labeled with the type name and given an
 * icon chosen by the type's GUID. Rows come from an internal list filled by setTourTypes, not from
 * the list passed to the constructor, because getCount and getView read only that internal list.
 * The view holder is cached in each row's tag, and every bind resets the button before filling it,
 * so recycled rows carry nothing over. One click listener, set through setClickListener, goes on
 * every button, and each button's tag carries its TourType.
 */
package edu.evralix.android.apps.traveler.util.adapters;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.objects.TourType;
import edu.evralix.android.apps.traveler.util.AppConstants;

import java.util.ArrayList;
import java.util.List;

public class TourCategoryAdapter extends ArrayAdapter<TourType> {

    private Context context;
    /**
     * The rows actually shown; it starts empty and is replaced wholesale by setTourTypes.
     */
    private List<TourType> types;
    private int backgroundColor;
    /**
     * Read at bind time, so a new listener reaches only rows bound after it is set; a null value
     * is passed to the buttons as is.
     */
    private View.OnClickListener clickListener;

    public TourCategoryAdapter(Context context, List<TourType> list, int backgroundColor) {
        super(context, 0, list);

        this.context = context;
        this.backgroundColor = backgroundColor;
        this.types = new ArrayList<>();
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public int getCount() {
        return types.size();
    }

    /**
     * Copies the given list into the internal one, so later changes to the caller's list are not
     * seen until this is called again; a null argument throws from addAll.
     */
    public void setTourTypes(List<TourType> types) {
        this.types.clear();
        this.types.addAll(types);
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View thisView = convertView;

        if (thisView == null) {
            // Inflating with a null parent means the layout_* attributes of the row's root element
            // are not applied.
            thisView = LayoutInflater.from(context).inflate(R.layout.list_item_tour_top_category, null);
        }
        // The holder is stored in the row's tag on first use and read back on reuse, so
        // findViewById runs once per row view.
        CategoryViewHolder holder = (CategoryViewHolder) thisView.getTag();

        if (holder == null) {
            holder = new CategoryViewHolder(thisView);
            thisView.setTag(holder);
        }

        TourType type = types.get(position);
        // Text and icon are cleared first because a recycled row still shows the previous
        // category; a null entry leaves the button blank.
        holder.categoryButton.setText("");
        holder.categoryButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        if (type != null) {
            holder.categoryButton.setText(type.getTypeName());
            // The TourType goes into the button's tag so the shared click listener can tell which
            // category was pressed.
            holder.categoryButton.setTag(type);
            applyCategoryBackground(holder.categoryButton, backgroundColor);

            // GUIDs are compared in order and the first match wins; several tour kinds share
            // ic_tour_best, and a GUID matching none keeps the cleared, icon-free button.
            if (type.getTypeGuid().equals(AppConstants.TourType2.THINGS_TO_DO.getValue())) {
                holder.categoryButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_tour_things_to_do, 0, 0, 0);
            } else if (type.getTypeGuid().equals(AppConstants.TourType2.FOOD_DRINK.getValue())) {
                holder.categoryButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_tour_food_drink, 0, 0, 0);
            } else if (type.getTypeGuid().equals(AppConstants.TourType2.DISCOUNTS.getValue())) {
                holder.categoryButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_tour_discount, 0, 0, 0);
            } else if (type.getTypeGuid().equals(AppConstants.TourType2.EVENTS.getValue())) {
                holder.categoryButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_tour_events, 0, 0, 0);
            } else if (type.getTypeGuid().equals(AppConstants.TourType2.LODGING.getValue())) {
                holder.categoryButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_tour_lodging, 0, 0, 0);
            } else if (type.getTypeGuid().equals(AppConstants.TourType2.BEST_INDIANA.getValue())) {
                holder.categoryButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_tour_best, 0, 0, 0);
            } else if (type.getTypeGuid().equals(AppConstants.TourType2.CYCLE_PUB_TOURS.getValue())) {
                holder.categoryButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_tour_best, 0, 0, 0);
            } else if (type.getTypeGuid().equals(AppConstants.TourType2.CYCLE_ROUND_TOURS.getValue())) {
                holder.categoryButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_tour_best, 0, 0, 0);
            } else if (type.getTypeGuid().equals(AppConstants.TourType2.ECRUISER_TOURS.getValue())) {
                holder.categoryButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_tour_best, 0, 0, 0);
            } else if (type.getTypeGuid().equals(AppConstants.TourType2.ELECTRIC_BIKE_TOURS.getValue())) {
                holder.categoryButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_tour_best, 0, 0, 0);
            } else if (type.getTypeGuid().equals(AppConstants.TourType2.HELICOPTER_TOURS.getValue())) {
                holder.categoryButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_tour_best, 0, 0, 0);
            } else if (type.getTypeGuid().equals(AppConstants.TourType2.SEGWAY_TOURS.getValue())) {
                holder.categoryButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_tour_best, 0, 0, 0);
            }
        }

        // Set on every row, including rows for null entries.
        holder.categoryButton.setOnClickListener(clickListener);

        return thisView;
    }

    /**
     * Builds a new rounded rectangle per bind, with a corner radius of 16 pixels and filled with
     * the adapter's single background color, so rows never share one drawable instance.
     */
    private void applyCategoryBackground(View view, int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(16f);
        drawable.setColor(color);
        view.setBackground(drawable);
    }

    private class CategoryViewHolder {
        private Button categoryButton;

        private CategoryViewHolder(View itemView) {
            categoryButton = (Button) itemView.findViewById(R.id.category);
        }
    }
}
