/*
 * Each method is a no-op. The two lookups return null for any entity and property, and
 * handleDataByInfoType leaves the row as given, so callers get no type and no value.
 */
package kd.scm.common.task;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.sdk.scm.common.extpoint.ISrmSupChgInfoTypeInter;

/**
 * 供应商变更信息类型扩展点的默认实现：不改类型、不改值、不动分录行
 */
public class SrmSupChgInfoTypeDefService implements ISrmSupChgInfoTypeInter {

    @Override
    public String getInfoType(DynamicObject dataEntity, IDataEntityProperty property) {
        return null;
    }

    @Override
    public Object getPropValueByDataEntity(DynamicObject dataEntity, IDataEntityProperty property) {
        return null;
    }

    @Override
    public void handleDataByInfoType(DynamicObject tempRow) {
    }
}
