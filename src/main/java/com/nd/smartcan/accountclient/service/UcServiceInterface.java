/*
 * Binder contract between UcServiceClient and UcService with three calls: refreshToken (code 1),
 * forceRefreshToken (code 2) and getCurrentUserJson (code 3). On the client side, UcServiceProxy
 * writes the descriptor and any callback binder into a Parcel and sends them under the call's
 * code. On the service side, UcServiceStub.onTransact checks the descriptor, rebuilds the callback
 * through UcCallbackStub.asInterface and calls the matching method. The two refresh calls return
 * nothing, so their reply holds only the exception status, while getCurrentUserJson writes its
 * string after that status. Codes and write order must match on both sides.
 */
package com.nd.smartcan.accountclient.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface UcServiceInterface extends IInterface {
	
	public void refreshToken(UcCallback ucCallback) throws RemoteException;
	
	public void forceRefreshToken(UcCallback ucCallback) throws RemoteException;
	
	public String getCurrentUserJson() throws RemoteException;
	
	public static abstract class UcServiceStub extends Binder implements UcServiceInterface {

		public UcServiceStub() {
			super();
	        // Registering the descriptor lets asInterface return this object directly for a bind
	        // within the same process, so no Parcels are involved.
	        this.attachInterface(this, "com.nd.smartcan.accountclient.service.IUcService");
		}
		
		public static UcServiceInterface asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iInterface = obj.queryLocalInterface("com.nd.smartcan.accountclient.service.IUcService");
			if (iInterface != null && (iInterface instanceof UcServiceInterface)) {
				return (UcServiceInterface) iInterface;
			}
			return new UcServiceProxy(obj);
		}
		
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) throws RemoteException {
	        switch (code) {
	        case INTERFACE_TRANSACTION:
	            reply.writeString("com.nd.smartcan.accountclient.service.IUcService");
	            return true;
	        case 1:
	        {
	            data.enforceInterface("com.nd.smartcan.accountclient.service.IUcService");
	            UcCallback ucCallback;
	            // readStrongBinder yields the client's callback binder. asInterface wraps it in a
	            // UcCallbackProxy unless it is local, so onSuccess and onFailure travel back to
	            // the client. A null binder gives a null callback.
	            ucCallback = UcCallback.UcCallbackStub.asInterface(data.readStrongBinder());
	            // The implementation only queues the work, so this reply is written before the
	            // refresh has finished.
	            this.refreshToken(ucCallback);
	            reply.writeNoException();
	            return true;
	        }
	        case 2:
	            data.enforceInterface("com.nd.smartcan.accountclient.service.IUcService");
	            this.forceRefreshToken(UcCallback.UcCallbackStub.asInterface(data.readStrongBinder()));
	            reply.writeNoException();
	            return true;
	        case 3:
	            data.enforceInterface("com.nd.smartcan.accountclient.service.IUcService");
	            java.lang.String _result = this.getCurrentUserJson();
	            reply.writeNoException();
	            // The string follows the exception status, matching the proxy's order of
	            // readException and then readString.
	            reply.writeString(_result);
	            return true;
	        }
	        return super.onTransact(code, data, reply, flags);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
		
	    private static class UcServiceProxy implements UcServiceInterface {
	    	
	    	private IBinder remote;
	    	
	    	UcServiceProxy(IBinder remote) {
	    		this.remote = remote;
	    	}

			@Override
			public IBinder asBinder() {
				return remote;
			}
			
			public void refreshToken(UcCallback ucCallback) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
		        try {
		            data.writeInterfaceToken("com.nd.smartcan.accountclient.service.IUcService");
		            // A null callback is sent as a null binder, which the stub turns back into
		            // null.
		            data.writeStrongBinder((((ucCallback!=null))?(ucCallback.asBinder()):(null)));
		            // Flag 0 blocks until onTransact returns on the service side, which happens
		            // once the work has been queued.
		            remote.transact(1, data, reply, 0);
		            reply.readException();
		        } finally {
		            reply.recycle();
		            data.recycle();
		        }
			}

			@Override
			public void forceRefreshToken(UcCallback ucCallback)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
		        try {
		            data.writeInterfaceToken("com.nd.smartcan.accountclient.service.IUcService");
		            data.writeStrongBinder((((ucCallback!=null))?(ucCallback.asBinder()):(null)));
		            remote.transact(2, data, reply, 0);
		            reply.readException();
		        } finally {
		            reply.recycle();
		            data.recycle();
		        }
				
			}

			@Override
			public String getCurrentUserJson() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
		        try {
		            data.writeInterfaceToken("com.nd.smartcan.accountclient.service.IUcService");
		            remote.transact(3, data, reply, 0);
		            reply.readException();
		            // The string is read inside try, and finally still recycles both Parcels after
		            // the value has been taken.
		            return reply.readString();
		        } finally {
		            reply.recycle();
		            data.recycle();
		        }
			}
	    	
	    }
		
	}
}
