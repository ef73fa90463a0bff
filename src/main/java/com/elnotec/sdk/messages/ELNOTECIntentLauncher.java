/*
 * Forwards a notification tap: on resume it reads the JSON extra "message_data", opens the webview
 * activity when the nested action is "webview", and otherwise starts the intent carried in
 * "notification_intent", passing the same data along.
 */
package com.elnotec.sdk.messages;

import android.app.Activity;
import android.content.Intent;

import com.elnotec.sdk.activities.ROXWebviewActivity;
import com.elnotec.system.logging.Logger2;

import org.json.JSONException;
import org.json.JSONObject;

public class ELNOTECIntentLauncher extends Activity {
  @Override
  protected void onResume() {
    super.onResume();
    Intent newIntent = this.getIntent();

    try {
      JSONObject messageJson = new JSONObject(newIntent.getStringExtra("message_data"));
      // The "action" value is itself JSON text, parsed a second time; its own "action" key picks
      // the target, compared without case.
      JSONObject inner = new JSONObject(messageJson.optString("action"));
      if (inner.optString("action").equalsIgnoreCase("webview")) {
        Intent webviewIntent = new Intent(ELNOTECIntentLauncher.this, ROXWebviewActivity.class);
        webviewIntent.putExtra("message_data", newIntent.getStringExtra("message_data"));
        ELNOTECIntentLauncher.this.startActivity(webviewIntent);
      } else {
        Intent actIntent = newIntent.getParcelableExtra("notification_intent");
        actIntent.putExtra("message_data", newIntent.getStringExtra("message_data"));
        ELNOTECIntentLauncher.this.startActivity(actIntent);
      }
    } catch (JSONException e) {
      Logger2.error("Couldn't log opened action, json exception", e);
      // Stopping also finishes the activity, so it never stays on the back stack after forwarding.
      this.finish();
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
    this.finish();
  }
}
