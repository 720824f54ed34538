/*
 * Binder callback with two one-way outcomes, onSuccess and onFailure, which UcService uses to
 * report a token result back to a client in another process. UcCallbackStub is the receiving side:
 * its onTransact checks the interface descriptor and maps transaction code 1 to onSuccess and code
 * 2 to onFailure. UcCallbackProxy is the sending side and writes the same descriptor and code into
 * a Parcel before calling transact on the remote binder. asInterface chooses between them: a
 * binder from the same process is used directly, and any other binder is wrapped in a proxy.
 */
package com.nd.smartcan.accountclient.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface UcCallback extends IInterface {
	void onSuccess() throws RemoteException;

	void onFailure() throws RemoteException;
	 
	public static abstract class UcCallbackStub extends Binder implements UcCallback {

		public UcCallbackStub() {
			 super();
	         // Registering the descriptor lets queryLocalInterface in asInterface return this very
	         // object when the caller and the stub share a process.
	         attachInterface(this, "com.nd.smartcan.accountclient.service.IUcCallback");	
		}
		
		public static UcCallback asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iInterface = obj.queryLocalInterface("com.nd.smartcan.accountclient.service.IUcCallback");
			if (iInterface != null && (iInterface instanceof UcCallback)) {
				return (UcCallback) iInterface;
			}
			return new UcCallbackProxy(obj);
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) throws RemoteException {
			switch (code) {
	        case INTERFACE_TRANSACTION:
	            // Answers the framework's interface query with the same descriptor that proxies
	            // write as their interface token.
	            reply.writeString("com.nd.smartcan.accountclient.service.IUcCallback");
	            return true;
	        case 1:
	            // enforceInterface rejects a Parcel whose token does not match this descriptor, so
	            // the callback methods run only for Parcels written with this descriptor.
	            data.enforceInterface("com.nd.smartcan.accountclient.service.IUcCallback");
	            onSuccess();
	            reply.writeNoException();
	            return true;
	        case 2:
	            data.enforceInterface("com.nd.smartcan.accountclient.service.IUcCallback");
	            onFailure();
	            reply.writeNoException();
	            return true;
	        }
	        // Unknown codes fall through to Binder's default handling.
	        return super.onTransact(code, data, reply, flags);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
		
	    private static class UcCallbackProxy implements UcCallback {
	    	
	    	private IBinder remote;
	    	
	    	UcCallbackProxy(IBinder remote) {
	    		this.remote = remote;
	    	}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			@Override
			public void onSuccess() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
		        try {
		            data.writeInterfaceToken("com.nd.smartcan.accountclient.service.IUcCallback");
		            // Flag 0 makes this a blocking call. readException rethrows any exception the
		            // stub side recorded in reply.
		            remote.transact(1, data, reply, 0);
		            reply.readException();
		        } finally {
		            // Both Parcels come from the shared pool and are returned to it in finally,
		            // even when transact throws.
		            reply.recycle();
		            data.recycle();
		        }
			}

			@Override
			public void onFailure() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
		        try {
		            data.writeInterfaceToken("com.nd.smartcan.accountclient.service.IUcCallback");
		            remote.transact(2, data, reply, 0);
		            reply.readException();
		        } finally {
		            reply.recycle();
		            data.recycle();
		        }
			}

	    	
	    	
	    }
		 
	}
	
}
