// Stand-in for the platform: emptiness of any value.
package kd.bos.dataentity.utils;

import java.util.Collection;
import java.util.Map;

/**
 * Null and zero-length texts, collections, maps and object arrays count as empty.
 */
public class ObjectUtils {
    public static boolean isEmpty(Object o) {
        if (o == null) {
            return true;
        }
        if (o instanceof CharSequence) {
            return ((CharSequence) o).length() == 0;
        }
        if (o instanceof Collection) {
            return ((Collection<?>) o).isEmpty();
        }
        if (o instanceof Map) {
            return ((Map<?, ?>) o).isEmpty();
        }
        return o instanceof Object[] && ((Object[]) o).length == 0;
    }

    public static boolean isNotEmpty(Object o) {
        return !isEmpty(o);
    }
}
