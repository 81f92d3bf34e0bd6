/*
 * Static, independent helpers that turn raw values into display or markup strings: CDATA sections,
 * a scaled distance from a resource template, an HTML font tag, a person's name, a US-grouped
 * number and an activity label. The methods that take a Context read string resources from it.
 */
package edu.evralix.android.apps.traveler.util;

import android.content.Context;
import android.text.TextUtils;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.objects.Person;

import java.text.NumberFormat;
import java.util.Locale;

public class FormatUtils {
    /**
     * Each "]]>" inside the input is split across two CDATA sections so it cannot end the section
     * early, e.g. "a]]>b" becomes "<![CDATA[a]]]]><![CDATA[>b]]>". Null or empty input gives an
     * empty section.
     */
    public static String wrapInCdata(String input) {
        if (!TextUtils.isEmpty(input)) {
            // Replace cdata end block with escaped cdata pattern
            return "<![CDATA[" + input.replaceAll("]]>", "]]]]><![CDATA[>") + "]]>";
        } else {
            return "<![CDATA[]]>";
        }
    }

    public static String formatTotalDistance(Context context, double value) {
        // The input is scaled by 0.001, and the template gets that value times 0.621371192 first
        // and the scaled value second; for 5000 the arguments are about 3.107 and 5.0.
        value = value * 0.001;

        String distance = context.getString(R.string.content_value_total_distance_no_label,
                (value * 0.621371192),
                value);

        return distance;
    }

    public static String wrapWithColor(String input, String color) {
        StringBuilder html = new StringBuilder();

        html.append("<font [color]>".replace("[color]", "color=\"" + color + "\""));
        html.append(input);
        html.append("</font>");

        return html.toString();
    }

    public static String formatPersonName(Person person, boolean lastFirst, boolean addEmail) {
        String name;

        if (person == null) {
            return "";
        }

        // A non-empty display name is used as is; otherwise the trimmed names are joined as "Last,
        // First" or "First Last". The email is added in parentheses only when addEmail is set and
        // the trimmed email is non-empty.
        if (TextUtils.isEmpty(person.getDisplayName())) {
            if (lastFirst) {
                name = person.getLastName().trim() + ", " + person.getFirstName().trim();
            } else {
                name = person.getFirstName().trim() + " " + person.getLastName().trim();
            }

        } else {
            name = person.getDisplayName();
        }

        if (!TextUtils.isEmpty(person.getEmailAddress().trim()) && addEmail) {
            name += " (" + person.getEmailAddress().trim() + ")";
        }

        return name;
    }

    public static String formatNumber(long value) {
        // Uses US grouping whatever the device locale, e.g. 1234567 gives "1,234,567".
        return NumberFormat.getNumberInstance(Locale.US).format(value);
    }

    public static String getActivityName(Context context, int value) {
        // Only the codes 0, 1, 3, 4, 7 and 8 have labels; any other code returns an empty string.
        switch (value) {
            case 0:
                return context.getString(R.string.content_activity_vehicle);
            case 1:
                return context.getString(R.string.content_activity_bicycle);
            case 7:
                return context.getString(R.string.content_activity_walking);
            case 8:
                return context.getString(R.string.content_activity_running);
            case 3:
                return context.getString(R.string.content_activity_standing_still);
            case 4:
                return context.getString(R.string.content_activity_unknown);
            default:
                return "";
        }
    }
}
