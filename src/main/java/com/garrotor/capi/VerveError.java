package com.garrotor.capi;

import java.io.IOException;
import java.net.UnknownHostException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * This class contains information about VerveError to be displayed to the user.
 */
public class VerveError {

	private Cause cause;
	private String errorMessage;

	/**
	 * This method creates the verve error with a given cause.
	 * @param cause
	 */
	public VerveError(Cause cause) {
		this.cause = cause;
	}
	/**
	 * This constructor creates the verve error.
	 * @param exception
	 */
	private VerveError(Exception exception) {
		// With debug logging enabled, the exception's own message is shown. Otherwise the user
		// sees the generic message.
		if (Logger.isDebugEnabled()) {
			cause = Cause.UnknownError;
			errorMessage = exception.getMessage();
		} else {
			cause = Cause.OopsSomethingWentWrong;
		}
	}

	/**
	 * This method returns cause.
	 * @return
	 */
	public Cause getCause() {
		return cause;
	}

	/**
	 * This method overrides the default toString method.
	 */
	@Override
	public String toString() {
		// Returns this error's own message if one was set, otherwise the cause's message.
		return errorMessage != null ? errorMessage : cause.getErrorMessage();
	}

	/**
	 * This method creates verve error from an exception.
	 * @param exception
	 * @return
	 */
	public static VerveError createFromException(Exception exception) {
		VerveError verveError = null;
		// UnknownHostException is itself an IOException, so it must be tested first to map to
		// NetworkServerUnreachable rather than NetworkConnectionError.
		if (exception instanceof UnknownHostException) {
			verveError = new VerveError(Cause.NetworkServerUnreachable);
		} else if (exception instanceof IOException) {
			verveError = new VerveError(Cause.NetworkConnectionError);
		} else if (exception instanceof VerveRegistrationError) {
			// The registration exception's detail message replaces the cause's default text for this error.
			Cause cause = Cause.RegistrationError;
			verveError = new VerveError(cause);
			verveError.errorMessage = exception.getMessage();
		} else if (exception instanceof XmlPullParserException) {
			verveError = new VerveError(Cause.OopsSomethingWentWrong);
		} else {
			// Exceptions not matched above go through the private constructor, which picks the
			// cause from the debug setting.
			verveError = new VerveError(exception);
		}
		return verveError;
	}

	/**
	 * This enum holds the different causes possible.
	 */
	public enum Cause {
		/**
		 * Error constants for NetworkConnectionError.
		 */
		NetworkConnectionError("error_101",
				"Network error. Please check your network connection and try again later."),
		/**
		 * Error constants for NetworkServerUnreachable.
		 */
		NetworkServerUnreachable("error_102",
				"Cannot reach the news server. Please check your network connection and try again later."),
		/**
		 * Error constants for RegistrationError.
		 */
		RegistrationError("error_103",
				"Registration error. Please check your network connection and try again later."),
		/**
		 * Error constants for OopsSomethingWentWrong.
		 */
		OopsSomethingWentWrong("error_888",
				"Oops, something went wrong. Please check your network connection and try again later."),
		/**
		 * Error constants for UnknownError.
		 */
		UnknownError("error_999", "Unknown error."),
		;

		private String errorId;
		private String errorMessage;

		private Cause(String errorId, String errorMessage) {
			this.errorId = errorId;
			this.errorMessage = errorMessage;
		}

		public String getErrorId() {
			return errorId;
		}

		public String getErrorMessage() {
			return errorMessage;
		}

		/**
		 * Enum constants are single shared instances, so a message set here is seen by every
		 * VerveError holding this cause.
		 */
		public void setErrorMessage(String errorMessage) {
			this.errorMessage = errorMessage;
		}
	}
}
