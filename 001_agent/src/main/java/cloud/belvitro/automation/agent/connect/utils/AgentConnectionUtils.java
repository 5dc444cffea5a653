package cloud.belvitro.automation.agent.connect.utils;

import org.springframework.http.HttpMethod;
import org.springframework.http.HttpRequest;

/**
 * Utility class for agency connection requests
 */
public class AgentConnectionUtils {

    /**
     * Must match the literal paths used in AgentConnectionService, or requests to those endpoints
     * will not be recognised.
     */
    public static final String CONNECTION_PATH = "/agents/me/connect";
    public static final String NEW_TOKEN_PATH = "/agents/me/token";

    /**
     * Check if an http request performs a call to the connection
     * endpoint.
     *
     * @param request the incoming http request
     * @return true if the request is for /agents/me/connect
     */
    public static boolean isRequestAConnectionRequest(HttpRequest request) {
        // This is a suffix match on the whole URI string. A query string, as in
        // "/agents/me/connect?x=1", makes it return false.
        return HttpMethod.POST.equals(request.getMethod())
            && request.getURI().toString().endsWith(AgentConnectionUtils.CONNECTION_PATH);
    }

    /**
     * Check if an http request performs a call to the retrieve new
     * JWT token endpoint.
     *
     * @param request the incoming http request
     * @return true if the request performs a call to /agents/me/token
     */
    public static boolean isRequestATokenRequest(HttpRequest request) {
        return HttpMethod.POST.equals(request.getMethod())
            && request.getURI().toString().endsWith(AgentConnectionUtils.NEW_TOKEN_PATH);
    }
}
