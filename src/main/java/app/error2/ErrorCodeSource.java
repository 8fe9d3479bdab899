/*
 * Anything that can report a backend error code, such as the ErrorInfo2 values held in ErrorInfo.
 */
package app.error2;

public interface ErrorCodeSource{
	String getErrorCode();
	}
