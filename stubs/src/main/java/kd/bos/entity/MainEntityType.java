// Stand-in for the host platform: the type of a whole entity (bill or base data), built from metadata/<key>.json.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public class MainEntityType extends EntityType {
    private final Map<String, EntityType> allEntities = new LinkedHashMap<>();

    public MainEntityType(String name) {
        super(name);
        allEntities.put(name, this);
    }

    /** The entity itself and every entry and sub-entry, by key. */
    public Map<String, EntityType> getAllEntities() {
        return allEntities;
    }
}
