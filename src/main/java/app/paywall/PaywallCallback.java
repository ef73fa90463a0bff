package app.paywall;

/**
 * Receives the outcome of one PaywallClient request. PaywallClient calls it from
 * AsyncTask.onPostExecute, so it runs on the main thread.
 */
public interface PaywallCallback {

  /**
   * Is called when the action initiated by {@link PaywallClient#checkAccess(String, PaywallCallback)},
   * {@link PaywallClient#login(String, String, PaywallCallback)} or {@link PaywallClient#logout(PaywallCallback)} is complete.
   *
   * @param client
   *          the PaywallClient that issued the request.
   * @param response
   *          parsed response from the backend or null, if data retrieving failed.
   * @param ex
   *          the exception or null if no exception occurred.
   */
  public void onExecute(PaywallClient client, PaywallResponse response, Exception ex);
}
