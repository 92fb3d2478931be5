// Stand-in for the host platform: an entry (rows of an EntryType).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.clr.CollectionProperty;
import kd.bos.entity.EntryType;

public class EntryProp extends CollectionProperty {
    public EntryProp(String name, String caption, EntryType itemType) {
        super(name, caption, itemType);
    }

    public String getKeyFieldId() {
        return null;
    }
}
