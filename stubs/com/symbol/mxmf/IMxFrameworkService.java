/*
 * Stand-in for the device-configuration framework's binder interface: what a bound CSP service
 * hands back from onBind and what the framework calls on it. Only the members that are called.
 */
package com.symbol.mxmf;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.Map;

public interface IMxFrameworkService extends IInterface {

	String processXmlRequest(String sRequest, Map mapExtra) throws RemoteException;

	abstract class Stub extends Binder implements IMxFrameworkService {
		private static final String DESCRIPTOR = "com.symbol.mxmf.IMxFrameworkService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IMxFrameworkService asInterface(IBinder binder) {
			return binder == null ? null : (IMxFrameworkService) binder.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
