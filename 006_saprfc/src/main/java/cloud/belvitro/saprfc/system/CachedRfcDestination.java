/*
 * Pairs the connection properties handed back to JCo with the JCoDestination created for them; the
 * destination stays null until setDestination is called.
 */
package cloud.belvitro.saprfc.system;

import com.sap.conn.jco.JCoDestination;

import java.util.Properties;

public class CachedRfcDestination {

	private final Properties properties;
	private JCoDestination destination;

	public CachedRfcDestination(final Properties properties) {
		this.properties = properties;
	}

	public Properties getProperties() {
		return properties;
	}

	public JCoDestination getDestination() {
		return destination;
	}

	public void setDestination(JCoDestination destination) {
		this.destination = destination;
	}
}
