package kd.sdk.scm.common.extpoint;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 供应商变更单扩展点（SCM_SRM_SUPCHGINFOTYPE_EXT）：给字段定信息类型和取值，并处理生成的变更分录行
 */
public interface ISrmSupChgInfoTypeInter {

    /**
     * @return 字段的信息类型，为空时沿用标准类型
     */
    String getInfoType(DynamicObject dataEntity, IDataEntityProperty property);

    /**
     * 仅在 getInfoType 返回非空时调用
     *
     * @return 字段的比较和显示值，为 null 时沿用标准值
     */
    Object getPropValueByDataEntity(DynamicObject dataEntity, IDataEntityProperty property);

    /**
     * 变更分录行生成后调用，可修改该行
     */
    void handleDataByInfoType(DynamicObject tempRow);
}
