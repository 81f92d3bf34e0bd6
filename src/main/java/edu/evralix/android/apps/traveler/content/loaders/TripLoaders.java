/*
 * Loaders that gather trip data through ContentQueries off the main thread: a map of extras for
 * one trip (a start date and in-app SKUs), one trip with the user's photo, and the preview trip
 * list. Each stores its last result, redelivers it on start, and reloads when a change was flagged
 * or nothing is stored. Only the list loader registers a content observer itself.
 */
package edu.evralix.android.apps.traveler.content.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import edu.evralix.android.apps.traveler.content.ContentQueries;
import edu.evralix.android.apps.traveler.content.contract.PreviewTripColumns;
import edu.evralix.android.apps.traveler.objects.MediaToTripPerson;
import edu.evralix.android.apps.traveler.objects.Track;
import edu.evralix.android.apps.traveler.objects.Trip;
import edu.evralix.android.apps.traveler.util.SystemUtils;
import edu.evralix.android.apps.traveler.util.iab.IabException;
import edu.evralix.android.apps.traveler.util.iab.IabHelper;
import edu.evralix.android.apps.traveler.util.iab.IabSku;
import edu.evralix.android.apps.traveler.util.iab.Inventory;
import edu.evralix.android.apps.traveler.util.iab.Skus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TripLoaders {
  
  public static class TripExtrasLoader extends AsyncTaskLoader<HashMap<String, Object>> {
    
    private HashMap<String, Object> extras;
    
    private ContentQueries provider;
    private IabHelper billing;
    private String userGuid;
    private Trip trip;
    
    /**
     * Held weakly so this reference by itself does not keep the passed Context alive.
     */
    private WeakReference<Context> contextRef;

    public TripExtrasLoader(Context context, ContentQueries provider, IabHelper billing, Trip trip, String userGuid) {
        super(context);
        
        this.contextRef = new WeakReference<Context>(context);
        
        this.provider = provider;
        this.billing = billing;
        this.trip = trip;
        this.userGuid = userGuid;
    }

    @Override
    protected void onStartLoading() {
      if (extras != null) {
        setExtras(extras);
      }
      if (takeContentChanged() || extras == null) {
        forceLoad();
      }
    }

    @Override
    public HashMap<String, Object> loadInBackground() {
      return buildExtras();
    }


    @Override
    public void deliverResult(HashMap<String, Object> data) {
      setExtras(data);
    }

    public void setExtras(HashMap<String, Object> extras) {
      this.extras = extras;
      super.deliverResult(extras);
    }
    
    /**
     * Builds a fresh map and stores it in extras as soon as it is created. Each of the two entries
     * can be absent, so readers must check for the key.
     */
    public HashMap<String, Object> buildExtras() {
      extras = new HashMap<String, Object>();
      
      // PASS start dates
      if (trip != null && trip.getStartDate() <= 1472601600000L && trip.getEnteredDate() <= 1472601600000L) {
        // Computed only for a non-null trip whose start and entered dates are both at or below
        // 1472601600000L. The result is the smaller of the last media's entered date and the last
        // track's start time, where each falls back to the trip start if its list is empty or its
        // value is not positive. Example: start 1000, media 3000, track 2000 gives 2000; no media
        // gives 1000.
        long latestMediaDate = trip.getStartDate();
        long latestTrackDate = trip.getStartDate();

        List<MediaToTripPerson> mediaList = this.provider.getMediaToTripPersonsForTrip(userGuid, trip.getTripGuid(), false);
        if (mediaList != null && !mediaList.isEmpty()) {
          MediaToTripPerson newestMedia = mediaList.get(mediaList.size() - 1);
          latestMediaDate = newestMedia.media.getEnteredDate();
          if (latestMediaDate <= 0) {
            latestMediaDate = trip.getStartDate();
          }
        }

        List<Track> items = this.provider.listTracksForTrip(trip.getTripGuid(), userGuid);
        if (items != null && !items.isEmpty()) {
          Track newestTrack = items.get(items.size() - 1);
          latestTrackDate = newestTrack.getTripStatistics().getStartTime();
          if (latestTrackDate <= 0) {
            latestTrackDate = trip.getStartDate();
          }
        }
        
        // Keeps the earlier value, so the stored date is never later than either the last media
        // date or the last track date.
        if (latestMediaDate < latestTrackDate) {
          latestTrackDate = latestMediaDate;
        }
        if (latestTrackDate <= 0) {
          latestTrackDate = trip.getStartDate();
        }
        
        extras.put("edu.evralix.android.apps.traveler.extra.PASS_START_DATE", latestTrackDate);
      }
      // PASS start dates
      
      // In App Billing
      if (contextRef != null && SystemUtils.isNetworkConnected(contextRef.get()) && billing != null) {
        // Runs only with a network connection and a billing helper. The SKU list goes into the map
        // even when the inventory query fails, and in that case it is empty.
        Inventory inventory = null;
        List<IabSku> skus = new ArrayList<IabSku>();
      
        List<String> skuIds = Skus.getSkuIds();
        try {
          // An IabException is printed and leaves inventory null, so no SKUs are added below.
          inventory = billing.queryInventory(true, skuIds, null);
        } catch (IabException e) {
          e.printStackTrace();
        }
        
        if (inventory != null) {
          for (final String skuId : skuIds) {
            IabSku sku = inventory.getSku(skuId);
            skus.add(sku);
          }
        }
        
        // Keyed by IabSku's class name, so readers fetch the list with IabSku.class.getName().
        extras.put(IabSku.class.getName(), skus);
      }
      // In App Billing

      return extras;
    }
  }

  /**
   * Loads a trip by guid (includeDeleted also finds a deleted one). Given the user, the trip's
   * media is the user's newest trip photo of it. Caches and redelivers like the others.
   */
  public static class TripLoader extends AsyncTaskLoader<Trip> {
    private Trip trip;
    private final ContentQueries provider;
    private final String tripGuid;
    private final String userGuid;
    private final boolean includeDeleted;

    /**
     * Leaves userGuid null, so loadInBackground makes no photo lookup.
     */
    public TripLoader(Context context, ContentQueries provider, String tripGuid, boolean includeDeleted) {
      this(context, provider, tripGuid, null, includeDeleted);
    }

    public TripLoader(Context context, ContentQueries provider, String tripGuid, String userGuid, boolean includeDeleted) {
      super(context);
      this.provider = provider;
      this.tripGuid = tripGuid;
      this.userGuid = userGuid;
      this.includeDeleted = includeDeleted;
    }

    @Override
    protected void onStartLoading() {
      if (trip != null) {
        deliverResult(trip);
      }
      if (takeContentChanged() || trip == null) {
        forceLoad();
      }
    }

    /**
     * A null trip skips the photo query. Without a userGuid, or without a photo that has media,
     * the trip keeps the media it was loaded with.
     */
    @Override
    public Trip loadInBackground() {
      Trip found = provider.getTripByGuid(tripGuid, includeDeleted);
      if (found != null && userGuid != null) {
        MediaToTripPerson photo = provider.getTripPhotoForTrip(userGuid, tripGuid);
        if (photo != null && photo.media != null) {
          found.media = photo.media;
        }
      }
      return found;
    }

    /**
     * Stores even a null result, and onStartLoading reloads whenever the stored trip is null, so a
     * missing trip is queried again on each start.
     */
    @Override
    public void deliverResult(Trip data) {
      trip = data;
      super.deliverResult(data);
    }
  }

  /**
   * The preview trips (trips shared to look at), each with its cover media. Loads again when
   * preview trips arrive.
   */
  public static class TripListLoader extends AsyncTaskLoader<List<Trip>> {
    private List<Trip> trips;
    private final ContentQueries provider;
    /**
     * On notification it calls onContentChanged: a started loader reloads at once, and a stopped
     * one flags the change so takeContentChanged forces a reload on the next start.
     */
    private final ForceLoadContentObserver observer = new ForceLoadContentObserver();

    public TripListLoader(Context context, ContentQueries provider) {
      super(context);
      this.provider = provider;
      // Descendants are included, so a change to any URI under previewTrip also triggers a reload;
      // onReset unregisters it.
      context.getContentResolver().registerContentObserver(PreviewTripColumns.contentUri, true, observer);
    }

    @Override
    protected void onReset() {
      getContext().getContentResolver().unregisterContentObserver(observer);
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
    public List<Trip> loadInBackground() {
      return provider.listPreviewTrips();
    }

    @Override
    public void deliverResult(List<Trip> data) {
      trips = data;
      super.deliverResult(data);
    }
  }
}
