/*
 * Binder interface with one call, performAction, that passes a string across processes. Stub is
 * the receiving side, and asInterface returns the local object when the binder is in the same
 * process, otherwise a Proxy. Proxy writes the interface token and the string into a Parcel and
 * transacts. onTransact checks the token, reads the string, calls performAction on the
 * implementation and writes a no-exception marker into the reply.
 */
package com.lordanix.aidl;

import android.os.IBinder;

public interface AIDLActivity extends android.os.IInterface
{
	public void performAction(String uri) throws android.os.RemoteException;

	public abstract static class Stub extends android.os.Binder implements
			com.lordanix.aidl.AIDLActivity
	{
		private static final java.lang.String DESCRIPTOR = "com.lordanix.aidl.AIDLActivity";

		/** Construct the stub at attach it to the interface. */
		public Stub()
		{
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an com.lordanix.aidl.AIDLActivity
		 * interface, generating a proxy if needed.
		 */
		public static com.lordanix.aidl.AIDLActivity asInterface(
				android.os.IBinder obj)
		{
			if ((obj == null))
			{
				return null;
			}
			// A same-process binder yields the implementation itself, so calls skip parceling.
			android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof com.lordanix.aidl.AIDLActivity)))
			{
				return ((com.lordanix.aidl.AIDLActivity) iin);
			}
			return new com.lordanix.aidl.AIDLActivity.Stub.Proxy(obj);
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
			case TRANSACTION_performAction:
			{
				// enforceInterface throws if the caller's token differs from DESCRIPTOR.
				data.enforceInterface(DESCRIPTOR);
				java.lang.String _arg0;
				_arg0 = data.readString();
				this.performAction(_arg0);
				reply.writeNoException();
				return true;
			}
			}
			// Codes other than these two fall through to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements
				com.lordanix.aidl.AIDLActivity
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
			public void performAction(String uri)
					throws android.os.RemoteException
			{
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(uri);
					mRemote.transact(Stub.TRANSACTION_performAction, _data,
							_reply, 0);
					// readException rethrows an exception the remote side wrote into the reply.
					_reply.readException();
				} finally
				{
					// Both parcels are recycled in finally, even when transact throws.
					_reply.recycle();
					_data.recycle();
				}
			}
		}

		/**
		 * The first user transaction code; Proxy and onTransact must use the same value.
		 */
		static final int TRANSACTION_performAction = (IBinder.FIRST_CALL_TRANSACTION + 0);
	}
}
