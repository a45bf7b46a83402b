/*
 * End-to-end tests that start one embedded Apache FtpServer per class on a free loopback port.
 * Each test points a trigger at its own subfolder of a shared temp home and collects events
 * through a queue that the trigger's delegate fills. Each test waits up to ten seconds per event
 * and stops its trigger, so polling ends before the server does. The last test drives
 * FtpClientEndpointMain through piped standard input and captured standard output.
 */
package io.toro.martini.endpoint;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ConnectionConfigFactory;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the FTP trigger, as the program joins it, against an embedded FTP server on 127.0.0.1.
 * The password holds '@' and '/', so every test goes through the URI quoting.
 */
class FtpFileTriggerFactoryTest {
    private static final String USERNAME = "tester";
    private static final String PASSWORD = "p@ss/word";
    /**
     * Cap on concurrent server logins. The login test fires more events than this and expects
     * every one to still carry its content.
     */
    private static final int MAX_LOGINS = 4;
    /**
     * Every event kind, for tests that expect additions, modifications and deletions alike.
     */
    private static final Set<FtpClientEndpoint.EventType> ALL_EVENTS =
        EnumSet.allOf(FtpClientEndpoint.EventType.class);

    /**
     * JUnit fills this static field with one temp folder for the whole class. It becomes the FTP
     * user's home, so the server path /events maps to home/events.
     */
    @TempDir
    static Path home;
    private static FtpServer server;
    private static int port;

