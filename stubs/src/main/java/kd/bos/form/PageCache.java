// Stand-in for the host platform: an in-memory page cache of one form page.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

/**
 * Strings and big objects live in two separate in-memory maps.
 */
public class PageCache implements IPageCache {

    private final Map<String, String> values = new HashMap<>();
    private final Map<String, String> bigObjects = new HashMap<>();

    @Override
    public String get(String key) {
        return values.get(key);
    }

    @Override
    public void put(String key, String value) {
        values.put(key, value);
    }

    @Override
    public String getBigObject(String key) {
        return bigObjects.get(key);
    }

    @Override
    public void putBigObject(String key, String value) {
        bigObjects.put(key, value);
    }
}
