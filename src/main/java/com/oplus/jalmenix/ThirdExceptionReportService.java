/*
 * Started service that lets selected third-party apps report an exception of their own. A request
 * must pass a rate limit, and its package name and signing hash must match an entry loaded from
 * the profile at creation. The intent extras are then turned into an ApplicationExitInfo and
 * handed to JalmeNixManager.identify. Requests that fail any check are dropped without a reply,
 * and binding is not supported.
 */
package com.oplus.jalmenix;

import android.app.ApplicationExitInfo;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import app.selbevio.ProfileUtils;

import app.crash.util.CommonUtils;
import app.crash.util.CrashLog;
import app.crash.util.RateLimiter;
import app.crash.util.SignatureUtils;

import diagnostics.model.ThirdExceptionReport;

import java.util.List;

public class ThirdExceptionReportService extends Service {
    private Context context = this;
    private List<ThirdExceptionReport> rusAppList;

    /**
     * Returns null when there are no extras, no package name or a zero reason; other missing
     * values fall back to pid 0 and log type 1.
     */
    private ApplicationExitInfo createExitInfoFromIntent(Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            return null;
        }
        String exceptionPkgName = bundle.getString("exceptionpkgname");
        String exceptionComponent = bundle.getString("component");
        String processName = bundle.getString("processName");
        int pid = bundle.getInt("pid", 0);
        int exceptionReason = bundle.getInt("exception", 0);
        int logType = bundle.getInt("logs", 1);
        CrashLog.warn("ThirdExceptionReportService", "createApplicationExitInfofromInent pkgName:" + exceptionPkgName + " exceptionComponent:" + exceptionComponent + " pid:" + pid + " exceptionReason:" + exceptionReason + " logType:" + logType);
        if (exceptionPkgName == null || exceptionReason == 0) {
            CrashLog.warn("ThirdExceptionReportService", "request have not exceptionPkgName or exceptionReason, ignore request");
            return null;
        }
        // The extras map onto exit-info fields: the component becomes the description, the log
        // type becomes the status, and a fixed sub-reason of 1000 is set, with the current time as
        // the timestamp.
        ApplicationExitInfo mApplicationExitInfo = new ApplicationExitInfo();
        mApplicationExitInfo.setProcessName(processName);
        mApplicationExitInfo.setDescription(exceptionComponent);
        mApplicationExitInfo.setReason(exceptionReason);
        mApplicationExitInfo.setSubReason(1000);
        mApplicationExitInfo.setStatus(logType);
        mApplicationExitInfo.setPid(pid);
        mApplicationExitInfo.setPackageName(exceptionPkgName);
        mApplicationExitInfo.setTimestamp(System.currentTimeMillis());
        return mApplicationExitInfo;
    }

    private void collectThirdAppException(Intent intent) {
        ApplicationExitInfo applicationExitInfo = createExitInfoFromIntent(intent);
        if (applicationExitInfo != null) {
            // The white list entry is held only while identify runs, and the result of identify is
            // not used.
            CommonUtils.addWhiteListTemporarily();
            JalmeNixManager.getInstance(getApplicationContext()).identify(applicationExitInfo);
            CommonUtils.resetWhiteList();
        }
    }

    private boolean checkFirewall() {
        RateLimiter mRequestLimiter = RateLimiter.getInstance(2, 1000L);
        boolean bResult = true;
        // A null limiter lets every request through.
        if (mRequestLimiter != null) {
            bResult = mRequestLimiter.tryAcquire();
        }
        CrashLog.debug("ThirdExceptionReportService", "fire wall handle request result : " + bResult);
        return bResult;
    }

    @Override // android.app.Service
    public void onCreate() {
        // The allowed-app list is loaded once, before super.onCreate, and is not reloaded while
        // the service lives.
        this.rusAppList = ProfileUtils.loadThirdExceptionReportApps(this.context);
        super.onCreate();
    }

    @Override // android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The limiter is checked before the null check, so every start calls tryAcquire, even one
        // with a null intent.
        boolean firewallResult = checkFirewall();
        if (intent == null || !firewallResult) {
            return super.onStartCommand(intent, flags, startId);
        }
        String requestPkgName = intent.getStringExtra("rootpkgname");
        // Hash of the requesting package's signature, compared with each entry's signatureInfo.
        String requestSignatureHash = SignatureUtils.getSignatureHash(this.context, requestPkgName);
        for (ThirdExceptionReport mThirdExceptionReport : this.rusAppList) {
            CrashLog.debug("ThirdExceptionReportService", "request report third exception log app info: requestName " + requestPkgName + " rusAppName:" + mThirdExceptionReport.thirdPackageName);
            // Both the name and the signature must match. Because equals is called on the entry's
            // fields, a null requestPkgName or hash simply fails to match.
            if (mThirdExceptionReport.thirdPackageName.equals(requestPkgName) && mThirdExceptionReport.signatureInfo.equals(requestSignatureHash)) {
                CrashLog.warn("ThirdExceptionReportService", "start collect third app request exception logs");
                collectThirdAppException(intent);
                // The first matching entry triggers collection once and ends the loop.
                return super.onStartCommand(intent, flags, startId);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override // android.app.Service
    public IBinder onBind(Intent intent) {
        return null;
    }
}
