/*
 * Carries the outcome of one request: either an error or a headered result, never both, together
 * with the request itself, built only through the two static factories.
 */
package si.garratia.inuit.android.cache;

import si.garratia.inuit.android.util.HeaderedValue;

class RequestResult<TRequest, TResult> {
	private Throwable error;
	private HeaderedValue<TResult> result;
	private TRequest request;

	private RequestResult(TRequest request) {
		this.request = request;
	}

	public static <TRequest, TResult> RequestResult<TRequest, TResult> error(TRequest request, Throwable error) {
		// A null request is rejected here too, so an error result always has a request and a
		// non-null error, while getResult stays null.
		if (error == null || request == null) {
			throw new IllegalArgumentException("Error cannot be null");
		}
		RequestResult<TRequest, TResult> result = new RequestResult<TRequest, TResult>(request);
		result.error = error;
		return result;
	}

	public static <TRequest, TResult> RequestResult<TRequest, TResult> success(TRequest request, HeaderedValue<TResult> value) {
		if (value == null || request == null) {
			throw new IllegalArgumentException("Success result cannot be null");
		}
		RequestResult<TRequest, TResult> result = new RequestResult<TRequest, TResult>(request);
		result.result = value;
		return result;
	}

	public Throwable getError() {
		return error;
	}

	public HeaderedValue<TResult> getResult() {
		return result;
	}

	public TRequest getRequest() {
		return request;
	}
}
