package edu.evralix.android.apps.traveler.ui.fragment;

import android.content.Context;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.objects.TrackActivity;
import edu.evralix.android.apps.traveler.util.FormatUtils;
import edu.evralix.android.apps.traveler.util.Logger;

/**
 * Shows how the distance recorded on a trip's paths splits across detected activities, in the
 * chart and table of TripActivityDurationFragment. The host must implement DistanceListener, which
 * is told once the totals have been shown or found empty.
 */
public class TripActivityDistanceFragment extends TripActivityDurationFragment {
  private static final String logTag = Logger.makeLogTag(TripActivityDistanceFragment.class);

  public interface DistanceListener {
    void onTripDistanceLoaded();
  }

  private static final DistanceListener emptyListener = new DistanceListener() {
    @Override
    public void onTripDistanceLoaded() {
    }
  };
  private DistanceListener listener = emptyListener;

  public static TripActivityDistanceFragment newInstance(String tripGuid) {
    return withTrip(new TripActivityDistanceFragment(), tripGuid);
  }

  @Override
  protected void attachHost(Context context) {
    if (!(context instanceof DistanceListener)) {
      throw new ClassCastException(context + " must implement " + logTag);
    }
    listener = (DistanceListener) context;
  }

  @Override
  protected void detachHost() {
    listener = emptyListener;
  }

  @Override
  protected void notifyLoaded() {
    listener.onTripDistanceLoaded();
  }

  @Override
  protected double valueOf(TrackActivity totals) {
    return totals.getDistance();
  }

  /** Metres, shown in miles and kilometres. */
  @Override
  protected String formatValue(double value) {
    return FormatUtils.formatTotalDistance(activity, value);
  }

  @Override
  protected int disclaimer() {
    return R.string.content_activity_distance_disclaimer;
  }
}
