/*
 * Runs a VFS file monitor on a daemon, minimum-priority thread that carries a caller-given name.
 * DefaultFileMonitor keeps its thread in a private field, so the class reads and writes that field
 * by reflection and installs its own thread before the superclass start runs.
 */
package io.toro.martini.endpoint;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.lang.reflect.Field;

import org.apache.commons.vfs2.FileListener;
import org.apache.commons.vfs2.impl.DefaultFileMonitor;

final class NamedFileMonitor extends DefaultFileMonitor {

    // Retrieve the field from DefaultFileMonitor
    private static final Field FIELD_MONITOR_THREAD;
    static {
        // Resolved once at class load; if the library no longer has this field, class
        // initialisation fails with an AssertionError instead of failing later at start.
        try {
            FIELD_MONITOR_THREAD = DefaultFileMonitor.class.getDeclaredField("monitorThread");
            FIELD_MONITOR_THREAD.setAccessible(true);
        } catch (NoSuchFieldException e) {
            throw new AssertionError("Expecting field 'monitorThread' from "
                    + DefaultFileMonitor.class,
                e);
        }
    }

    private final String name;

    NamedFileMonitor(String name, FileListener listener) {
        super(listener);
        this.name = Preconditions.checkNotNull(name, "null name");
    }

    @Override
    public void start() {
        // A thread that is already set (for example through setMonitorThread) is kept; otherwise
        // the named daemon thread is installed so the superclass starts it instead of making its
        // own, and it will not keep the JVM alive.
        if (getMonitorThread() == null) {
            Thread thread = new Thread(this, name);
            thread.setDaemon(true);
            thread.setPriority(Thread.MIN_PRIORITY);
            setMonitorThread(thread);
        }
        super.start();
    }

    private Thread getMonitorThread() {
        try {
            return (Thread) FIELD_MONITOR_THREAD.get(this);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    // ...only visible for testing
    @VisibleForTesting
    void setMonitorThread(Thread thread) {
        try {
            FIELD_MONITOR_THREAD.set(this, thread);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

}
