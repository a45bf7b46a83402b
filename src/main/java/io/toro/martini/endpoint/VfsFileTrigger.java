/*
 * Watches one VFS file with a named DefaultFileMonitor and passes matching create, change and
 * delete events to a delegate trigger. Each event the endpoint asked for becomes a new VfsContext,
 * which is fired on the delegate and then closed, releasing streams and temp files. stop() ends
 * the monitor at most once.
 */
package io.toro.martini.endpoint;

import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.vfs2.FileChangeEvent;
import org.apache.commons.vfs2.FileListener;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.impl.DefaultFileMonitor;

class VfsFileTrigger<T> implements DeferredTrigger<T>, FileListener {
    private final DefaultFileMonitor fileMonitor;
    private final AtomicBoolean isStopped;
    private final Collection<FtpClientEndpoint.EventType> eventsToWatch;
    private final Trigger<T> delegate;

    /**
     * The monitor is started before the constructor returns, so listener callbacks can arrive as
     * soon as the first poll finds a change.
     */
    VfsFileTrigger(
        long pollInterval,
        TimeUnit unit,
        boolean recursive,
        Collection<FtpClientEndpoint.EventType> eventsToWatch,
        FileObject fileObjectToBeWatched,
        Trigger<T> delegate) {
        this.delegate = Preconditions.checkNotNull(delegate, "null trigger");
        Preconditions.checkArgument(eventsToWatch != null && !eventsToWatch.isEmpty(),
            "Must atleast contain 1 event type to monitor");
        this.eventsToWatch = eventsToWatch;
        // The monitor delay is in milliseconds; for example, 5 with TimeUnit.SECONDS becomes 5000.
        long intervalInMillis = TimeUnit.MILLISECONDS.convert(pollInterval, unit);
        String name = "monitor on "
            + fileObjectToBeWatched.getPublicURIString();
        fileMonitor = new NamedFileMonitor(name, this);
        fileMonitor.addFile(fileObjectToBeWatched);
        fileMonitor.setDelay(intervalInMillis);
        fileMonitor.setRecursive(recursive);
        fileMonitor.start();
        isStopped = new AtomicBoolean(false);
    }

    @Override
    public void stop(Runnable callback) {
        // compareAndSet makes stop idempotent: only the first call stops the monitor and runs the
        // callback, and later calls do nothing.
        if (isStopped.compareAndSet(false, true)) {
            fileMonitor.stop();
            callback.run();
        }
    }

    @Override
    public void fileDeleted(FileChangeEvent event) throws Exception {
        fire(event, FtpClientEndpoint.EventType.DELETION);
    }

    @Override
    public void fileChanged(FileChangeEvent event) throws Exception {
        fire(event, FtpClientEndpoint.EventType.MODIFICATION);
    }

    @Override
    public void fileCreated(FileChangeEvent event) throws Exception {
        fire(event, FtpClientEndpoint.EventType.ADDITION);
    }

    @Override
    public T fire(Context context) {
        // The context must be a VfsContext; it is closed once the delegate returns, so the
        // delegate must not keep its streams, reader or temp file. Any failure, including a wrong
        // context type, is rethrown wrapped in a RuntimeException.
        try (VfsContext vfsContext = (VfsContext) context) {
            return delegate.fire(vfsContext);
        } catch (Exception e) {
            throw new RuntimeException(e); // Let the caller handle the failure
        }
    }

    private void fire(FileChangeEvent event, FtpClientEndpoint.EventType action) {
        // Events whose action the endpoint did not ask for are dropped before any context or
        // stream is opened.
        if (!eventsToWatch.contains(action))
            return;
        fire(new VfsContext(event.getFile(), action));
    }
}
