/*
 * Loads one TripStatistics for all of a user's paths, off the main thread. onStartLoading hands
 * back the cached result at once, and loadInBackground queries the paths and folds their
 * statistics. deliverResult keeps what it delivers for the next start.
 */
package edu.evralix.android.apps.traveler.content.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import edu.evralix.android.apps.traveler.content.ContentQueries;
import edu.evralix.android.apps.traveler.objects.Track;
import edu.evralix.android.apps.traveler.objects.TripStatistics;

import java.util.List;

public class StatisticsLoaders {

  /**
   * The statistics of all the user's paths merged into one (summed distance and times, earliest
   * start, latest stop); null when the user has no path. Caches and redelivers like the others.
   */
  public static class TripStatisticsLoader extends AsyncTaskLoader<TripStatistics> {
    /**
     * The last delivered result, set only in deliverResult. It is null before the first load or
     * when no path had statistics, so the next start loads again.
     */
    private TripStatistics statistics;
    private final ContentQueries provider;
    private final String userGuid;

    public TripStatisticsLoader(Context context, ContentQueries provider, String userGuid) {
      super(context);
      this.provider = provider;
      this.userGuid = userGuid;
    }

    @Override
    protected void onStartLoading() {
      if (statistics != null) {
        deliverResult(statistics);
      }
      if (takeContentChanged() || statistics == null) {
        forceLoad();
      }
    }

    @Override
    public TripStatistics loadInBackground() {
      List<Track> tracks = provider.getTracksForUser(userGuid, false);
      TripStatistics total = null;
      if (tracks != null) {
        for (Track track : tracks) {
          TripStatistics stats = track.getTripStatistics();
          // Paths without statistics are skipped, so a user whose paths all lack them gets null,
          // as a user with no path does.
          if (stats == null) {
            continue;
          }
          if (total == null) {
            // The first statistics seed a new TripStatistics built from them, and each later one
            // is merged into that object.
            total = new TripStatistics(stats);
          } else {
            total.merge(stats);
          }
        }
      }
      return total;
    }

    @Override
    public void deliverResult(TripStatistics data) {
      statistics = data;
      super.deliverResult(data);
    }
  }
}
