// Stand-in for Google Play services Firebase Instance ID (not served here): an instance id and its token.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getId();

    String getToken();
}
