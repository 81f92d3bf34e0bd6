// Stand-in for RetainedDateTimePickers (com.fastaccess.datetimepicker, not served here): receives
// the time picked after the date when the picker was built with time.
package com.fastaccess.datetimepicker.callback;

public interface TimePickerCallback {
    /** timeOnly: milliseconds since midnight of the picked time; dateWithTime: the picked instant. */
    void onTimeSet(long timeOnly, long dateWithTime);
}
