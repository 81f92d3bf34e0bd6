// Stand-in for Google Play services maps (not served here): the map's UI switches, kept as set (the
// stand-in map draws no controls).
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean myLocationButtonEnabled = true;
    private boolean zoomControlsEnabled;
    private boolean mapToolbarEnabled = true;
    private boolean indoorLevelPickerEnabled = true;

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }

    public void setIndoorLevelPickerEnabled(boolean enabled) {
        indoorLevelPickerEnabled = enabled;
    }

    @Override
    public String toString() {
        return "UiSettings{myLocationButton=" + myLocationButtonEnabled + ", zoomControls=" + zoomControlsEnabled
                + ", mapToolbar=" + mapToolbarEnabled + ", indoorLevelPicker=" + indoorLevelPickerEnabled + "}";
    }
}
