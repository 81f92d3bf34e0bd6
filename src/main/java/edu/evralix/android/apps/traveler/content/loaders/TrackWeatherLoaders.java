/*
 * Loads the weather readings of one path off the main thread and keeps the list it last delivered.
 * A restarted loader shows that list at once and queries again only after a content change or
 * while it holds none.
 */
package edu.evralix.android.apps.traveler.content.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import edu.evralix.android.apps.traveler.content.ContentQueries;
import edu.evralix.android.apps.traveler.objects.TrackWeather;

import java.util.List;

public class TrackWeatherLoaders {

  /** The weather readings of a path. Caches and redelivers like the others. */
  public static class TrackWeatherListLoader extends AsyncTaskLoader<List<TrackWeather>> {
    private List<TrackWeather> weathers;
    private final ContentQueries provider;
    private final String trackGuid;

    public TrackWeatherListLoader(Context context, ContentQueries provider, String trackGuid) {
      super(context);
      this.provider = provider;
      this.trackGuid = trackGuid;
    }

    @Override
    protected void onStartLoading() {
      if (weathers != null) {
        deliverResult(weathers);
      }
      // A cached list is delivered first and still reloaded when takeContentChanged reports a
      // change. The old readings show until the new ones arrive.
      if (takeContentChanged() || weathers == null) {
        forceLoad();
      }
    }

    @Override
    public List<TrackWeather> loadInBackground() {
      return provider.listTrackWeather(trackGuid);
    }

    @Override
    public void deliverResult(List<TrackWeather> data) {
      weathers = data;
      super.deliverResult(data);
    }
  }
}
