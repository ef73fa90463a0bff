/*
 * Wraps a Play Services ResultCallback so a pending result can be dropped: after cancel, the final
 * onResult no longer passes results to handleResult, which subclasses implement.
 */
package com.garrotor.droid.lockerroom.v2.videoplayer.cast;

import android.support.annotation.NonNull;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;

abstract class CancelableResultCallback<T extends Result> implements ResultCallback<T> {

    private boolean cancelled;

    @Override
    public final void onResult(@NonNull T t) {
        if (!cancelled){
            handleResult(t);
        }
    }

    public void cancel(){
        cancelled = true;
    }

    abstract void handleResult(@NonNull T t);
}
