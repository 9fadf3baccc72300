/*
 * Immutable pair of a key and a value, both set once in the constructor; either may be null, and
 * Maps.asMap collects several pairs into one map.
 */
package cn.obritor.common.data;

/**
 * A key and its value, such as an extra property that ReflectUtils.addFields puts on a bean.
 */
public class Dict<K, V> {
    private final K key;
    private final V value;

    public Dict(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }
}
