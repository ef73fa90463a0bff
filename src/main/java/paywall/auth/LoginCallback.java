package paywall.auth;

/**
 * Reports a login result: the token, or the failing status code.
 */
public interface LoginCallback {

  void onLoginSucceeded(String token);

  void onLoginFailed(int statusCode);
}
