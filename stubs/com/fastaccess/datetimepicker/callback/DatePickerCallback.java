// Stand-in for RetainedDateTimePickers (com.fastaccess.datetimepicker, not served here): receives
// the date picked in a DatePickerFragmentDialog shown without time.
package com.fastaccess.datetimepicker.callback;

public interface DatePickerCallback {
    void onDateSet(long date);
}
