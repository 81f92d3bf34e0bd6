package edu.evralix.android.apps.traveler.maps;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.text.TextUtils;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.objects.Media;
import edu.evralix.android.apps.traveler.objects.MediaToTripPerson;
import edu.evralix.android.apps.traveler.objects.Place;
import edu.evralix.android.apps.traveler.objects.SimpleGeofence;
import edu.evralix.android.apps.traveler.objects.TripStatistics;
import edu.evralix.android.apps.traveler.util.AppConstants.ResourceType;
import edu.evralix.android.apps.traveler.util.FormatUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The map overlay of a path: it collects the path's points in segments (a lost fix starts a new
 * segment), keeps their bounds, and keeps the media, places and geofences shown beside the path.
 * drawLocation and clearLocation only collect (they may run off the main thread); drawPaths,
 * drawMarkers and the draw... methods put polylines, markers and circles on the map.
 * Marker snippets are fields joined by "_|": {@code media_|<mediaGuid>_|<path>_|<entered date>_|
 * <placename>_|<title>_|} and {@code place_|<placeId>_|<name>_|<address>_|}.
 */
public class GeoBoundsTracker {

	private static final String SEP = "_|";
	private static final int PATH_COLOR = Color.BLUE;
	private static final float PATH_WIDTH = 6f;
	private static final int GEOFENCE_STROKE = 0xC03F51B5;
	private static final int GEOFENCE_FILL = 0x303F51B5;

	private final Context context;
	private final List<List<LatLng>> segments = new ArrayList<>();
	private boolean newSegment = true;
	private LatLngBounds.Builder boundsBuilder;
	private boolean trackingEnabled;

	private final Map<String, MediaToTripPerson> media = new LinkedHashMap<>();
	private final Map<String, Place> places = new LinkedHashMap<>();
	private final Map<String, SimpleGeofence> geofences = new LinkedHashMap<>();

	private GoogleMap map;
	private final List<Polyline> pathLines = new ArrayList<>();
	private final List<Marker> pathMarkers = new ArrayList<>();
	private final Map<String, Marker> mediaMarkers = new LinkedHashMap<>();
	private final Map<String, Marker> placeMarkers = new LinkedHashMap<>();
	private final Map<String, Circle> geofenceCircles = new LinkedHashMap<>();

	public GeoBoundsTracker(Context context) {
		this.context = (context == null) ? null : context.getApplicationContext();
	}

	/** Adds a point to the current segment and to the bounds. */
	public synchronized void drawLocation(Location location) {
		if (location == null) return;
		LatLng point = new LatLng(location.getLatitude(), location.getLongitude());
		if (newSegment || segments.isEmpty()) {
			segments.add(new ArrayList<LatLng>());
			newSegment = false;
		}
		segments.get(segments.size() - 1).add(point);
		if (boundsBuilder == null) boundsBuilder = LatLngBounds.builder();
		boundsBuilder.include(point);
	}

	/** Ends the current segment: the next point starts a new line, so a gap is not bridged. */
	public synchronized void clearLocation() {
		newSegment = true;
	}

	/** Bounds of every point given to drawLocation, or null before the first. */
	public synchronized LatLngBounds getBounds() {
		return (boundsBuilder == null) ? null : boundsBuilder.build();
	}

	/** When true an end marker is drawn at the latest point of the path. */
	public synchronized void setTrackingEnabled(boolean enabled) {
		trackingEnabled = enabled;
	}

