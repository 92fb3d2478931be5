/*
 * Bundles the inputs that ISplitRowParamService.calSplitRowFields takes; each field is stored and
 * returned exactly as set, with no checks.
 */
package kd.scm.common.splitrow;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 拆分行参数: 单据, 分录标识, 原行和新增行在分录中的位置(从0开始), 拆分字段配置
 */
public class SplitRowParamDTO {

    private DynamicObject dataEntity;

    private String entryKey;

    /**
     * Index of the original row; it is boxed, so it stays null until set.
     */
    private Integer srcRowIndex;

    /**
     * Positions of the rows copied from the source row, since one split can add several rows, e.g.
     * [3, 4] when two rows were added.
     */
    private List<Integer> newRowIndex;

    /**
     * Settings that tell which entry fields are split, held as SplitRowModel key and flag pairs.
     */
    private List<SplitRowModel> pbdSplitRowModels;

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public Integer getSrcRowIndex() {
        return srcRowIndex;
    }

    public void setSrcRowIndex(Integer srcRowIndex) {
        this.srcRowIndex = srcRowIndex;
    }

    public List<Integer> getNewRowIndex() {
        return newRowIndex;
    }

    public void setNewRowIndex(List<Integer> newRowIndex) {
        this.newRowIndex = newRowIndex;
    }

    public List<SplitRowModel> getPbdSplitRowModels() {
        return pbdSplitRowModels;
    }

    public void setPbdSplitRowModels(List<SplitRowModel> pbdSplitRowModels) {
        this.pbdSplitRowModels = pbdSplitRowModels;
    }
}
