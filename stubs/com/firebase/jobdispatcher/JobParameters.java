// Stand-in for Google Play services job dispatcher (Firebase JobDispatcher, not served here):
// what a JobService is told about the job it runs.
package com.firebase.jobdispatcher;

import android.os.Bundle;

public interface JobParameters {

    String getTag();

    Bundle getExtras();
}