	/**
	 * Draws the path on the map. With reload (or on a new map) everything of this overlay is
	 * removed and drawn again, the lines going into {@code polylines} (whose old lines are removed
	 * first), and true is returned; otherwise the lines in {@code polylines} are brought up to the
	 * collected points and false is returned.
	 */
	public synchronized boolean drawPaths(GoogleMap googleMap, ArrayList<Polyline> polylines,
			TripStatistics stats, boolean reload) {
		if (googleMap == null) return false;
		// Lines removed by clear() while the caller still holds them also force a rebuild.
		boolean rebuild = reload || googleMap != map || !pathLines.containsAll(polylines);
		map = googleMap;
		if (rebuild) {
			removeMapObjects();
			for (Polyline line : polylines) line.remove();
			polylines.clear();
		}
		for (int i = 0; i < segments.size(); i++) {
			List<LatLng> points = new ArrayList<>(segments.get(i));
			if (i < polylines.size()) {
				polylines.get(i).setPoints(points);
			} else {
				Polyline line = map.addPolyline(new PolylineOptions().addAll(points)
						.width(PATH_WIDTH).color(PATH_COLOR));
				polylines.add(line);
				pathLines.add(line);
			}
		}
		drawPathMarkers(stats);
		if (rebuild) drawAllMarkers();
		return rebuild;
	}

	/** Draws the media, places and geofences (not the path) on the map, anew. */
	public synchronized void drawMarkers(GoogleMap googleMap) {
		if (googleMap == null) return;
		if (googleMap != map) {
			removeMapObjects();
			map = googleMap;
		}
		drawAllMarkers();
	}

	/** Draws the media, places and geofences again on the map last drawn on. */
	public synchronized void refreshAll() {
		if (map != null) drawAllMarkers();
	}

	public synchronized void drawMedia(MediaToTripPerson item) {
		if (item == null || item.media == null || TextUtils.isEmpty(item.media.getMediaGuid())) return;
		media.put(item.media.getMediaGuid(), item);
		addMediaMarker(item);
	}

	public synchronized void drawPlace(Place place) {
		if (place == null || TextUtils.isEmpty(place.getPlaceId())) return;
		places.put(place.getPlaceId(), place);
		addPlaceMarker(place);
	}

	public synchronized void drawGeofence(SimpleGeofence geofence) {
		if (geofence == null) return;
		geofences.put(geofenceKey(geofence), geofence);
		addGeofenceCircle(geofence);
	}

	public synchronized void clearPlaces() {
		places.clear();
		for (Marker marker : placeMarkers.values()) marker.remove();
		placeMarkers.clear();
	}

	public synchronized void clearGeofences() {
		geofences.clear();
		for (Circle circle : geofenceCircles.values()) circle.remove();
		geofenceCircles.clear();
	}

	/** Forgets the points, bounds, media, places and geofences and removes what it drew. */
	public synchronized void clear() {
		segments.clear();
		newSegment = true;
		boundsBuilder = null;
		media.clear();
		places.clear();
		geofences.clear();
		removeMapObjects();
	}

	private void removeMapObjects() {
		for (Polyline line : pathLines) line.remove();
		pathLines.clear();
		for (Marker marker : pathMarkers) marker.remove();
		pathMarkers.clear();
		for (Marker marker : mediaMarkers.values()) marker.remove();
		mediaMarkers.clear();
		for (Marker marker : placeMarkers.values()) marker.remove();
		placeMarkers.clear();
		for (Circle circle : geofenceCircles.values()) circle.remove();
		geofenceCircles.clear();
	}

	private void drawAllMarkers() {
		for (MediaToTripPerson item : media.values()) addMediaMarker(item);
		for (Place place : places.values()) addPlaceMarker(place);
		for (SimpleGeofence geofence : geofences.values()) addGeofenceCircle(geofence);
	}

	/** Start marker at the first point; with tracking enabled, an end marker at the latest. */
	private void drawPathMarkers(TripStatistics stats) {
		for (Marker marker : pathMarkers) marker.remove();
		pathMarkers.clear();
		LatLng first = null, last = null;
		for (List<LatLng> segment : segments) {
			if (segment.isEmpty()) continue;
			if (first == null) first = segment.get(0);
			last = segment.get(segment.size() - 1);
		}
		if (first == null) return;
		pathMarkers.add(map.addMarker(pathMarker(first, R.drawable.ic_marker_start, null)));
		if (trackingEnabled) {
			String title = (stats == null || context == null) ? null
					: FormatUtils.formatTotalDistance(context, stats.getTotalDistance());
			pathMarkers.add(map.addMarker(pathMarker(last, R.drawable.ic_marker_end, title)));
		}
	}

