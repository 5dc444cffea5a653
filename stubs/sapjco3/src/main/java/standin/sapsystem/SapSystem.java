/*
 * Stand-in for an SAP system (application server) behind the JCo stand-in, running in the same
 * process: logon against the users of a settings file, and the data its clients have committed.
 */
package standin.sapsystem;

import com.sap.conn.jco.JCoException;

import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

public final class SapSystem {

    /** System property naming the settings file; by default sap-system.properties in the working directory. */
    public static final String SETTINGS_PROPERTY = "sapsystem.settings";

    static final String LANGUAGE_NOT_INSTALLED = "171";

    /** Committed notes by client: text, user who committed, "X" when committed with WAIT. */
    private static final Map<String, List<String[]>> COMMITTED = new HashMap<>();

    private SapSystem() {
    }

    /**
     * Connects to the host the destination names (ashost, else mshost, else gwhost) and logs on
     * with its client, user, password and language, as the settings file allows.
     */
    public static Session logon(Properties destination) throws JCoException {
        String host = destination.getProperty("jco.client.ashost",
            destination.getProperty("jco.client.mshost", destination.getProperty("jco.client.gwhost")));
        if (host == null || host.isBlank()) {
            throw new JCoException("JCO_ERROR_CONFIGURATION", "The destination names no host (ashost, mshost or gwhost)");
        }
        try {
            InetAddress.getByName(host);
        } catch (UnknownHostException e) {
            throw new JCoException("JCO_ERROR_COMMUNICATION",
                String.format("Connect to SAP system at %s failed: host unknown", host), null, null, e);
        }
        Properties settings = settings();
        String systemId = settings.getProperty("system.id", "SAP");
        String client = destination.getProperty("jco.client.client", "");
        String user = destination.getProperty("jco.client.user", "").toUpperCase(Locale.ROOT);
        String password = settings.getProperty("user." + client + "." + user);
        if (password == null || !password.equals(destination.getProperty("jco.client.passwd"))) {
            throw new JCoException("JCO_ERROR_LOGON_FAILURE",
                String.format("Logon to %s client %s as %s failed: user or password incorrect", systemId, client, user));
        }
        String language = destination.getProperty("jco.client.lang");
        List<String> languages = Arrays.asList(settings.getProperty("languages", "EN").toUpperCase(Locale.ROOT).split("\\s*,\\s*"));
        if (language != null && !languages.contains(language.toUpperCase(Locale.ROOT))) {
            throw new JCoException("JCO_ERROR_LOGON_FAILURE",
                String.format("Language %s is not installed in %s (installed: %s)", language, systemId, languages),
                LANGUAGE_NOT_INSTALLED, new String[] {language}, null);
        }
        return new Session(systemId, client, user, host);
    }

    /** Read at every logon, so edits take effect without a restart. */
    private static Properties settings() throws JCoException {
        Path path = Path.of(System.getProperty(SETTINGS_PROPERTY, "sap-system.properties")).toAbsolutePath();
        try (Reader reader = Files.newBufferedReader(path)) {
            Properties settings = new Properties();
            settings.load(reader);
            return settings;
        } catch (IOException e) {
            throw new JCoException("JCO_ERROR_CONFIGURATION", String.format(
                "SAP system settings not readable: %s (system property %s)", path, SETTINGS_PROPERTY));
        }
    }

    static synchronized void commit(String client, List<String[]> notes) {
        COMMITTED.computeIfAbsent(client, c -> new ArrayList<>()).addAll(notes);
    }

    static synchronized List<String[]> committed(String client) {
        return new ArrayList<>(COMMITTED.getOrDefault(client, List.of()));
    }
}
