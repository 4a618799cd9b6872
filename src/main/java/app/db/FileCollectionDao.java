package app.db;

import androidx.lifecycle.LiveData;

import diagnostics.model.CalLogEntity;

import java.util.List;

/**
 * @description:动态文件信息表的元数据
 *
 */
public abstract class FileCollectionDao {

    /**
     * 删除
     * @param taskId taskId
     */
    public abstract void deleteByTaskId(String taskId);

    /**
     * 获取一条记录
     * @param taskId
     * @return 对应的记录，不存在时为null
     */
    public abstract CalLogEntity getByTaskId(String taskId);

    /**
     * 添加或替换
     * @param calLogEntity  动态文件信息表
     * @return 插入的行id
     */
    public abstract long insert(CalLogEntity calLogEntity);

    /**
     * 观察所有的动态文件信息表记录
     * @return 记录列表的LiveData
     */
    public abstract LiveData<List<CalLogEntity>> observeAll();

    /**
     * 获取分发2的动态文件信息表记录
     * @return 记录列表
     */
    public abstract List<CalLogEntity> getDistribution2Collections();

    /**
     * 获取分发1的动态文件信息表记录
     * @return 记录列表
     */
    public abstract List<CalLogEntity> getDistribution1Collections();

    /**
     * Every stored collection.
     */
    public abstract List<CalLogEntity> getAll();
}
