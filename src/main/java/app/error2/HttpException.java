/*
 * Exception for HTTP failures that hands its error code and description to EnrollmentException and
 * returns them through getters that defer to the superclass.
 */
package app.error2;

import app.exceptions.EnrollmentException;

public class HttpException extends EnrollmentException {

	public HttpException(String code, String desc,int statuscode) {
		super(code, desc);
	}

	@Override
	public String getErrorCode() {
		return super.getErrorCode();
	}

	@Override
	public String getErrorDescription() {
		return super.getErrorDescription();
	}

}
