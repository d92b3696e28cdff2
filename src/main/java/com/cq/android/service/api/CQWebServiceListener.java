package com.cq.android.service.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

// Declare the interface.
public interface CQWebServiceListener extends IInterface
{
    /**
     * Implement the interface. A suggested convention is to have the abstract
     * stub implementation extend Binder and implement the interface.
     * 
     * See IPC for more information.
     * 
     */
	abstract public static class Stub extends Binder implements CQWebServiceListener 
	{
		/**
		 * Both sides of the binder must use the same string, because writeInterfaceToken and
		 * enforceInterface check it.
		 */
		private static final java.lang.String DESCRIPTOR = "com.cq.android.service.api.CQWebServiceListener";
		
		/**
		 * Construct the stub at attach it to the interface; this class uniquely
		 * identifies the kind of this binder
		 */
		public Stub()
		{
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an interface, generating a proxy if needed.
		 */
		public static CQWebServiceListener asInterface(IBinder obj)
		{
			if ((obj==null)) 
			{
				return null;
			}

			// Inside the same process the local object is returned directly, so calls skip
			// parceling.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);

			if (((iin!=null)&&(iin instanceof CQWebServiceListener))) 
			{
				return ((CQWebServiceListener)iin);
			}

			// A remote binder is wrapped so that each call is marshalled through transact.
			return new CQWebServiceListener.Stub.Proxy(obj);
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
			case TRANSACTION_handleItemsUpdated:
			{
				// Rejects parcels that were not written with this descriptor's token.
				data.enforceInterface(DESCRIPTOR);
				
				this.handleItemsUpdated();
							
				reply.writeNoException();
				return true;
			}

		}
		
		return super.onTransact(code, data, reply, flags);

	}

	private static class Proxy implements CQWebServiceListener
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
		public void handleItemsUpdated() throws RemoteException
		{
			Parcel data  = Parcel.obtain();
			Parcel reply = Parcel.obtain();

			try
			{
				data.writeInterfaceToken(DESCRIPTOR);
				
				// Flags 0 makes the call synchronous: it blocks until the remote handler returns.
				this.mRemote.transact(Stub.TRANSACTION_handleItemsUpdated, data, reply, 0);
				
				// Rethrows an exception that the remote side wrote into the reply.
				reply.readException();
			}
			finally
			{
				// Parcels come from a pool, so both are recycled even when transact throws.
				reply.recycle();
				data.recycle();
			}
		}

	}
	
	/**
	 * Stub and Proxy must use the same code; this is the first code available to user
	 * transactions.
	 */
	static final int TRANSACTION_handleItemsUpdated = (IBinder.FIRST_CALL_TRANSACTION);
	

}
   
    
   public void handleItemsUpdated() throws RemoteException;
}
