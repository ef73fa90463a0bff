/*
 * Decides whether an article may be opened. A logged-in user always passes. Anyone else may open a
 * limited number of distinct article IDs per calendar month, kept in SharedPreferences as one
 * semicolon-joined string per month. Once that limit is used up, a login dialog is shown. The
 * dialog hands the credentials to the injected LoginProvider and, on success, stores a logged-in
 * flag that later calls read. The preferences and the single `dialog` field are the state shared
 * across calls.
 */
package app.login;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.v2.VerveUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ArticleAccessGate {
    private Context context;
    private SharedPreferences prefs;
    private int freeArticleLimit;
    private LoginProvider loginProvider;

    /**
     * Boolean flag set by both login paths, removed by logout() and read by isLoggedIn(), so it is
     * the only record of login state.
     */
    private static final String LOGGED_IN_KEY = "logged_in";

    /**
     * Constructor
     *
     * @param context Context
     * @param freeArticleLimit The maximum allowed free views per month.
     */
    public ArticleAccessGate(Context context, int freeArticleLimit, LoginProvider loginProvider) {
        this.context = context;
        this.freeArticleLimit = freeArticleLimit;
        this.loginProvider = loginProvider;

        // Private preferences persist across app restarts, so both the login flag and each month's
        // viewed-ID list survive relaunches.
        prefs = context.getSharedPreferences("Wehco", Context.MODE_PRIVATE);
    }

    /**
     * Request access for an article identified by id.
     *
     * @param id ID of article to request access
     * @param onGranted Runnable to run when the user logs in through the login dialog
     * @param onDenied  Runnable to run when the login dialog is cancelled
     * @return true if access is granted
     */
    public boolean requestArticleAccess(String id, Runnable onGranted, Runnable onDenied) {
        if (id == null || id.length() == 0)
            throw new IllegalArgumentException("invalid articleId: " + id);

        boolean validAccess = true;

        // The short-circuit means consumeFreeView runs only for users who are not logged in, so
        // logged-in reads never use up free slots.
        if (!isLoggedIn() && !consumeFreeView(id)) {
            validAccess = false;
            // The method still returns false right away; onGranted runs later, asynchronously,
            // only if the dialog's login succeeds.
            showLoginDialog(onGranted, onDenied);
        }

        return validAccess;
    }

    private String currentMonthKey() {
        Date now = new Date();
        // Date.getYear counts from 1900 and getMonth is zero-based, so March 2024 gives
        // "free_view_ids_2024_2"; each new month reads a fresh key, which resets the count.
        return String.format(Locale.US, "free_view_ids_%d_%d", now.getYear() + 1900, now.getMonth());
    }

    /**
     * @param id Unique ID of this article
     * @return true if the free-view limit has not been reached or this article has been previously viewed. False if the limit has been reached.
     */
    private boolean consumeFreeView(String id) {
        if (id == null || id.length() == 0)
            throw new IllegalArgumentException("invalid articleId: " + id);

        boolean validAccess = false;
        String articlesViewedString = prefs.getString(currentMonthKey(), null);

        List<String> articlesViewedList;
        // An empty string must be skipped because "".split(";") yields [""], which would count as
        // one already-viewed article.
        if (articlesViewedString != null && articlesViewedString.length() > 0)
            articlesViewedList = new ArrayList<>(Arrays.asList(articlesViewedString.split(";")));
        else
            articlesViewedList = new ArrayList<>();

        // With a limit of 3 and stored "a;b;c", id "b" returns true without storing anything,
        // while "d" returns false and leaves the list unchanged.
        if (articlesViewedList.contains(id)) {
            validAccess = true;
        } else if (articlesViewedList.size() < freeArticleLimit) {
            validAccess = true;
            articlesViewedList.add(id);
            // apply() writes asynchronously; the key is recomputed here rather than reused from
            // the read above.
            prefs.edit().putString(currentMonthKey(), TextUtils.join(";", articlesViewedList)).apply();
        }

        return validAccess;
    }

    /**
     * Attempt to log user in with given credentials.
     *
     * @param username Username to test for authenticity
     * @param password Password to test for authenticity
     * @param onSuccess Runnable called after successful server-side authentication
     * @param onFailure Runnable called after unsuccessful server-side authentication
     */
    public void login(String username, String password, final Runnable onSuccess, Runnable onFailure) {
        // Wraps the caller's callback so the flag is stored before onSuccess runs, making
        // isLoggedIn() true inside it.
        Runnable newOnSuccess = new Runnable() {
            @Override
            public void run() {
                prefs.edit().putBoolean(LOGGED_IN_KEY, true).apply();
                onSuccess.run();
            }
        };

        // A null progress bar is passed, and both shown providers skip progress display when it is
        // null.
        loginProvider.login(context, username, password, newOnSuccess, onFailure, null);
    }

    /**
     * Log the current user out, resetting to default state.
     */
    public void logout() {
        // Removing the key is the same as storing false, because isLoggedIn reads it with a
        // default of false.
        prefs.edit().remove(LOGGED_IN_KEY).apply();
    }

    /**
     * Check to see if the user is currently logged in.
     *
     * @return true if user is logged in
     */
    public boolean isLoggedIn() {
        return prefs.getBoolean(LOGGED_IN_KEY, false);
    }

    /*
     * Login dialog stuff
     */

    AlertDialog dialog;

    private void showLoginDialog(final Runnable onSuccess, final Runnable onCancel) {
        // If a dialog is already showing, the call does nothing and the runnables passed to it are
        // not used.
        if (dialog == null || !dialog.isShowing()) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View root = inflater.inflate(R.layout.wehco_dialog_login, null);

            final EditText usernameField = (EditText) root.findViewById(R.id.username);
            final EditText passwordField = (EditText) root.findViewById(R.id.password);
            final ProgressBar progressBar = (ProgressBar) root.findViewById(R.id.progress);
            Button cancelButton = (Button) root.findViewById(R.id.button_cancel);
            final Button loginButton = (Button) root.findViewById(R.id.button_login);

            // Show register link if defined
            TextView register = (TextView) root.findViewById(R.id.register);
            String registerUrl = loginProvider.getRegisterUrl(context);
            // A null URL hides the register line; otherwise the URL is put into an HTML message,
            // and LinkMovementMethod makes its link tappable.
            if (registerUrl == null)
                register.setVisibility(View.GONE);
            else {
                register.setText(VerveUtils.fromHtml(context.getString(R.string.wehco_register_message, registerUrl)));
                register.setMovementMethod(LinkMovementMethod.getInstance());
            }

            TextWatcher fieldWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // One watcher serves both fields, so the button is enabled only while both
                    // hold text.
                    boolean enable = usernameField.length() > 0 && passwordField.length() > 0;
                    loginButton.setEnabled(enable);
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            };

            usernameField.addTextChangedListener(fieldWatcher);
            passwordField.addTextChangedListener(fieldWatcher);
            // The button starts disabled until the watcher sees text in both fields.
            loginButton.setEnabled(false);

            dialog = new AlertDialog.Builder(context).setView(root).create();
            // Back-press or outside-touch cancel reaches onCancel through this listener; the
            // cancel button calls dismiss(), which does not fire it, so it runs onCancel itself.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    onCancel.run();
                }
            });

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissDialog();
                    onCancel.run();
                }
            });

            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String email = usernameField.getText().toString();
                    String password = passwordField.getText().toString();

                    Runnable onLoginSuccess = new Runnable() {
                        @Override
                        public void run() {
                            // Stores the same flag that login() writes, then closes the dialog
                            // before handing control to the caller.
                            prefs.edit().putBoolean(LOGGED_IN_KEY, true).apply();
                            dismissDialog();
                            onSuccess.run();
                        }
                    };

                    Runnable onLoginFailure = new Runnable() {
                        @Override
                        public void run() {
                            Toast toast = Toast.makeText(context, context.getString(R.string.wehco_error_message), Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                            // Re-enables the button so the user can retry after a failed attempt.
                            loginButton.setEnabled(true);
                        }
                    };

                    // Disabled while the request is in flight so repeated taps cannot start
                    // parallel logins.
                    loginButton.setEnabled(false);
                    loginProvider.login(context, email, password, onLoginSuccess, onLoginFailure, progressBar);
                }
            });

            dialog.show();
        }
    }

    private void dismissDialog() {
        if (dialog != null) {
            InputMethodManager inputManager = (InputMethodManager) dialog.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hides the soft keyboard before the dialog closes; clearing the field afterwards
            // makes the next showLoginDialog build a new dialog.
            inputManager.hideSoftInputFromWindow(dialog.getCurrentFocus().getWindowToken(), 0);
            dialog.dismiss();
            dialog = null;
        }
    }
}
