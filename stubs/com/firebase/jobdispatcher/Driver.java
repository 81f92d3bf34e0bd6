// Stand-in for Google Play services job dispatcher (Firebase JobDispatcher, not served here):
// what schedules jobs for a FirebaseJobDispatcher.
package com.firebase.jobdispatcher;

public interface Driver {

    int schedule(Job job);

    int cancel(String tag);

    int cancelAll();
}
