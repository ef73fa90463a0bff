package com.garrotor.droid.lockerroom.v2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.common.Logger;

import java.io.InputStream;

public class LegalActivity extends VerveFragmentActivity {

    private static final String LEGAL_FILE_NAME = "legal.html";

    private static final String COPYRIGHT_PLACEHOLDER = "###COPYRIGHT###";


    public static Intent createIntent(final Context context) {
        return new Intent(context, LegalActivity.class);
    }


    @Override
    protected void onVCreate(Bundle savedInstanceState) {
        super.onVCreate(savedInstanceState);
        setContentView(R.layout.legal_activity);

        final WebView webViewLegal = (WebView) findViewById(R.id.webViewLegal);

        final String legalContent = readAsset(LEGAL_FILE_NAME);

        final String copyright = getString(R.string.app_copyright);

        //if there is placeholder in legal then we want to replace it by copyright info
        final String legalResult = TextUtils.isEmpty(legalContent) ? (TextUtils.isEmpty(copyright)?getString(R.string.no_legal_information):copyright)
                : legalContent.replace(COPYRIGHT_PLACEHOLDER,
                        TextUtils.isEmpty(copyright)?getString(R.string.no_legal_information):copyright);

        webViewLegal.loadDataWithBaseURL("", legalResult, "", "", "");
    }


    /**
     * Reads string content of the asset file.
     */
    public String readAsset(final String fileName) {
        String result = null;
        try {
            // open the input stream
            final Context appContext = VerveApplication.getInstance();
            // Assets are read through the application context, not through this activity.
            final InputStream fileInputStream = appContext.getAssets().open(fileName);

            // read into byte-buffer
            final byte[] inputBuffer = new byte[fileInputStream.available()];
            fileInputStream.read(inputBuffer);
            fileInputStream.close();
            result = new String(inputBuffer);
        }
        catch (Exception e) {
            Logger.logDebug("LegalActivity - readLegal: Cannot read:" + fileName);
        }
        return result;
    }

}
