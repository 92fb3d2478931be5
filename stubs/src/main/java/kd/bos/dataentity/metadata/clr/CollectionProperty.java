// Stand-in for the host platform: a property holding a collection of rows of an item type.
package kd.bos.dataentity.metadata.clr;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class CollectionProperty extends DynamicProperty {
    private final DynamicObjectType itemType;

    public CollectionProperty(String name, String caption, DynamicObjectType itemType) {
        super(name, caption);
        this.itemType = itemType;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    @Override
    public Object getDefaultValue(DynamicObject owner) {
        return new DynamicObjectCollection(itemType, owner);
    }
}