    @BeforeAll
    static void startServer() throws Exception {
        FtpServerFactory serverFactory = new FtpServerFactory();
        ListenerFactory listenerFactory = new ListenerFactory();
        listenerFactory.setServerAddress("127.0.0.1");
        // Port 0 lets the operating system pick a free port, so runs do not clash over a fixed
        // one.
        listenerFactory.setPort(0);
        Listener listener = listenerFactory.createListener();
        serverFactory.addListener("default", listener);
        ConnectionConfigFactory connectionConfigFactory = new ConnectionConfigFactory();
        connectionConfigFactory.setMaxLogins(MAX_LOGINS);
        serverFactory.setConnectionConfig(connectionConfigFactory.createConnectionConfig());
        BaseUser user = new BaseUser();
        user.setName(USERNAME);
        user.setPassword(PASSWORD);
        user.setHomeDirectory(home.toString());
        // Made before the first trigger resolves, since VFS caches the listing of the home folder.
        for (String directory : Arrays.asList("events", "deletions", "stop", "logins", "main"))
            Files.createDirectory(home.resolve(directory));
        serverFactory.getUserManager().save(user);
        server = serverFactory.createServer();
        server.start();
        // Read only after start, because that is when the listener has bound and knows its real
        // port.
        port = listener.getPort();
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    @Test
    void firesEachChangeWithTheFileContent() throws Exception {
        Path directory = home.resolve("events");
        // Written before the trigger starts, so it counts as existing state. The first queued
        // event must therefore be the later addition, not this file.
        Path existing = Files.write(directory.resolve("existing.txt"), bytes("old"));
        BlockingQueue<Map<String, Object>> events = new LinkedBlockingQueue<>();
        DeferredTrigger<Void> trigger = create(endpoint("/events", 100, ALL_EVENTS), events);
        try {
            Files.write(directory.resolve("added.txt"), bytes("added"));
            Map<String, Object> added = next(events);
            assertEquals(FtpClientEndpoint.EventType.ADDITION, added.get("fileAction"));
            assertEquals("added.txt", added.get("filename"));
            assertEquals("added", added.get("content"));
            assertArrayEquals(bytes("added"), (byte[]) added.get("bytes"));
            // fileExisted is taken inside the fire, so true means the event's local file existed
            // while the delegate ran.
            assertEquals(true, added.get("fileExisted"));

            // An FTP listing gives times to the minute, so the change moves the time by minutes.
            Files.write(existing, bytes("new"));
            Files.setLastModifiedTime(existing,
                FileTime.fromMillis(System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(5)));
            Map<String, Object> modified = next(events);
            assertEquals(FtpClientEndpoint.EventType.MODIFICATION, modified.get("fileAction"));
            assertEquals("existing.txt", modified.get("filename"));
            assertEquals("new", modified.get("content"));
            // Events fire one after another, so the previous fire has returned by now.
            assertFalse(Files.exists((Path) added.get("file")));

            // A deletion leaves no file to read, so the event is expected to carry null content.
            Files.delete(existing);
            Map<String, Object> deleted = next(events);
            assertEquals(FtpClientEndpoint.EventType.DELETION, deleted.get("fileAction"));
            assertEquals("existing.txt", deleted.get("filename"));
            assertNull(deleted.get("content"));
            assertFalse(Files.exists((Path) modified.get("file")));
        } finally {
            // Stopping in finally ends polling even when an assertion fails, so the trigger does
            // not keep running into later tests.
            trigger.stop(() -> { });
        }
    }

    @Test
    void firesOnlyTheEndpointsEventTypes() throws Exception {
        Path directory = home.resolve("deletions");
        BlockingQueue<Map<String, Object>> events = new LinkedBlockingQueue<>();
        DeferredTrigger<Void> trigger = create(
            endpoint("/deletions", 100, EnumSet.of(FtpClientEndpoint.EventType.DELETION)), events);
        try {
            // Only DELETION is configured, so this addition must produce nothing and the first
            // queued event has to be the deletion.
            Path file = Files.write(directory.resolve("a.txt"), bytes("a"));
            Thread.sleep(1000); // ten polls, so the monitor sees the file before it goes
            Files.delete(file);
            assertEquals(FtpClientEndpoint.EventType.DELETION, next(events).get("fileAction"));
        } finally {
            trigger.stop(() -> { });
        }
    }

    @Test
    void rejectsBadSettings() {
        FtpFileTriggerFactory<Void> factory = new FtpFileTriggerFactory<>();
        // A zero poll interval is rejected before any trigger exists, so there is nothing to stop.
        assertThrows(IllegalArgumentException.class,
            () -> factory.create(endpoint("/", 0, ALL_EVENTS), context -> null));
        // An empty event-type set is rejected the same way.
        assertThrows(IllegalArgumentException.class, () -> factory.create(
            endpoint("/", 100, EnumSet.noneOf(FtpClientEndpoint.EventType.class)), context -> null));
        // A directory without a leading slash is expected to fail with a message that names the
        // endpoint in quotes.
        RuntimeException unresolved = assertThrows(RuntimeException.class,
            () -> factory.create(endpoint("events", 100, ALL_EVENTS), context -> null));
        assertTrue(unresolved.getMessage().contains("'test-endpoint'"), unresolved.getMessage());
    }

    @Test
    void stopRunsTheFirstCallbackOnlyAndEndsTheEvents() throws Exception {
        Path directory = home.resolve("stop");
        BlockingQueue<Map<String, Object>> events = new LinkedBlockingQueue<>();
        DeferredTrigger<Void> trigger = create(endpoint("/stop", 100, ALL_EVENTS), events);
        Files.write(directory.resolve("before.txt"), bytes("before"));
        // Receiving this event proves polling is live before stop is called.
        assertEquals("before.txt", next(events).get("filename"));

        AtomicInteger callbacks = new AtomicInteger();
        trigger.stop(callbacks::incrementAndGet);
        trigger.stop(callbacks::incrementAndGet);
        // The second stop must not run its callback, so the counter stays at 1.
        assertEquals(1, callbacks.get());
        Files.write(directory.resolve("after.txt"), bytes("after"));
        // No event within one second, about ten poll intervals, shows that polling ended with the
        // first stop.
        assertNull(events.poll(1, TimeUnit.SECONDS));
    }

    @Test
    void eventsPastTheLoginLimitStillCarryTheirContent() throws Exception {
        Path directory = home.resolve("logins");
        BlockingQueue<Map<String, Object>> events = new LinkedBlockingQueue<>();
        DeferredTrigger<Void> trigger = create(endpoint("/logins", 100, ALL_EVENTS), events);
        try {
            // With MAX_LOGINS at 4 this writes 0.txt through 5.txt, six files. Each event is
            // checked before the next file is written.
            for (int i = 0; i < MAX_LOGINS + 2; i++) {
                Files.write(directory.resolve(i + ".txt"), bytes("content " + i));
                assertEquals("content " + i, next(events).get("content"));
            }
        } finally {
            trigger.stop(() -> { });
        }
    }

    @Test
    void mainPrintsEachEventUntilStandardInputEnds(@TempDir Path folder) throws Exception {
        Path directory = home.resolve("main");
        // Mirrors endpoint(): same server, user and password, passive mode and a 100 ms poll, with
        // MODIFICATION left out.
        Path settings = Files.write(folder.resolve("ftp-endpoint.properties"), Arrays.asList(
            "name=main-endpoint", "protocol=FTP", "host=127.0.0.1", "port=" + port,
            "username=" + USERNAME, "password=" + PASSWORD, "directory=/main", "passive=true",
            "onlyAllowKnownRsaKeys=false", "pollInterval=100", "eventTypes=ADDITION,DELETION"));
        // Closing this pipe gives main an end of stream, which waitForEnter treats like Enter.
        PipedOutputStream input = new PipedOutputStream();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        InputStream originalIn = System.in;
        // System.in and System.out are global to the JVM, so the originals are kept and restored
        // in finally.
        PrintStream originalOut = System.out;
        System.setIn(new PipedInputStream(input));
        // Autoflush makes each println show up in the buffer at once for awaitOutput to find.
        System.setOut(new PrintStream(output, true));
        try {
            // main blocks until standard input ends, so it runs on its own thread while the test
            // drives it.
            Thread main = new Thread(() -> {
                try {
                    FtpClientEndpointMain.main(new String[] {settings.toString()});
                } catch (Exception e) {
                    // This is thrown on the worker thread and never reaches the test; the isAlive
                    // and output checks detect a failure instead.
                    throw new RuntimeException(e);
                }
            });
            main.start();
            // The prompt is printed after the trigger is created, so the file written next is a
            // change the trigger sees.
            awaitOutput(output, "press Enter to stop");
            Files.write(directory.resolve("hello.txt"), bytes("hello main"));
            awaitOutput(output, "ADDITION hello.txt: hello main");

            input.close();
            // The timeout keeps a hung main from blocking the test; isAlive then fails it.
            main.join(TimeUnit.SECONDS.toMillis(10));
            assertFalse(main.isAlive());
            assertTrue(output.toString().contains("Endpoint 'main-endpoint' stopped"));
        } finally {
            System.setIn(originalIn);
            System.setOut(originalOut);
        }
    }

    /**
     * Builds the shared test endpoint with a given directory, poll interval and event set. Passive
     * mode is on and the RSA key check is off.
     */
    private static FtpClientEndpoint endpoint(
        String directory, long pollIntervalInMillis, Set<FtpClientEndpoint.EventType> eventTypes) {
        return new FtpClientEndpoint("test-endpoint", FtpClientEndpoint.Protocol.FTP, "127.0.0.1",
            port, USERNAME, PASSWORD, directory, true, false, pollIntervalInMillis, eventTypes);
    }

    /**
     * Creates a trigger whose delegate reads each event's values while it fires and queues them.
     */
    private static DeferredTrigger<Void> create(
        FtpClientEndpoint endpoint, BlockingQueue<Map<String, Object>> events) {
        return new FtpFileTriggerFactory<Void>().create(endpoint, context -> {
            // Values are copied while the fire runs, because the test later expects each event's
            // local file to be gone.
            Map<String, Object> values = context.asMap();
            Map<String, Object> event = new HashMap<>();
            for (String key : Arrays.asList("fileAction", "filename", "content", "bytes", "file"))
                event.put(key, values.get(key));
            // Checked before returning, since the file is expected to disappear after the fire.
            event.put("fileExisted", event.get("file") != null && Files.exists((Path) event.get("file")));
            events.add(event);
            return null;
        });
    }

    private static Map<String, Object> next(BlockingQueue<Map<String, Object>> events)
        throws InterruptedException {
        // The timed poll returns null instead of blocking forever, and the assertion turns that
        // into a clear failure.
        Map<String, Object> event = events.poll(10, TimeUnit.SECONDS);
        assertNotNull(event, "no event within 10 seconds");
        return event;
    }

    private static void awaitOutput(ByteArrayOutputStream output, String text)
        throws InterruptedException {
        // Checks the captured output every 50 ms until the text appears or ten seconds pass. The
        // final assertion prints everything seen if it fails.
        long deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(10);
        while (!output.toString().contains(text) && System.currentTimeMillis() < deadline)
            Thread.sleep(50);
        assertTrue(output.toString().contains(text), output.toString());
    }

    private static byte[] bytes(String text) {
        // Uses the same default charset as ContentAsStringSupplier, so decoded content equals the
        // original text.
        return text.getBytes(Charset.defaultCharset());
    }
}
