// Stand-in for the platform: values kept for the current request; the host clears it per request.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class ThreadCache {
    private static final ThreadLocal<Map<String, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

    @SuppressWarnings("unchecked")
    public static <T> T get(String key, Supplier<T> supplier, boolean keep) {
        Map<String, Object> values = VALUES.get();
        if (values.containsKey(key)) {
            return (T) values.get(key);
        }
        T value = supplier.get();
        if (keep) {
            values.put(key, value);
        }
        return value;
    }

    public static void clear() {
        VALUES.get().clear();
    }
}
