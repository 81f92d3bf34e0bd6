// Stand-in for Google Play services base (not served here): a client that connects at once (callbacks
// on the main looper); an account name must be a com.google account of the device's AccountManager, and
// the user's consent to each scope asked for is that account's auth token "oauth2:<scope>": without it
// the connection fails with SIGN_IN_REQUIRED and a resolution (the consent screen, an intent no app here
// answers).
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * No service is contacted: connecting only looks up the account and its cached tokens, so
 * onConnectionSuspended is never called and the added APIs play no part.
 */
public class GoogleApiClient {

    public interface ConnectionCallbacks {
        int CAUSE_SERVICE_DISCONNECTED = 1;
        int CAUSE_NETWORK_LOST = 2;

        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();
        private final List<Api<?>> apis = new ArrayList<>();
        private final List<Scope> scopes = new ArrayList<>();
        private String accountName;
        private FragmentActivity managingActivity;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Unlike Play services, an auto-managed client here never starts a failure's resolution
         * itself. Every failure only reaches the listeners.
         */
        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
            managingActivity = activity;
            if (listener != null) failedListeners.add(listener);
            return this;
        }

        public Builder addApi(Api<? extends Api.ApiOptions.NotRequiredOptions> api) {
            apis.add(api);
            return this;
        }

        /**
         * The options are dropped, and the APIs in the list are never read afterwards.
         */
        public <O extends Api.ApiOptions.HasOptions> Builder addApi(Api<O> api, O options) {
            apis.add(api);
            return this;
        }

        public Builder addScope(Scope scope) {
            scopes.add(scope);
            return this;
        }

        public Builder setAccountName(String accountName) {
            this.accountName = accountName;
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks.add(listener);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            GoogleApiClient client = new GoogleApiClient(this);
            if (managingActivity != null) client.manage(managingActivity);
            return client;
        }
    }

    private static final int DISCONNECTED = 0;
    private static final int CONNECTING = 1;
    private static final int CONNECTED = 2;

    private final Context context;
    private final String accountName;
    private final List<ConnectionCallbacks> callbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private final List<Scope> scopes;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int state = DISCONNECTED;

    private GoogleApiClient(Builder builder) {
        context = builder.context.getApplicationContext() != null
                ? builder.context.getApplicationContext() : builder.context;
        accountName = builder.accountName;
        callbacks = new ArrayList<>(builder.callbacks);
        failedListeners = new ArrayList<>(builder.failedListeners);
        scopes = new ArrayList<>(builder.scopes);
    }

    public Context getContext() {
        return context;
    }

    public void connect() {
        if (state != DISCONNECTED) return;
        state = CONNECTING;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (state != CONNECTING) return;
                ConnectionResult result = checkAccount();
                if (result.isSuccess()) {
                    state = CONNECTED;
                    for (ConnectionCallbacks callback : callbacks) callback.onConnected(null);
                } else {
                    state = DISCONNECTED;
                    for (OnConnectionFailedListener listener : failedListeners) listener.onConnectionFailed(result);
                }
            }
        });
    }

    public void disconnect() {
        state = DISCONNECTED;
    }

    public boolean isConnected() {
        return state == CONNECTED;
    }

    public boolean isConnecting() {
        return state == CONNECTING;
    }

    private ConnectionResult checkAccount() {
        if (accountName == null) return new ConnectionResult(ConnectionResult.SUCCESS);
        try {
            for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
                if (accountName.equals(account.name)) return checkConsent(account);
            }
            return new ConnectionResult(ConnectionResult.INVALID_ACCOUNT);
        } catch (SecurityException e) {
            return new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED);
        }
    }

    private ConnectionResult checkConsent(Account account) {
        for (Scope scope : scopes) {
            // peekAuthToken only reads a token that AccountManager already has cached and never
            // asks the authenticator, so consent that is not cached on this device still fails
            // here.
            if (AccountManager.get(context).peekAuthToken(account, "oauth2:" + scope.getScopeUri()) == null) {
                Intent consent = new Intent("com.google.android.gms.auth.CONSENT").putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name);
                return new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED,
                        PendingIntent.getActivity(context, 0, consent, PendingIntent.FLAG_UPDATE_CURRENT));
            }
        }
        return new ConnectionResult(ConnectionResult.SUCCESS);
    }

    /** Auto-management: connected while the activity is started, forgotten once it is destroyed. */
    private void manage(final FragmentActivity activity) {
        final Application application = activity.getApplication();
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity a) {
                if (a == activity) connect();
            }

            @Override
            public void onActivityStopped(Activity a) {
                if (a == activity) disconnect();
            }

            @Override
            public void onActivityDestroyed(Activity a) {
                if (a == activity) application.unregisterActivityLifecycleCallbacks(this);
            }

            @Override
            public void onActivityCreated(Activity a, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity a) {
            }

            @Override
            public void onActivityPaused(Activity a) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle outState) {
            }
        });
    }
}
