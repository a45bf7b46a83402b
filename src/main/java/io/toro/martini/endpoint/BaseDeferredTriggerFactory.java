/*
 * Abstract base for factories that turn one endpoint type into a deferred trigger. Subclasses
 * supply creation, the context keys with their value types, and the trigger type the factory
 * reports.
 */
package io.toro.martini.endpoint;

import com.google.common.base.Preconditions;

import java.util.Map;

/**
 * Creates the deferred triggers of one endpoint type, and declares the context they fire with.
 */
abstract class BaseDeferredTriggerFactory<T extends Endpoint, R> implements AutoCloseable {
    private final Class<T> endpointType;

    BaseDeferredTriggerFactory(Class<T> endpointType) {
        // A null type fails at construction with a NullPointerException rather than later.
        this.endpointType = Preconditions.checkNotNull(endpointType, "null endpoint type");
    }

    abstract DeferredTrigger<R> create(T endpoint, Trigger<R> trigger);

    abstract Map<String, Class> getContextTypeMap();

    abstract Endpoint.Type getTriggerType();
}
