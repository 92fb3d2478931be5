// Stand-in for the host platform: a text field (new objects start with "").
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class TextProp extends DynamicProperty {
    public TextProp(String name, String caption) {
        super(name, caption);
    }

    @Override
    public Object getDefaultValue(DynamicObject owner) {
        return "";
    }

    @Override
    public Object convert(Object value) {
        return value == null ? null : value.toString();
    }
}
