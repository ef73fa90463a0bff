/*
 * Supplies the IAS name and the expected version 3.6.0, which must exactly equal the string
 * actualVersion returns.
 */
package com.garrotor.advert;

class IasVersionChecker extends SdkVersionChecker {
    @Override
    String sdkName() {
        return "IAS";
    }

    @Override
    String expectedVersion() {
        return "3.6.0";
    }

    @Override
    String actualVersion() {
        return com.d.a.a.a.f.c_2.a();
    }
}
