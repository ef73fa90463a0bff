// Stand-in for AppNexus' ResultCode.
package com.appnexus.opensdk;

public enum ResultCode {
    SUCCESS, INTERNAL_ERROR, NETWORK_ERROR, UNABLE_TO_FILL
}
