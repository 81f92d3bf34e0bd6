// Stand-in for the timezonepicker library module (not served here; written from its callers): the
// zone picked in a TimeZonePickerDialog.
package com.thetravelerapp.library.timezonepicker;

public class TimeZoneInfo {
    public final String timeZoneId;
    public final String displayName;

    public TimeZoneInfo(String timeZoneId, String displayName) {
        this.timeZoneId = timeZoneId;
        this.displayName = displayName;
    }
}
