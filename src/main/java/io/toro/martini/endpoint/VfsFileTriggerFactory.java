/*
 * Base for triggers that poll a VFS file: create() checks the endpoint's interval and actions,
 * resolves its file through the subclass, and builds a VfsFileTrigger that starts monitoring at
 * once. Subclasses supply the four endpoint-specific lookups.
 */
package io.toro.martini.endpoint;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.vfs2.FileObject;

abstract class VfsFileTriggerFactory<T extends Endpoint, R> extends BaseDeferredTriggerFactory<T, R> {
    private static final TimeUnit DEFAULT_UNIT = TimeUnit.MILLISECONDS;

    VfsFileTriggerFactory(Class<T> endpointType) {
        super(endpointType);
    }

    @Override
    public final DeferredTrigger<R> create(T endpoint, Trigger<R> trigger) {
        long interval = getInterval(endpoint, DEFAULT_UNIT);
        if (interval <= 0)
            throw new IllegalArgumentException("interval must be > 0");

        boolean recursive = isRecursive(endpoint);

        Set<FtpClientEndpoint.EventType> actions = getActions(endpoint);
        if (actions.isEmpty())
            throw new IllegalArgumentException("must contain at least one action type to monitor");

        FileObject fileObject = resolveFile(endpoint);
        if (fileObject == null)
            throw new IllegalArgumentException("resolved file must not be null");

        return new VfsFileTrigger<>(interval, DEFAULT_UNIT, recursive, actions, fileObject, trigger);
    }

    @Override
    public final void close() throws Exception { /* nop */}

    abstract FileObject resolveFile(T endpoint);

    abstract long getInterval(T endpoint, TimeUnit unit);

    abstract boolean isRecursive(T endpoint);

    abstract Set<FtpClientEndpoint.EventType> getActions(T endpoint);
}
