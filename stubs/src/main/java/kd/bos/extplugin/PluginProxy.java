// Stand-in for the host platform: the default plug-in of an extension point plus the plug-ins registered under its name.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * create lists the default plug-in first, then registered ones of the wanted type; proxies made
 * earlier don't see later registrations.
 */
public class PluginProxy<T> {

    private static final Map<String, List<Object>> REGISTERED = new HashMap<>();

    private final List<T> plugins;

    private PluginProxy(List<T> plugins) {
        this.plugins = plugins;
    }

    public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String extPointName, Object filter) {
        List<T> plugins = new ArrayList<>();
        if (defaultPlugin != null) {
            plugins.add(defaultPlugin);
        }
        synchronized (REGISTERED) {
            for (Object plugin : REGISTERED.getOrDefault(extPointName, new ArrayList<>())) {
                if (type.isInstance(plugin)) {
                    plugins.add(type.cast(plugin));
                }
            }
        }
        return new PluginProxy<>(plugins);
    }

    public List<T> getPlugins() {
        return plugins;
    }

    public static void register(String extPointName, Object plugin) {
        synchronized (REGISTERED) {
            REGISTERED.computeIfAbsent(extPointName, k -> new ArrayList<>()).add(plugin);
        }
    }

    public static void unregister(String extPointName, Object plugin) {
        synchronized (REGISTERED) {
            REGISTERED.getOrDefault(extPointName, new ArrayList<>()).remove(plugin);
        }
    }
}
