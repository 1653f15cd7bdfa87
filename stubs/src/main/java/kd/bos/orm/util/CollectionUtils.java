// Stand-in for the platform: collection helpers.
package kd.bos.orm.util;

import java.util.Collection;

/**
 * Null collections count as empty, and containsAny is false when either side is null.
 */
public class CollectionUtils {
    public static boolean isEmpty(Collection<?> items) {
        return items == null || items.isEmpty();
    }

    public static boolean containsAny(Collection<?> items, Collection<?> others) {
        return items != null && others != null && others.stream().anyMatch(items::contains);
    }
}
