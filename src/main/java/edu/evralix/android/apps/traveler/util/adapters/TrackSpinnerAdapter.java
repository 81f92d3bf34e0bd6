/*
 * Supplies tracks to a Spinner by implementing SpinnerAdapter directly. The closed view is a new
 * TextView holding the track name, and dropdown rows are inflated from spinner_list_item with the
 * name placed through ListItemViews. The caller's list is held by reference and observer
 * registration stores nothing, so changing the list sends no notification to the spinner.
 * indexOfTrackGuid maps a guid back to a spinner position.
 */
package edu.evralix.android.apps.traveler.util.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.objects.Track;
import edu.evralix.android.apps.traveler.util.AppConstants;

import java.util.List;

public class TrackSpinnerAdapter implements SpinnerAdapter {

  private List<Track> tracks;
  private Context context;

  public TrackSpinnerAdapter(Context context, List<Track> tracks) {
    this.tracks = tracks;
    this.context = context;
  }

  @Override
  public void registerDataSetObserver(DataSetObserver dataSetObserver) {

  }

  @Override
  public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {

  }

  @Override
  public int getCount() {
    return tracks.size();
  }

  @Override
  public Object getItem(int i) {
    return getTrackAt(i);
  }

  @Override
  public long getItemId(int i) {
    // The position serves as the id.
    return i;
  }

  public Track getTrackAt(int i) {
    return tracks.get(i);
  }

  /**
   * Returns the first index whose guid matches; an empty or null guid, or no match, gives 0, the
   * first track, rather than -1.
   */
  public int indexOfTrackGuid(String trackGuid) {
    if(!TextUtils.isEmpty(trackGuid) && tracks != null) {
      for(int i = 0; i < tracks.size(); i++) {
        if(trackGuid.equals(tracks.get(i).getTrackGuid())) {
          return i;
        }
      }
    }

    return 0;
  }

  @Override
  public boolean hasStableIds() {
    return false;
  }

  @Override
  public View getView(int i, View view, ViewGroup viewGroup) {
    // Builds a new TextView on every call; the passed-in view is not reused.
    TextView pathNameView = new TextView(context);
    pathNameView.setText(tracks.get(i).getTrackName());
    pathNameView.setTextColor(ContextCompat.getColor(context, R.color.body_text));
    return pathNameView;
  }

  @Override
  public int getItemViewType(int i) {
    return R.layout.spinner_list_item;
  }

  @Override
  public int getViewTypeCount() {
    return 1;
  }

  @Override
  public boolean isEmpty() {
    return false;
  }

  @Override
  public View getDropDownView(int i, View view, ViewGroup viewGroup) {
    LayoutInflater inflater = LayoutInflater.from(context);
    // A new row is inflated on every call, so its tag starts empty and a holder is created each
    // time.
    View rowView = inflater.inflate(R.layout.spinner_list_item, viewGroup, false);

    ListItemViews listItemViews = (ListItemViews) rowView.getTag();
    if (listItemViews == null) {
      listItemViews = new ListItemViews(rowView, AppConstants.ListItemType.TRACK_LIST);
      rowView.setTag(listItemViews);
    }

    listItemViews.labelView.setText(tracks.get(i).getTrackName());

    return rowView;
  }
}
