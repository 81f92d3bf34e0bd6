package edu.evralix.android.apps.traveler.services;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * A screen's connection to TrackRecordingService: connect() starts the service (so that a
 * recording outlives the screen) and binds to it, and the given task runs each time the binding
 * is made.
 */
public class TrackingService implements ServiceConnection {

    private final Context context;
    private final Runnable onConnected;
    private ITrackRecordingService recordingService;
    private boolean bound;

    public TrackingService(Context context, Runnable onConnected) {
        this.context = context;
        this.onConnected = onConnected;
    }

    /** The bound service, or null while not connected. */
    public ITrackRecordingService getRecordingService() {
        return recordingService;
    }

    public void connect() {
        Intent intent = new Intent(context, TrackRecordingService.class);
        context.startService(intent);
        if (!bound) {
            bound = context.bindService(intent, this, Context.BIND_AUTO_CREATE);
        }
    }

    public void disconnect() {
        if (bound) {
            bound = false;
            try {
                context.unbindService(this);
            } catch (IllegalArgumentException e) {
                // Not bound any more.
            }
        }
        recordingService = null;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        recordingService = ITrackRecordingService.Stub.asInterface(service);
        if (onConnected != null) {
            onConnected.run();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        recordingService = null;
    }
}
