/*
 * Holds a list emptiness check and a comma separator constant.
 */
package app.crypto;

import java.util.List;

public class ListUtils {

    /**
     * Creating an instance throws AssertionError.
     */
    public ListUtils() {
        throw new AssertionError();
    }

    public static final String SEPARATOR = ",";

    public static <V> boolean isEmpty(List<V> list) {
        return list == null || list.size() == 0;
    }
}
