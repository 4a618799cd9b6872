package app.db;

import android.content.Context;

import com.oplus.jalmenix.model.db.JalmeNixDatabase;

import diagnostics.model.AnrRecord;
import diagnostics.model.ExceptionLogItem;
import diagnostics.model.ImportantApp;

import java.util.List;
import java.util.stream.Collectors;

import app.crash.util.CrashLog;
import com.google.gson.Gson;

/**
 * 重要应用表的元数据
 *
 */
public abstract class ImportantAppDao {

    /**
     * 插入
     * @param importantApp  重要应用信息
     * @return 插入的行id
     */
    public abstract long insert(ImportantApp importantApp);

    /**
     * 获取所有的重要应用信息
     * @return 重要应用信息列表
     */
    public abstract List<ImportantApp> getAll();

    /**
     * 删除这一批记录
     * @return 删除的数量
     */
    public abstract int deleteAll(List<ImportantApp> importantApps);


    /**
     * 获取结束时间不晚于给定时间的重要应用信息
     * @param endTime 结束时间
     * @return 重要应用信息列表
     */
    public abstract List<ImportantApp> getExpired(long endTime);

    /**
     * 获取相应的记录是否存在的布尔值
     * @param pkgNameAndVersion  包名与版本号的组合，用于标识重要应用的唯一性
     * @return 是否存在
     */
    public abstract boolean exists(String pkgNameAndVersion);


    /**
     * 清除过期记录
     * @param endTime   结束时间
     */
    public void clearExpired(long endTime) {
        // Removing the expired rows and logging them happens only when some rows have expired.
        List<ImportantApp> expiredApps = getExpired(endTime);
        if (!expiredApps.isEmpty()) {
            deleteAll(expiredApps);
            CrashLog.debug("ImportantAppDao", "Clear the important app! " + new Gson().toJson(expiredApps));
        }
    }

    /**
     * 插入重要应用信息，并统计包含该应用的ANR崩溃记录数量
     * @param importantApp   重要应用信息
     * @param context   上下文
     * @return 匹配的记录数量，插入失败时为0
     */
    public long countAnrCrashes(ImportantApp importantApp, Context context) {
        // A negative row id means the insert failed; the count is then 0 without reading any ANR
        // records.
        long pkId = insert(importantApp);
        if (pkId < 0) {
            return 0;
        }
        ExceptionLogItem key = importantApp.toPackageInfo();
        // Counts the "anr_crash" records whose log items contain this app's log item, which relies
        // on ExceptionLogItem.equals.
        return JalmeNixDatabase.getInstance(context).logFileDao().getAllByLogType("anr_crash")
                .stream().filter(anr -> recordHasKey(key, anr)).collect(Collectors.toList()).size();
    }

    /**
     * 检查给定的键是否包含在异常日志对象的列表中的元素中
     * @param key   键
     * @param record    异常日志对象
     * @return 是否包含
     */
    private static boolean recordHasKey(ExceptionLogItem key, AnrRecord record) {
        return record.parsePackageInfos().contains(key);
    }
}
