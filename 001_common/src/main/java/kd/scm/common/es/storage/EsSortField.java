package kd.scm.common.es.storage;

/**
 * Immutable sort key; asc true sorts ascending and false descending, with no argument checked.
 */
public class EsSortField {
    private final String name;
    private final boolean asc;
    // nested path of the field, blank for a top-level field
    private final String path;

    public EsSortField(String name, boolean asc, String path) {
        this.name = name;
        this.asc = asc;
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public boolean isAsc() {
        return asc;
    }

    public String getPath() {
        return path;
    }
}
