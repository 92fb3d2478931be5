// Stand-in for the host platform: a form's data model over a DynamicObject of the form's entity; entry fields are set by row.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;

public class AbstractFormDataModel implements IDataModel {

    private final DynamicObject dataEntity;

    public AbstractFormDataModel(String entityKey) {
        this(new DynamicObject(EntityMetadataCache.getDataEntityType(entityKey)));
    }

    public AbstractFormDataModel(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    /** The stand-in raises no change events, so there is nothing to hold back while initializing. */
    @Override
    public void beginInit() {
    }

    @Override
    public void endInit() {
    }

    @Override
    public void setValue(String key, Object value) {
        dataEntity.set(key, value);
    }

    /** Sets a field of row rowIndex of the entry that holds the field, or the header field when no entry has it. */
    @Override
    public void setValue(String key, Object value, int rowIndex) {
        for (IDataEntityProperty prop : dataEntity.getDynamicObjectType().getProperties()) {
            if (prop instanceof EntryProp && ((EntryProp) prop).getItemType().getProperty(key) != null) {
                dataEntity.getDynamicObjectCollection(prop.getName()).get(rowIndex).set(key, value);
                return;
            }
        }
        dataEntity.set(key, value);
    }
}
