// Stand-in for Play services' Result: any answer that carries a Status.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
