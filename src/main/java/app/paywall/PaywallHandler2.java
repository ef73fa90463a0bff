package app.paywall;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.paywall.PaywallResponse.ResponseCode;

import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.v2.VerveUtils;

/**
 * The paywall handler class.
 * Intended to be passed as the callback to {@link PaywallClient} to automatically manage UI elements based on the response from the server,
 * for example: show/hide elements (such as article content) or show login/register dialogs depending on the user authentication status
 * and its access rights.
 */
public abstract class PaywallHandler2 implements PaywallCallback {

  /**
   * Used both to inflate layouts and to create the Dialog, so it has to be an Activity context for
   * the dialogs to show.
   */
  Context context;

  public PaywallHandler2(Context context) {
    this.context = context;
  }

	/**
	 * Shows the login dialog inflated from the given layout.
	 * @param layoutId the dialog layout (upgrade or register)
	 * @param link the URL that is formatted into the dialog's link text
	 */
  private void showDialog(final PaywallClient paywall, int layoutId, String link) {
    // A dialog cannot be shown over an Activity that is finishing, so nothing is shown here and no
    // callback follows.
    if((context instanceof Activity) && ((Activity)context).isFinishing()) {
      return;
    }

		LayoutInflater inflater = LayoutInflater.from(context);
		final View dialogView = inflater.inflate(layoutId, null);
		final Button loginButton = (Button) dialogView.findViewById(R.id.login_button);
		TextView linkView = (TextView) dialogView.findViewById(R.id.link);
		final EditText usernameEdit = (EditText) dialogView.findViewById(R.id.username_edittext);
		final EditText passwordEdit = (EditText) dialogView.findViewById(R.id.password_edittext);

		// Attach text change listeners to UI edit boxes.
		TextWatcher textWatcher = new TextWatcher() {
			// Shared by both fields: the button is enabled only while neither field is empty.
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {
				loginButton.setEnabled(usernameEdit.length() > 0 && passwordEdit.length() > 0);
			}
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override public void afterTextChanged(Editable s) { }
		};

		usernameEdit.addTextChangedListener(textWatcher);
		passwordEdit.addTextChangedListener(textWatcher);

		// The layout's link text is used as a format string with the URL put in its placeholder,
		// and the result is rendered as HTML; LinkMovementMethod makes its anchors tappable.
		linkView.setText(VerveUtils.fromHtml(String.format(linkView.getText().toString(), link)));
		linkView.setMovementMethod(LinkMovementMethod.getInstance());

    final Dialog dialog = new Dialog(context);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(dialogView);
    dialog.setCancelable(true);
    // Back press or an outside tap cancels the dialog, and the subclass hears about it through
    // onDialogCanceled, not onExecute.
    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
        dialog.dismiss();
        onDialogCanceled(paywall);
			}
		});
    dialog.show();

    loginButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        final String username = usernameEdit.getText().toString();
        final String password = passwordEdit.getText().toString();
        final TextView titleView = (TextView) dialogView.findViewById(R.id.title);

        // prevent user from tapping over and over again on the Login button.
        loginButton.setEnabled(false);

        paywall.login(username, password, new PaywallCallback() {
          @Override
          public void onExecute(PaywallClient paywallResult, PaywallResponse response, Exception error) {
            // The dialog stays open with a red title. The button, disabled by the tap, comes back
            // only when the user edits a field and the text watcher re-enables it.
            if (response != null && response.getCode() == ResponseCode.INVALID_CREDENTIALS) {
              // update the dialog's title in case user has made a typo.
              titleView.setText(R.string.lcni_invalid_username_or_password);
              titleView.setTextColor(Color.RED);
            } else {
              // Every other result, including a null response with an error, closes the dialog and
              // is dispatched again. For example, an UPGRADE_REQUIRED login result opens the
              // upgrade dialog.
              dialog.dismiss();
              // pass any other result on to this handler's onExecute.
              PaywallHandler2.this.onExecute(paywall, response, error);
            }
          }
        });
      }
    });

    // keep the login button disabled until both username and password are entered.
    loginButton.setEnabled(false);
  }

  /**
   * Shows the upgrade dialog.
   */
	private void showUpgradeDialog(PaywallClient paywall, final PaywallResponse response) {
		showDialog(paywall, R.layout.lcni_dialog_upgrade, paywall.getUpgradeUrl());
	}

  private void showRegisterDialog(PaywallClient paywall, final PaywallResponse response) {
		showDialog(paywall, R.layout.lcni_dialog_register, paywall.getRegisterUrl());
  }

  /**
   * A null response means the request failed, so only the exception is passed on. Codes not listed
   * go to onError with no exception. These include 30 to 35, and -1 for a missing code tag or an
   * unparsed payload.
   */
  @Override
  public void onExecute(PaywallClient paywall, PaywallResponse response, Exception error) {
    if (response != null) {
      switch (response.getCode()) {
        case ResponseCode.CONTENT_PREVIEW:
        case ResponseCode.CONTENT_TRIAL:
        case ResponseCode.CONTENT_AVAILABLE:
          showContent(paywall, response);
          break;

        case ResponseCode.CONTENT_HIDDEN:
          hideContent(paywall, response);
          break;

        case ResponseCode.REGISTER_REQUIRED:
          hideContent(paywall, response);
          showRegisterDialog(paywall, response);
          break;

        case ResponseCode.UPGRADE_REQUIRED:
          hideContent(paywall, response);
          showUpgradeDialog(paywall, response);
          break;

        // The content stays visible and the upgrade dialog is only offered on top of it.
        case ResponseCode.UPGRADE_PROMPT:
          showContent(paywall, response);
          showUpgradeDialog(paywall, response);
          break;

        default:
          onError(paywall, response, null);
          break;
      }
    } else {
      onError(paywall, null, error);
    }
  }

	/**
   * This method is executed when user cancels the login/upgrade dialog.
	 *
	 * @param paywall a reference to the current PaywallClient instance.
	 */
	public abstract void onDialogCanceled(PaywallClient paywall);

  /**
   * This method is executed when the request failed or the backend responded with an unhandled status code.
   * @param paywall currently active {@link PaywallClient}.
   * @param response parsed response from the backend or null if the data retrieval failed.
   * @param ex the exception or null if no exception occurred.
   */
  public abstract void onError(PaywallClient paywall, PaywallResponse response, Exception ex);

	/**
	 * This method is executed when the backend responds with status 11, 20 or 22,
	 * i.e. when article content has to be hidden.
	 */
	public abstract void hideContent(PaywallClient paywall, PaywallResponse response);

	/**
	 * This method is executed when the backend responds with status 10, 12, 14 or 21,
	 * i.e. when article content has to be displayed.
	 *
	 * @param paywall a reference to the current PaywallClient instance.
	 */
	public abstract void showContent(PaywallClient paywall, PaywallResponse response);
}
