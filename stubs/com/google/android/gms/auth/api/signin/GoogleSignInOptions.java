// Stand-in for Google Play services auth (not served here): what a sign-in asks for; also holds the
// sign-in of the device's com.google accounts (the signed-in name is kept in SharedPreferences).
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;

/**
 * Builds sign-in options and holds the sign-in behind Auth.GoogleSignInApi, which picks a
 * com.google account with the device's account chooser, keeps its name for silentSignIn and clears
 * it on signOut. Unlike Play services, the email, profile and id flags are stored but never read.
 */
public final class GoogleSignInOptions implements Api.ApiOptions.HasOptions {

    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new Builder().requestId().requestProfile().build();

    private final boolean email;
    private final boolean profile;
    private final boolean id;

    private GoogleSignInOptions(Builder builder) {
        email = builder.email;
        profile = builder.profile;
        id = builder.id;
    }

    public static final class Builder {
        private boolean email;
        private boolean profile;
        private boolean id;

        public Builder() {
        }

        public Builder(GoogleSignInOptions options) {
            email = options.email;
            profile = options.profile;
            id = options.id;
        }

        public Builder requestEmail() {
            email = true;
            return this;
        }

        public Builder requestProfile() {
            profile = true;
            return this;
        }

        public Builder requestId() {
            id = true;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(this);
        }
    }

    private static final String ACCOUNT_TYPE = "com.google";
    private static final String PREFS = "com.google.android.gms.signin";
    private static final String KEY_ACCOUNT = "account_name";
    private static final int SIGN_IN_CANCELLED = 12501;

    /** Plumbing, not library API: the implementation behind Auth.GoogleSignInApi. */
    public static GoogleSignInApi signInApi() {
        return new GoogleSignInApi() {
            private Context context;

            @Override
            @SuppressWarnings("deprecation")
            public Intent getSignInIntent(GoogleApiClient client) {
                context = client.getContext();
                return AccountManager.newChooseAccountIntent(null, null, new String[]{ACCOUNT_TYPE},
                        false, null, null, null, null);
            }

            @Override
            public GoogleSignInResult getSignInResultFromIntent(Intent data) {
                String name = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                String type = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE);
                if (name == null || !ACCOUNT_TYPE.equals(type)) {
                    return new GoogleSignInResult(new Status(SIGN_IN_CANCELLED, "sign-in cancelled"), null);
                }
                if (context != null) prefs(context).edit().putString(KEY_ACCOUNT, name).apply();
                // Unlike Play services, where getEmail gives null unless requestEmail was asked
                // for, the account here always carries the account name as its email.
                return new GoogleSignInResult(new Status(0), GoogleSignInAccount.forAccountName(name));
            }

            @Override
            public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
                context = client.getContext();
                String name = prefs(context).getString(KEY_ACCOUNT, null);
                GoogleSignInResult result = name != null && deviceHasAccount(context, name)
                        ? new GoogleSignInResult(new Status(0), GoogleSignInAccount.forAccountName(name))
                        : new GoogleSignInResult(new Status(ConnectionResult.SIGN_IN_REQUIRED, "sign-in required"), null);
                return PendingResults.immediatePendingResult(result);
            }

            @Override
            public PendingResult<Status> signOut(GoogleApiClient client) {
                context = client.getContext();
                prefs(context).edit().remove(KEY_ACCOUNT).apply();
                return PendingResults.immediatePendingResult(new Status(0));
            }
        };
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static boolean deviceHasAccount(Context context, String name) {
        try {
            for (Account account : AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE)) {
                if (name.equals(account.name)) return true;
            }
        } catch (SecurityException ignored) {
            // no access to the accounts: not signed in
        }
        return false;
    }
}
