/*
 * Stand-in for the cloud task broker: its settings.
 */
package cloud.belvitro.stubs.broker;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * Settings of the stand-in, read from a properties file (--settings=FILE, else broker.properties in
 * the working directory when present) and from --name=value options, which win over the file.
 */
public class BrokerSettings {

    private final Properties properties = new Properties();

    public BrokerSettings(String[] args) throws IOException {
        Properties options = new Properties();
        for (String arg : args) {
            if (!arg.startsWith("--") || !arg.contains("=")) {
                throw new IllegalArgumentException("Options are --name=value, not: " + arg);
            }
            options.setProperty(arg.substring(2, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
        }
        Path file = Path.of(options.getProperty("settings", "broker.properties"));
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                properties.load(reader);
            }
        } else if (options.containsKey("settings")) {
            throw new IllegalArgumentException("Settings file not found: " + file);
        }
        properties.putAll(options);
    }

    public int getPort() {
        return Integer.parseInt(properties.getProperty("port", "8085").trim());
    }

    /** Null when unset: then every app-key request is refused. */
    public String getAppKey() {
        return get("app-key");
    }

    /** Null when unset: then every client-mode connection is refused. */
    public String getClientId() {
        return get("client-id");
    }

    public String getClientSecret() {
        return get("client-secret");
    }

    public long getTokenLifetimeSeconds() {
        return Long.parseLong(properties.getProperty("token-lifetime-seconds", "300").trim());
    }

    public long getPollHoldSeconds() {
        return Long.parseLong(properties.getProperty("poll-hold-seconds", "3").trim());
    }

    private String get(String name) {
        String value = properties.getProperty(name);
        return value == null || value.isBlank() ? null : value.trim();
    }
}
