/*
 * Null and emptiness checks. isNotEmpty judges text and collections by their length and any other
 * object by null alone, so an empty array or map counts as not empty.
 */
package dev.ralvilin.common.util;

import java.util.Collection;

public class BeanUtils {
    /** Not null, and for text or a collection, not empty either. */
    public static boolean isNotEmpty(Object object) {
        if (object instanceof CharSequence) {
            return ((CharSequence) object).length() > 0;
        }
        if (object instanceof Collection) {
            return !((Collection<?>) object).isEmpty();
        }
        return object != null;
    }

    public static boolean isNotNull(Object object) {
        return object != null;
    }

    /** True for null or an empty collection. */
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
