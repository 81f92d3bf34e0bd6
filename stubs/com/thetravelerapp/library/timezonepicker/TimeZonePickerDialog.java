// Stand-in for the timezonepicker library module (not served here; written from its callers): a
// platform DialogFragment listing the device's time zones by their offset at the event time
// (argument "bundle_event_start_time"), the zone "bundle_event_time_zone" checked; a pick goes to
// the OnTimeZoneSetListener.
package com.thetravelerapp.library.timezonepicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class TimeZonePickerDialog extends DialogFragment {
    private static final String BUNDLE_START_TIME_MILLIS = "bundle_event_start_time";
    private static final String BUNDLE_TIME_ZONE = "bundle_event_time_zone";

    public interface OnTimeZoneSetListener {
        void onTimeZoneSet(TimeZoneInfo timeZone);
    }

    private OnTimeZoneSetListener listener;

    public void setOnTimeZoneSetListener(OnTimeZoneSetListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments() == null ? new Bundle() : getArguments();
        final long time = args.getLong(BUNDLE_START_TIME_MILLIS, System.currentTimeMillis());
        String current = args.getString(BUNDLE_TIME_ZONE);
        final List<TimeZone> zones = new ArrayList<>();
        for (String id : TimeZone.getAvailableIDs()) {
            zones.add(TimeZone.getTimeZone(id));
        }
        Collections.sort(zones, new Comparator<TimeZone>() {
            @Override
            public int compare(TimeZone a, TimeZone b) {
                int byOffset = Integer.compare(a.getOffset(time), b.getOffset(time));
                return byOffset != 0 ? byOffset : a.getID().compareTo(b.getID());
            }
        });
        final List<TimeZoneInfo> infos = new ArrayList<>();
        String[] labels = new String[zones.size()];
        int checked = -1;
        for (int i = 0; i < zones.size(); i++) {
            TimeZone zone = zones.get(i);
            String name = zone.getDisplayName(zone.inDaylightTime(new java.util.Date(time)), TimeZone.LONG,
                    Locale.getDefault());
            infos.add(new TimeZoneInfo(zone.getID(), name));
            int minutes = zone.getOffset(time) / 60000;
            labels[i] = String.format(Locale.US, "GMT%s%d:%02d  %s (%s)", minutes < 0 ? "-" : "+",
                    Math.abs(minutes) / 60, Math.abs(minutes) % 60, name, zone.getID());
            if (zone.getID().equals(current)) {
                checked = i;
            }
        }
        return new AlertDialog.Builder(getActivity())
                .setSingleChoiceItems(labels, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onTimeZoneSet(infos.get(which));
                        }
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
