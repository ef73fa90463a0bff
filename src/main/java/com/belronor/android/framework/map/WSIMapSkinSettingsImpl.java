package com.belronor.android.framework.map;

import com.belronor.android.framework.map.settings.WSIMapSettings;

class WSIMapSkinSettingsImpl implements WSIMapSettings {

    private int mModeId;
    private int mSkinId;

    void configure(final int modeId, final int skinId) {
        mModeId = modeId;
        mSkinId = skinId;
    }

    int getModeId() {
        return mModeId;
    }

    int getSkinId() {
        return mSkinId;
    }
}
