// Stand-in for Google Play services fitness (not served here): activity names.
package com.google.android.gms.fitness;

public final class FitnessActivities {

    public static final String BIKING = "biking";
    public static final String ON_FOOT = "on_foot";

    private FitnessActivities() {
    }
}
