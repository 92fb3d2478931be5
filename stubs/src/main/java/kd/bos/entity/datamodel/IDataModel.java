// Stand-in for the host platform: the data model of a form page over one data entity.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    DynamicObjectCollection getEntryEntity(String entryKey);

    void beginInit();

    void endInit();

    void setValue(String key, Object value);

    void setValue(String key, Object value, int rowIndex);
}
