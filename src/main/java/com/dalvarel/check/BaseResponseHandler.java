/*
 * Receives the licensing service's answer as a raw Binder transaction, unpacks its three arguments
 * and passes them on to the subclass's handleResponse.
 */
package com.dalvarel.check;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The listener that the licensing service answers through: it takes transaction 1 of
 * ILicenseResultListener and hands the response on.
 */
abstract class BaseResponseHandler extends Binder {

  static final String DESCRIPTOR = "com.android.vending.licensing.ILicenseResultListener";

  @Override
  protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException {
    // Only transaction 1 carries an answer; every other code goes to Binder's default handling.
    if (code != 1) {
      return super.onTransact(code, data, reply, flags);
    }
    data.enforceInterface(DESCRIPTOR);
    // The arguments are read in the order the caller wrote them: an int, then two strings.
    int responseCode = data.readInt();
    String signedData = data.readString();
    String signature = data.readString();
    handleResponse(responseCode, signedData, signature);
    return true;
  }

  public abstract void handleResponse(int responseCode, String signedData, String signature);
}
