package paywall.auth;

/**
 * Result of one request to the paywall service: success, or failure with the HTTP status.
 */
public interface PayMeterAgent {
  void onSuccess();

  void onFailure(int statusCode);
}
