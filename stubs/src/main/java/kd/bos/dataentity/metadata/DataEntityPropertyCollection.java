// Stand-in for the host platform: the ordered properties of a type, looked up by name ignoring case.
package kd.bos.dataentity.metadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DataEntityPropertyCollection implements Iterable<IDataEntityProperty> {
    private final List<IDataEntityProperty> list = new ArrayList<>();
    private final Map<String, IDataEntityProperty> byName = new HashMap<>();

    public void add(IDataEntityProperty property) {
        list.add(property);
        byName.put(property.getName().toLowerCase(), property);
    }

    public IDataEntityProperty get(String name) {
        return name == null ? null : byName.get(name.toLowerCase());
    }

    public IDataEntityProperty get(int index) {
        return list.get(index);
    }

    public boolean containsKey(String name) {
        return get(name) != null;
    }

    public int size() {
        return list.size();
    }

    @Override
    public Iterator<IDataEntityProperty> iterator() {
        return list.iterator();
    }
}
