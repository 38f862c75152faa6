/*
 * Immutable outcome of a compliance gate step: COMPLETED results carry a response, and failed ones
 * carry an error and a nonzero code.
 */
package com.meldelix.services.compliance;

public final class ComplianceGateResult {

	public class StatusCodes {
		public static final int COMPLETED = 0;
		public static final int INTERNAL_ERROR = -1; 
		public static final int NETWORK_ERROR = -2; 
		public static final int PRECONDITIONS = -3; 
		public static final int ACTION = -4; 
	}

	public final String mError;
	public final String mResponse;
	public final int mStatusCode; 

	private ComplianceGateResult(final int statusCode, final String response, final String error) {
		mStatusCode = statusCode;
		mResponse = response;
		mError = error;
	}

	public static ComplianceGateResult CreateCompleteComplianceGateResult(final String response) {
		return new ComplianceGateResult(StatusCodes.COMPLETED, response, null);
	}

	public static ComplianceGateResult CreateFailedComplianceGateResult(final int statusCode, final String error) {
		// Codes 0 and anything below -3 become INTERNAL_ERROR, while -1 to -3 and positive codes
		// pass through. Example: ACTION (-4) gives -1, and NETWORK_ERROR (-2) stays -2.
		int errorStatus = (statusCode == StatusCodes.COMPLETED || statusCode < StatusCodes.PRECONDITIONS) ? StatusCodes.INTERNAL_ERROR : statusCode; 
		return new ComplianceGateResult(errorStatus, null, error);
	}
}
