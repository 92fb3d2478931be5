// Stand-in for the host platform: an integer field (new objects start with 0).
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Text converts through BigDecimal and truncates, so "2.9" gives 2.
 */
public class IntegerProp extends DynamicProperty {
    public IntegerProp(String name, String caption) {
        super(name, caption);
    }

    @Override
    public Object getDefaultValue(DynamicObject owner) {
        return 0;
    }

    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof Integer) {
            return value;
        }
        String text = value.toString().trim();
        return text.isEmpty() ? 0 : new BigDecimal(text).intValue();
    }
}
