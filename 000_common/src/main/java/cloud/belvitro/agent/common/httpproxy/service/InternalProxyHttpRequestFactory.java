package cloud.belvitro.agent.common.httpproxy.service;

import cloud.belvitro.agent.common.httpproxy.config.HttpProxyConfigurationBase;

import org.springframework.stereotype.Component;

/**
 * Request factory of the connectors' own HTTP calls (RestTemplateConfig): through the agent's
 * proxy settings, with the base's timeouts.
 */
@Component
public class InternalProxyHttpRequestFactory extends ProxyHttpRequestFactoryBase {

    public InternalProxyHttpRequestFactory(HttpProxyConfigurationBase httpProxyConfiguration) {
        super(httpProxyConfiguration);
    }
}
