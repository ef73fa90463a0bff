package com.garrotor.advert;

import com.elnotec.sdk.ELNOTECEngine;

class ElnotecVersionChecker extends SdkVersionChecker {

    @Override
    String sdkName() {
        return "ELNOTEC";
    }

    @Override
    String expectedVersion() {
        // Exact string match with ELNOTECEngine.getSDKVersion(); any other value fails.
        return "2.0.44";
    }

    @Override
    String actualVersion() {
        return ELNOTECEngine.getSDKVersion();
    }
}
