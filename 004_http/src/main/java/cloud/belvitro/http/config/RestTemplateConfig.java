/*
 * Builds the RestTemplate bean named "internalHttpRestTemplate", which HttpConnector selects by
 * that name. It sends requests through the injected InternalProxyHttpRequestFactory and drops
 * Jackson's XML converter from the default converter list.
 */
package cloud.belvitro.http.config;

import cloud.belvitro.agent.common.httpproxy.service.InternalProxyHttpRequestFactory;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.converter.xml.MappingJackson2XmlHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

@Configuration
@ComponentScan("cloud.belvitro")
public class RestTemplateConfig {

    private final InternalProxyHttpRequestFactory internalProxyHttpRequestFactory;

    public RestTemplateConfig(InternalProxyHttpRequestFactory internalProxyHttpRequestFactory) {
        this.internalProxyHttpRequestFactory = internalProxyHttpRequestFactory;
    }

    @Bean(name = "internalHttpRestTemplate")
    public RestTemplate restTemplate() {
        var restTemplate = new RestTemplate(internalProxyHttpRequestFactory);
        // With this converter removed, Jackson can no longer read or write bodies as XML, and only
        // the remaining default converters handle request and response bodies.
        restTemplate.getMessageConverters().removeIf(converter -> converter instanceof MappingJackson2XmlHttpMessageConverter);
        return restTemplate;
    }

}
