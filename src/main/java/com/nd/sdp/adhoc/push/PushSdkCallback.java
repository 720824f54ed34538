/*
 * Defines the callbacks a push service delivers across a Binder link, together with the AIDL-style
 * plumbing that carries them between processes. A caller holding a remote IBinder gets a Proxy
 * from Stub.asInterface. Each Proxy method writes the interface token and its arguments into a
 * Parcel, calls transact with a method code, and reads back any exception and result. On the
 * receiving side, Stub.onTransact checks the token, reads the arguments in the same order, calls
 * the abstract method the app implements, and writes the reply. Stub and Proxy share DESCRIPTOR
 * and the TRANSACTION_ codes, so any change to a signature or to an order must be made on both
 * sides together.
 */
package com.nd.sdp.adhoc.push;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 推送SDK回调接口
 */

public interface PushSdkCallback extends IInterface {

	/**
	 * 设备token获取的回调处理
	 */
	void onPushDeviceToken(String token) throws RemoteException;

	/**
	 * 接受push消息回调处理
	 */
	byte[] onPushMessage(String msgId, int msgType, byte[] content, long createTime, long expireTime, String notify,
			byte[] data, String[] tags, String[] flags) throws RemoteException;

	/**
	 * 上行消息接受回调
	 */
	void onPushUpstreamSent(String msgId, int result) throws RemoteException;

	/**
	 * 更新影子回调处理
	 */
	void onPushShadowUpdated(int code, String did) throws RemoteException;

	/**
	 * 连接状态回调
	 */
	void onPushStatus(boolean connected) throws RemoteException;

	/**
	 * 推送服务关闭的回调
	 */
	void onPushShutdown() throws RemoteException;

	abstract class Stub extends Binder implements PushSdkCallback {
		/**
		 * Both Stub and Proxy write or check this token, so the other process must use exactly
		 * the same string or enforceInterface rejects the call.
		 */
		private static final String DESCRIPTOR = "com.nd.sdp.adhoc.push.IPushSdkCallback";
		/**
		 * Each method has a fixed code that Proxy sends and onTransact switches on; renumbering
		 * one side alone sends calls to the wrong method.
		 */
		static final int TRANSACTION_onPushDeviceToken = 1;
		static final int TRANSACTION_onPushMessage = 2;
		static final int TRANSACTION_onPushUpstreamSent = 3;
		static final int TRANSACTION_onPushShadowUpdated = 4;
		static final int TRANSACTION_onPushStatus = 5;
		static final int TRANSACTION_onPushShutdown = 6;

