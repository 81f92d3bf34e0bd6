/*
 * Three AsyncTaskLoaders fetch media through ContentQueries on a worker thread: one preview media
 * by guid, one media by guid with a trip flag, and the preview media list of a trip. Each keeps
 * its last result in a field. deliverResult funnels through setMedia, which stores the value and
 * passes it to the base class, so onStartLoading can hand it out again at once and only reload
 * when content changed or nothing is cached.
 */
package edu.evralix.android.apps.traveler.content.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;

import edu.evralix.android.apps.traveler.content.ContentQueries;
import edu.evralix.android.apps.traveler.objects.Media;

import java.util.List;

public class MediaLoaders {

  public static class SingleMediaLoader extends AsyncTaskLoader<Media> {
    
    private Media media;
    
    private ContentQueries provider;
    private String guid;

    public SingleMediaLoader(Context context, ContentQueries provider, String guid) {
        super(context);
        
        this.provider = provider;
        this.guid = guid;
    }

    /**
     * On each start a cached result goes out immediately. A reload follows only if a content
     * change was flagged or no result exists, so a null result is fetched again on every start.
     */
    @Override
    protected void onStartLoading() {
      if (media != null) {
        setMedia(media);
      }
      if (takeContentChanged() || media == null) {
        forceLoad();
      }
    }

    @Override
    public Media loadInBackground() {
      return loadMedia();
    }


    @Override
    public void deliverResult(Media data) {
      setMedia((Media) data);
    }

    /**
     * Public, so a caller can push a Media in directly; it then becomes the cached value that is
     * redelivered on the next start.
     */
    public void setMedia(Media media) {
      this.media = media;
      super.deliverResult(this.media);
    }
    
    /**
     * With a null or empty guid no query is made, and the cached value, possibly null, is returned
     * unchanged.
     */
    public Media loadMedia() {
      Media media = this.media;
      if (!TextUtils.isEmpty(this.guid)) {
        media = this.provider.getPreviewMedia(this.guid);
      }

      return media;
    }
  }

  public static class MediaFlagLoader extends AsyncTaskLoader<Media> {

    private Media media;

    private ContentQueries provider;
    private String guid;
    private boolean isTrip;

    public MediaFlagLoader(Context context, ContentQueries provider, String guid, boolean isTrip) {
        super(context);

        this.provider = provider;
        this.guid = guid;
        this.isTrip = isTrip;
    }

    @Override
    protected void onStartLoading() {
      if (media != null) {
        setMedia(media);
      }
      if (takeContentChanged() || media == null) {
        forceLoad();
      }
    }

    @Override
    public Media loadInBackground() {
      return loadMedia();
    }


    @Override
    public void deliverResult(Media data) {
      setMedia((Media) data);
    }

    public void setMedia(Media media) {
      this.media = media;
      super.deliverResult(this.media);
    }

    /**
     * Same empty-guid rule as the single loader; otherwise isTrip goes straight through to
     * getMedia.
     */
    public Media loadMedia() {
      Media media = this.media;
      if (!TextUtils.isEmpty(guid)) {
        media = provider.getMedia(guid, isTrip);
      }

      return media;
    }
  }
  
  public static class MediaListLoader extends AsyncTaskLoader<List<Media>> {
    
	private List<Media> media;
    
    private ContentQueries provider;
    private String tripGuid;

    public MediaListLoader(Context context, ContentQueries provider, String tripGuid) {
        super(context);
        
        this.provider = provider;
        this.tripGuid = tripGuid;
    }

    @Override
    protected void onStartLoading() {
      if (this.media != null) {
        setMedia(this.media);
      }
      if (takeContentChanged() || this.media == null) {
        forceLoad();
      }
    }

    @Override
    public List<Media> loadInBackground() {
      return loadMedia();
    }


    @Override
    public void deliverResult(List<Media> data) {
      setMedia((List<Media>) data);
    }

    public void setMedia(List<Media> media) {
      this.media = media;
      super.deliverResult(this.media);
    }
    
    /**
     * Unlike the other two loaders, this one queries on every load, even with a null or empty
     * tripGuid, and never falls back to the cached list.
     */
    public List<Media> loadMedia() {
      List<Media> media = this.provider.listPreviewMedia(this.tripGuid);
      
      return media;
    }
  }
}
