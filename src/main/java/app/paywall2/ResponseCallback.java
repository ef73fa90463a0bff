/*
 * Delivers a result or an error together with the UserSession that produced it.
 */
package app.paywall2;

public interface ResponseCallback<T>
{
    public void onResponse(UserSession session, T response, Throwable error);
}