		/**
		 * Registering this object under DESCRIPTOR is what lets queryLocalInterface in asInterface
		 * find it within the same process.
		 */
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * A null binder gives null. A binder from the same process returns the local object so
		 * calls skip parceling. Any other binder is wrapped in Proxy.
		 */
		public static PushSdkCallback asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && iin instanceof PushSdkCallback) {
				return (PushSdkCallback) iin;
			}
			return new Proxy(obj);
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			// Answers the framework's descriptor query with DESCRIPTOR, so a client can ask which
			// interface this binder serves.
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_onPushDeviceToken: {
				// enforceInterface throws SecurityException if the token written by
				// writeInterfaceToken is not DESCRIPTOR, so a caller with a different token never
				// reaches the implementation.
				data.enforceInterface(DESCRIPTOR);
				String _arg0;
				_arg0 = data.readString();
				onPushDeviceToken(_arg0);
				// writeNoException must come before any reply data, because Proxy calls
				// readException before it reads anything else.
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_onPushMessage: {
				// Parcels carry no field names, so the reads here must follow the write order in
				// Proxy.onPushMessage exactly.
				data.enforceInterface(DESCRIPTOR);
				String _arg0;
				_arg0 = data.readString();
				int _arg1;
				_arg1 = data.readInt();
				byte[] _arg2;
				// createByteArray returns null when the sender wrote a null array, so content,
				// data, tags and flags may each reach onPushMessage as null.
				_arg2 = data.createByteArray();
				long _arg3;
				_arg3 = data.readLong();
				long _arg4;
				_arg4 = data.readLong();
				String _arg5;
				_arg5 = data.readString();
				byte[] _arg6;
				_arg6 = data.createByteArray();
				String[] _arg7;
				_arg7 = data.createStringArray();
				String[] _arg8;
				_arg8 = data.createStringArray();
				byte[] _result = onPushMessage(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5, _arg6, _arg7, _arg8);
				reply.writeNoException();
				// The result goes first, then the four arrays are sent back in the order that
				// Proxy reads them.
				reply.writeByteArray(_result);
				reply.writeByteArray(_arg2);
				reply.writeByteArray(_arg6);
				reply.writeStringArray(_arg7);
				reply.writeStringArray(_arg8);
				return true;
			}
			case TRANSACTION_onPushUpstreamSent: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0;
				_arg0 = data.readString();
				int _arg1;
				_arg1 = data.readInt();
				onPushUpstreamSent(_arg0, _arg1);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_onPushShadowUpdated: {
				data.enforceInterface(DESCRIPTOR);
				int _arg0;
				_arg0 = data.readInt();
				String _arg1;
				_arg1 = data.readString();
				onPushShadowUpdated(_arg0, _arg1);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_onPushStatus: {
				data.enforceInterface(DESCRIPTOR);
				boolean _arg0;
				// Booleans travel as ints: Proxy writes 1 or 0, and any nonzero value reads as
				// true.
				_arg0 = (0 != data.readInt());
				onPushStatus(_arg0);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_onPushShutdown: {
				data.enforceInterface(DESCRIPTOR);
				onPushShutdown();
				reply.writeNoException();
				return true;
			}
			}
			// Codes not listed here fall to Binder.onTransact, which handles the framework's own
			// transactions and returns false for unknown ones.
			return super.onTransact(code, data, reply, flags);
		}

		@Override
		public IBinder asBinder() {
			// The Stub is its own binder, so passing asBinder() to another process exposes this
			// implementation there.
			return this;
		}

		private static class Proxy implements PushSdkCallback {
			/**
			 * The remote binder that every call is transacted on; asBinder also returns it, so the
			 * proxy can be passed on again.
			 */
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			@Override
			public void onPushDeviceToken(String token) throws RemoteException {
				// Parcels come from a shared pool and are recycled in finally, so an exception
				// from transact or readException does not leak them.
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(token);
					// Flags 0 makes this a two-way call: transact blocks until the other process
					// has run the callback and written the reply.
					mRemote.transact(Stub.TRANSACTION_onPushDeviceToken, _data, _reply, 0);
					// readException rethrows, in this process, an exception that the remote side
					// reported in the reply.
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public byte[] onPushMessage(String msgId, int msgType, byte[] content, long createTime, long expireTime, String notify,
					byte[] data, String[] tags, String[] flags) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				byte[] _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(msgId);
					_data.writeInt(msgType);
					_data.writeByteArray(content);
					_data.writeLong(createTime);
					_data.writeLong(expireTime);
					_data.writeString(notify);
					_data.writeByteArray(data);
					_data.writeStringArray(tags);
					_data.writeStringArray(flags);
					mRemote.transact(Stub.TRANSACTION_onPushMessage, _data, _reply, 0);
					_reply.readException();
					// The reply is read in the order Stub wrote it: the returned array first, then
					// the four arrays that were sent back.
					_result = _reply.createByteArray();
					// readByteArray and readStringArray fill the caller's own arrays in place and
					// throw if the returned length differs, so in-place changes the callback made
					// to content, data, tags and flags become visible here.
					_reply.readByteArray(content);
					_reply.readByteArray(data);
					_reply.readStringArray(tags);
					_reply.readStringArray(flags);
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public void onPushUpstreamSent(String msgId, int result) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(msgId);
					_data.writeInt(result);
					mRemote.transact(Stub.TRANSACTION_onPushUpstreamSent, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void onPushShadowUpdated(int code, String did) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(code);
					_data.writeString(did);
					mRemote.transact(Stub.TRANSACTION_onPushShadowUpdated, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void onPushStatus(boolean connected) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// Encoded as 1 or 0 to match the nonzero test in onTransact.
					_data.writeInt(connected ? 1 : 0);
					mRemote.transact(Stub.TRANSACTION_onPushStatus, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void onPushShutdown() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_onPushShutdown, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}
	}
}
