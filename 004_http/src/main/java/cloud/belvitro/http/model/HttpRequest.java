/*
 * Holds one http task as Jackson reads it from the task body: the target URL, the method,
 * multi-valued headers and query parameters, and a free-form body.
 */
package cloud.belvitro.http.model;

import cloud.belvitro.http.validation.URLConstraint;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import org.springframework.http.HttpMethod;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * Task body of the http connector. Headers and query parameters map each name to a list of values.
 */
public class HttpRequest {

    /**
     * The constraint takes effect only where the request is validated; setting the field alone
     * checks nothing.
     */
    @URLConstraint
    private String url;

    /**
     * Read from the method's name, such as POST.
     */
    private HttpMethod method;

    /**
     * MultiValueMap is an interface, so Jackson is told to build a LinkedMultiValueMap, which
     * keeps names in insertion order.
     */
    @JsonDeserialize(as = LinkedMultiValueMap.class)
    private MultiValueMap<String, String> headers;

    @JsonDeserialize(as = LinkedMultiValueMap.class)
    private MultiValueMap<String, String> queryParams;

    /**
     * Any JSON value: a string, a number, a list or a nested map.
     */
    private Object body;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public HttpMethod getMethod() {
        return method;
    }

    public void setMethod(HttpMethod method) {
        this.method = method;
    }

    public MultiValueMap<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(MultiValueMap<String, String> headers) {
        this.headers = headers;
    }

    public MultiValueMap<String, String> getQueryParams() {
        return queryParams;
    }

    public void setQueryParams(MultiValueMap<String, String> queryParams) {
        this.queryParams = queryParams;
    }

    public Object getBody() {
        return body;
    }

    public void setBody(Object body) {
        this.body = body;
    }
}
