/*
 * Resolves a Person for a user from the local repository. It fetches the person from the server by
 * account id when asked to, or when the local row is missing or lacks a user guid. The result is
 * cached in the loader and redelivered on restart, with a reload whenever content changed or no
 * person is cached.
 */
package edu.evralix.android.apps.traveler.content.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.api.PersonService;
import edu.evralix.android.apps.traveler.content.ContentQueries;
import edu.evralix.android.apps.traveler.objects.Person;
import edu.evralix.android.apps.traveler.util.SettingsPrefs;

import okhttp3.OkHttpClient;

import java.lang.ref.WeakReference;

public class PersonLoaders {
    public static class PersonLoader extends AsyncTaskLoader {
        private ContentQueries repository;
        private Person person;
        private String userGuid;
        private String accountId;
        private WeakReference<Context> contextRef;
        private boolean forceRefresh;
        /**
         * False with the five-argument constructor; when true, loadPerson returns the server
         * result even over an existing local one.
         */
        private boolean fromServer;

        public PersonLoader(Context context, ContentQueries repository, String userGuid, String accountId, boolean forceRefresh) {
            super(context);
            this.contextRef = new WeakReference<>(context);
            this.repository = repository;
            this.userGuid = userGuid;
            this.accountId = accountId;
            this.forceRefresh = forceRefresh;
            this.fromServer = false;
        }

        public PersonLoader(Context context, ContentQueries repository, String userGuid, String accountId, boolean forceRefresh, boolean fromServer) {
            super(context);
            this.contextRef = new WeakReference<>(context);
            this.repository = repository;
            this.userGuid = userGuid;
            this.accountId = accountId;
            this.forceRefresh = forceRefresh;
            this.fromServer = fromServer;
        }

        @Override
        protected void onStartLoading() {
            if (person != null) {
                deliverPerson(person);
            }

            if (takeContentChanged() || person == null) {
                forceLoad();
            }
        }

        @Override
        public void deliverResult(Object data) {
            deliverPerson((Person) data);
        }

        @Override
        public Object loadInBackground() {
            return loadPerson();
        }

        public void deliverPerson(Person person) {
            this.person = person;
            super.deliverResult(this.person);
        }

        public Person loadPerson() {
            // The local read always runs first, even when fromServer then discards its result.
            Person person = repository.getPerson(userGuid, forceRefresh);
            OkHttpClient client = new OkHttpClient();
            if (fromServer) {
                person = PersonService.getPerson(client, accountId);
            } else if (!TextUtils.isEmpty(accountId) && (person == null || TextUtils.isEmpty(person.getUserGuid()))) {
                person = PersonService.getPerson(client, accountId);
            } else if (person != null && !TextUtils.isEmpty(person.getGoogleAccountId()) && contextRef.get() != null) {
                SettingsPrefs.setStringSetting(contextRef.get(), R.string.google_account_id_key, person.getGoogleAccountId());
            }

            return person;
        }
    }
}
