/*
 * Names the backends whose error codes ErrorInfo keys by backend; ErrorFactory files parsed
 * service error bodies under CSP_BACKEND.
 */
package app.error2;

public enum CspBackend {
	HTTP(0),
	CSP_BACKEND(1);

	CspBackend(int value) {
	}
}
