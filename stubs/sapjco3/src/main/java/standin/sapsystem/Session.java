/*
 * Stand-in for a user session in the SAP system behind the JCo stand-in: who is logged on, and the
 * changes buffered by its calls until a commit or rollback (discarded when the session ends).
 */
package standin.sapsystem;

import com.sap.conn.jco.JCoFunction;

import java.util.ArrayList;
import java.util.List;

public final class Session {

    final String systemId;
    final String client;
    final String user;
    final String host;
    final List<String> buffer = new ArrayList<>();

    Session(String systemId, String client, String user, String host) {
        this.systemId = systemId;
        this.client = client;
        this.user = user;
        this.host = host;
    }

    public void call(JCoFunction function) {
        FunctionModules.run(this, function);
    }

    /** Logs off: what was not committed is lost. */
    public void close() {
        buffer.clear();
    }
}
