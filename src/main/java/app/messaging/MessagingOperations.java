package app.messaging;

import core.api.ApiRequest;
import core.module.OperationResult;

/**
 * MessagingApi installs DefaultMessagingOperations as the implementation when it is constructed.
 */
public interface MessagingOperations {

	/**
	 * Performs all the operations required to register the current set of services
	 */
	public OperationResult register(ApiRequest request, String input);

	/**
	 * Updates any details which may need to be updated during registration.
	 */
	public OperationResult update(ApiRequest request, String input);

	/**
	 * Performs any operations needed to tear down the registration.
	 */
	public OperationResult unregister(ApiRequest request, String input);
}
