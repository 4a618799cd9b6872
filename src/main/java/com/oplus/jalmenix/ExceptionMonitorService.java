/*
 * Bound service whose binder lets a client push exception identifications and configuration maps
 * into JalmeNixManager. It also lets the client ask the manager to build or classify exception
 * records from shared memory, a Bundle or an ApplicationExitInfo. Each binder method wraps its
 * manager call between CommonUtils.addWhiteListTemporarily and resetWhiteList, and onBind and
 * onUnbind add and reset the same entry. Each call fetches the manager singleton through the
 * application context instead of keeping a reference.
 */
package com.oplus.jalmenix;

import android.app.ApplicationExitInfo;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SharedMemory;

import app.crash.util.CommonUtils;
import app.crash.util.CrashLog;

import com.oplus.eap.ExceptionIdentification;
import com.oplus.eap.IExceptionMonitorService;

import diagnostics.model.ExceptionInfoEntity;

import java.util.List;
import java.util.Map;

public class ExceptionMonitorService extends Service {
    /**
     * A single binder instance is created per service and returned from every onBind, so all
     * clients share it.
     */
    private final ExceptionMonitorBinder binder = new ExceptionMonitorBinder();

    private class ExceptionMonitorBinder extends IExceptionMonitorService.Stub {
        private ExceptionMonitorBinder() {
        }

        @Override
        public void initExceptionIdList(List<ExceptionIdentification> exceptionIds) {
            // The white list entry is held only for the span of the manager call, and every method
            // below follows the same pattern.
            CommonUtils.addWhiteListTemporarily();
            JalmeNixManager.getInstance(ExceptionMonitorService.this.getApplicationContext()).saveIdentifications(exceptionIds);
            CommonUtils.resetWhiteList();
        }

        @Override
        public void initExceptionIdMap(Map idMap) {
            CommonUtils.addWhiteListTemporarily();
            JalmeNixManager.getInstance(ExceptionMonitorService.this.getApplicationContext()).updateConfig(idMap);
            CommonUtils.resetWhiteList();
        }

        @Override
        public List<ExceptionIdentification> initExitInfoIdList() {
            List<ExceptionIdentification> ret;
            CommonUtils.addWhiteListTemporarily();
            // The manager's pending list is marshalled back to the caller.
            ret = JalmeNixManager.getInstance(ExceptionMonitorService.this.getApplicationContext()).getPending();
            CommonUtils.resetWhiteList();
            return ret;
        }

        @Override
        public void initExitInfoIdMap(Map idMap) {
            CommonUtils.addWhiteListTemporarily();
            JalmeNixManager.getInstance(ExceptionMonitorService.this.getApplicationContext()).applyConfig(idMap);
            CommonUtils.resetWhiteList();
        }

        @Override
        public ExceptionIdentification onAppException(SharedMemory shm) {
            CommonUtils.addWhiteListTemporarily();
            ExceptionInfoEntity exceptionInfo = JalmeNixManager.getInstance(ExceptionMonitorService.this.getApplicationContext()).buildFromSharedMemory(shm);
            CommonUtils.resetWhiteList();
            // Only the id and count of the built entity cross the binder; a null entity gives a
            // null reply.
            if (exceptionInfo != null) {
                return new ExceptionIdentification(exceptionInfo.id, exceptionInfo.count);
            }
            return null;
        }

        /**
         * Bundle variant of onAppException that carries no override annotation. It uses the same
         * white list bracket and the same reduction to id and count.
         */
        public ExceptionIdentification onAppExceptionBundle(Bundle bundle) {
            CommonUtils.addWhiteListTemporarily();
            ExceptionInfoEntity exceptionInfo = JalmeNixManager.getInstance(ExceptionMonitorService.this.getApplicationContext()).buildFromBundle(bundle);
            CommonUtils.resetWhiteList();
            if (exceptionInfo != null) {
                return new ExceptionIdentification(exceptionInfo.id, exceptionInfo.count);
            }
            return null;
        }

        @Override
        public ExceptionIdentification onAppExit(ApplicationExitInfo applicationExitInfo) {
            // A null exit info returns before the white list is touched, so there is never an add
            // without its reset.
            if (applicationExitInfo == null) {
                return null;
            }
            CommonUtils.addWhiteListTemporarily();
            ExceptionIdentification ret = JalmeNixManager.getInstance(ExceptionMonitorService.this.getApplicationContext()).identify(applicationExitInfo);
            CommonUtils.resetWhiteList();
            return ret;
        }

        @Override
        public void onExceptionIdAdjust(ExceptionIdentification exceptionId) {
            CommonUtils.addWhiteListTemporarily();
            JalmeNixManager.getInstance(ExceptionMonitorService.this.getApplicationContext()).saveIdentification(exceptionId);
            CommonUtils.resetWhiteList();
        }

        @Override
        public void onUploadExitInfoList() {
            CommonUtils.addWhiteListTemporarily();
            JalmeNixManager.getInstance(ExceptionMonitorService.this.getApplicationContext()).clearPending();
            CommonUtils.resetWhiteList();
        }

        public int getVersion() {
            // Fixed version number 1 reported to clients.
            return 1;
        }
    }

    @Override // android.app.Service
    public void onCreate() {
        super.onCreate();
    }

    @Override // android.app.Service
    public void onDestroy() {
        super.onDestroy();
    }

    @Override // android.app.Service
    public IBinder onBind(Intent intent) {
        CrashLog.debug("ExceptionMonitorService", "onBind");
        // The entry added here stays until onUnbind resets it; the binder methods also reset it
        // after each call.
        CommonUtils.addWhiteListTemporarily();
        return this.binder;
    }

    @Override // android.app.Service
    public boolean onUnbind(Intent intent) {
        CrashLog.debug("ExceptionMonitorService", "onUnbind");
        CommonUtils.resetWhiteList();
        // The default result, false, means onRebind is not requested for later binds.
        return super.onUnbind(intent);
    }
}
