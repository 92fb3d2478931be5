// Stand-in for the host platform: an administrative division field holding the division id.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class AdminDivisionProp extends DynamicProperty {
    public AdminDivisionProp(String name, String caption) {
        super(name, caption);
    }
}
