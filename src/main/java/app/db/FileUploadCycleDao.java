package app.db;

import diagnostics.model.FileUploadCycle;

import java.util.List;

/**
 * @description: 文件上传周期数据库表的元数据
 *
 */
public abstract class FileUploadCycleDao {

    /**
     * 删除
     * @param fileId 文件id
     */
    public abstract void deleteByFileId(String fileId);

    /**
     * 删除给定的所有数据
     * @param cycles 周期实体
     */
    public abstract void deleteAll(List<FileUploadCycle> cycles);

    /**
     * 获取周期
     * @param fileId fileid
     * @return 文件上传周期
     */
    public abstract FileUploadCycle getByFileId(String fileId);

    /**
     * 添加或替换
     * @param cycle 周期
     * @return 插入的行id
     */
    public abstract long insert(FileUploadCycle cycle);

    /**
     * 获取所有
     * @return 文件上传周期列表
     */
    public abstract  List<FileUploadCycle>  getAll();

}
