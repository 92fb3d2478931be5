// Stand-in for the host platform: reads conversion rules from the classpath files metadata/botp/<ruleId>.json ("plugins": the classes of the rule's plug-ins).
package kd.bos.servicehelper.botp;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.ConvertRuleElement;

/**
 * Rules come only from classpath JSON files under metadata/botp/, unlike the platform, which keeps
 * conversion rules in its own metadata; a rule id is the file name without .json, and loadRules
 * reads every such file and matches source and target entities ignoring case.
 */
public class ConvertMetaServiceHelper {

    private static final String DIR = "metadata/botp/";

    /** The rule with this id, or null when there is none. */
    public static ConvertRuleElement loadRule(String ruleId) {
        if (ruleId == null || ruleId.isEmpty()) {
            return null;
        }
        JSONObject json = EntityMetadataCache.readJson(DIR + ruleId + ".json");
        if (json == null) {
            return null;
        }
        Map<String, String> fields = new LinkedHashMap<>();
        JSONObject map = json.getJSONObject("fields");
        if (map != null) {
            map.forEach((target, source) -> fields.put(target, String.valueOf(source)));
        }
        List<String> plugins = json.containsKey("plugins") ? json.getJSONArray("plugins").toJavaList(String.class)
                : new ArrayList<>();
        return new ConvertRuleElement(ruleId, json.getString("source"), json.getString("target"),
                json.getString("sourceEntry"), json.getString("targetEntry"), fields, plugins);
    }

    /** The rules from the source entity to the target entity, ordered by id. */
    public static List<ConvertRuleElement> loadRules(String sourceEntityNumber, String targetEntityNumber) {
        List<ConvertRuleElement> rules = new ArrayList<>();
        for (String ruleId : ruleIds()) {
            ConvertRuleElement rule = loadRule(ruleId);
            if (rule.getSourceEntityNumber().equalsIgnoreCase(sourceEntityNumber)
                    && rule.getTargetEntityNumber().equalsIgnoreCase(targetEntityNumber)) {
                rules.add(rule);
            }
        }
        return rules;
    }

    private static TreeSet<String> ruleIds() {
        TreeSet<String> ids = new TreeSet<>();
        try {
            Enumeration<URL> dirs = Thread.currentThread().getContextClassLoader().getResources(DIR);
            while (dirs.hasMoreElements()) {
                URL dir = dirs.nextElement();
                if ("file".equals(dir.getProtocol())) {
                    File[] files = new File(dir.toURI()).listFiles();
                    for (File file : files == null ? new File[0] : files) {
                        addRuleId(ids, file.getName());
                    }
                } else if ("jar".equals(dir.getProtocol())) {
                    JarFile jar = ((JarURLConnection) dir.openConnection()).getJarFile();
                    for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                        String name = entries.nextElement().getName();
                        if (name.startsWith(DIR) && name.indexOf('/', DIR.length()) < 0) {
                            addRuleId(ids, name.substring(DIR.length()));
                        }
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException(DIR, e);
        }
        return ids;
    }

    private static void addRuleId(TreeSet<String> ids, String fileName) {
        if (fileName.endsWith(".json")) {
            ids.add(fileName.substring(0, fileName.length() - ".json".length()));
        }
    }
}
