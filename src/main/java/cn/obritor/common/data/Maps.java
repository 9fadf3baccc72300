/*
 * Builds a new mutable HashMap from Dict pairs in argument order; no arguments give an empty map,
 * and a null element throws NullPointerException at getKey.
 */
package cn.obritor.common.data;

import java.util.HashMap;
import java.util.Map;

public class Maps {
    /**
     * Maps each dict's key to its value. A later dict with the same key wins, and null values are
     * kept.
     */
    @SafeVarargs
    public static <K, V> Map<K, V> asMap(Dict<K, V>... dicts) {
        Map<K, V> map = new HashMap<>();
        for (Dict<K, V> dict : dicts) {
            map.put(dict.getKey(), dict.getValue());
        }
        return map;
    }
}
