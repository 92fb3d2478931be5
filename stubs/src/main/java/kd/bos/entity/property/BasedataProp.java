// Stand-in for the host platform: a reference to a base data object; "f_id" holds its id.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.clr.ComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

public class BasedataProp extends ComplexProperty {
    private final String baseEntityId;

    public BasedataProp(String name, String caption, String baseEntityId) {
        super(name, caption);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public DynamicObjectType getDynamicComplexPropertyType() {
        return EntityMetadataCache.getDataEntityType(baseEntityId);
    }
}
