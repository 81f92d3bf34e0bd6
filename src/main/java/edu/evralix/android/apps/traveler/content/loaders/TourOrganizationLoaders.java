package edu.evralix.android.apps.traveler.content.loaders;

import android.content.Context;
import android.location.Location;
import android.support.v4.content.AsyncTaskLoader;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.api.TourOrganizationApi;
import edu.evralix.android.apps.traveler.objects.TourOrganization;
import edu.evralix.android.apps.traveler.util.Logger;
import edu.evralix.android.apps.traveler.util.geo.LocationUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

/**
 * Provides loader classes for tour organizations.
 */
public class TourOrganizationLoaders {
	/**
     * List loader for tour organizations.
     */
	public static class TourOrganizationLoader extends AsyncTaskLoader<List<TourOrganization>> {
		/**
    	 * <code>loadMode</code> indicates which type of <code>List<TourOrganization></code> information will be loaded
    	 * (1 = bounds query without cache, 2 = name search, 3 = list within bounds).
    	 */
    	private int loadMode;
    	
        /** Cache of the tour organizations */
        private List<TourOrganization> organizations;

        /** Keys for primary and secondary project data */
        private String primaryKey;
        private String secondaryKey;
        
        /** Data for latitude span search */
        private double latitude;
        private double latitudeSpan;
        
        /** Data for longitude span search */
        private double longitude;
        private double longitudeSpan;
        
        /** Tour organization key */
		private String organizationKey;
		
		/** User's device <code>Location</code> object */
		private Location location;
        
        /** Reference to the context */
        private WeakReference<Context> contextRef ;

        /**
         * Performs initializations.
         *
         * @param context Context for this loader.
         * @param primaryKey Login guid.
         * @param secondaryKey Search term for the organization name.
         * @param location Device location used to compute distances.
         */
        public TourOrganizationLoader(Context context, String primaryKey, String secondaryKey, Location location) {
            super(context);

            // Record the reference to the context
            contextRef = new WeakReference<Context>(context.getApplicationContext());
            
            // In this mode primaryKey is the login guid and secondaryKey the search term; both name
            // the cache file.
            this.primaryKey = primaryKey;
            this.secondaryKey = secondaryKey;
            
            // Set the device location
            this.location = location;
            
            // Name search mode
            this.loadMode = 2;
        }
        
        /**
         * Constructor for <code>TourOrganizationLoader</code>.
         * 
         * @param context <code>Context</code> for this <code>AsyncLoader</code>.
         * @param primaryKey Key for the primary object that is parent to this type of object.
         * @param latitude Center latitude for the search
         * @param latitudeSpan Adjustment value to create latitude range for the search
         * @param longitude Center longitude for the search
         * @param longitudeSpan Adjustment value to the create longitude range for search
         * @param location Device location used to compute distances.
         * @param organizationKey Tour organization key.
         */
		public TourOrganizationLoader(Context context, String primaryKey, double latitude, double latitudeSpan, double longitude, double longitudeSpan, Location location, String organizationKey) {
			super(context);

            // Record the reference to the context
            contextRef = new WeakReference<Context>(context.getApplicationContext());
            
            // secondaryKey stays null in this mode; the bounds call uses only primaryKey and the
            // coordinates.
            this.primaryKey = primaryKey;
            
            this.latitude = latitude;
            this.latitudeSpan = latitudeSpan;
            this.longitude = longitude;
            this.longitudeSpan = longitudeSpan;
            this.location = location;
            
            // Used only in the cache file name in this mode, not in the API call.
            this.organizationKey = organizationKey;
            
            // Cached list within bounds mode
            this.loadMode = 3;
		}
        
        /*
        * onStartLoading() initiates the loading process for this Loader.
        */
        @Override protected void onStartLoading() {
            // Deliver any previously loaded data immediately
            if (organizations != null) {
                setOrganizations(organizations);
            }

            // Reload if the content changed or nothing is cached yet
            if (takeContentChanged() || organizations == null) {
                forceLoad();
            }
        }

        /*
         * On a worker thread, load the tour organizations.
         */
        @Override public List<TourOrganization> loadInBackground() {
        	List<TourOrganization> categories = loadOrganizations();
            return categories;
        }
        
        /** Updates the local cache, and services requests for the loader. */
        @Override public void deliverResult(List<TourOrganization> organizations) {
            setOrganizations(organizations);
        }
        
        /** Sets and caches the tour organizations for this loader. */
        public void setOrganizations(List<TourOrganization> organizations) {
            // Cache the tour organizations in the loader
            this.organizations = organizations;

            // Deliver the result to the registered listener
            super.deliverResult(organizations);
        }

