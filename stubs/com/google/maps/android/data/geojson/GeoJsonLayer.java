// Stand-in for Google Play services maps utilities (android-maps-utils GeoJSON, not served here): parses
// the GeoJSON it is given (org.json) and adds its features to the map: points as markers, line strings and
// polygon rings as polylines (default style: black, 10 px).
package com.google.maps.android.data.geojson;

import android.graphics.Color;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class GeoJsonLayer {

    private final GoogleMap map;
    private final List<LatLng> points = new ArrayList<>();
    private final List<List<LatLng>> lines = new ArrayList<>();
    private final List<Object> added = new ArrayList<>();

    public GeoJsonLayer(GoogleMap map, JSONObject geoJsonFile) {
        if (geoJsonFile == null) throw new IllegalArgumentException("GeoJSON file cannot be null");
        this.map = map;
        try {
            readObject(geoJsonFile);
        } catch (JSONException e) {
            throw new IllegalArgumentException("GeoJSON could not be parsed: " + e.getMessage(), e);
        }
    }

    public void addLayerToMap() {
        if (!added.isEmpty()) return;
        for (LatLng point : points) {
            Marker marker = map.addMarker(new MarkerOptions().position(point));
            added.add(marker);
        }
        for (List<LatLng> line : lines) {
            Polyline polyline = map.addPolyline(new PolylineOptions().addAll(line).color(Color.BLACK).width(10f));
            added.add(polyline);
        }
    }

    private void readObject(JSONObject object) throws JSONException {
        String type = object.getString("type");
        switch (type) {
            case "FeatureCollection": {
                JSONArray features = object.getJSONArray("features");
                for (int i = 0; i < features.length(); i++) readObject(features.getJSONObject(i));
                break;
            }
            case "Feature":
                if (!object.isNull("geometry")) readObject(object.getJSONObject("geometry"));
                break;
            case "GeometryCollection": {
                JSONArray geometries = object.getJSONArray("geometries");
                for (int i = 0; i < geometries.length(); i++) readObject(geometries.getJSONObject(i));
                break;
            }
            default:
                readGeometry(type, object.getJSONArray("coordinates"));
        }
    }

    private void readGeometry(String type, JSONArray coordinates) throws JSONException {
        switch (type) {
            case "Point":
                points.add(position(coordinates));
                break;
            case "MultiPoint":
                points.addAll(positions(coordinates));
                break;
            case "LineString":
                lines.add(positions(coordinates));
                break;
            case "MultiLineString":
            case "Polygon":
                for (int i = 0; i < coordinates.length(); i++) lines.add(positions(coordinates.getJSONArray(i)));
                break;
            case "MultiPolygon":
                for (int i = 0; i < coordinates.length(); i++) readGeometry("Polygon", coordinates.getJSONArray(i));
                break;
            default:
                throw new JSONException("unknown GeoJSON type " + type);
        }
    }

    private static List<LatLng> positions(JSONArray array) throws JSONException {
        List<LatLng> result = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) result.add(position(array.getJSONArray(i)));
        return result;
    }

    private static LatLng position(JSONArray position) throws JSONException {
        return new LatLng(position.getDouble(1), position.getDouble(0));
    }
}
