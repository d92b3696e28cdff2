/*
 * Defines the search service's cross-process API: reading the latest search result and adding or
 * removing an update listener. A service extends Stub and implements the three methods; a client
 * turns the bound IBinder into this API with asInterface and calls it. A call from another process
 * goes through Proxy, which writes the interface token and arguments into a Parcel and transacts.
 * Stub.onTransact then checks the token, calls the real method and writes the reply, so both sides
 * must agree on DESCRIPTOR, the transaction codes and the parcel layout.
 */
package com.cq.android.service.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

// Declare the interface.
public interface CQWebServiceApi extends IInterface
{
	/**
	 * Binder stub of the search service's API, written in the same form as
	 * CQWebServiceListener.Stub.
	 */
	abstract public static class Stub extends Binder implements CQWebServiceApi
	{
		private static final java.lang.String DESCRIPTOR = "com.cq.android.service.api.CQWebServiceApi";

		public Stub()
		{
			// Registering this object under DESCRIPTOR is what lets queryLocalInterface in
			// asInterface find it within the same process.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an interface, generating a proxy if needed.
		 */
		public static CQWebServiceApi asInterface(IBinder obj)
		{
			if ((obj==null))
			{
				return null;
			}

			// Inside the service's own process this finds the Stub itself, and calls skip
			// marshalling; otherwise a Proxy wraps the remote binder.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);

			if (((iin!=null)&&(iin instanceof CQWebServiceApi)))
			{
				return ((CQWebServiceApi)iin);
			}

			return new CQWebServiceApi.Stub.Proxy(obj);
		}

		public IBinder asBinder()
		{
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
		{
			switch (code)
			{
			case INTERFACE_TRANSACTION:
			{
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_getLatestSearchResult:
			{
				data.enforceInterface(DESCRIPTOR);

				CQWebServiceResult result = this.getLatestSearchResult();

				reply.writeNoException();
				// A leading 1 or 0 tells the Proxy whether a result follows, so a null result
				// crosses as a single 0.
				if (result != null)
				{
					reply.writeInt(1);
					result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				}
				else
				{
					reply.writeInt(0);
				}
				return true;
			}
			case TRANSACTION_addListener:
			{
				data.enforceInterface(DESCRIPTOR);

				this.addListener(CQWebServiceListener.Stub.asInterface(data.readStrongBinder()));

				reply.writeNoException();
				return true;
			}
			case TRANSACTION_removeListener:
			{
				data.enforceInterface(DESCRIPTOR);

				this.removeListener(CQWebServiceListener.Stub.asInterface(data.readStrongBinder()));

				reply.writeNoException();
				return true;
			}
			}

			// Codes not handled here fall through to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements CQWebServiceApi
		{
			private IBinder mRemote;

			Proxy(IBinder remote)
			{
				mRemote = remote;
			}

			public IBinder asBinder()
			{
				return mRemote;
			}

			public java.lang.String getInterfaceDescriptor()
			{
				return DESCRIPTOR;
			}

			@Override
			public CQWebServiceResult getLatestSearchResult() throws RemoteException
			{
				Parcel data  = Parcel.obtain();
				Parcel reply = Parcel.obtain();

				try
				{
					data.writeInterfaceToken(DESCRIPTOR);
					this.mRemote.transact(Stub.TRANSACTION_getLatestSearchResult, data, reply, 0);
					// Rethrows in this process an exception that the service side wrote into the
					// reply; after writeNoException it only consumes the marker.
					reply.readException();
					return (reply.readInt() != 0) ? CQWebServiceResult.CREATOR.createFromParcel(reply) : null;
				}
				finally
				{
					// Parcels from obtain come from a pool and go back with recycle even when
					// transact throws.
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void addListener(CQWebServiceListener listener) throws RemoteException
			{
				transactListener(Stub.TRANSACTION_addListener, listener);
			}

			@Override
			public void removeListener(CQWebServiceListener listener) throws RemoteException
			{
				transactListener(Stub.TRANSACTION_removeListener, listener);
			}

			private void transactListener(int code, CQWebServiceListener listener) throws RemoteException
			{
				Parcel data  = Parcel.obtain();
				Parcel reply = Parcel.obtain();

				try
				{
					data.writeInterfaceToken(DESCRIPTOR);
					// The listener crosses as its binder; the other side wraps it again.
					data.writeStrongBinder((listener != null) ? listener.asBinder() : null);
					this.mRemote.transact(code, data, reply, 0);
					reply.readException();
				}
				finally
				{
					reply.recycle();
					data.recycle();
				}
			}
		}

		/**
		 * Codes start at FIRST_CALL_TRANSACTION in method order; changing them on one side only
		 * sends calls to the wrong method.
		 */
		static final int TRANSACTION_getLatestSearchResult = (IBinder.FIRST_CALL_TRANSACTION);
		static final int TRANSACTION_addListener = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_removeListener = (IBinder.FIRST_CALL_TRANSACTION + 2);
	}

	public CQWebServiceResult getLatestSearchResult() throws RemoteException;

	public void addListener(CQWebServiceListener listener) throws RemoteException;

	public void removeListener(CQWebServiceListener listener) throws RemoteException;
}
