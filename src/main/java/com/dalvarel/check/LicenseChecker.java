/*
 * Binds to the licensing service and sends it one check per request, each carrying this checker's
 * random nonce and a binder listener through which the service answers. Requests made before the
 * service connects wait in a queue that onServiceConnected flushes; if binding fails, they are
 * answered at once with ERROR_CONTACTING_SERVER. Each request's ResponseCallback stays in
 * pendingCallbacks until it is answered or times out, and the binding is dropped when the last one
 * leaves.
 */
package com.dalvarel.check;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Asks the licensing service whether this app is licensed, each answer within two seconds.
 */
public class LicenseChecker implements ServiceConnection {

  final Context context;

  /**
   * Bound to the main looper, so anything posted through it runs on the UI thread.
   */
  final Handler handler = new Handler(Looper.getMainLooper());

  /**
   * The callbacks still waiting for an answer.
   */
  final Set<ResponseCallback> pendingCallbacks = new HashSet<ResponseCallback>();

  /**
   * One value per checker, sent with every check; ResponseCallback accepts a licensed answer only
   * when its signed data echoes this value.
   */
  final long nonce = new SecureRandom().nextLong();

  /**
   * Listeners whose check waits for the service's connection.
   */
  private final List<TimeoutResponseHandler> queuedChecks = new ArrayList<TimeoutResponseHandler>();

  private IBinder service;

  private boolean bound;

  public LicenseChecker(Context context) {
    this.context = context;
  }

  public void checkAccess(l callback) {
    ResponseCallback responseCallback = new ResponseCallback(callback);
    this.pendingCallbacks.add(responseCallback);
    this.queuedChecks.add(new TimeoutResponseHandler(this, responseCallback));
    // There are three cases: when connected, the check is sent now; when a bind is already under
    // way, the check stays queued for onServiceConnected; otherwise the service is bound, and a
    // failed bind answers the queue with errors.
    if (this.service != null) {
      sendQueuedChecks();
    } else if (!this.bound) {
      Intent intent = new Intent("com.android.vending.licensing.ILicensingService")
          .setPackage("com.android.vending");
      this.bound = this.context.bindService(intent, this, Context.BIND_AUTO_CREATE);
      if (!this.bound) {
        sendQueuedChecks();
      }
    }
  }

  /**
   * Calls the service's checkLicense(nonce, packageName, listener) for each queued check; without
   * a service each is answered ERROR_CONTACTING_SERVER.
   */
  private void sendQueuedChecks() {
    for (TimeoutResponseHandler listener : this.queuedChecks) {
      Parcel data = Parcel.obtain();
      data.writeInterfaceToken("com.android.vending.licensing.ILicensingService");
      data.writeLong(this.nonce);
      data.writeString(this.context.getPackageName());
      data.writeStrongBinder(listener);
      try {
        // A one-way call with no reply parcel; a false return counts the same as an exception.
        if (this.service == null || !this.service.transact(1, data, null, IBinder.FLAG_ONEWAY)) {
          listener.handleResponse(ResponseCallback.ERROR_CONTACTING_SERVER, null, null);
        }
      } catch (RemoteException e) {
        listener.handleResponse(ResponseCallback.ERROR_CONTACTING_SERVER, null, null);
      }
      data.recycle();
    }
    this.queuedChecks.clear();
  }

  /**
   * Removes a callback that has its answer, and unbinds once none is pending.
   */
  void finishResponseHandler(ResponseCallback callback) {
    this.pendingCallbacks.remove(callback);
    // Unbinding also resets service and queue, so the next checkAccess binds afresh.
    if (this.pendingCallbacks.isEmpty() && this.bound) {
      this.context.unbindService(this);
      this.bound = false;
      this.service = null;
      this.queuedChecks.clear();
    }
  }

  @Override
  public void onServiceConnected(ComponentName name, IBinder binder) {
    this.service = binder;
    sendQueuedChecks();
  }

  @Override
  public void onServiceDisconnected(ComponentName name) {
    // bound stays true, so later checks queue until the service connects again.
    this.service = null;
  }
}
