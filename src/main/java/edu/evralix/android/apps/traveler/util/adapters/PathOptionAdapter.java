/*
 * Shows Item options as rows with a title, a description and a radio button checked only at
 * selectedPosition. Row views and their OptionHolder are reused through convertView and the view
 * tag. A row click goes to the item click listener with the position passed as both position and
 * id.
 */
package edu.evralix.android.apps.traveler.util.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.objects.Item;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.ViewUtils;

import java.util.List;

public class PathOptionAdapter extends ArrayAdapter<Item> {

  private Activity activity;
  private List<Item> options;
  private AdapterView.OnItemClickListener itemClickListener;
  /**
   * -1 leaves every radio button unchecked.
   */
  private int selectedPosition = -1;

  public PathOptionAdapter(Activity activity, List<Item> items) {
    // options refers to the caller's list, so changes to it show on the next getView; rows are
    // inflated from the activity rather than the application context given to the superclass.
    super(activity.getApplicationContext(), 0, items);
    this.options = items;
    this.activity = activity;
  }

  public void setItemClickListener(AdapterView.OnItemClickListener listener) {
    itemClickListener = listener;
  }

  public void setSelectedPosition(int position) {
    selectedPosition = position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View rowView = convertView;

    if (rowView == null) {
      LayoutInflater inflater = LayoutInflater.from(activity);
      rowView = inflater.inflate(R.layout.list_item_path_options, parent, false);
    }

    // The holder is made once per inflated row and kept as its tag, so recycled rows skip the view
    // lookups.
    OptionHolder optionHolder = (OptionHolder) rowView.getTag();
    if (optionHolder == null) {
      optionHolder = new OptionHolder(rowView, AppConstants.ListItemType.PATH_OPTION);
      rowView.setTag(optionHolder);
    }

    Item item = options.get(position);

    if (item != null) {
      ViewUtils.setTextOrHide(optionHolder.option, item.getOption());
      ViewUtils.setTextOrHide(optionHolder.description, item.getValue());

      // The radio button's tag holds its row position under the radio_option key.
      optionHolder.radioButton.setTag(R.id.radio_option, position);
      optionHolder.radioButton.setChecked(position == selectedPosition);

      final View row = rowView;
      rowView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          if(itemClickListener != null) {
            // The AdapterView argument is null, so listeners can rely only on the row, position
            // and id.
            itemClickListener.onItemClick(null, row, position, position);
          }
        }
      });
    }

    return rowView;
  }
}
