// Stand-in for the host platform: a drop-down field holding the value of one of its items.
package kd.bos.entity.property;

import java.util.List;

import kd.bos.entity.ValueMapItem;

public class ComboProp extends TextProp {
    private final List<ValueMapItem> comboItems;

    public ComboProp(String name, String caption, List<ValueMapItem> comboItems) {
        super(name, caption);
        this.comboItems = comboItems;
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }
}
