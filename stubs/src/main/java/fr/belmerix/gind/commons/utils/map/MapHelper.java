// Stand-in for the platform's commons-utils: map helpers.
package fr.belmerix.gind.commons.utils.map;

import java.util.LinkedHashMap;
import java.util.Map;

public class MapHelper {

    /** mapOf(k1, v1, k2, v2, ...); unlike Map.of, null values are allowed. */
    @SuppressWarnings("unchecked")
    public static <K, V> Map<K, V> mapOf(Object... keysAndValues) {
        Map<K, V> map = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            map.put((K) keysAndValues[i], (V) keysAndValues[i + 1]);
        }
        return map;
    }
}
