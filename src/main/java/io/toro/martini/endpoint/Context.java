/*
 * Contract for an event's string-keyed values, readable, writable and viewable as a map.
 */
package io.toro.martini.endpoint;

import java.util.Map;

/**
 * Named values that describe one event.
 */
interface Context {

    Object get(String key);

    void put(String key, Object value);

    Map<String, Object> asMap();
}
