// Stand-in for the host platform: a property of a dynamic type; subclasses give the default and the value conversion.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final LocaleString displayName;
    private int ordinal;
    private boolean mustInput;
    private String mustInputOperation;

    public DynamicProperty(String name, String caption) {
        this.name = name;
        this.displayName = caption == null ? null : new LocaleString(caption);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    public int getOrdinal() {
        return ordinal;
    }

    void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    /** The one operation (submit or audit) that requires this field, or null. */
    public String getMustInputOperation() {
        return mustInputOperation;
    }

    public void setMustInputOperation(String mustInputOperation) {
        this.mustInputOperation = mustInputOperation;
    }

    /** The value a new object starts with. */
    public Object getDefaultValue(DynamicObject owner) {
        return null;
    }

    /** Converts a value being set to the stored form of this property. */
    public Object convert(Object value) {
        return value;
    }

    @Override
    public Object getValue(Object dataEntity) {
        return ((DynamicObject) dataEntity).get(this);
    }

    @Override
    public void setValue(Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).set(this, value);
    }

    @Override
    public String toString() {
        return name;
    }
}
