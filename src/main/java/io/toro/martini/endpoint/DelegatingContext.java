/*
 * Decorator base for contexts: every method, toString included, passes straight through. A
 * subclass that overrides nothing therefore behaves exactly like its delegate.
 */
package io.toro.martini.endpoint;

import com.google.common.base.Preconditions;

import java.util.Map;

/**
 * Forwards every call to the context it wraps, so subclasses override only what they change.
 */
class DelegatingContext implements Context {
    private final Context delegate;

    DelegatingContext(Context delegate) {
        // A null delegate is rejected here, not on the first forwarded call.
        this.delegate = Preconditions.checkNotNull(delegate, "null context");
    }

    @Override
    public Object get(String key) {
        return delegate.get(key);
    }

    @Override
    public void put(String key, Object value) {
        delegate.put(key, value);
    }

    @Override
    public Map<String, Object> asMap() {
        return delegate.asMap();
    }

    @Override
    public String toString() {
        return delegate.toString();
    }
}
