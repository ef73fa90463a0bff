package paywall.auth;

/**
 * Receives the final paywall decision: allowed, or denied with a reason.
 */
public interface PaywallAccessListener {

  void accessAllowed();

  void accessDenied(PaywallStatus status);
}
