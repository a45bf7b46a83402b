/*
 * Immutable value that holds one FTP client endpoint's connection, login, polling and event-filter
 * settings behind package-private accessors. The constructor stores what it gets without
 * validation. The tests expect the trigger factory, not this class, to reject a zero poll interval
 * or an empty event set.
 */
package io.toro.martini.endpoint;

import com.google.common.collect.ImmutableSet;

import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Settings of an FTP client endpoint. Username and password may be null, for an anonymous login.
 */
final class FtpClientEndpoint implements Endpoint {
    private final String name;
    private final Protocol protocol;
    private final String host;
    private final int port;
    private final String username;
    private final String password;
    private final String directory;
    private final boolean passive;
    private final boolean onlyAllowKnownRsaKeys;
    private final long pollIntervalInMillis;
    private final Set<EventType> eventTypes;

    FtpClientEndpoint(
        String name,
        Protocol protocol,
        String host,
        int port,
        String username,
        String password,
        String directory,
        boolean passive,
        boolean onlyAllowKnownRsaKeys,
        long pollIntervalInMillis,
        Set<EventType> eventTypes) {
        this.name = name;
        this.protocol = protocol;
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
        this.directory = directory;
        this.passive = passive;
        this.onlyAllowKnownRsaKeys = onlyAllowKnownRsaKeys;
        this.pollIntervalInMillis = pollIntervalInMillis;
        // copyOf takes a snapshot, so later changes to the caller's set do not reach the endpoint.
        // It throws on a null set or on null elements.
        this.eventTypes = ImmutableSet.copyOf(eventTypes);
    }

    @Override
    public String name() {
        return name;
    }

    Protocol protocol() {
        return protocol;
    }

    String host() {
        return host;
    }

    int port() {
        return port;
    }

    String username() {
        return username;
    }

    String password() {
        return password;
    }

    String directory() {
        return directory;
    }

    boolean passive() {
        return passive;
    }

    boolean onlyAllowKnownRsaKeys() {
        return onlyAllowKnownRsaKeys;
    }

    /**
     * Converts the stored milliseconds to the requested unit, truncating: 1500 ms asked for in
     * SECONDS gives 1.
     */
    long pollInterval(TimeUnit unit) {
        return unit.convert(pollIntervalInMillis, TimeUnit.MILLISECONDS);
    }

    Set<EventType> eventTypes() {
        return eventTypes;
    }

    enum EventType {
        ADDITION, MODIFICATION, DELETION
    }

    enum Protocol {
        FTP("ftp");

        /**
         * Each protocol carries a short key, "ftp" for FTP, that is separate from the constant's
         * name.
         */
        private final String key;

        Protocol(String key) {
            this.key = key;
        }

        String getKey() {
            return key;
        }
    }
}
