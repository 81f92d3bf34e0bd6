// Stand-in for Google Play services auth (not served here): a signed-in com.google account of the device;
// its id is derived from the account name, its display name is the name's local part.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

import java.nio.charset.Charset;
import java.util.UUID;

public class GoogleSignInAccount {

    private final String id;
    private final String email;
    private final String displayName;

    private GoogleSignInAccount(String id, String email, String displayName) {
        this.id = id;
        this.email = email;
        this.displayName = displayName;
    }

    static GoogleSignInAccount forAccountName(String name) {
        String id = UUID.nameUUIDFromBytes(("com.google:" + name).getBytes(Charset.forName("UTF-8"))).toString();
        int at = name.indexOf('@');
        return new GoogleSignInAccount(id, name, at > 0 ? name.substring(0, at) : name);
    }

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getPhotoUrl() {
        return null;
    }
}
