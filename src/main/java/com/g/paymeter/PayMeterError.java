package com.g.paymeter;

/**
 * A PayMeterError
 * Possible errors encountered during authorization that may be reported to callers
 * as a PayMeter error object.
 */
public enum PayMeterError {
	PMNoErr ("Success"),
	PMErrAgentNotCreated ("PayMeterAgent not created"),
	PMErrContentNotSpecified ("ContentID not specified"),
	PMErrHostUnavailable ("Host unavailable"),
	PMErrNetworkUnavailable ("Network unavailable"),
	PMErrBadURL ("Bad PayMeter API URL"),
	PMErrBadRequest ("Bad PayMeter URL request"),
	PMErrOutOfMemory ("Out of memory"),
	PMErrBadResponse ("Ill-formed response from server"),
	PMErrLoginFailed ("Login failed"),
	PMErrConnectionFailed ("Connection failure or timeout"),
	PMErrInsufficientSubsLevel ("Insufficient subscriber level"),
	PMErrServiceFailure ("PayMeter service failure"),
	PMErrOffline ("Paymeter offline not supported with anonymous user"),	
	PMErrLoginCancelled ("Login cancelled by user"),
	PMErrConnectionCancelled ("Connection cancelled by user"),
	PMErrHTTPInformational ("HTTP 1xx status"),
	PMErrHTTPSuccessful ("HTTP success"),
	PMErrHTTPTooManyRedirects ("Too many HTTP redirects"),
	PMErrHTTPClientError ("PayMeter 4xx client error"),
	PMErrHTTPLoginFailure ("Username or password not found."),
	PMErrHTTPServerError ("PayMeter 5xx server failure");

	/**
	 * Fixed per constant when the enum is loaded and never changed.
	 */
	private final String message;
	private PayMeterError(String s) {
	    message = s;
	}

	/**
	 * Returns the readable message, not the constant name, so logs and string concatenation show
	 * text like "Bad PayMeter API URL". Use name() when the identifier itself is needed.
	 */
	@Override
	public String toString(){
		return message;
	}	
}
