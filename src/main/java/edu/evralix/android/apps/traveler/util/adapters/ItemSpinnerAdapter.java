/*
 * Supplies Item options to a spinner by implementing SpinnerAdapter directly. The closed spinner
 * shows a plain TextView with the item's option text. Each drop-down row is inflated from
 * spinner_list_item and labelled through a ListItemViews holder. The list passed in is held as
 * given, and item ids are simply positions.
 */
package edu.evralix.android.apps.traveler.util.adapters;

import android.app.Activity;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.objects.Item;
import edu.evralix.android.apps.traveler.util.AppConstants;

import java.util.List;

/**
 * Adapter for Items to be displayed inside a spinner
 */
public class ItemSpinnerAdapter implements SpinnerAdapter {

    private Activity activity;
    private List<Item> items;

    public ItemSpinnerAdapter(Activity context, List<Item> items) {
        this.items = items;
        this.activity = context;
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        return getItemAt(position);
    }

    public Item getItemAt(int position) {
        return items.get(position);
    }

    /**
     * Ids equal positions, so they are not stable across list changes, matching hasStableIds
     * returning false.
     */
    public long getItemId(int position) {
        return position;
    }

    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Builds a fresh TextView on every call and ignores convertView, so no state carries over
        // between positions.
        TextView textView = new TextView(activity);
        String text = items.get(position).getOption();
        textView.setText(text);
        return textView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Inflates a new row on every call, so the tag is always empty and a fresh ListItemViews
        // is attached each time.
        convertView = LayoutInflater.from(activity)
                .inflate(R.layout.spinner_list_item, parent, false);
        ListItemViews viewHolder = (ListItemViews) convertView.getTag();

        if(viewHolder == null) {
            viewHolder = new ListItemViews(convertView, AppConstants.ListItemType.ITEM);
            convertView.setTag(viewHolder);
        }
        viewHolder.labelView.setText(items.get(position).getOption());
        return convertView;
    }

    public int getViewTypeCount() {
        return 1;
    }

    public int getItemViewType(int position) {
        return R.layout.spinner_list_item;
    }

    public boolean isEmpty() {
        return false;
    }

    public void registerDataSetObserver(DataSetObserver observer) {}
    public void unregisterDataSetObserver(DataSetObserver observer) {}
}
