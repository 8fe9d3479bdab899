package app.messaging;

import csp.api.sdk.connection.client.CspApiClient;
import core.module.OperationResult;

/**
 * MessagingApi installs DefaultMessagingOperations as the implementation when it is constructed.
 */
public interface MessagingOperations {

	/**
	 * Performs all the operations required to register the current set of services
	 */
	public OperationResult register(CspApiClient request, String input);

	/**
	 * Updates any details which may need to be updated during registration.
	 */
	public OperationResult update(CspApiClient request, String input);

	/**
	 * Performs any operations needed to tear down the registration.
	 */
	public OperationResult unregister(CspApiClient request, String input);
}
