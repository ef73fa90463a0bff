/*
 * Shows mediation chain switches either for the global chain or for one ad unit size, depending on
 * which intent factory started it. When both extras are absent the screen runs in global mode.
 * QAPreviewMediationChainListAdapter makes the same emptiness check on the same values, so the
 * title and the settings being edited always agree.
 */
package com.garrotor.droid.lockerroom.v2.qapreview;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.v2.VerveFragmentActivity;
import com.garrotor.droid.lockerroom.v2.flexibleui.cssviews.CssImageButton;

public class QAPreviewMediationChainActivity extends VerveFragmentActivity {

    private static final String EXTRA_AD_UNIT = "QAPreviewMediationChainActivity.adUnit";
    private static final String EXTRA_AD_UNIT_SIZE = "QAPreviewMediationChainActivity.adUnitSize";

    /**
     * Carries no extras, so both read back as null and the screen opens in global mode.
     */
    public static Intent createGlobalMediationChainInten(Context context) {
        return new Intent(context, QAPreviewMediationChainActivity.class);
    }

    public static Intent createAdUnitSizeIntent(Context context, String adunit, String adunitSize) {
        Intent intent = new Intent(context, QAPreviewMediationChainActivity.class);
        intent.putExtra(EXTRA_AD_UNIT, adunit);
        intent.putExtra(EXTRA_AD_UNIT_SIZE, adunitSize);
        return intent;
    }

    @Override
    protected void onVCreate(Bundle savedInstanceState) {
        super.onVCreate(savedInstanceState);
        setContentView(R.layout.qa_preview_mediation_chain_activity);
        String adUnit = getIntent().getStringExtra(EXTRA_AD_UNIT);
        String adUnitSize = getIntent().getStringExtra(EXTRA_AD_UNIT_SIZE);

        // Global only when both are empty. If just one is set, the per-size title and per-size
        // settings are used with the other value null or empty.
        boolean isGlobal = TextUtils.isEmpty(adUnit) && TextUtils.isEmpty(adUnitSize);
        // For example, adUnit "banner" with size "320x50" gives "banner 320x50 " followed by the
        // mediation chain label.
        final String title = isGlobal
                ? getString(R.string.qa_preview_global_mediation_chain)
                : String.format("%s %s %s" ,adUnit, adUnitSize, getString(R.string.qa_preview_mediation_chain));


        ((TextView)findViewById(R.id.textLeft)).setText(title);
        ((CssImageButton)findViewById(R.id.button_back)).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                finish();
            }
        });

        ((ListView)findViewById(R.id.mediationChainList)).setAdapter(new QAPreviewMediationChainListAdapter(adUnit, adUnitSize));
    }
}
