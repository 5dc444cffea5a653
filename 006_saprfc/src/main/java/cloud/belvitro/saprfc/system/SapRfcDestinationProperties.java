/*
 * Builds the JCo connection settings for one SAP RFC destination from a RfcDestinationParameters
 * object, and derives a readable name for that destination. The constructor fills a single
 * Properties object once. It takes one addressing mode: a gateway and program id when PI/PO is
 * used, otherwise a message server and group, otherwise an application server and system number.
 * It can also add router, system id, language and SNC settings. Then it hashes every entry with
 * SHA-256, so destinations that differ in any setting get different names. removeProperty changes
 * the shared Properties later but never recomputes the name.
 */
package cloud.belvitro.saprfc.system;

import cloud.belvitro.saprfc.domain.RfcDestinationParameters;

import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Class to build the SAP RFC destination properties
 *
 */
public class SapRfcDestinationProperties {

    /**
     * Returned by reference from getProperties, so changes made by callers also show here.
     */
    private final Properties properties;
    /**
     * Set once in the constructor and kept as is, even after removeProperty drops entries.
     */
    private final String encodedName;

    public SapRfcDestinationProperties(RfcDestinationParameters destinationParams) {

        properties = new Properties();

        /* Client Parameters */

        properties.setProperty("jco.client.client", destinationParams.getClient());
        // Properties rejects null values, so a null client, user or password throws
        // NullPointerException here.
        properties.setProperty("jco.client.user", destinationParams.getUser());
        properties.setProperty("jco.client.passwd", destinationParams.getPassword());

        /* Destination Advanced Parameters */

        properties.setProperty("jco.destination.peak_limit", destinationParams.getConnectionLimit());
        // The peak limit is always set, but the pool capacity is set only when pooling is enabled.
        if (destinationParams.isUseConnectionPooling()) {
            properties.setProperty("jco.destination.pool_capacity", destinationParams.getPoolCapacity());
        }

        /* Client Advanced Parameters */

        if (StringUtils.isNotBlank(destinationParams.getSapRouter())) {
            properties.setProperty("jco.client.saprouter", destinationParams.getSapRouter());
        }

        // Optional values are set only when not blank, so their keys are absent rather than empty.
        if (StringUtils.isNotBlank(destinationParams.getSystemId())) {
            properties.setProperty("jco.client.r3name", destinationParams.getSystemId());
        }

        if (StringUtils.isNotBlank(destinationParams.getLang())) {
            properties.setProperty("jco.client.lang", destinationParams.getLang());
        }

        /* PI/PO Server Parameters */

        if (destinationParams.isUsePiPo()) {
            // PI/PO wins over logon groups: when both flags are set, message server values are
            // ignored.
            properties.setProperty("jco.client.type", "E");
            properties.setProperty("jco.client.gwhost", destinationParams.getGatewayServerHost());
            properties.setProperty("jco.client.gwserv", destinationParams.getGatewayServerPort());
            properties.setProperty("jco.client.tpname", destinationParams.getProgramId());
        } else {

            /* Logon Groups Server Parameters */

            if (destinationParams.isUseLogonGroups()) {
                properties.setProperty("jco.client.mshost", destinationParams.getMessageServerHost());
                properties.setProperty("jco.client.msserv", destinationParams.getMessageServerPort());
                properties.setProperty("jco.client.group", destinationParams.getGroup());
            }

            /* Standard Server Parameters */

            else {
                // Used only when neither PI/PO nor logon groups is selected.
                properties.setProperty("jco.client.ashost", destinationParams.getApplicationServerHost());
                properties.setProperty("jco.client.sysnr", destinationParams.getSystemNumber());
            }
        }

        /* SAP Cryptographic Library / SNC Parameters */

        if (destinationParams.isUseSnc()) {

            if (StringUtils.isNotBlank(destinationParams.getSncLibraryPath())) {
                properties.setProperty("jco.client.snc_lib", destinationParams.getSncLibraryPath());
            } else {
                // With no configured library path, the SNC_LIB environment variable is used; if it
                // is unset, getenv returns null and setProperty throws NullPointerException.
                properties.setProperty("jco.client.snc_lib", System.getenv("SNC_LIB"));
            }

            properties.setProperty("jco.client.snc_mode", "1");
            properties.setProperty("jco.client.snc_qop", "9");
            properties.setProperty("jco.client.snc_partnername", destinationParams.getSncPartnerName());
            properties.setProperty("jco.client.snc_sso", "0");

            if (StringUtils.isNotBlank(destinationParams.getSncMyName())) {
                properties.setProperty("jco.client.snc_myname", destinationParams.getSncMyName());
            }
        }


        // the name of the properties encoded in a readable format
        String propertiesString = properties.entrySet().stream()
                .map(e -> e.getKey() + ":" + e.getValue())
                .collect(Collectors.joining("-"));

        // hash over all properties to tell destinations with different settings apart
        String propertiesHash = Hashing.sha256().hashString(propertiesString, StandardCharsets.UTF_8).toString();

        // Each of the first two slots takes the first key present, in the order ashost, mshost,
        // gwhost and then sysnr, group, tpname; only one mode is filled, so the slots hold that
        // mode's host and identifier. For example, ashost "h1", sysnr "00", client "100" and user
        // "u" give "[h1]-[00]-[100]-[u]-[hash]". The password enters the name only through the hex
        // digest.
        encodedName = String.format("[%s]-[%s]-[%s]-[%s]-[%s]",
                properties.getOrDefault("jco.client.ashost", properties.getOrDefault("jco.client.mshost", properties.get("jco.client.gwhost"))),
                properties.getOrDefault("jco.client.sysnr", properties.getOrDefault("jco.client.group", properties.get("jco.client.tpname"))),
                properties.get("jco.client.client"),
                properties.get("jco.client.user"),
                propertiesHash
        );
    }

    public Properties getProperties() {
        return properties;
    }

    public String getEncodedName() {
        return encodedName;
    }

    /**
     * Only the shared Properties changes; encodedName still reflects the removed entry.
     */
    public void removeProperty(Object key) {
        properties.remove(key);
    }

}
