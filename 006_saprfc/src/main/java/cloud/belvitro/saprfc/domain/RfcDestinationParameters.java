/*
 * Holds the connection settings for one RFC destination, bound from JSON whose short keys (ashost,
 * sysnr, mshost, gwhost, tpname and the rest) map onto descriptive field names through
 * @JsonProperty. Every value is kept as a string, and nothing here parses or validates it. Four
 * derived flags report which optional connection features are set. Each flag is true only when the
 * field behind it is non-blank, so callers can branch on connection style without reading raw
 * fields. Unknown JSON keys are dropped rather than failing deserialization.
 */
package cloud.belvitro.saprfc.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.apache.commons.lang3.StringUtils;

/**
 * DTO class for all supported types of RFC connections.
 * Can be used for both SAP RFC and SAP PI/PO systems.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RfcDestinationParameters {

    private String user;

    /**
     * Bound from the "passwd" key. The setter repeats the annotation, so deserializing through the
     * setter uses the same name.
     */
    @JsonProperty(value = "passwd")
    private String password;

    private String client;

    // server host (if specific application server)
    @JsonProperty(value = "ashost")
    private String applicationServerHost;

    // system number
    @JsonProperty(value = "sysnr")
    private String systemNumber;

    private String lang;

    @JsonProperty(value = "snc_partnername")
    private String sncPartnerName;

    // message server host (if using logon groups)
    @JsonProperty(value = "mshost")
    private String messageServerHost;

    /**
     * Kept as text, and nothing checks that it is numeric. The same goes for gatewayServerPort.
     */
    @JsonProperty(value = "msserv")
    private String messageServerPort;

    // logon group
    private String group;

    // gateway server host (if using PI/PO)
    @JsonProperty(value = "gwhost")
    private String gatewayServerHost;

    @JsonProperty(value = "gwserv")
    private String gatewayServerPort;

    @JsonProperty(value = "tpname")
    private String programId;

    @JsonProperty(value = "r3name")
    private String systemId;

    @JsonProperty(value = "saprouter")
    private String sapRouter;

    @JsonProperty(value = "snc_lib")
    private String sncLibraryPath;

    @JsonProperty(value = "snc_myname")
    private String sncMyName;

    /**
     * A null or blank value leaves isUseConnectionPooling false. The string is never parsed here,
     * so a value of "0" still counts as pooling enabled.
     */
    private String poolCapacity;

    /**
     * Stays "100" when the JSON omits the key. An explicit null in the JSON goes through the
     * setter and replaces the default with null.
     */
    private String connectionLimit = "100";

    // getters and setters

    @JsonIgnore
    public boolean isUsePiPo() {
        // @JsonIgnore keeps this derived flag and the three below out of serialized JSON.
        // StringUtils.isNotBlank treats null, "" and "   " alike as false, so whitespace-only
        // gwhost means no PI/PO.
        return StringUtils.isNotBlank(getGatewayServerHost());
    }

    @JsonIgnore
    public boolean isUseLogonGroups() {
        // Each flag is computed independently. A message server host and a gateway host can
        // therefore both report true at once, and the caller decides which wins.
        return StringUtils.isNotBlank(getMessageServerHost());
    }

    @JsonIgnore
    public boolean isUseSnc() {
        // Only the partner name drives this flag. Setting sncLibraryPath or sncMyName alone leaves
        // it false.
        return StringUtils.isNotBlank(getSncPartnerName());
    }

    @JsonIgnore
    public boolean isUseConnectionPooling() {
        // True for any non-blank pool capacity, whatever its content.
        return StringUtils.isNotBlank(getPoolCapacity());
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    @JsonProperty(value = "passwd")
    public void setPassword(String password) {
        this.password = password;
    }

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public String getApplicationServerHost() {
        return applicationServerHost;
    }

    @JsonProperty(value = "ashost")
    public void setApplicationServerHost(String applicationServerHost) {
        this.applicationServerHost = applicationServerHost;
    }

    public String getSystemNumber() {
        return systemNumber;
    }

    @JsonProperty(value = "sysnr")
    public void setSystemNumber(String systemNumber) {
        this.systemNumber = systemNumber;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getSncPartnerName() {
        return sncPartnerName;
    }

    @JsonProperty(value = "snc_partnername")
    public void setSncPartnerName(String sncPartnerName) {
        this.sncPartnerName = sncPartnerName;
    }

    public String getMessageServerHost() {
        return messageServerHost;
    }

    @JsonProperty(value = "mshost")
    public void setMessageServerHost(String messageServerHost) {
        this.messageServerHost = messageServerHost;
    }

    public String getMessageServerPort() {
        return messageServerPort;
    }

    @JsonProperty(value = "msserv")
    public void setMessageServerPort(String messageServerPort) {
        this.messageServerPort = messageServerPort;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getGatewayServerHost() {
        return gatewayServerHost;
    }

    @JsonProperty(value = "gwhost")
    public void setGatewayServerHost(String gatewayServerHost) {
        this.gatewayServerHost = gatewayServerHost;
    }

    public String getGatewayServerPort() {
        return gatewayServerPort;
    }

    @JsonProperty(value = "gwserv")
    public void setGatewayServerPort(String gatewayServerPort) {
        this.gatewayServerPort = gatewayServerPort;
    }

    public String getProgramId() {
        return programId;
    }

    @JsonProperty(value = "tpname")
    public void setProgramId(String programId) {
        this.programId = programId;
    }

    public String getSystemId() {
        return systemId;
    }

    @JsonProperty(value = "r3name")
    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public String getSapRouter() {
        return sapRouter;
    }

    @JsonProperty(value = "saprouter")
    public void setSapRouter(String sapRouter) {
        this.sapRouter = sapRouter;
    }

    public String getSncLibraryPath() {
        return sncLibraryPath;
    }

    @JsonProperty(value = "snc_lib")
    public void setSncLibraryPath(String sncLibraryPath) {
        this.sncLibraryPath = sncLibraryPath;
    }

    public String getSncMyName() {
        return sncMyName;
    }

    @JsonProperty(value = "snc_myname")
    public void setSncMyName(String sncMyName) {
        this.sncMyName = sncMyName;
    }

    public String getPoolCapacity() {
        return poolCapacity;
    }

    public void setPoolCapacity(String poolCapacity) {
        this.poolCapacity = poolCapacity;
    }

    public String getConnectionLimit() {
        return connectionLimit;
    }

    public void setConnectionLimit(final String connectionLimit) {
        this.connectionLimit = connectionLimit;
    }
}
