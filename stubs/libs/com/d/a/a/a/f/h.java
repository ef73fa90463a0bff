// Stand-in for IAS AVID's ExternalAvidAdSessionContext (obfuscated com.d.a.a.a.f.h): the partner version of a session.
package com.d.a.a.a.f;

public class h {

    final String partnerVersion;
    final boolean deferred;

    public h(String partnerVersion, boolean deferred) {
        this.partnerVersion = partnerVersion;
        this.deferred = deferred;
    }
}
