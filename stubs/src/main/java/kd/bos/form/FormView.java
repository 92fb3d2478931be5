// Stand-in for the host platform: an in-memory form page with its page cache, controls and the tips shown.
package kd.bos.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.form.control.Control;

/**
 * Tips are only collected in a list; getService returns the page cache and null for any other
 * type.
 */
public class FormView implements IFormView {

    private final String pageId = UUID.randomUUID().toString().replace("-", "");
    private final IPageCache pageCache = new PageCache();
    private final Map<String, Control> controls = new HashMap<>();
    private final List<String> tips = new ArrayList<>();

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public <T> T getService(Class<T> type) {
        return type.isInstance(pageCache) ? type.cast(pageCache) : null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    public void addControl(Control control) {
        controls.put(control.getKey(), control);
    }

    @Override
    public void showTipNotification(String message) {
        tips.add(message);
    }

    public List<String> getTips() {
        return tips;
    }
}
