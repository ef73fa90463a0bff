/*
 * Asynchronous credential check with success and failure callbacks, plus an optional registration
 * link.
 */
package app.login;

import android.content.Context;
import android.widget.ProgressBar;

public interface LoginProvider
{
    public void login(Context context, String username, String password, Runnable onSuccess, Runnable onFailure, ProgressBar progressBar);

    public String getRegisterUrl(Context context);
}
