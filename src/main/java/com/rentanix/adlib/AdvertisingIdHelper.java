/*
 * Reads the advertising ID and limit-ad-tracking flag by binding to the advertising-ID service in
 * the com.google.android.gms package and calling it over raw binder transactions. getAdvertisingId
 * creates an AdServiceConnection, whose one-slot queue hands the binder from onServiceConnected to
 * the waiting caller. AdIdServiceProxy then makes two calls on that binder, and the service is
 * unbound. The result is kept in cachedId on the shared instance, and any failure returns the
 * earlier cachedId instead, which is null until a read succeeds.
 */
package com.rentanix.adlib;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.rentanix.adlib.util.LogUtil;

import java.util.concurrent.LinkedBlockingQueue;

public final class AdvertisingIdHelper {

  /**
   * Pairs the two values read during one bind; they are used only to build cachedId.
   */
  public static final class AdvertisingInfo {
    final String id;
    final boolean limitAdTracking;

    AdvertisingInfo(String id, boolean limitAdTracking) {
      this.id = id;
      this.limitAdTracking = limitAdTracking;
    }
  }

  private static AdvertisingIdHelper instance = null;

  public static AdvertisingIdHelper getInstance() {
    if (null == instance) {
      instance = new AdvertisingIdHelper();
    }
    return instance;
  }

  /**
   * Last successful result, shared by every call on the instance and returned unchanged whenever a
   * lookup fails or is skipped.
   */
  private String cachedId; // "GAID:id@y" or "GAID:id@n"

  public final String getAdvertisingId(final Context context) {
    try {
      // Probes for the com.android.vending package; if the lookup throws, no bind is attempted and
      // the previous cachedId is returned.
      context.getPackageManager().getPackageInfo("com.android.vending", 0);
    } catch (Exception e) {
      e.printStackTrace();
      return cachedId;
    }

    AdServiceConnection connection = null;
    String id = null;
    String limitAdTracking = null;
    AdvertisingInfo adInfo = null;

    connection = new AdServiceConnection();
    Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
    intent.setPackage("com.google.android.gms");
    // When bindService returns false, adInfo stays null and the old cachedId is returned.
    if (context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {

      try {
        if (connection.bound) {
          throw new IllegalStateException();
        }
        connection.bound = true;
        // Blocks until onServiceConnected puts the binder into the queue.
        IBinder binder = connection.binderQueue.take();
        AdIdServiceProxy proxy = new AdIdServiceProxy(binder);
        id = proxy.getId();
        boolean isLimitAdTrackingEnabled = proxy.isLimitAdTrackingEnabled();
        adInfo = new AdvertisingInfo(id, isLimitAdTrackingEnabled);
      } catch (Exception e) {
        e.printStackTrace();
        return cachedId;
      } finally {
        // Runs after both success and failure so the connection is released; an error from
        // unbindService is ignored.
        try {
          context.unbindService(connection);
        } catch (Exception e) {
        }
      }
    }

    if (adInfo != null) {
      id = adInfo.id;
      boolean isExcludeAdTracking = adInfo.limitAdTracking;
      limitAdTracking = (isExcludeAdTracking ? "y" : "n");

      // For an id X with tracking limited this gives GAID:X@y, and with tracking not limited
      // GAID:X@n.
      cachedId = "GAID:" + id + "@" + limitAdTracking;
      LogUtil.getInstance().debug(null, cachedId);
    }
    return cachedId;
  }

  static final class AdIdServiceProxy implements IInterface {

    private IBinder remote;

    public AdIdServiceProxy(IBinder binder) {
      remote = binder;
    }

    @Override
    public final IBinder asBinder() {
      return remote;
    }

    /**
     * Sends transaction code 1 carrying only the interface token and reads the id as a string.
     * readException rethrows a remote failure before the reply is read, and both parcels are
     * recycled in finally even when the call fails.
     */
    public final String getId() throws RemoteException {
      Parcel data = Parcel.obtain();
      Parcel reply = Parcel.obtain();
      String id;
      try {
        data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
        remote.transact(1, data, reply, 0);
        reply.readException();
        id = reply.readString();
      } finally {
        reply.recycle();
        data.recycle();
      }
      return id;
    }

    public final boolean isLimitAdTrackingEnabled() throws RemoteException {
      Parcel data = Parcel.obtain();
      Parcel reply = Parcel.obtain();
      boolean limitAdTracking;
      try {
        data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
        // Writes the int 1 after the token for transaction code 2; any nonzero reply int is read
        // as true.
        data.writeInt(1);
        remote.transact(2, data, reply, 0);
        reply.readException();
        limitAdTracking = 0 != reply.readInt();
      } finally {
        reply.recycle();
        data.recycle();
      }
      return limitAdTracking;
    }

  }

  static final class AdServiceConnection implements ServiceConnection {

    boolean bound = false;
    /**
     * Capacity one: the binder is handed over once, from the connection callback to the thread
     * waiting in take().
     */
    final LinkedBlockingQueue<IBinder> binderQueue;

    AdServiceConnection() {
      bound = false;
      binderQueue = new LinkedBlockingQueue<IBinder>(1);
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      try {
        // put blocks if a binder is already queued; an interrupt is swallowed and leaves the queue
        // empty.
        binderQueue.put(binder);
      } catch (InterruptedException ignored) {
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
    }

  }

}
