/*
 * Serves search suggestions: an empty query returns the recent-query suggestions kept by the
 * superclass, while a non-empty query runs a full-text prefix search on the app's search table.
 * Each matching row becomes a row of the suggestion columns, with a title, a subtitle and an icon
 * chosen from the row's resource type, plus a query string that encodes the item's guid and type.
 * Any other URI is passed to the superclass unchanged.
 */
package edu.evralix.android.apps.traveler.content;

import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.SearchRecentSuggestionsProvider;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.content.contract.SearchColumns;
import edu.evralix.android.apps.traveler.objects.Search;
import edu.evralix.android.apps.traveler.util.AppConstants;

public class SearchRecentProvider extends SearchRecentSuggestionsProvider {
    
    /** The uri matcher. */
    private UriMatcher uriMatcher;

    /**
     * Instantiates a new search recent provider.
     *
     * @see android.content.SearchRecentSuggestionsProvider#SearchRecentSuggestionsProvider()
     */
    public SearchRecentProvider() {
        // Only the suggestion-query path under this provider's authority maps to code 5; every
        // other URI gives NO_MATCH and reaches the default branch of query.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("edu.evralix.android.apps.traveler.SearchRecentProvider",
                SearchManager.SUGGEST_URI_PATH_QUERY,
                5);
        // Configures the superclass with the same authority, which lets super.query serve the
        // stored recent queries.
        setupSuggestions("edu.evralix.android.apps.traveler.SearchRecentProvider", 1);
    }
    
    /* (non-Javadoc)
     * @see android.content.SearchRecentSuggestionsProvider#query(android.net.Uri, java.lang.String[], java.lang.String, java.lang.String[], java.lang.String)
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (uriMatcher.match(uri)) {
        case 5:
            // A null, empty or whitespace-only first argument means the user has typed nothing
            // searchable, so stored recent queries are shown instead of a search.
            if (selectionArgs == null || selectionArgs.length == 0 || selectionArgs[0].trim().length() == 0) {
                return super.query(uri, projection, selection, selectionArgs, sortOrder);
            } else {
                ContentResolver resolver = getContext().getContentResolver();
                Cursor results = null;
                MatrixCursor globalSearchCursor = 
                        new MatrixCursor(new String[] { "_id", 
                                SearchManager.SUGGEST_COLUMN_TEXT_1, 
                                SearchManager.SUGGEST_COLUMN_QUERY, 
                                SearchManager.SUGGEST_COLUMN_TEXT_2, 
                                SearchManager.SUGGEST_COLUMN_ICON_1 });
                try {
                    String searchTerm = selectionArgs[0];
                    // The trailing asterisk makes the full-text MATCH a prefix search, so typing
                    // "bri" also finds "bridge".
                    String[] whereArgs = {searchTerm + "*"};
                    String searchWhere = "search MATCH ?";
                    String[] searchProjection = new String[] {"search_guid", 
                                                              "search_name", 
                                                              "search_type_id"};
                    // Results are ordered by the search table's own order column and then by type
                    // id.
                    String sortPath = "search.search_order_by";
                    String sortPathType = "search.search_type_id";
                    
                    results = resolver.query(
                            SearchColumns.contentUri, 
                            searchProjection, 
                            searchWhere, 
                            whereArgs, 
                            sortPath+","+sortPathType);
                    
                    // When the query returns null or no rows, the loop is skipped and an empty
                    // cursor with the column layout is returned.
                    if (results != null && results.moveToFirst()) {
                        do {
                            // getColumnIndex returns -1 for a missing column; such fields are
                            // simply left unset on the Search object.
                            int guidColumn = results.getColumnIndex("search_guid");
                            int nameColumn = results.getColumnIndex("search_name");
                            int typeIdColumn = results.getColumnIndex("search_type_id");
                            
                            Search searchResult = new Search();
                            if (guidColumn > -1) {
                                searchResult.setGuid(results.getString(guidColumn));
                            }
                            if (nameColumn > -1) {
                                searchResult.setName(results.getString(nameColumn));
                            }
                            if (typeIdColumn > -1) {
                                searchResult.setTypeId(results.getLong(typeIdColumn));
                            }
                            // The photo icon and subtitle are the defaults, kept for any type id
                            // that matches none of the branches below.
                            Uri iconUri = Uri.parse("android.resource://"+getContext().getPackageName()+"/drawable/ic_search_suggestion_photo");
                            String subtitle = getContext().getString(R.string.content_search_photo);
                            if (searchResult.getTypeId() == AppConstants.ResourceType.AUDIO.getValue()) {
                                iconUri = Uri.parse("android.resource://"+getContext().getPackageName()+"/drawable/ic_search_suggestion_audio");
                                subtitle = getContext().getString(R.string.content_search_audio_clip);
                            } else if (searchResult.getTypeId() == AppConstants.ResourceType.MAP_MARKER.getValue()) {
                                iconUri = Uri.parse("android.resource://"+getContext().getPackageName()+"/drawable/ic_search_suggestion_marker");
                                subtitle = getContext().getString(R.string.content_search_marker);
                            } else if (searchResult.getTypeId() == AppConstants.ResourceType.SKETCH.getValue()) {
                                iconUri = Uri.parse("android.resource://"+getContext().getPackageName()+"/drawable/ic_search_suggestion_sketch");
                                subtitle = getContext().getString(R.string.content_search_sketch);
                            } else if (searchResult.getTypeId() == AppConstants.ResourceType.TEXT_NOTE.getValue()) {
                                iconUri = Uri.parse("android.resource://"+getContext().getPackageName()+"/drawable/ic_search_suggestion_note");
                                subtitle = getContext().getString(R.string.content_search_note);
                            } else if (searchResult.getTypeId() == AppConstants.ResourceType.VIDEO.getValue()) {
                                iconUri = Uri.parse("android.resource://"+getContext().getPackageName()+"/drawable/ic_search_suggestion_video");
                                subtitle = getContext().getString(R.string.content_search_video);
                            } else if (searchResult.getTypeId() == AppConstants.ResourceType.TRACK.getValue()) {
                                iconUri = Uri.parse("android.resource://"+getContext().getPackageName()+"/drawable/ic_search_suggestion_path");
                                subtitle = getContext().getString(R.string.content_search_path);
                            } else if (searchResult.getTypeId() == AppConstants.ResourceType.TRIP.getValue()) {
                                iconUri = Uri.parse("android.resource://"+getContext().getPackageName()+"/drawable/ic_search_suggestion_trip");
                                subtitle = getContext().getString(R.string.content_search_trip);
                            }
                            
                            // The row id comes from the cursor's current size, so rows are
                            // numbered 0, 1, 2 in insertion order.
                            globalSearchCursor.addRow(new Object[]{
                                    globalSearchCursor.getCount(),
                                    searchResult.getName(),
                                    "guid:" + searchResult.getGuid() + "|" + searchResult.getTypeId(),
                                    subtitle,
                                    iconUri
                            });
                        } while (results.moveToNext());
                    }
                    
                } catch (Exception ex) {
                    // A failure partway through is only logged, so the rows already added are
                    // still returned.
                    ex.printStackTrace();
                } finally {
                    // The source cursor is closed in every case; only the MatrixCursor leaves this
                    // method.
                    if (results != null) {
                        results.close();
                    }
                }
                return globalSearchCursor;
            }
        // URIs other than the suggestion path go to the superclass as they are.
        default:
            return super.query(uri, projection, selection, selectionArgs, sortOrder);
        }
    }
}
