/*
 * Shows in-app purchase SKU options as selectable list rows, each with title, description,
 * coloured price label and a radio button. The caller supplies the selected position, which
 * decides the checked radio, and an item-click listener that receives row taps. Rows are recycled
 * through the convertView tag, which holds an OptionHolder.
 */
package edu.evralix.android.apps.traveler.util.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.FormatUtils;
import edu.evralix.android.apps.traveler.util.ViewUtils;
import edu.evralix.android.apps.traveler.util.iab.IabSku;

import java.util.List;

/**
 * Array adapter for displaying SKU options
 */
public class SkuAdapter extends ArrayAdapter<IabSku> {

    private Activity activity;
    private List<IabSku> skus;
    private AdapterView.OnItemClickListener listener;
    /**
     * -1 means no option is selected, so no radio button is checked.
     */
    private int selectedPosition = -1;

    public SkuAdapter(Activity context, List<IabSku> skus) {
        // Resource id 0 is passed because getView inflates its own layout. The base adapter is
        // built with the application context, while inflation uses the activity.
        super(context.getApplicationContext(), 0, skus);
        this.skus = skus;
        this.activity = context;
    }

    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if(convertView == null) {
            convertView = LayoutInflater.from(activity)
                    .inflate(R.layout.list_item_iap_sku_select, parent, false);
        }
        OptionHolder viewHolder = (OptionHolder) convertView.getTag();

        if(viewHolder == null) {
            viewHolder = new OptionHolder(convertView, AppConstants.ListItemType.IAP_SKU);
            convertView.setTag(viewHolder);
        }

        IabSku sku = skus.get(position);

        if(sku != null) {
            // Strips the fixed parenthesized app-name suffix the store adds to SKU titles before
            // display.
            ViewUtils.setTextOrHide(viewHolder.name, sku.getTitle().replace("(The Traveler)", ""));
            ViewUtils.setTextOrHide(viewHolder.description, sku.getDescription());
            // Price reads as the grey-wrapped label followed by price and currency code, for
            // example "4.99 USD".
            ViewUtils.setHtmlText(viewHolder.price, FormatUtils.wrapWithColor(activity.getString(R.string.content_price_label), "#807f7b"),
                    sku.getPrice() + " " + sku.getCurrencyCode());

            viewHolder.radioButton.setTag(R.id.radio_sku, position);
            // Selection is only drawn here; nothing in this adapter changes selectedPosition on
            // tap, so the caller must call setSelectedPosition and refresh.
            viewHolder.radioButton.setChecked(position == selectedPosition);
            final View view = convertView;
            // The click handler is replaced on each bind so it captures this position. It reports
            // a null parent, and the position doubles as the id.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null) {
                        listener.onItemClick(null, view, position, position);
                    }
                }
            });
        }
        return convertView;
    }
}
