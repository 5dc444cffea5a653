/*
 * Runs an HttpRequest through the "internalHttpRestTemplate" bean and turns every outcome into a
 * ResponseEntity instead of throwing. The connector is registered as "http" and is active only
 * when connectors.http.enabled is "true". A successful response is returned with its body read as
 * a String. An HTTP error response is relayed with its own status, headers and body. Any other
 * failure becomes a 500 whose body is the exception message.
 */
package cloud.belvitro.http.service;

import cloud.belvitro.agent.common.connector.ConnectorBase;
import cloud.belvitro.http.model.HttpRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClientResponseException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

@Service("http")
@ConditionalOnProperty(prefix = "connectors.http", name = "enabled", havingValue = "true")
public class HttpConnector extends ConnectorBase<HttpRequest> {

    private static final Logger log = LoggerFactory.getLogger(HttpConnector.class);

    private final RestTemplate restTemplate;

    public HttpConnector(@Qualifier("internalHttpRestTemplate") RestTemplate restTemplate) {
        this.restTemplate = restTemplate;
    }

    @Override
    public ResponseEntity<?> execute(HttpRequest httpRequest) {
        try {
            var httpEntity = new HttpEntity<Object>(httpRequest.getBody(), httpRequest.getHeaders());
            return restTemplate.exchange(UriComponentsBuilder
                            .fromHttpUrl(httpRequest.getUrl())
                            .encode()
                            .queryParams(httpRequest.getQueryParams())
                            .build().toUri(),
                    httpRequest.getMethod(),
                    httpEntity,
                    String.class);
        } catch (RestClientResponseException e) {
            // Error statuses reported by RestTemplate are passed back unchanged: a 404 with its
            // body and headers returns as a 404 with that body and those headers.
            return new ResponseEntity<>(e.getResponseBodyAsString(), e.getResponseHeaders(), HttpStatus.valueOf(e.getRawStatusCode()));
        } catch (Exception e) {
            // Reached by failures such as an unparsable URL or an I/O error, none of which has a
            // remote status to relay.
            log.error("Something went wrong while executing HTTP Connector, message={}", e.getMessage());
            log.debug("Exception details", e);
            return new ResponseEntity<>(e.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

}
