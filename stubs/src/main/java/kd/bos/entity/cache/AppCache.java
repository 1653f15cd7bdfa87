// Stand-in for the platform's application cache: values kept in memory per application until cleared.
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppCache {
    private static final Map<String, Map<String, Object>> APPS = new ConcurrentHashMap<>();

    public static IAppCache get(String appName) {
        Map<String, Object> values = APPS.computeIfAbsent(appName, k -> new ConcurrentHashMap<>());
        return new IAppCache() {
            @Override
            public <T> T get(String key, Class<T> type) {
                return type.cast(values.get(key));
            }

            @Override
            public void put(String key, Object value) {
                values.put(key, value);
            }
        };
    }

    /** Stand-in only: empties every cache, as a fresh system starts. */
    public static void clear() {
        APPS.clear();
    }
}
