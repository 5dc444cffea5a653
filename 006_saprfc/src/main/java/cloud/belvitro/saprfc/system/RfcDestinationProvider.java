/*
 * Supplies JCo with destination properties from an in-memory cache keyed by each destination's
 * encoded name. It registers itself as the process-wide destination data provider if none is
 * registered yet. getDestination returns a cached JCoDestination or creates one, storing the
 * properties first because JCo reads them back through getDestinationProperties under that name.
 * Entries idle for two days are evicted, and JCo is told through its event listener to drop them.
 */
package cloud.belvitro.saprfc.system;

import cloud.belvitro.commons.exception.NotImplementedException;
import cloud.belvitro.saprfc.exception.JCoLoadingException;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalNotification;
import com.sap.conn.jco.JCo;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.ext.DestinationDataEventListener;
import com.sap.conn.jco.ext.DestinationDataProvider;
import com.sap.conn.jco.ext.Environment;

import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RfcDestinationProvider implements DestinationDataProvider {

	private static final Logger log = LoggerFactory.getLogger(RfcDestinationProvider.class);

	/**
	 * Compared with JCoException.getMessageNumber() to detect the error this constant is named
	 * for.
	 */
	private static final String JCO_SELECTED_LANGUAGE_NOT_INSTALLED = "171";

	private DestinationDataEventListener destinationDataEventListener;

	private final SapDestinationManager sapDestinationManager;

	/**
	 * Entries are added only with put, and the loader throws, so lookups go through getIfPresent
	 * rather than loading.
	 */
	private final LoadingCache<String, CachedRfcDestination> destinations = CacheBuilder
		.newBuilder()
		.expireAfterAccess(2, TimeUnit.DAYS)
		.removalListener(
			(@NotNull RemovalNotification<Object, Object> notification) -> {
				log.debug("Destination '{}' removed from cache after not being used for 2 days", notification.getKey());
				destinationDataEventListener.deleted((String) notification.getKey());
			}
		)
		.build(new CacheLoader<String, CachedRfcDestination>() {
			@Override
			public CachedRfcDestination load(@NotNull final String ignored) {
				throw new NotImplementedException();
			}
		});

	public RfcDestinationProvider(final SapDestinationManager sapDestinationManager) {
		this.sapDestinationManager = sapDestinationManager;
		JCo.setMiddlewareProperty("jrfc.client_connect_timeout", "60");
		if (!Environment.isDestinationDataProviderRegistered()) {
			Environment.registerDestinationDataProvider(this);
		}
	}

	@Override
	public Properties getDestinationProperties(final String destinationName) {
		final CachedRfcDestination cachedRfcDestination = destinations.getIfPresent(destinationName);
		if (cachedRfcDestination == null) {
			throw new IllegalArgumentException(String.format("Destination '%s' not found", destinationName));
		}
		return cachedRfcDestination.getProperties();
	}

	@Override
	public boolean supportsEvents() {
		return true;
	}

	@Override
	public void setDestinationDataEventListener(DestinationDataEventListener destinationDataEventListener) {
		this.destinationDataEventListener = destinationDataEventListener;
	}

	/**
	 * Synchronized so that two requests with the same encoded name cannot both create and cache a
	 * destination. A new destination is pinged once. If the ping fails with the language message
	 * number, jco.client.lang is removed and the destination is recreated without it and returned
	 * unpinged. Any other ping failure is rethrown.
	 */
	public synchronized JCoDestination getDestination(final SapRfcDestinationProperties connectionProperties) throws JCoException, JCoLoadingException {
		final CachedRfcDestination existing = destinations.getIfPresent(connectionProperties.getEncodedName());

		if (existing != null) {
			log.debug("Returning a cached destination for '{}'", connectionProperties.getEncodedName());
			return existing.getDestination();
		}

		log.debug("Creating a cached destination for '{}'", connectionProperties.getEncodedName());
		final CachedRfcDestination cachedRfcDestination = new CachedRfcDestination(connectionProperties.getProperties());
		try {
			putDestination(cachedRfcDestination, connectionProperties);
			cachedRfcDestination.getDestination().ping();
		} catch (JCoException e) {
			if (JCO_SELECTED_LANGUAGE_NOT_INSTALLED.equals(e.getMessageNumber())) {
				connectionProperties.removeProperty("jco.client.lang");
				putDestination(cachedRfcDestination, connectionProperties);
				return cachedRfcDestination.getDestination();
			}
			throw e;
		}
		return cachedRfcDestination.getDestination();
	}

	private void putDestination(CachedRfcDestination cachedRfcDestination, SapRfcDestinationProperties connectionProperties) throws JCoException, JCoLoadingException {
		try {
			// The entry must be in the cache before the destination manager looks the name up,
			// since JCo reads the properties through getDestinationProperties.
			destinations.put(connectionProperties.getEncodedName(), cachedRfcDestination);
			cachedRfcDestination.setDestination(sapDestinationManager.getDestination(connectionProperties));
		} catch (NoClassDefFoundError noClassDefFoundError) {
			destinations.invalidate(connectionProperties.getEncodedName());
			throw new JCoLoadingException("Visual 2013 C++ Redistributable Package is required to run Belvitro Agent. Please install it on your agent server");
		} catch (JCoException jCoException) {
			destinations.invalidate(connectionProperties.getEncodedName());
			throw jCoException;
		}
	}
}
