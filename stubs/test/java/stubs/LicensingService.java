/*
 * Stand-in for the app store's licensing service, a host service that these machines lack. It
 * takes checkLicense(nonce, packageName, listener) and always answers NOT_LICENSED; nothing makes
 * it answer otherwise.
 */
package stubs;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public class LicensingService extends Binder {
	private static final int NOT_LICENSED = 1;

	@Override
	protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
		if (code != 1)
			return super.onTransact(code, data, reply, flags);
		data.enforceInterface("com.android.vending.licensing.ILicensingService");
		long nonce = data.readLong();
		String packageName = data.readString();
		IBinder listener = data.readStrongBinder();
		Parcel answer = Parcel.obtain();
		answer.writeInterfaceToken("com.android.vending.licensing.ILicenseResultListener");
		answer.writeInt(NOT_LICENSED);
		answer.writeString(NOT_LICENSED+"|"+nonce+"|"+packageName+"|1|0|"+System.currentTimeMillis());
		answer.writeString("");
		listener.transact(1, answer, null, FLAG_ONEWAY);
		answer.recycle();
		return true;
	}
}
