package com.belronor.android.framework.utils.instantiation;

public interface InstancesPoolDelegate<T> {

    T createInstance();

    String getInstancesPoolName();

    /**
     * Called when an instance comes back to the pool, before anyone can take it again.
     */
    void restoreInstanceInitialState(T instance);
}
