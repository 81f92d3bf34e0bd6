package edu.evralix.android.apps.traveler.content.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import edu.evralix.android.apps.traveler.content.ContentQueries;
import edu.evralix.android.apps.traveler.objects.Trip;
import edu.evralix.android.apps.traveler.objects.TripToPerson;

import java.util.List;

/**
 * Loaders of trip memberships (TripToPerson rows). Each caches its last result, redelivers it on
 * a restart and loads again only after a content change or while nothing is cached.
 */
public class TravelerLoaders {

  /** The user's membership of the trip, with the trip, its cover media and its owner. */
  public static class TripToPersonLoader extends AsyncTaskLoader<TripToPerson> {
    private TripToPerson tripToPerson;
    private final ContentQueries provider;
    private final String userGuid;
    private final String tripGuid;
    private final boolean includeDeleted;

    public TripToPersonLoader(Context context, ContentQueries provider, String userGuid, String tripGuid,
        boolean includeDeleted) {
      super(context);
      this.provider = provider;
      this.userGuid = userGuid;
      this.tripGuid = tripGuid;
      this.includeDeleted = includeDeleted;
    }

    @Override
    protected void onStartLoading() {
      if (tripToPerson != null) {
        deliverResult(tripToPerson);
      }
      if (takeContentChanged() || tripToPerson == null) {
        forceLoad();
      }
    }

    @Override
    public TripToPerson loadInBackground() {
      return provider.getTripToPersonByUserAndTrip(userGuid, tripGuid, includeDeleted);
    }

    @Override
    public void deliverResult(TripToPerson data) {
      tripToPerson = data;
      super.deliverResult(data);
    }
  }

  /**
   * A preview trip (one shared to look at, see TripActivity's preview mode) by guid, wrapped in a
   * TripToPerson whose trip it is; null when there is no such trip.
   */
  public static class TripLoader extends AsyncTaskLoader<TripToPerson> {
    private TripToPerson tripToPerson;
    private final ContentQueries provider;
    private final String tripGuid;

    public TripLoader(Context context, ContentQueries provider, String tripGuid) {
      super(context);
      this.provider = provider;
      this.tripGuid = tripGuid;
    }

    @Override
    protected void onStartLoading() {
      if (tripToPerson != null) {
        deliverResult(tripToPerson);
      }
      if (takeContentChanged() || tripToPerson == null) {
        forceLoad();
      }
    }

    @Override
    public TripToPerson loadInBackground() {
      Trip trip = provider.getPreviewTrip(tripGuid);
      if (trip == null) {
        return null;
      }
      TripToPerson result = new TripToPerson();
      result.setTripGuid(tripGuid);
      result.trip = trip;
      return result;
    }

    @Override
    public void deliverResult(TripToPerson data) {
      tripToPerson = data;
      super.deliverResult(data);
    }
  }

  /**
   * The travelers of the trip: every live membership of it (the user's too), each with its person
   * and type. The user's guid is not needed for that.
   */
  public static class TripToPersonListLoader extends AsyncTaskLoader<List<TripToPerson>> {
    private List<TripToPerson> travelers;
    private final ContentQueries provider;
    private final String tripGuid;

    public TripToPersonListLoader(Context context, ContentQueries provider, String userGuid, String tripGuid) {
      super(context);
      this.provider = provider;
      this.tripGuid = tripGuid;
    }

    @Override
    protected void onStartLoading() {
      if (travelers != null) {
        deliverResult(travelers);
      }
      if (takeContentChanged() || travelers == null) {
        forceLoad();
      }
    }

    @Override
    public List<TripToPerson> loadInBackground() {
      return provider.listTravelers(tripGuid);
    }

    @Override
    public void deliverResult(List<TripToPerson> data) {
      travelers = data;
      super.deliverResult(data);
    }
  }

  /** The user's trip list: each membership with its trip, cover media, owner and local sync. */
  public static class TripToPersonsLoader extends AsyncTaskLoader<List<TripToPerson>> {
    private List<TripToPerson> trips;
    private final ContentQueries provider;
    private final String userGuid;

    public TripToPersonsLoader(Context context, ContentQueries provider, String userGuid) {
      super(context);
      this.provider = provider;
      this.userGuid = userGuid;
    }

    @Override
    protected void onStartLoading() {
      if (trips != null) {
        deliverResult(trips);
      }
      if (takeContentChanged() || trips == null) {
        forceLoad();
      }
    }

    @Override
    public List<TripToPerson> loadInBackground() {
      return provider.getTripsForUser(userGuid);
    }

    @Override
    public void deliverResult(List<TripToPerson> data) {
      trips = data;
      super.deliverResult(data);
    }
  }
}
