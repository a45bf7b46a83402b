/*
 * Command-line harness: loads endpoint settings from the properties file named by the first
 * argument and builds an FtpClientEndpoint. It prints the factory's trigger type and context keys,
 * then starts a trigger that prints each event's action, file name and content. The trigger is
 * stopped before try-with-resources closes the factory.
 */
package io.toro.martini.endpoint;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.EnumSet;
import java.util.Properties;
import java.util.Set;

/**
 * Runs one FTP client endpoint from a .properties file and prints each event, until Enter is
 * pressed or standard input ends.
 */
final class FtpClientEndpointMain {

    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        try (Reader reader = Files.newBufferedReader(Paths.get(args[0]))) {
            settings.load(reader);
        }
        Set<FtpClientEndpoint.EventType> eventTypes = EnumSet.noneOf(FtpClientEndpoint.EventType.class);
        // eventTypes is a comma list such as "ADDITION, DELETION". Blank entries are skipped, a
        // missing key gives an empty set, and an unknown name makes valueOf throw.
        for (String eventType : settings.getProperty("eventTypes", "").split(",")) {
            if (!eventType.trim().isEmpty())
                eventTypes.add(FtpClientEndpoint.EventType.valueOf(eventType.trim()));
        }
        // The other keys have no defaults: a missing port or pollInterval makes the parse throw,
        // while a missing boolean parses as false.
        FtpClientEndpoint endpoint = new FtpClientEndpoint(
            settings.getProperty("name"),
            FtpClientEndpoint.Protocol.valueOf(settings.getProperty("protocol")),
            settings.getProperty("host"),
            Integer.parseInt(settings.getProperty("port")),
            settings.getProperty("username"),
            settings.getProperty("password"),
            settings.getProperty("directory"),
            Boolean.parseBoolean(settings.getProperty("passive")),
            Boolean.parseBoolean(settings.getProperty("onlyAllowKnownRsaKeys")),
            Long.parseLong(settings.getProperty("pollInterval")),
            eventTypes);

        try (FtpFileTriggerFactory<Void> factory = new FtpFileTriggerFactory<>()) {
            System.out.println("Trigger type: " + factory.getTriggerType());
            factory.getContextTypeMap().forEach((key, type) ->
                System.out.println("Context key: " + key + " (" + type.getName() + ")"));
            DeferredTrigger<Void> trigger = factory.create(endpoint, context -> {
                System.out.println(context.get("fileAction") + " " + context.get("filename") + ": "
                    + context.asMap().get("content"));
                return null;
            });
            System.out.println("Watching " + endpoint.directory() + "; press Enter to stop");
            waitForEnter();
            // The callback prints the stopped message that the test waits for, confirming that
            // stop ran.
            trigger.stop(() -> System.out.println("Endpoint '" + endpoint.name() + "' stopped"));
        }
    }

    private static void waitForEnter() throws IOException {
        int read;
        // Reads one byte at a time until a newline or end of stream (-1), so closing standard
        // input stops the endpoint just as Enter does.
        do {
            read = System.in.read();
        } while (read != -1 && read != '\n');
    }
}
