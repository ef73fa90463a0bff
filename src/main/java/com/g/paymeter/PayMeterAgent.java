package com.g.paymeter;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A PayMeterAgent runs one API request in the background and reports its outcome to the listener
 * on the main thread. It starts when it is created; cancel(true) drops the request.
 */
public class PayMeterAgent extends AsyncTask<Void, Void, Void> {
	/* values of the "status" key of an authorize response */
	protected static final String KEY_STATUS = "status";
	protected static final String STATUS_AUTHORIZED = "authorized";
	protected static final String STATUS_WARNING = "warning";
	protected static final String STATUS_LOGIN_REQUIRED = "loginRequired";
	protected static final String STATUS_INSUFFICIENT = "insufficientSubscription";

	private final HttpRequest request;
	private final PayMeterListener listener;
	private final PayMeterClient client;
	private final AgentAction action;

	private HttpRequest.Response response;
	private JSONObject result;
	private PayMeterError error = PayMeterError.PMNoErr;

	public PayMeterAgent(HttpRequest request, PayMeterListener listener, PayMeterClient client, AgentAction action) {
		this.request = request;
		this.listener = listener;
		this.client = client;
		this.action = action;
		executeOnExecutor(THREAD_POOL_EXECUTOR);
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			response = request.execute();
		} catch (IOException e) {
			Log.w(PayMeterClient.SDK_NAME, "request failed: " + e);
			error = PayMeterError.PMErrConnectionFailed;
			return null;
		}
		if (response.status < 200) {
			error = PayMeterError.PMErrHTTPInformational;
		} else if (response.status >= 300 && response.status < 400) {
			error = PayMeterError.PMErrHTTPTooManyRedirects;
		} else if (response.status == 401 || response.status == 403) {
			error = action == AgentAction.PMAgent_Login ? PayMeterError.PMErrHTTPLoginFailure : PayMeterError.PMErrHTTPClientError;
		} else if (response.status >= 400 && response.status < 500) {
			error = PayMeterError.PMErrHTTPClientError;
		} else if (response.status >= 500) {
			error = PayMeterError.PMErrHTTPServerError;
		} else {
			try {
				result = new JSONObject(response.body);
				client.updateSession(result);
			} catch (JSONException e) {
				error = PayMeterError.PMErrBadResponse;
			}
		}
		return null;
	}

	@Override
	protected void onCancelled() {
		if (action == AgentAction.PMAgent_Login)
			listener.payMeterLoginFailed(this, PayMeterError.PMErrLoginCancelled);
		else
			listener.payMeterFailed(this, PayMeterError.PMErrConnectionCancelled);
	}

	@Override
	protected void onPostExecute(Void nothing) {
		if (action == AgentAction.PMAgent_Login) {
			if (error == PayMeterError.PMNoErr)
				listener.payMeterLoginSuccess(this, result);
			else if (error == PayMeterError.PMErrHTTPLoginFailure)
				listener.payMeterLoginFailed(this, error);
			else
				listener.payMeterFailed(this, error);
			return;
		}
		if (error == PayMeterError.PMErrConnectionFailed) {
			// without the service only a subscriber whom the last authorize answer found paid keeps reading
			if (client instanceof PayMeterSessionClient && ((PayMeterSessionClient) client).isPaidSubscriber())
				listener.payMeterOffLineAccessAuthorized(request.getParameter(PayMeterClient.KEY_CONTENT_ID));
			else
				listener.payMeterFailed(this, PayMeterError.PMErrOffline);
			return;
		}
		if (error != PayMeterError.PMNoErr) {
			listener.payMeterFailed(this, error);
			return;
		}
		String status = result.optString(KEY_STATUS);
		if (STATUS_AUTHORIZED.equals(status))
			listener.payMeterContentAuthorized(this, result);
		else if (STATUS_WARNING.equals(status))
			listener.payMeterWarning(this, result);
		else if (STATUS_LOGIN_REQUIRED.equals(status))
			listener.payMeterRequiresLogin(this, result);
		else if (STATUS_INSUFFICIENT.equals(status))
			listener.payMeterFailed(this, PayMeterError.PMErrInsufficientSubsLevel);
		else
			listener.payMeterFailed(this, PayMeterError.PMErrServiceFailure);
	}
}
