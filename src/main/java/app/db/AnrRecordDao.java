package app.db;

import android.content.Context;

import com.oplus.jalmenix.model.db.JalmeNixDatabase;

import diagnostics.model.AnrRecord;

import java.util.List;

/**
 * ANR记录表的元数据
 */
public abstract class AnrRecordDao {
    /**
     * 插入
     * @param record 记录
     * @return 插入的行id
     */
    public abstract long insert(AnrRecord record);

    /**
     * 删除
     * @param record 记录
     * @return 删除的数量
     */
    public abstract int delete(AnrRecord record);

    /**
     * 获取所有的记录
     * @return 记录列表
     */
    public abstract List<AnrRecord> getAll();

    /**
     * 获取符合指定key的记录
     * @param key
     * @return 记录
     */
    public abstract AnrRecord getByKey(String key);

    /**
     * 获取所有符合指定logType的记录
     * @param logType
     * @return 记录列表
     */
    public abstract List<AnrRecord> getAllByLogType(String logType);

    /**
     * 删除所有给定的记录
     * @param anrRecord 记录列表
     */
    public abstract void deleteAll(List<AnrRecord> anrRecord);

    /**
     * 删除
     * @param key
     * @return 删除的数量
     */
    public abstract int deleteByKey(String key);

    /**
     * 清除过期的重要应用记录
     *
     * @param context 上下文
     */
    public void clearOldRecords(Context context) {
        // Every important app whose endTime is at or before the current time in milliseconds is
        // removed.
        long timeStamp = System.currentTimeMillis();
        JalmeNixDatabase.getInstance(context).importantAppDao().clearExpired(timeStamp);
    }
}
