/*
 * Runs one SAP remote function call per request. It gets a JCo destination from the loader's
 * destination provider, answers metadata and cache-invalidation requests directly, maps the
 * request parameters onto the repository function, executes it and serialises the resulting
 * parameter lists to JSON. Failures along the way become RfcExecutionErrorResponse values instead
 * of exceptions. When the request asks for BAPI transaction handling, the call runs inside a
 * stateful JCo context. A commit follows, or a rollback if the RETURN parameter reports an error
 * type.
 */
package cloud.belvitro.saprfc.service;

import cloud.belvitro.saprfc.domain.SapRfcRequest;
import cloud.belvitro.saprfc.domain.error.RfcExecutionErrorResponse;
import cloud.belvitro.saprfc.exception.JCoLoadingException;
import cloud.belvitro.saprfc.exception.rfc.execution.RfcExecutionException;
import cloud.belvitro.saprfc.mapper.RfmParameterMapper;
import cloud.belvitro.saprfc.model.bapi.BapiFunctions;
import cloud.belvitro.saprfc.model.bapi.BapiTransactionHandling;
import cloud.belvitro.saprfc.model.rfc.execution.error.RfcExecutionErrorKey;
import cloud.belvitro.saprfc.system.JCoLoader;
import cloud.belvitro.saprfc.system.RfcDestinationProvider;
import cloud.belvitro.saprfc.system.SapRfcDestinationProperties;
import cloud.belvitro.saprfc.util.error.RfcExecutionErrorUtils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.sap.conn.jco.JCoContext;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoField;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoRecord;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SapRfcExecutionService {

	private static final Logger log = LoggerFactory.getLogger(SapRfcExecutionService.class);

	private final JCoLoader jCoLoader;
	private final ObjectMapper agentObjectMapper;

	/**
	 * Compared with JCoField.getClassNameOfValue() so that TYPE is read as a string only when JCo
	 * holds a String value.
	 */
	@VisibleForTesting
	protected static final String STRING_CLASS_PATH = "java.lang.String";

	public SapRfcExecutionService(JCoLoader jCoLoader, ObjectMapper agentObjectMapper) {
		this.jCoLoader = jCoLoader;
		this.agentObjectMapper = agentObjectMapper;
	}

	/**
	 * Returns the metadata or invalidation result, the mapper's JSON output, or an
	 * RfcExecutionErrorResponse. JCo, JCo-loading and JSON failures come back as error responses
	 * rather than exceptions.
	 */
	protected Object execute(SapRfcRequest request) {
		// Declared before the try so the catch can tell a failed metadata lookup from a failed
		// execution; it stays false if the failure comes earlier.
		boolean isMetadataRequest = false;
		final RfcDestinationProvider dataProvider;

		final JCoDestination destination;
		final JCoFunction function;
		try {
			dataProvider = jCoLoader.getDestinationProvider();

			destination = dataProvider.getDestination(new SapRfcDestinationProperties(request.getDestinationParameters()));
			// The RFC_METADATA_GET name counts as a metadata request even when the request flag is
			// unset, and metadata requests are checked before cache invalidation.
			isMetadataRequest = request.getRfmName().equals("RFC_METADATA_GET") || request.isMetadataRequest();

			if (isMetadataRequest) {
				return RfmMetadataService.handleMetadataRequest(request, destination.getRepository());
			}

			if (request.isCacheInvalidationRequest()) {
				return RfmMetadataService.invalidateCache(request.getRfmName(), destination.getRepository());
			}

			// A function the repository cannot find is left null here and reported by
			// prepareFunction as RFM_NOT_FOUND.
			function = destination.getRepository().getFunction(request.getRfmName());
		} catch (final JCoException jCoException) {
			if (isMetadataRequest) {
				log.error("Function metadata retrieval failed with error '{}'", jCoException.toString());
			} else {
				log.error("Execution failed with error '{}'.", jCoException.toString());
			}
			log.debug("Error details:", jCoException);
			return RfcExecutionErrorUtils.buildErrorResponse(jCoException);
		} catch (final JCoLoadingException e) {
			// Recorded on the shared loader so that its hasErrors also reports this failure.
			jCoLoader.addError(e.getMessage());
			return new RfcExecutionErrorResponse(RfcExecutionErrorKey.JCO_NOT_LOADED.name(), "Agent not fully configured for SAP automations.", "See agent logs for more details.");
		}

		// Parameters are mapped before execution; function is assigned here because each catch
		// branch above returns.
		RfcExecutionErrorResponse errorResponse = prepareFunction(request, function);
		if (errorResponse != null) {
			return errorResponse;
		}

		errorResponse = executeFunction(destination, function, request.getBapiTransactionHandling());
		if (errorResponse != null) {
			return errorResponse;
		}

		try {
			return RfmParameterMapper.asJson(RfmParameterMapper.getParameterListMap(function), agentObjectMapper);
		} catch (final JsonProcessingException jsonProcessingException) {
			log.error("Failed to parse response parameters of {}: {}", request.getRfmName(), jsonProcessingException.getMessage());
			log.debug("Error details:", jsonProcessingException);
			return new RfcExecutionErrorResponse(
				RfcExecutionErrorKey.RESPONSE_PARSING_ERROR.name(),
				"Failed to parse response parameters of " + request.getRfmName(),
				"See agent logs for more details"
			);
		}
	}

	/**
	 * A null or NONE mode runs the function once without a transaction; any other mode goes
	 * through prepareAndExecuteSequence. Null means success, and execute then serialises the
	 * function's parameters.
	 */
	@VisibleForTesting
	@Nullable
	protected RfcExecutionErrorResponse executeFunction(JCoDestination destination, JCoFunction function, BapiTransactionHandling bapiTransactionHandling) {
		if (bapiTransactionHandling == null || bapiTransactionHandling == BapiTransactionHandling.NONE) {
			try {
				log.debug("Executing {}...", function.getName());
				function.execute(destination);
				log.debug("{} executed successfully.", function.getName());
				return null;
			} catch (final JCoException jCoException) {
				log.error("{} execution failed with error '{}'.", function.getName(), jCoException.toString());
				log.debug("Error details:", jCoException);
				return RfcExecutionErrorUtils.buildErrorResponse(jCoException);
			}
		}

		try {
			return prepareAndExecuteSequence(destination, function, bapiTransactionHandling);
		} catch (final JCoException jCoException) {
			log.error("Something went wrong handling transaction: {}", jCoException.toString());
			log.debug("Error details:", jCoException);
			return RfcExecutionErrorUtils.buildErrorResponse(jCoException);
		}
	}

	/**
	 * Opens a stateful JCo context so the function and its commit or rollback share one session.
	 * On a JCoException after begin it rolls back before building the error response. The finally
	 * ends the context only while it is stateful, so failures before begin skip it. A JCoException
	 * from the rollback itself propagates to executeFunction.
	 */
	@VisibleForTesting
	@Nullable
	protected RfcExecutionErrorResponse prepareAndExecuteSequence(
		JCoDestination destination,
		JCoFunction function,
		BapiTransactionHandling bapiTransactionHandling
	) throws JCoException {
		JCoFunction bapiTransactionRollback = null;
		try {
			final JCoFunction bapiTransactionCommit = destination.getRepository().getFunction(BapiFunctions.BAPI_TRANSACTION_COMMIT.name());

			if (bapiTransactionHandling == BapiTransactionHandling.COMMIT_AND_WAIT) {
				// Only COMMIT_AND_WAIT sets the commit's WAIT import to X; other modes run the
				// commit with its default.
				bapiTransactionCommit.getImportParameterList().setValue("WAIT", "X");
			}

			bapiTransactionRollback = destination.getRepository().getFunction(BapiFunctions.BAPI_TRANSACTION_ROLLBACK.name());

			JCoContext.begin(destination);
			executeSequence(destination, function, bapiTransactionHandling, bapiTransactionRollback, bapiTransactionCommit);
		} catch (final JCoException jCoException) {
			if (JCoContext.isStateful(destination)) {
				log.error("{} execution failed with error '{}'. Rolling back...", function.getName(), jCoException.toString());
				rollbackTransaction(bapiTransactionRollback, destination);
			} else {
				log.error("{} execution failed with error '{}'.", function.getName(), jCoException.toString());
			}

			log.debug("Error details:", jCoException);
			return RfcExecutionErrorUtils.buildErrorResponse(jCoException);
		} finally {
			if (JCoContext.isStateful(destination)) {
				JCoContext.end(destination);
			}
		}
		return null;
	}

	/**
	 * Errors reported in RETURN trigger a rollback but no exception, so the caller returns null
	 * and execute still serialises the result, RETURN contents included.
	 */
	@VisibleForTesting
	protected void executeSequence(
		JCoDestination destination,
		JCoFunction function,
		BapiTransactionHandling bapiTransactionHandling,
		JCoFunction bapiTransactionRollback,
		JCoFunction bapiTransactionCommit
	) throws JCoException {
		log.debug("Executing {}...", function.getName());
		function.execute(destination);
		if (hasErrors(function)) {
			log.error("Found errors in the response. Rolling back...");
			rollbackTransaction(bapiTransactionRollback, destination);
		} else {
			log.debug("Function {} executed successfully. Performing {}...", function.getName(), bapiTransactionHandling);
			if (bapiTransactionCommit == null) {
				log.error("Unable to commit - No '{}' function found.", BapiFunctions.BAPI_TRANSACTION_COMMIT);
			} else {
				bapiTransactionCommit.execute(destination);
				log.debug("{} finished successfully.", bapiTransactionHandling);
			}
		}
	}

	/**
	 * Scans RETURN as a table row by row, then as a structure, and stops at the first TYPE of E.
	 * Example: rows with TYPE S, W, E return true at the third row. Null lookups, or no E
	 * anywhere, give false.
	 */
	@VisibleForTesting
	protected boolean hasErrors(JCoFunction function) {
		final JCoTable returnTable = RfmParameterMapper.getTableParameter("RETURN", function);
		if (returnTable != null) {
			for (int i = 0; i < returnTable.getNumRows(); i++) {
				returnTable.setRow(i);
				if (hasErrorType(returnTable)) {
					log.debug("Found error in 'RETURN' table");
					return true;
				}
			}
		}
		final JCoStructure returnStructure = RfmParameterMapper.getStructureParameter("RETURN", function);
		if (returnStructure != null) {
			if (hasErrorType(returnStructure)) {
				log.debug("Found error in 'RETURN' structure");
				return true;
			}
		}
		return false;
	}

	/**
	 * Only an exact, case-sensitive E counts. Any other value, a null field or a non-string field
	 * (which is logged) gives false.
	 */
	@VisibleForTesting
	protected boolean hasErrorType(JCoRecord returnStructure) {
		final JCoField type = returnStructure.getField("TYPE");

		if (type != null) {
			if (type.getClassNameOfValue().equals(STRING_CLASS_PATH)) {
				return type.getString().equals("E");
			} else {
				log.error("Failed to validate field 'TYPE', expected String, got '{}'.", type.getClassNameOfValue());
			}
		}
		return false;
	}

	/**
	 * A null rollback function is only logged; a failure of the rollback call itself is thrown to
	 * the caller.
	 */
	private void rollbackTransaction(JCoFunction bapiTransactionRollback, JCoDestination destination) throws JCoException {
		if (bapiTransactionRollback == null) {
			log.error("Unable to rollback - No '{}' function found.", BapiFunctions.BAPI_TRANSACTION_ROLLBACK);
		} else {
			bapiTransactionRollback.execute(destination);
			log.debug("Rollback successful.");
		}
	}

	/**
	 * Returns RFM_NOT_FOUND for a null function, or the key, message and details of an
	 * RfcExecutionException raised while mapping request parameters. Null means the function is
	 * ready to execute.
	 */
	@Nullable
	private RfcExecutionErrorResponse prepareFunction(
		SapRfcRequest request,
		JCoFunction function
	) {
		if (function == null) {
			final String errorMessage = "Could not find RFM named " + request.getRfmName();
			log.error(errorMessage);
			return new RfcExecutionErrorResponse(RfcExecutionErrorKey.RFM_NOT_FOUND.name(), errorMessage);
		} else {
			try {
				RfmParameterMapper.mapAllParameters(request.getRfmParams(), function);
			} catch (RfcExecutionException rfcExecutionException) {
				log.error("Execution failed. {}", rfcExecutionException.getMessage());
				log.debug("Error details:", rfcExecutionException);
				return new RfcExecutionErrorResponse(rfcExecutionException.getKey(), rfcExecutionException.getMessage(), rfcExecutionException.getDetails());
			}
		}
		return null;
	}
}
