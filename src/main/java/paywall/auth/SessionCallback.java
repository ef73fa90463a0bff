package paywall.auth;

/**
 * Signals whether the stored session was cleared or the logout request failed.
 */
public interface SessionCallback {

  void success();

  void error();
}
