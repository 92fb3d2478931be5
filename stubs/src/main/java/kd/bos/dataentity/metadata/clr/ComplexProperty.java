// Stand-in for the host platform: a property holding one referenced object.
package kd.bos.dataentity.metadata.clr;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ComplexProperty extends DynamicProperty {
    public ComplexProperty(String name, String caption) {
        super(name, caption);
    }
}
