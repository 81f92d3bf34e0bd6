/*
 * Defines a Binder contract for controlling a track recorder across processes: starting, stopping,
 * pausing, resuming and clearing a recording, reading its state and times, and sending it
 * waypoints and locations. On the service side, an implementation extends Stub, whose onTransact
 * unpacks each incoming call by its transaction code and runs the matching abstract method. On the
 * client side, Proxy packs each call into a Parcel and sends it through the remote IBinder. Both
 * sides rely on the same DESCRIPTOR, the same transaction codes and the same order of values in
 * each Parcel, so any change must be made on both sides together.
 */
package edu.evralix.android.apps.traveler.services;

import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import edu.evralix.android.apps.traveler.content.WaypointCreationRequest;

/**
 * Every method throws RemoteException because a Proxy call can fail while crossing the process
 * boundary.
 */
public interface ITrackRecordingService extends IInterface {
  /**
   * A service implements the recording methods by subclassing this and returning the instance as
   * its binder.
   */
  abstract class Stub extends Binder implements ITrackRecordingService {
    public Stub() {
      // Registering the instance under DESCRIPTOR lets queryLocalInterface find it later, so
      // callers in the same process get the object itself rather than a Proxy.
      attachInterface(this, DESCRIPTOR);
    }

    /**
     * Turns a binder from a service connection into a usable interface, or returns null when the
     * binder is null.
     */
    public static ITrackRecordingService asInterface(IBinder obj) {
      if (obj == null) {
        return null;
      }
      // A non-null result means the binder lives in this process, so its methods are called
      // directly with no Parcel marshalling.
      IInterface iIn = obj.queryLocalInterface(DESCRIPTOR);
      if (iIn != null && iIn instanceof ITrackRecordingService) {
        return (ITrackRecordingService) iIn;
      }
      // Any other binder belongs to another process and is wrapped so that its calls go through
      // transact.
      return new Proxy(obj);
    }

    @Override
    public IBinder asBinder() {
      return this;
    }

    /**
     * Each handled case first checks the caller's interface token, then calls the method, then
     * writes the no-exception header before any result, because Proxy reads them back in that same
     * order.
     */
    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      long waypointId = 0;
      long recordingTrackId = 0;
      boolean isRecording = false;
      boolean isPaused = false;
      long elapsedTime = 0;
      long duration = 0;

      switch (code) {
        // This system query returns the interface name and is answered without a token check,
        // because the caller sends no token with it.
        case INTERFACE_TRANSACTION: {
          reply.writeString(DESCRIPTOR);
          return true;
        }
        case TRANSACTION_startRecording: {
          // Throws SecurityException if the caller's token does not match DESCRIPTOR, so the call
          // never reaches startRecording.
          data.enforceInterface(DESCRIPTOR);
          startRecording();
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_stopRecording: {
          data.enforceInterface(DESCRIPTOR);
          stopRecording();
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_getTrackId: {
          data.enforceInterface(DESCRIPTOR);
          recordingTrackId = getTrackId();
          reply.writeNoException();
          reply.writeLong(recordingTrackId);
          return true;
        }
        case TRANSACTION_pauseRecording: {
          data.enforceInterface(DESCRIPTOR);
          pauseRecording();
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_resumeRecording: {
          data.enforceInterface(DESCRIPTOR);
          resumeRecording();
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_clearRecording: {
          data.enforceInterface(DESCRIPTOR);
          clearRecording();
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_isRecording: {
          data.enforceInterface(DESCRIPTOR);
          isRecording = isRecording();
          reply.writeNoException();
          // Booleans cross the Parcel as ints, 1 for true and 0 for false; Proxy treats any
          // nonzero value as true.
          reply.writeInt(isRecording ? 1 : 0);
          return true;
        }
        case TRANSACTION_isPaused: {
          data.enforceInterface(DESCRIPTOR);
          isPaused = isPaused();
          reply.writeNoException();
          reply.writeInt(isPaused ? 1 : 0);
          return true;
        }
        case TRANSACTION_getElapsedTime: {
          data.enforceInterface(DESCRIPTOR);
          elapsedTime = getElapsedTime();
          reply.writeNoException();
          reply.writeLong(elapsedTime);
          return true;
        }
        case TRANSACTION_getDuration: {
          data.enforceInterface(DESCRIPTOR);
          duration = getDuration();
          reply.writeNoException();
          reply.writeLong(duration);
          return true;
        }
        case TRANSACTION_addWaypoint: {
          data.enforceInterface(DESCRIPTOR);
          WaypointCreationRequest request;
          // A leading int marks whether a request follows: 0 means the caller passed null, and no
          // request bytes are read.
          if (0 != data.readInt()) {
            request = WaypointCreationRequest.CREATOR.createFromParcel(data);
          } else {
            request = null;
          }
          waypointId = addWaypoint(request);
          reply.writeNoException();
          reply.writeLong(waypointId);
          return true;
        }
        case TRANSACTION_recordLocation: {
          data.enforceInterface(DESCRIPTOR);
          Location location;
          // Same presence flag as for waypoints: 0 delivers a null location to recordLocation.
          if (0 != data.readInt()) {
            location = Location.CREATOR.createFromParcel(data);
          } else {
            location = null;
          }
          recordLocation(location);
          reply.writeNoException();
          return true;
        }
      }
      // Codes not matched above go to Binder's default handling.
      return super.onTransact(code, data, reply, flags);
    }

    private static class Proxy implements ITrackRecordingService {
      private IBinder remote;

      Proxy(IBinder remote) {
        this.remote = remote;
      }

      @Override
      public IBinder asBinder() {
        return remote;
      }

      @Override
      public void startRecording() throws RemoteException {
        // Both Parcels come from a shared pool and are returned in the finally block, even when
        // transact or readException throws.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          // Writes the token that the Stub checks with enforceInterface.
          data.writeInterfaceToken(DESCRIPTOR);
          // Flags 0 make this a blocking call that waits for the reply.
          remote.transact(Stub.TRANSACTION_startRecording, data, reply, 0);
          // Rethrows on this side any exception the service recorded in the reply; otherwise it
          // consumes the no-exception header.
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public void stopRecording() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          remote.transact(Stub.TRANSACTION_stopRecording, data, reply, 0);
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public long getTrackId() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        long trackId = 0;
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          remote.transact(Stub.TRANSACTION_getTrackId, data, reply, 0);
          reply.readException();
          // The long is read only after the exception header, matching the write order in
          // onTransact.
          trackId = reply.readLong();
        } finally {
          reply.recycle();
          data.recycle();
        }
        return trackId;
      }

      @Override
      public void pauseRecording() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          remote.transact(Stub.TRANSACTION_pauseRecording, data, reply, 0);
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public void resumeRecording() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          remote.transact(Stub.TRANSACTION_resumeRecording, data, reply, 0);
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public void clearRecording() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          remote.transact(Stub.TRANSACTION_clearRecording, data, reply, 0);
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public boolean isRecording() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        boolean isRecording = false;
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          remote.transact(Stub.TRANSACTION_isRecording, data, reply, 0);
          reply.readException();
          // Any nonzero int reads as true.
          isRecording = (0 != reply.readInt());
        } finally {
          reply.recycle();
          data.recycle();
        }
        return isRecording;
      }

      @Override
      public boolean isPaused() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        boolean isPaused = false;
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          remote.transact(Stub.TRANSACTION_isPaused, data, reply, 0);
          reply.readException();
          isPaused = (0 != reply.readInt());
        } finally {
          reply.recycle();
          data.recycle();
        }
        return isPaused;
      }

