// Stand-in for the host platform: a multi-choice drop-down holding values wrapped in commas, e.g. ",A,C,".
package kd.bos.entity.property;

import java.util.List;

import kd.bos.entity.ValueMapItem;

public class MulComboProp extends ComboProp {
    public MulComboProp(String name, String caption, List<ValueMapItem> comboItems) {
        super(name, caption, comboItems);
    }
}
