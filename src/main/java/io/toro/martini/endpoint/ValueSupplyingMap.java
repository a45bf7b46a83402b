/*
 * Only get unwraps suppliers: values, entrySet and containsValue still expose the Supplier
 * objects, and each get reruns the supplier without caching.
 */
package io.toro.martini.endpoint;

import java.util.HashMap;
import java.util.function.Supplier;

/**
 * A map whose Supplier values are computed when read: get returns what the supplier gives.
 */
class ValueSupplyingMap<K> extends HashMap<K, Object> {

    @Override
    public Object get(Object key) {
        Object value = super.get(key);
        return value instanceof Supplier ? ((Supplier<?>) value).get() : value;
    }
}
