/*
 * Callback interface in the usual AIDL layout that delivers a single string to onReceive. Stub
 * unmarshals incoming transactions, Proxy marshals outgoing ones, and asInterface picks between
 * the local object and a Proxy by looking up DESCRIPTOR. Default ignores every message and has no
 * binder.
 */
package com.oplus.jalmenix;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IReceiveMsgListener extends IInterface {
    /**
     * Token string that both sides compare; changing it on only one side makes every call fail the
     * interface check.
     */
    public static final String DESCRIPTOR = "com.oplus.jalmenix.IReceiveMsgListener";

    void onReceive(String msg) throws RemoteException;

    public static abstract class Stub extends Binder implements IReceiveMsgListener {
        /**
         * Code of the only method, equal to FIRST_CALL_TRANSACTION.
         */
        static final int TRANSACTION_onReceive = 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IReceiveMsgListener asInterface(IBinder obj) {
            if (obj == null) {
                // A null binder yields a null listener, which the IMsgManager stub then passes on
                // unchanged.
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && (iin instanceof IReceiveMsgListener)) {
                return (IReceiveMsgListener) iin;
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
                data.enforceInterface(DESCRIPTOR);
            }
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            } else if (code != TRANSACTION_onReceive) {
                return super.onTransact(code, data, reply, flags);
            } else {
                // A null msg written by the proxy is read back as null.
                onReceive(data.readString());
                reply.writeNoException();
                return true;
            }
        }

        private static class Proxy implements IReceiveMsgListener {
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

            @Override // com.oplus.jalmenix.IReceiveMsgListener
            public void onReceive(String msg) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // The message is written after the token, the same order in which onTransact
                    // reads them.
                    _data.writeString(msg);
                    this.mRemote.transact(Stub.TRANSACTION_onReceive, _data, _reply, 0);
                    // Rethrows an exception that the receiver reported through the reply parcel;
                    // the finally block frees both parcels either way.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    public static class Default implements IReceiveMsgListener {
        @Override // com.oplus.jalmenix.IReceiveMsgListener
        public void onReceive(String msg) {
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return null;
        }
    }
}
