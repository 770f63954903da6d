/*
 * A Binder interface with a single call, registerTestCall, which hands an AIDLActivity callback to
 * a service. Stub is the receiving side. asInterface returns the local object when caller and
 * service are in the same process; otherwise it wraps the binder in Proxy. Proxy writes the
 * interface token and the callback's binder into a parcel and transacts. onTransact reads them
 * back in the same order and calls the implementation.
 */
package com.lordanix.aidl;

import android.os.IBinder;

public interface AIDLService extends android.os.IInterface
{
	public void registerTestCall(com.lordanix.aidl.AIDLActivity cb) throws android.os.RemoteException;

	public abstract static class Stub extends android.os.Binder implements
			com.lordanix.aidl.AIDLService
	{
		private static final java.lang.String DESCRIPTOR = "com.lordanix.aidl.AIDLService";

		public Stub()
		{
			this.attachInterface(this, DESCRIPTOR);
		}

		public static com.lordanix.aidl.AIDLService asInterface(
				android.os.IBinder obj)
		{
			if ((obj == null))
			{
				return null;
			}
			// queryLocalInterface finds an object only within the same process, so calls made
			// there skip parceling entirely.
			android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof com.lordanix.aidl.AIDLService)))
			{
				return ((com.lordanix.aidl.AIDLService) iin);
			}
			return new com.lordanix.aidl.AIDLService.Stub.Proxy(obj);
		}

		public android.os.IBinder asBinder()
		{
			return this;
		}

		@Override
		public boolean onTransact(int code, android.os.Parcel data,
				android.os.Parcel reply, int flags)
				throws android.os.RemoteException
		{
			switch (code)
			{
			case INTERFACE_TRANSACTION:
			{
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_registerTestCall:
			{
				// Reads follow Proxy's write order: interface token, then the callback's binder.
				data.enforceInterface(DESCRIPTOR);
				com.lordanix.aidl.AIDLActivity _arg0;
				_arg0 = com.lordanix.aidl.AIDLActivity.Stub.asInterface(data.readStrongBinder());
				this.registerTestCall(_arg0);
				reply.writeNoException();
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements
				com.lordanix.aidl.AIDLService
		{
			private android.os.IBinder mRemote;

			Proxy(android.os.IBinder remote)
			{
				mRemote = remote;
			}

			public android.os.IBinder asBinder()
			{
				return mRemote;
			}

			public java.lang.String getInterfaceDescriptor()
			{
				return DESCRIPTOR;
			}

			@Override
			public void registerTestCall(com.lordanix.aidl.AIDLActivity cb)
					throws android.os.RemoteException
			{
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					// A null callback is sent as a null binder, which
					// AIDLActivity.Stub.asInterface on the receiving side turns back into null.
					_data.writeStrongBinder((((cb != null)) ? (cb.asBinder()) : (null)));
					mRemote.transact(Stub.TRANSACTION_registerTestCall, _data,
							_reply, 0);
					// Rethrows any exception the remote side wrote into the reply; the finally
					// block still recycles both parcels in that case.
					_reply.readException();
				} finally
				{
					_reply.recycle();
					_data.recycle();
				}
			}
		}

		/**
		 * Call codes start at FIRST_CALL_TRANSACTION; Proxy and onTransact must both use this same
		 * value for the call to be dispatched.
		 */
		static final int TRANSACTION_registerTestCall = (IBinder.FIRST_CALL_TRANSACTION + 0);
	}
}
