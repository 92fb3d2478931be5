// Stand-in for the host platform: a date field (java.util.Date, new objects start with null).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DateTimeProp extends DynamicProperty {
    public DateTimeProp(String name, String caption) {
        super(name, caption);
    }
}
