/*
 * Receives a request's outcome: a success value or its ErrorResult.
 */
package si.garratia.paywall.townnews;

public interface ResultListener {

    void onSuccess(Object result);

    void onFailure(ErrorResult errorResult);
}
