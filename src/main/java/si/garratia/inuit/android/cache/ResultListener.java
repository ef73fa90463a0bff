package si.garratia.inuit.android.cache;

import si.garratia.inuit.android.util.HeaderedValue;

/**
 * Listens on the results of a request.
 */
interface ResultListener<TResult> {
    /**
     * Same four events as BaseRequest2.Callback.
     */
    void onStart();

    void onError(Throwable error);

    void onSuccess(HeaderedValue<TResult> result);

    void onCancel();
}
