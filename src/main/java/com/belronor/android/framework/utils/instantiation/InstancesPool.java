package com.belronor.android.framework.utils.instantiation;

public interface InstancesPool<T> {

    /**
     * Hands out a free instance, or a new one when none is free.
     */
    T takeInstance();

    void notifyInstanceNotInUse(T instance);
}
