/*
 * Looks up the JCo destination by the properties' encoded name, which JCo resolves through the
 * registered destination data provider.
 */
package cloud.belvitro.saprfc.system;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;

public class SapDestinationManager {

	public JCoDestination getDestination(final SapRfcDestinationProperties connectionProperties) throws JCoException {
		return JCoDestinationManager.getDestination(connectionProperties.getEncodedName());
	}
}
