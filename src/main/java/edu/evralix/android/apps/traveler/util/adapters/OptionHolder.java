/*
 * Looks up and holds the views of one option row so a list adapter can fill them without searching
 * the row each time. Which views are found depends on the row's item type, and any field that type
 * does not use stays null.
 */
package edu.evralix.android.apps.traveler.util.adapters;

import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.util.AppConstants;

public class OptionHolder {
	public TextView description = null;
	public TextView name = null;
	public TextView option = null;
	public TextView price = null;
	public RadioButton radioButton = null;

	/**
	 * PATH_OPTION rows get description, option and radio_option; IAP_SKU rows get description,
	 * name, price and radio_sku; any other type leaves all five fields null.
	 */
	public OptionHolder(View base, AppConstants.ListItemType type) {
		switch(type) {
            case PATH_OPTION:
                description = (TextView) base.findViewById(R.id.desc);
                option = (TextView) base.findViewById(R.id.option);
                radioButton = (RadioButton) base.findViewById(R.id.radio_option);
                break;

            case IAP_SKU:
                description = (TextView) base.findViewById(R.id.desc);
                name = (TextView) base.findViewById(R.id.name);
                price = (TextView) base.findViewById(R.id.price);
                radioButton = (RadioButton) base.findViewById(R.id.radio_sku);
                break;

            default:
                break;
        }
	}
}
