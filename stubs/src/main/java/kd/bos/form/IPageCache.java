// Stand-in for the host platform: a form page's cache of strings and big objects.
package kd.bos.form;

public interface IPageCache {

    String get(String key);

    void put(String key, String value);

    String getBigObject(String key);

    void putBigObject(String key, String value);
}
