// Stand-in for RetainedDateTimePickers (com.fastaccess.datetimepicker, not served here): the
// settings a DatePickerFragmentDialog is opened with.
package com.fastaccess.datetimepicker;

import android.os.Bundle;

public class DateTimeBuilder {
    static final String WITH_TIME = "withTime";
    static final String IS_24_HOURS = "is24Hours";
    static final String SELECTED_DATE = "selectedDate";
    static final String CURRENT_HOUR = "currentHour";
    static final String CURRENT_MINUTE = "currentMinute";

    private boolean withTime;
    private boolean is24Hours;
    private long selectedDate = -1;
    private int currentHour = -1;
    private int currentMinute = -1;

    public static DateTimeBuilder get() {
        return new DateTimeBuilder();
    }

    /** After the date, also asks for a time (the library spells it this way). */
    public DateTimeBuilder witTime(boolean withTime) {
        this.withTime = withTime;
        return this;
    }

    public DateTimeBuilder with24Hours(boolean is24Hours) {
        this.is24Hours = is24Hours;
        return this;
    }

    public DateTimeBuilder withSelectedDate(long selectedDate) {
        this.selectedDate = selectedDate;
        return this;
    }

    public DateTimeBuilder withCurrentHour(int currentHour) {
        this.currentHour = currentHour;
        return this;
    }

    public DateTimeBuilder withCurrentMinute(int currentMinute) {
        this.currentMinute = currentMinute;
        return this;
    }

    Bundle toBundle() {
        Bundle args = new Bundle();
        args.putBoolean(WITH_TIME, withTime);
        args.putBoolean(IS_24_HOURS, is24Hours);
        args.putLong(SELECTED_DATE, selectedDate);
        args.putInt(CURRENT_HOUR, currentHour);
        args.putInt(CURRENT_MINUTE, currentMinute);
        return args;
    }
}
