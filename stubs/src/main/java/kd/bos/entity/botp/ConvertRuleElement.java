// Stand-in for the host platform: a conversion rule read from metadata/botp/<id>.json: source and target entity and entry, a field map (target field -> source path) and the classes of its plug-ins.
package kd.bos.entity.botp;

import java.util.List;
import java.util.Map;

public class ConvertRuleElement {

    private final String id;
    private final String sourceEntityNumber;
    private final String targetEntityNumber;
    private final String sourceEntry;
    private final String targetEntry;
    private final Map<String, String> fields;
    private final List<String> plugins;

    public ConvertRuleElement(String id, String sourceEntityNumber, String targetEntityNumber, String sourceEntry,
            String targetEntry, Map<String, String> fields, List<String> plugins) {
        this.id = id;
        this.sourceEntityNumber = sourceEntityNumber;
        this.targetEntityNumber = targetEntityNumber;
        this.sourceEntry = sourceEntry;
        this.targetEntry = targetEntry;
        this.fields = fields;
        this.plugins = plugins;
    }

    public String getId() {
        return id;
    }

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    public String getTargetEntityNumber() {
        return targetEntityNumber;
    }

    public String getSourceEntry() {
        return sourceEntry;
    }

    public String getTargetEntry() {
        return targetEntry;
    }

    public Map<String, String> getFields() {
        return fields;
    }

    public List<String> getPlugins() {
        return plugins;
    }
}
