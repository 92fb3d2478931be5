// Stand-in for the host platform: builds entity types from the classpath schemas metadata/<key>.json.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.AdminDivisionProp;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.entity.property.TextProp;

/**
 * Schema form: {"field": "kind|caption", "entry|caption": {...fields...}}. A trailing "!" on a field marks it
 * required for save and submit, a trailing "!submit" or "!audit" required for that operation only. Kinds: text, decimal, integer, long, boolean, date, picture, attachment,
 * admindivision, combo:A=x,B=y, mulcombo:A=x,B=y, basedata:KEY, mulbasedata:KEY, assistant:KEY.
 * Every entity and entry row gets "id", entry rows get "seq". "@table": KEY keeps the entity's rows in KEY's table.
 */
public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    /**
     * Entity types are built from JSON schema files on the classpath and kept in this map for the
     * life of the JVM, whereas the platform's own cache reads the entity metadata published in its
     * designer.
     */
    public static MainEntityType getDataEntityType(String key) {
        return TYPES.computeIfAbsent(key, EntityMetadataCache::build);
    }

    private static MainEntityType build(String key) {
        String path = "metadata/" + key + ".json";
        JSONObject fields = readJson(path);
        if (fields == null) {
            throw new IllegalArgumentException("no entity metadata " + path);
        }
        fields.remove("@table");
        MainEntityType type = new MainEntityType(key);
        type.addProperty(new LongProp("id", null));
        addFields(type, type, fields);
        return type;
    }

    /** A JSON file of the classpath with its keys in file order (schemas, conversion rules), or null when missing. */
    public static JSONObject readJson(String path) {
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                return null;
            }
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return JSON.parseObject(new String(out.toByteArray(), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException(path, e);
        }
    }

    private static void addFields(MainEntityType main, EntityType owner, JSONObject fields) {
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            String[] keyParts = field.getKey().split("\\|", 2);
            String name = keyParts[0];
            if (field.getValue() instanceof JSONObject) {
                EntryType entryType = new EntryType(name);
                entryType.addProperty(new LongProp("id", null));
                entryType.addProperty(new IntegerProp("seq", null));
                owner.addProperty(new EntryProp(name, keyParts.length > 1 ? keyParts[1] : null, entryType));
                main.getAllEntities().put(name, entryType);
                addFields(main, entryType, (JSONObject) field.getValue());
                continue;
            }
            String spec = field.getValue().toString().trim();
            String requiredFor = spec.matches(".*!(submit|audit)") ? spec.substring(spec.lastIndexOf('!') + 1) : null;
            if (requiredFor != null) {
                spec = spec.substring(0, spec.lastIndexOf('!'));
            }
            boolean required = spec.endsWith("!");
            if (required) {
                spec = spec.substring(0, spec.length() - 1);
            }
            String[] specParts = spec.split("\\|", 2);
            String caption = specParts.length > 1 ? specParts[1] : null;
            String[] kindParts = specParts[0].split(":", 2);
            String arg = kindParts.length > 1 ? kindParts[1] : null;
            DynamicProperty property = newProperty(kindParts[0], arg, name, caption);
            property.setMustInput(required);
            property.setMustInputOperation(requiredFor);
            owner.addProperty(property);
        }
    }

    private static DynamicProperty newProperty(String kind, String arg, String name, String caption) {
        switch (kind) {
            case "text":
                return new TextProp(name, caption);
            case "decimal":
                return new DecimalProp(name, caption);
            case "integer":
                return new IntegerProp(name, caption);
            case "long":
                return new LongProp(name, caption);
            case "boolean":
                return new BooleanProp(name, caption);
            case "date":
                return new DateTimeProp(name, caption);
            case "picture":
                return new PictureProp(name, caption);
            case "attachment":
                return new AttachmentProp(name, caption);
            case "admindivision":
                return new AdminDivisionProp(name, caption);
            case "combo":
                return new ComboProp(name, caption, items(arg));
            case "mulcombo":
                return new MulComboProp(name, caption, items(arg));
            case "basedata":
                return new BasedataProp(name, caption, arg);
            case "mulbasedata":
                return new MulBasedataProp(name, caption, arg);
            case "assistant":
                return new AssistantProp(name, caption, arg);
            default:
                throw new IllegalArgumentException("unknown field kind " + kind + " of " + name);
        }
    }

    private static List<ValueMapItem> items(String arg) {
        List<ValueMapItem> items = new ArrayList<>();
        if (arg != null) {
            for (String item : arg.split(",")) {
                String[] valueName = item.split("=", 2);
                items.add(new ValueMapItem(valueName[0].trim(), valueName.length > 1 ? valueName[1].trim() : valueName[0].trim()));
            }
        }
        return items;
    }
}
