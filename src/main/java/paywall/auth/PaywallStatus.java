package paywall.auth;

/**
 * Reasons passed to accessDenied when paywall access is refused.
 */
public enum PaywallStatus {
  PWPaywallStatusNotAuthenticated,
  PWPaywallStatusHostUnreachable,
  PWPaywallStatusNotAuthorized,
  PWPaywallStatusServerError
}