        /** Loads all tour organizations for this loader */
        public List<TourOrganization> loadOrganizations() {
        	List<TourOrganization> organizations = this.organizations;
        	switch(loadMode) {
        	// Query tour organizations within coordinate bounds, without caching
        	case 1:
        		
        		organizations = TourOrganizationApi.getOrganizationsInBounds(primaryKey, latitude - latitudeSpan, latitude + latitudeSpan, longitude - longitudeSpan, longitude + longitudeSpan);
        		
        		break;
        	
        	// Search for tour organizations based on a name search term
        	case 2:
        		try {
        			// Get cached list of tour organizations for the search, if available
        			String name = primaryKey;
                	
                	// Try to load tour organizations from device
                	File cacheFile = null;
                	Object object = null;
                	if(contextRef != null) {
                		// The login guid and the search term name the file, as in
                		// "tourorgsearch_a_park.txt", so each search has its own cache entry.
                		cacheFile = new File(contextRef.get().getCacheDir(), "tourorgsearch_"+name+"_"+secondaryKey+".txt");
                    	object = (Object) ObjectFileCache.loadObject(contextRef.get(), R.string.cache_tour_organization_search_list, cacheFile);
                	}
                	
                	// Check results from device
                	if(object!=null && object instanceof List) {
                		// Anything that is not a List counts as a miss; element types are not
                		// checked.
                		organizations = (List<TourOrganization>) object;
                		Logger.debug("***> TourOrganizationLoader", "from cache");
                	}
                	else {
                		// Cleared so a list held from an earlier load never stands in for a cache
                		// miss.
                		organizations = null;
                	}
                	
                	// Get tour organizations list from API if no data was available on device
                	if(organizations==null) {
                		// Get tour organizations from API
                    	Logger.debug("***> TourOrganizationLoader", "from API");
                    	// Distances are computed only for a fresh API result; a cached list keeps
                    	// the distances saved with it, measured from the device location at that
                    	// time.
                    	organizations = TourOrganizationApi.searchOrganizations(name, secondaryKey);
                    	
                    	// Sort tour organizations by distance from user location
                    	if(organizations!=null && organizations.isEmpty()==false) {
                    		for(int index = 0 ; index < organizations.size() ; index++) {
                    			// The provider string only labels this Location object; only its
                    			// coordinates are set.
                    			Location orgLocation = new Location("proximity");
                    			orgLocation.setLatitude(organizations.get(index).getLatitude());
                    			orgLocation.setLongitude(organizations.get(index).getLongitude());
                    			
                    			// Distance from the device location
                    			double distance = this.location.distanceTo(orgLocation);
                    			
                    			// Math.round on a double returns a long, so 1234.6 metres is
                    			// stored as 1235.
                    			organizations.get(index).setDistanceTo(Math.round(distance));
                    		}
                    		// Sort the list of organizations
                    		Collections.sort(organizations, TourOrganization.Comparators.DISTANCE_TO);
                    	}
                    	
                    	// Save tour organizations to device
                    	if(cacheFile!=null && contextRef!=null) {
                    		ObjectFileCache.saveObject(contextRef.get(), cacheFile, organizations, R.string.cache_tour_organization_search_list);
                    	}
                	}
                } catch (Exception e) {
                    // Any exception ends this case, and the switch returns whatever organizations
                    // holds, possibly null.
                    e.printStackTrace();
                }
        		break;
        		
        	// List tour organizations within coordinate bounds, with caching
        	case 3:
        		try {
                	// Try to load tour organizations from device
                	File cacheFile = null;
                	Object object = null;
                	if(contextRef != null) {
                		// primaryKey, organizationKey and the latitude span name the file, as in
                		// "tourorg_a_o_0.45.txt", so each search radius has its own cached list.
                		cacheFile = new File(contextRef.get().getCacheDir(), "tourorg_"+primaryKey+"_"+organizationKey+"_"+latitudeSpan+".txt");
                    	object = (Object) ObjectFileCache.loadObject(contextRef.get(), R.string.cache_tour_organization_list, cacheFile);
                	}
                	
                	// Check results from device
                	if(object!=null && object instanceof List) {
                		organizations = (List<TourOrganization>) object;
                		Logger.debug("***> TourOrganizationLoader", "from cache");
                	}
                	else {
                		organizations = null;
                	}
                	
                	// Get tour organizations list from API if no data was available on device
                	if(organizations==null) {
                		// Get tour organizations from API
                    	Logger.debug("***> TourOrganizationLoader", "from API");
                    	// Each span is added to and subtracted from the centre; latitude 40.0 with
                    	// span 0.5 queries 39.5 to 40.5.
                    	organizations = TourOrganizationApi.getOrganizationsInBounds(primaryKey, latitude - latitudeSpan, latitude + latitudeSpan, longitude - longitudeSpan, longitude + longitudeSpan);
                    	
                    	// Sort tour organizations by distance from user location
                    	if(organizations!=null && organizations.isEmpty()==false) {
                    		for(int index = 0 ; index < organizations.size() ; index++) {
                    			Location orgLocation = new Location("proximity");
                    			orgLocation.setLatitude(organizations.get(index).getLatitude());
                    			orgLocation.setLongitude(organizations.get(index).getLongitude());
                    			
                    			// Confirm the organization location is valid
                    			if(LocationUtils.isValidLocation(orgLocation)==true) {
	                    			// Distance from the device location
	                    			double distance = this.location.distanceTo(orgLocation);
	                    			
	                    			organizations.get(index).setDistanceTo(Math.round(distance));
                    			}
                    			else {
                    				// Invalid locations get Long.MIN_VALUE instead of a measured
                    				// distance; their sort position depends on DISTANCE_TO.
                    				organizations.get(index).setDistanceTo(Long.MIN_VALUE);
                    			}
                    		}
                    		// Sort the list of organizations
                    		Collections.sort(organizations, TourOrganization.Comparators.DISTANCE_TO);
                    	}
                    	
                    	// Save tour organizations to device
                    	if(cacheFile!=null && contextRef!=null) {
                    		ObjectFileCache.saveObject(contextRef.get(), cacheFile, organizations, R.string.cache_tour_organization_list);
                    	}
                	}
                } catch (Exception e) {
                    // Any exception ends this case, and the switch returns whatever organizations
                    // holds, possibly null.
                    e.printStackTrace();
                }
        		break;
        	}
        	
            return organizations;
        }
	}
}
