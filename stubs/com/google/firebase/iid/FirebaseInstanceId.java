// Stand-in for Google Play services Firebase Instance ID (not served here): an id and token made once
// (random UUIDs) and kept in SharedPreferences; when they are made, the app's FirebaseInstanceIdService
// is started with com.google.firebase.INSTANCE_ID_EVENT.
package com.google.firebase.iid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

/**
 * Unlike Firebase, whose getToken may give null until a server token arrives, this stub makes the
 * id and token locally as random UUIDs on first use and keeps them in SharedPreferences without
 * refreshing them.
 */
public class FirebaseInstanceId {

    static final String ACTION_INSTANCE_ID_EVENT = "com.google.firebase.INSTANCE_ID_EVENT";
    private static final String PREFS = "com.google.android.gms.appid";

    private static FirebaseInstanceId instance;

    private final Context context;

    private FirebaseInstanceId(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) instance = new FirebaseInstanceId(FirebaseApp.getInstance().getApplicationContext());
        return instance;
    }

    public String getToken() {
        return ensure().getString("token", null);
    }

    public Task<InstanceIdResult> getInstanceId() {
        SharedPreferences prefs = ensure();
        final String id = prefs.getString("id", null);
        final String token = prefs.getString("token", null);
        return Tasks.<InstanceIdResult>forResult(new InstanceIdResult() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public String getToken() {
                return token;
            }
        });
    }

    private synchronized SharedPreferences ensure() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs.getString("token", null) == null) {
            prefs.edit().putString("id", UUID.randomUUID().toString())
                    .putString("token", UUID.randomUUID().toString()).commit();
            try {
                context.startService(new Intent(ACTION_INSTANCE_ID_EVENT).setPackage(context.getPackageName()));
            } catch (RuntimeException e) {
                Log.w("FirebaseInstanceId", "token refresh not delivered: " + e);
            }
        }
        return prefs;
    }
}
