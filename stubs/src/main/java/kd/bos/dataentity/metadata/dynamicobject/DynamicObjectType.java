// Stand-in for the host platform: a dynamic type (entity, entry or plain row) with its ordered properties.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObjectType implements IDataEntityType {
    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    public void addProperty(DynamicProperty property) {
        property.setOrdinal(properties.size());
        properties.add(property);
    }

    /** The primary key property ("id", or "pkid" for multi-basedata rows), null for plain rows. */
    public DynamicProperty getPrimaryKey() {
        DynamicProperty pk = getProperty("id");
        return pk != null ? pk : getProperty("pkid");
    }

    @Override
    public String toString() {
        return name;
    }
}
