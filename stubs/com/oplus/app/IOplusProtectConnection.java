// Stand-in for the vendor framework's stage-protect callback interface.
package com.oplus.app;

import android.os.IInterface;
import android.os.RemoteException;

public interface IOplusProtectConnection extends IInterface {
    void onSuccess() throws RemoteException;

    void onError(int errorId) throws RemoteException;

    void onTimeout() throws RemoteException;
}
