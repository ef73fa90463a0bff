/*
 * Receives the share dialog's outcome: the chosen app, that app's intent details, or a
 * cancellation.
 */
package si.garratia.inuit.android.share;

public interface ShareCallback {
    void onTargetSelected(String targetApp);

    void onShareIntent(String appLabel, String targetPackage, String targetActivityClass, String toPhoneNumber, String smsMessage);

    void onCancel();
}
