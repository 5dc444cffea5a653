/*
 * Gives the external HTTP proxy its own Spring-managed request factory, reusing the shared base
 * class with the external proxy configuration and overriding only the two timeout values it
 * reports.
 */
package cloud.belvitro.automation.agent.httpproxy.service;

import cloud.belvitro.agent.common.httpproxy.service.ProxyHttpRequestFactoryBase;
import cloud.belvitro.automation.agent.httpproxy.config.ExternalHttpProxyConfiguration;

import org.springframework.stereotype.Component;

@Component
public class ExternalProxyHttpRequestFactory extends ProxyHttpRequestFactoryBase {

    /**
     * Returned unchanged by the getters below, in whatever unit the base class expects.
     */
    private static final int CONNECT_TIMEOUT = 11000;
    private static final int READ_TIMEOUT = 20000;

    public ExternalProxyHttpRequestFactory(ExternalHttpProxyConfiguration httpProxyConfiguration) {
        super(httpProxyConfiguration);
    }

    @Override
    public int getConnectionTimeout() {
        return CONNECT_TIMEOUT;
    }

    @Override
    public int getReadTimeout() {
        return READ_TIMEOUT;
    }
}
