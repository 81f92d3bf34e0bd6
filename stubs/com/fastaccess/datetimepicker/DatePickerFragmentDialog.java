// Stand-in for RetainedDateTimePickers (com.fastaccess.datetimepicker, not served here): shows
// Android's DatePickerDialog, then, when built with time, its TimePickerDialog, and hands the result
// to the parent fragment or else the activity through DatePickerCallback / TimePickerCallback.
package com.fastaccess.datetimepicker;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.fastaccess.datetimepicker.callback.DatePickerCallback;
import com.fastaccess.datetimepicker.callback.TimePickerCallback;

import java.util.Calendar;

public class DatePickerFragmentDialog extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    public static DatePickerFragmentDialog newInstance(DateTimeBuilder builder) {
        DatePickerFragmentDialog dialog = new DatePickerFragmentDialog();
        dialog.setArguments((builder == null ? DateTimeBuilder.get() : builder).toBundle());
        return dialog;
    }

    private Bundle args() {
        return getArguments() == null ? new Bundle() : getArguments();
    }

    private Calendar selected() {
        Calendar calendar = Calendar.getInstance();
        long date = args().getLong(DateTimeBuilder.SELECTED_DATE, -1);
        if (date > 0) {
            calendar.setTimeInMillis(date);
        }
        return calendar;
    }

    /** The parent fragment when it takes the callback, otherwise the activity when it does. */
    private Object target(Class<?> callback) {
        if (callback.isInstance(getParentFragment())) {
            return getParentFragment();
        }
        return callback.isInstance(getActivity()) ? getActivity() : null;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar calendar = selected();
        return new DatePickerDialog(getActivity(), this, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        final Calendar calendar = selected();
        calendar.set(year, month, dayOfMonth);
        Bundle args = args();
        if (!args.getBoolean(DateTimeBuilder.WITH_TIME)) {
            Object target = target(DatePickerCallback.class);
            if (target != null) {
                ((DatePickerCallback) target).onDateSet(calendar.getTimeInMillis());
            }
            return;
        }
        Context context = getActivity();
        if (context == null) {
            return;
        }
        final Object target = target(TimePickerCallback.class);
        int hour = args.getInt(DateTimeBuilder.CURRENT_HOUR, -1);
        int minute = args.getInt(DateTimeBuilder.CURRENT_MINUTE, -1);
        new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hourOfDay, int minuteOfHour) {
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minuteOfHour);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                if (target != null) {
                    ((TimePickerCallback) target).onTimeSet((hourOfDay * 60L + minuteOfHour) * 60000L,
                            calendar.getTimeInMillis());
                }
            }
        }, hour >= 0 ? hour : calendar.get(Calendar.HOUR_OF_DAY),
                minute >= 0 ? minute : calendar.get(Calendar.MINUTE),
                args.getBoolean(DateTimeBuilder.IS_24_HOURS)).show();
    }
}