	private static MarkerOptions pathMarker(LatLng position, int icon, String title) {
		return new MarkerOptions().position(position).anchor(0.5208333f, 0.9375f).draggable(false)
				.visible(true).title(title).icon(BitmapDescriptorFactory.fromResource(icon));
	}

	private void addMediaMarker(MediaToTripPerson item) {
		if (map == null) return;
		Media m = item.media;
		Marker old = mediaMarkers.remove(m.getMediaGuid());
		if (old != null) old.remove();
		if (m.getDeleted() || (m.getLatitude() == 0d && m.getLongitude() == 0d)) return;
		String snippet = "media" + SEP + m.getMediaGuid() + SEP + text(m.getPath()) + SEP
				+ m.getEnteredDate() + SEP + text(m.getPlacename()) + SEP + text(m.getMediaTitle()) + SEP;
		mediaMarkers.put(m.getMediaGuid(), map.addMarker(new MarkerOptions()
				.position(new LatLng(m.getLatitude(), m.getLongitude()))
				.anchor(0.27083334f, 0.8958333f)
				.draggable(item.getTypeId() == ResourceType.OWNER.getValue())
				.visible(true)
				.title(m.getMediaTitle())
				.snippet(snippet)
				.icon(BitmapDescriptorFactory.fromResource(mediaIcon(m.getMediaTypeId())))));
	}

	private void addPlaceMarker(Place place) {
		if (map == null) return;
		Marker old = placeMarkers.remove(place.getPlaceId());
		if (old != null) old.remove();
		String snippet = "place" + SEP + place.getPlaceId() + SEP + text(place.getName()) + SEP
				+ text(place.getAddress()) + SEP;
		placeMarkers.put(place.getPlaceId(), map.addMarker(new MarkerOptions()
				.position(new LatLng(place.getLatitude(), place.getLongitude()))
				.anchor(0.27083334f, 0.8958333f)
				.draggable(false)
				.visible(true)
				.title(place.getName())
				.snippet(snippet)
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_empty))));
	}

	private void addGeofenceCircle(SimpleGeofence geofence) {
		if (map == null) return;
		String key = geofenceKey(geofence);
		Circle old = geofenceCircles.remove(key);
		if (old != null) old.remove();
		if (geofence.getDeleted()) return;
		geofenceCircles.put(key, map.addCircle(new CircleOptions()
				.center(new LatLng(geofence.getLatitude(), geofence.getLongitude()))
				.radius(geofence.getRadius())
				.strokeWidth(2f)
				.strokeColor(GEOFENCE_STROKE)
				.fillColor(GEOFENCE_FILL)));
	}

	private static String geofenceKey(SimpleGeofence geofence) {
		return TextUtils.isEmpty(geofence.getSimpleGeofenceGuid())
				? "id:" + geofence.getId() : geofence.getSimpleGeofenceGuid();
	}

	private static int mediaIcon(long typeId) {
		if (typeId == ResourceType.AUDIO.getValue()) return R.drawable.ic_marker_audio;
		if (typeId == ResourceType.MAP_MARKER.getValue()) return R.drawable.ic_marker_marker;
		if (typeId == ResourceType.PHOTO.getValue()) return R.drawable.ic_marker_photo;
		if (typeId == ResourceType.SKETCH.getValue()) return R.drawable.ic_marker_sketch;
		if (typeId == ResourceType.TEXT_NOTE.getValue()) return R.drawable.ic_marker_note;
		if (typeId == ResourceType.VIDEO.getValue()) return R.drawable.ic_marker_video;
		return R.drawable.ic_marker_empty;
	}

	/** Snippet fields must not contain the separator; null becomes empty. */
	private static String text(String value) {
		return (value == null) ? "" : value.replace(SEP, " ");
	}
}
