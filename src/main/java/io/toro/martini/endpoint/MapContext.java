/*
 * asMap hands back the very map given, not a copy, so callers of asMap and of get or put all see
 * each other's changes. When that map is a ValueSupplyingMap, get returns computed values.
 */
package io.toro.martini.endpoint;

import com.google.common.base.Preconditions;

import java.util.Map;

/**
 * A context over the map it is given; reads and writes go straight to that map.
 */
class MapContext implements Context {
    private final Map<String, Object> map;

    MapContext(Map<String, Object> map) {
        this.map = Preconditions.checkNotNull(map, "null map");
    }

    @Override
    public Object get(String key) {
        return map.get(key);
    }

    @Override
    public void put(String key, Object value) {
        map.put(key, value);
    }

    @Override
    public Map<String, Object> asMap() {
        return map;
    }

    @Override
    public String toString() {
        return map.toString();
    }
}
