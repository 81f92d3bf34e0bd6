/*
 * Finds or creates the local record for this device and user, then, when sync is enabled and the
 * network is up, merges server-side local-sync rows into the repository. The loader framework
 * calls loadInBackground on a worker thread, which runs registerDevice. The returned device passes
 * through deliverResult to deliverDevice, which caches it so a later onStartLoading can hand it
 * back at once. Only the six-argument constructor turns sync on and keeps a context reference.
 */
package edu.evralix.android.apps.traveler.content.loaders;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;

import edu.evralix.android.apps.traveler.api.LocalSyncService;
import edu.evralix.android.apps.traveler.content.ContentQueries;
import edu.evralix.android.apps.traveler.objects.LocalSync;
import edu.evralix.android.apps.traveler.objects.PersonDevice;
import edu.evralix.android.apps.traveler.objects.Sync;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.DateTimeUtils;
import edu.evralix.android.apps.traveler.util.SystemUtils;

import okhttp3.OkHttpClient;

import java.lang.ref.WeakReference;
import java.util.List;

public class DeviceLoaders {
    public static class DeviceRegistrationLoader extends AsyncTaskLoader {
        private ContentQueries repository;
        private PersonDevice device;
        private String userGuid;
        private String syncGuid;
        private String deviceGuid;
        private boolean syncEnabled;
        private WeakReference<Context> contextRef;
        private boolean forceSync;

        public DeviceRegistrationLoader(Context context, ContentQueries repository, String userGuid, String deviceGuid, boolean forceSync) {
            super(context);
            // The five-argument form leaves contextRef null and syncGuid unset, so registerDevice
            // only finds or creates the device record.
            syncEnabled = false;

            this.repository = repository;
            this.userGuid = userGuid;
            this.deviceGuid = deviceGuid;

            this.forceSync = forceSync;
        }

        public DeviceRegistrationLoader(Context context, ContentQueries repository, String userGuid, String syncGuid, String deviceGuid, boolean forceSync) {
            super(context);

            this.contextRef = new WeakReference<>(context);
            this.repository = repository;
            this.userGuid = userGuid;
            this.syncGuid = syncGuid;
            this.deviceGuid = deviceGuid;
            syncEnabled = true;

            this.forceSync = forceSync;
        }

        @Override
        protected void onStartLoading() {
            // Hands back the cached device at once, then starts a background load if content
            // changed or nothing is cached yet.
            if (device != null) {
                deliverDevice(device);
            }

            if (takeContentChanged() || device == null) {
                forceLoad();
            }
        }

        @Override
        public void deliverResult(Object data) {
            deliverDevice((PersonDevice) data);
        }

        /**
         * Build.SERIAL is read in registerDevice, which this calls; the annotation silences the
         * hardware-identifier lint check for that read.
         */
        @SuppressLint("HardwareIds")
        @Override
        public Object loadInBackground() {
            return registerDevice();
        }

        public void deliverDevice(PersonDevice device) {
            this.device = device;
            // The field is updated before the framework gets the value, so onStartLoading sees the
            // latest device.
            super.deliverResult(this.device);
        }

        @SuppressLint("HardwareIds")
        public PersonDevice registerDevice() {
            // Assigned straight to the field, so the cache already reflects the stored row before
            // delivery happens.
            device = repository.getPersonDevice(userGuid, deviceGuid);
            // A missing row is built from the build properties and stored right away, so the next
            // call finds it instead of inserting again.
            if (device == null) {
                PersonDevice newDevice = new PersonDevice();
                newDevice.setModelName(Build.MANUFACTURER + " " + Build.MODEL);
                newDevice.setSerialNumber(Build.SERIAL);
                newDevice.setGuid(deviceGuid);
                newDevice.setEnteredDate(DateTimeUtils.currentUtcMillis());
                newDevice.setUploadToSQL(true);
                newDevice.setUserGuid(userGuid);

                repository.insertPersonDevice(newDevice);
                device = newDevice;
            }

            // Needs the sync constructor (non-null contextRef) and a connection reported by
            // SystemUtils; otherwise only the device is returned.
            if (syncEnabled && contextRef != null && SystemUtils.isNetworkConnected(contextRef.get())) {
                Sync sync = repository.getSync(userGuid, AppConstants.RecordType.LOCAL_SYNC.getValue());
                // With no stored LOCAL_SYNC record, 0 is passed as the sync date.
                long syncDate = 0;
                if (sync != null) {
                    syncDate = sync.getSyncDate();
                }

                List<LocalSync> files = LocalSyncService.getLocalSyncs(new OkHttpClient(), syncGuid, deviceGuid, syncDate, forceSync);
                for (LocalSync file : files) {
                    LocalSync localFile = repository.getLocalSyncByGuid(file.getLocalSyncGuid());
                    // Server rows are stored with the upload flag cleared, whether they are
                    // inserted or updated.
                    file.setUploadToSQL(false);
                    // New rows are inserted only if they carry a guid. Existing rows are replaced
                    // only when the server copy is strictly newer: local updatedDate 100 and
                    // server 150 updates, while equal dates leave the local row.
                    if (localFile == null) {
                        if (!TextUtils.isEmpty(file.getLocalSyncGuid())) {
                            repository.insertLocalSync(file);
                        }
                    } else if (file.getUpdatedDate() > localFile.getUpdatedDate()) {
                        repository.updateLocalSync(file);
                    }
                }
            }
            return device;
        }
    }
}
