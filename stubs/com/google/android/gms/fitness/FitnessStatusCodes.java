// Stand-in for Google Play services fitness (not served here): fitness status codes.
package com.google.android.gms.fitness;

public final class FitnessStatusCodes {

    public static final int SUCCESS_ALREADY_SUBSCRIBED = -5001;

    private FitnessStatusCodes() {
    }
}
