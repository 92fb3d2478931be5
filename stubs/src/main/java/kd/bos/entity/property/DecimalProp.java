// Stand-in for the host platform: a decimal field (BigDecimal, new objects start with 0).
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Blank text converts to zero; non-numeric text throws NumberFormatException.
 */
public class DecimalProp extends DynamicProperty {
    public DecimalProp(String name, String caption) {
        super(name, caption);
    }

    @Override
    public Object getDefaultValue(DynamicObject owner) {
        return BigDecimal.ZERO;
    }

    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof BigDecimal) {
            return value;
        }
        String text = value.toString().trim();
        return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
    }
}
