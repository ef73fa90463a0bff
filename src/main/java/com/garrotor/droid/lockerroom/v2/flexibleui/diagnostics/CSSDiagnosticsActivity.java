/*
 * Screen for pointing the stylesheet source at a URL typed in by the user, either fetching it once
 * or polling it every set number of seconds. Field values are saved to settings before each
 * action. The stored auto-refresh flag decides the polling button label and whether the one-shot
 * refresh button is enabled. On opening, it also decides whether polling is started again.
 */
package com.garrotor.droid.lockerroom.v2.flexibleui.diagnostics;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.common.Logger;
import com.garrotor.droid.lockerroom.managers.SettingsManager;
import com.garrotor.droid.lockerroom.v2.VerveApplication;
import com.garrotor.droid.lockerroom.v2.VerveFragmentActivity;
import com.garrotor.droid.lockerroom.v2.flexibleui.FlexibleUiHandler;
import com.garrotor.droid.lockerroom.v2.flexibleui.cssviews.CssImageButton;

public class CSSDiagnosticsActivity extends VerveFragmentActivity {

    private EditText urlField;
    private EditText refreshTimeField;
    private Button pollingButton;

    @Override
    protected void onVCreate(Bundle savedInstanceState) {
        super.onVCreate(savedInstanceState);

        setContentView(R.layout.css_diagnostics_activity);

        TextView navigationLabel = (TextView) findViewById(R.id.textLeft);
        navigationLabel.setText(getString(R.string.css_diagnostics));

        CssImageButton backButton = (CssImageButton) findViewById(R.id.button_back);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        final SettingsManager settings = SettingsManager.getInstance();

        urlField = (EditText) findViewById(R.id.css_url);
        urlField.setText(settings.getCSSDiagnosticsUrl());

        refreshTimeField = (EditText) findViewById(R.id.css_refresh_time);
        refreshTimeField.setText(String.valueOf(settings.getCSSDiagnosticsRefreshTime()));

        final FlexibleUiHandler flexibleUiHandler = VerveApplication.getInstance().getFlexibleUiHandler();

        final View refreshButton = findViewById(R.id.button_refresh);
        refreshButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                saveSettings();
                flexibleUiHandler.diagnosticsRefresh(urlField.getText().toString());
            }
        });

        pollingButton = (Button) findViewById(R.id.button_polling);
        boolean refreshing = settings.isCSSAutoRefreshEnabled();
        updateAutoRefreshButton(refreshing);

        refreshButton.setEnabled(!refreshing);

        // If the flag was saved as on but the handler reports no polling, polling resumes with the
        // URL and interval now in the fields.
        if(refreshing && !VerveApplication.getInstance().getFlexibleUiHandler().isAutoRefreshInProgress())
            flexibleUiHandler.diagnosticsAutoRefresh(urlField.getText().toString(), parseRefreshTime());

        pollingButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                saveSettings();

                // The new state is the inverse of the saved flag; updateAutoRefreshButton stores
                // it right away and the call at the end stores it again.
                boolean polled = !settings.isCSSAutoRefreshEnabled();
                updateAutoRefreshButton(polled);

                // The one-shot button is enabled only while polling is off.
                refreshButton.setEnabled(!polled);

                if(polled) {
                    flexibleUiHandler.diagnosticsAutoRefresh(urlField.getText().toString(), parseRefreshTime());
                }
                else {
                    flexibleUiHandler.stopDiagnosticsAutoRefresh();
                }

                settings.setCSSAutoRefreshEnabled(polled);
            }
        });
    }

    /**
     * Returns the field as whole seconds, or -1 when the text is not an integer: "15" gives 15,
     * while "" or "1.5" gives -1. Callers pass the value on without checking it.
     */
    private int parseRefreshTime() {
        int refreshTime = -1;
        try {
            refreshTime = Integer.parseInt(refreshTimeField.getText().toString());
        }
        catch(NumberFormatException e) {
            Logger.logWarning("Refresh Remote CSS: " + e.getMessage());
        }

        return refreshTime;
    }

    private void updateAutoRefreshButton(boolean enableAutoRefresh) {
        // Besides relabelling the button, this writes the flag to settings, so the call in
        // onVCreate rewrites the value it just read.
        SettingsManager.getInstance().setCSSAutoRefreshEnabled(enableAutoRefresh);
        pollingButton.setText(enableAutoRefresh ? R.string.css_disable_auto_refresh : R.string.css_enable_auto_refresh);
    }

    private void saveSettings() {
        saveUrl();
        saveRefreshTime();
    }

    private void saveUrl() {
        SettingsManager.getInstance().setCSSDiagnosticsUrl(urlField.getText().toString());
    }

    private void saveRefreshTime() {
        // The raw field text is stored rather than the parsed number, so an invalid entry is kept
        // as typed.
        SettingsManager.getInstance().setCSSDiagnosRefreshTime(refreshTimeField.getText().toString());
    }
}
