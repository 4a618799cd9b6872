// Stand-in for the vendor framework's binder interface through which the system reports app
// exceptions and exits to the app. Only the in-process form is given: the system side (the caller)
// is the host program, which calls the Stub's methods directly.
package com.oplus.eap;

import android.app.ApplicationExitInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.os.SharedMemory;

import java.util.List;
import java.util.Map;

public interface IExceptionMonitorService extends IInterface {
    String DESCRIPTOR = "com.oplus.eap.IExceptionMonitorService";

    void initExceptionIdList(List<ExceptionIdentification> exceptionIds) throws RemoteException;

    void initExceptionIdMap(Map idMap) throws RemoteException;

    List<ExceptionIdentification> initExitInfoIdList() throws RemoteException;

    void initExitInfoIdMap(Map idMap) throws RemoteException;

    ExceptionIdentification onAppException(SharedMemory shm) throws RemoteException;

    ExceptionIdentification onAppExceptionBundle(Bundle bundle) throws RemoteException;

    ExceptionIdentification onAppExit(ApplicationExitInfo applicationExitInfo) throws RemoteException;

    void onExceptionIdAdjust(ExceptionIdentification exceptionId) throws RemoteException;

    void onUploadExitInfoList() throws RemoteException;

    int getVersion() throws RemoteException;

    abstract class Stub extends Binder implements IExceptionMonitorService {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
