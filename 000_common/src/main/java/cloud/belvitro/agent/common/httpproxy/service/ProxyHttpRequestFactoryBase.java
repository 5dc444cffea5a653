/*
 * Builds one Spring request factory on Apache HttpClient 4 when the first request is made, then
 * hands every createRequest to it. The pool allows 50 connections per route and 50 in total. Proxy
 * settings are read from HttpProxyConfigurationBase at build time. When a host is set, traffic
 * goes through it, and if a username is given, credentials are added for that proxy. Subclasses
 * may override getConnectionTimeout and getReadTimeout; both are read once while building, so the
 * cached factory keeps those values.
 */
package cloud.belvitro.agent.common.httpproxy.service;

import cloud.belvitro.agent.common.httpproxy.config.HttpProxyConfigurationBase;

import java.io.IOException;
import java.net.URI;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;
import org.springframework.http.client.ClientHttpRequest;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;

/**
 * Request factory on Apache HttpClient 4 that routes through the configured proxy, with its
 * credentials when given. The client is built on first use, with the timeouts of
 * getConnectionTimeout() and getReadTimeout() in milliseconds.
 */
public class ProxyHttpRequestFactoryBase implements ClientHttpRequestFactory {

    private static final Logger log = LoggerFactory.getLogger(ProxyHttpRequestFactoryBase.class);

    /**
     * Milliseconds: 10 s to open a connection, 60 s of silence allowed while reading.
     */
    private static final int CONNECTION_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 60000;
    private static final int MAX_CONNECTIONS = 50;

    private final HttpProxyConfigurationBase httpProxyConfiguration;

    /**
     * Cached delegate, built once inside getRequestFactory and shared by all later requests.
     */
    private ClientHttpRequestFactory requestFactory;

    public ProxyHttpRequestFactoryBase(HttpProxyConfigurationBase httpProxyConfiguration) {
        this.httpProxyConfiguration = httpProxyConfiguration;
    }

    @Override
    public ClientHttpRequest createRequest(URI uri, HttpMethod httpMethod) throws IOException {
        return getRequestFactory().createRequest(uri, httpMethod);
    }

    public int getConnectionTimeout() {
        return CONNECTION_TIMEOUT;
    }

    public int getReadTimeout() {
        return READ_TIMEOUT;
    }

    /**
     * Synchronized so concurrent first requests create only one client and one connection pool.
     */
    private synchronized ClientHttpRequestFactory getRequestFactory() {
        if (requestFactory == null) {
            HttpClientBuilder httpClientBuilder = HttpClientBuilder.create()
                .setMaxConnPerRoute(MAX_CONNECTIONS)
                .setMaxConnTotal(MAX_CONNECTIONS);
            if (httpProxyConfiguration.isProxyEnabled()) {
                String host = httpProxyConfiguration.getHost();
                // getPort is read only after a host is confirmed, since it throws when the port
                // setting is absent.
                int port = httpProxyConfiguration.getPort();
                httpClientBuilder.setProxy(new HttpHost(host, port));
                if (StringUtils.isNotBlank(httpProxyConfiguration.getUsername())) {
                    BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();
                    // AuthScope with the proxy's host and port limits these credentials to
                    // challenges from that host and port; getPassword may decrypt through the
                    // vault here.
                    credentialsProvider.setCredentials(new AuthScope(host, port),
                        new UsernamePasswordCredentials(httpProxyConfiguration.getUsername(), httpProxyConfiguration.getPassword()));
                    httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
                }
                log.info("HTTP requests go through the proxy {}:{}", host, port);
            }
            HttpComponentsClientHttpRequestFactory factory = new HttpComponentsClientHttpRequestFactory(httpClientBuilder.build());
            // The getters are called instead of the constants so that a subclass's timeouts take
            // effect.
            factory.setConnectTimeout(getConnectionTimeout());
            factory.setReadTimeout(getReadTimeout());
            requestFactory = factory;
        }
        return requestFactory;
    }
}
