/*
 * Binder interface through which a client registers or unregisters an IReceiveMsgListener
 * callback, built in the standard AIDL shape. Stub is the receiving side: asInterface returns the
 * local object when the binder lives in the same process and a Proxy otherwise, and onTransact
 * turns each transaction code into the matching method call. Proxy marshals each call into a
 * Parcel headed by DESCRIPTOR, sends it and waits for the reply, then rethrows any exception the
 * remote side wrote. Default is a do-nothing implementation.
 */
package com.oplus.jalmenix;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMsgManager extends IInterface {
    /**
     * Both ends must use this exact string: the proxy writes it as the interface token, and the
     * stub checks it before dispatch.
     */
    public static final String DESCRIPTOR = "com.oplus.jalmenix.IMsgManager";

    void registerMessageListener(IReceiveMsgListener listener) throws RemoteException;

    void unregisterMessageListener(IReceiveMsgListener listener) throws RemoteException;

    public static abstract class Stub extends Binder implements IMsgManager {
        /**
         * Codes 1 and 2 are FIRST_CALL_TRANSACTION and the value after it, so both fall in the
         * range that onTransact checks.
         */
        static final int TRANSACTION_registerMessageListener = 1;
        static final int TRANSACTION_unregisterMessageListener = 2;

        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface find it, which is
            // how asInterface skips the proxy for callers in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        public static IMsgManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && (iin instanceof IMsgManager)) {
                return (IMsgManager) iin;
            }
            return new Proxy(obj);
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                // Throws SecurityException if the parcel's interface token does not match, before
                // any argument is read.
                data.enforceInterface(DESCRIPTOR);
            }
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_registerMessageListener:
                    // The listener arrives as a binder and is turned back into an
                    // IReceiveMsgListener; a null binder gives a null listener.
                    registerMessageListener(IReceiveMsgListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_unregisterMessageListener:
                    unregisterMessageListener(IReceiveMsgListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IMsgManager {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            @Override // com.oplus.jalmenix.IMsgManager
            public void registerMessageListener(IReceiveMsgListener l) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // The token goes first and the listener binder second, and this order must
                    // match what onTransact reads.
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeStrongInterface(l);
                    // Flags 0 makes this a two-way call that blocks until the remote side replies.
                    this.mRemote.transact(Stub.TRANSACTION_registerMessageListener, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.oplus.jalmenix.IMsgManager
            public void unregisterMessageListener(IReceiveMsgListener l) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeStrongInterface(l);
                    this.mRemote.transact(Stub.TRANSACTION_unregisterMessageListener, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    public static class Default implements IMsgManager {
        @Override // com.oplus.jalmenix.IMsgManager
        public void registerMessageListener(IReceiveMsgListener l) {
        }

        @Override // com.oplus.jalmenix.IMsgManager
        public void unregisterMessageListener(IReceiveMsgListener l) {
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return null;
        }
    }
}
