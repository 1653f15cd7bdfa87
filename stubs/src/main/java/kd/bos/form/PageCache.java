// Stand-in for the platform: the page cache of one open form.
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class PageCache implements IPageCache {
    private final Map<String, String> values = new LinkedHashMap<>();

    @Override
    public String get(String key) {
        return values.get(key);
    }

    @Override
    public void put(String key, String value) {
        values.put(key, value);
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }
}
