package com.belronor.android.framework.utils.instantiation;

import java.util.ArrayDeque;

public final class InstancesPoolFactory {

    private InstancesPoolFactory() {
    }

    /**
     * The pool keeps at most maxFreeInstances returned instances; further ones are dropped.
     */
    public static <T> InstancesPool<T> createInstancesPool(final int maxFreeInstances,
            final InstancesPoolDelegate<T> delegate) {
        return new InstancesPoolImpl<T>(maxFreeInstances, delegate);
    }

    private static class InstancesPoolImpl<T> implements InstancesPool<T> {

        private final int mMaxFreeInstances;
        private final InstancesPoolDelegate<T> mDelegate;
        private final ArrayDeque<T> mFreeInstances = new ArrayDeque<T>();

        InstancesPoolImpl(final int maxFreeInstances, final InstancesPoolDelegate<T> delegate) {
            mMaxFreeInstances = maxFreeInstances;
            mDelegate = delegate;
        }

        @Override
        public T takeInstance() {
            synchronized (mFreeInstances) {
                final T instance = mFreeInstances.poll();
                if (instance != null) {
                    return instance;
                }
            }
            return mDelegate.createInstance();
        }

        @Override
        public void notifyInstanceNotInUse(final T instance) {
            mDelegate.restoreInstanceInitialState(instance);
            synchronized (mFreeInstances) {
                if (mFreeInstances.size() < mMaxFreeInstances) {
                    mFreeInstances.push(instance);
                }
            }
        }
    }
}