      @Override
      public long getElapsedTime() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        long elapsedTime = 0;
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          remote.transact(Stub.TRANSACTION_getElapsedTime, data, reply, 0);
          reply.readException();
          elapsedTime = reply.readLong();
        } finally {
          reply.recycle();
          data.recycle();
        }
        return elapsedTime;
      }

      @Override
      public long getDuration() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        long duration = 0;
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          remote.transact(Stub.TRANSACTION_getDuration, data, reply, 0);
          reply.readException();
          duration = reply.readLong();
        } finally {
          reply.recycle();
          data.recycle();
        }
        return duration;
      }

      @Override
      public long addWaypoint(WaypointCreationRequest request) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        long result = 0;
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          if (request != null) {
            // Writes 1 as the presence flag before the request body; the Stub reads this flag
            // before it decides whether to unpack a request.
            data.writeInt(1);
            request.writeToParcel(data, 0);
          } else {
            data.writeInt(0);
          }
          remote.transact(Stub.TRANSACTION_addWaypoint, data, reply, 0);
          reply.readException();
          result = reply.readLong();
        } finally {
          reply.recycle();
          data.recycle();
        }
        return result;
      }

      @Override
      public void recordLocation(Location location) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          if (location != null) {
            data.writeInt(1);
            // Flags 0 write the location as a plain value.
            location.writeToParcel(data, 0);
          } else {
            data.writeInt(0);
          }
          remote.transact(Stub.TRANSACTION_recordLocation, data, reply, 0);
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }
    }

    /**
     * Must be identical on both ends; a mismatch makes enforceInterface reject every call.
     */
    private static final String DESCRIPTOR = "edu.evralix.android.apps.traveler.services.ITrackRecordingService";
    /**
     * Codes are sequential offsets from FIRST_CALL_TRANSACTION; inserting or reordering one shifts
     * every later code, breaking clients built against the old numbering.
     */
    static final int TRANSACTION_startRecording = IBinder.FIRST_CALL_TRANSACTION;
    static final int TRANSACTION_stopRecording = IBinder.FIRST_CALL_TRANSACTION + 1;
    static final int TRANSACTION_getTrackId = IBinder.FIRST_CALL_TRANSACTION + 2;
    static final int TRANSACTION_pauseRecording = IBinder.FIRST_CALL_TRANSACTION + 3;
    static final int TRANSACTION_resumeRecording = IBinder.FIRST_CALL_TRANSACTION + 4;
    static final int TRANSACTION_clearRecording = IBinder.FIRST_CALL_TRANSACTION + 5;
    static final int TRANSACTION_isRecording = IBinder.FIRST_CALL_TRANSACTION + 6;
    static final int TRANSACTION_isPaused = IBinder.FIRST_CALL_TRANSACTION + 7;
    static final int TRANSACTION_getElapsedTime = IBinder.FIRST_CALL_TRANSACTION + 8;
    static final int TRANSACTION_getDuration = IBinder.FIRST_CALL_TRANSACTION + 9;
    static final int TRANSACTION_addWaypoint = IBinder.FIRST_CALL_TRANSACTION + 10;
    static final int TRANSACTION_recordLocation = IBinder.FIRST_CALL_TRANSACTION + 11;
  }

  void startRecording() throws RemoteException;

  void stopRecording() throws RemoteException;

  long getTrackId() throws RemoteException;

  void pauseRecording() throws RemoteException;

  void resumeRecording() throws RemoteException;

  void clearRecording() throws RemoteException;

  boolean isRecording() throws RemoteException;

  boolean isPaused() throws RemoteException;

  long getElapsedTime() throws RemoteException;

  long getDuration() throws RemoteException;

  long addWaypoint(WaypointCreationRequest request) throws RemoteException;

  void recordLocation(Location location) throws RemoteException;
}
