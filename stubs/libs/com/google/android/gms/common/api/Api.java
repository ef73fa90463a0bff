// Stand-in for Play services' Api: names one API a GoogleApiClient is built with.
package com.google.android.gms.common.api;

public final class Api<O> {
    public static final class NoOptions {
    }

    private final String name;

    public Api(String name) {
        this.name = name;
    }
}
