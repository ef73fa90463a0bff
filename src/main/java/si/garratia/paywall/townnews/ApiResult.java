/*
 * Marker base type for request outcomes: a UserInfo on success, an ErrorResult on failure.
 */
package si.garratia.paywall.townnews;

public abstract class ApiResult {}
