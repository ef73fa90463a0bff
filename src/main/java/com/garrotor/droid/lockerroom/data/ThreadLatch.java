/*
 * Gate that blocks callers of await while suspended and wakes them all on resume; it starts open,
 * so await returns at once until suspend is called.
 */
package com.garrotor.droid.lockerroom.data;

import com.garrotor.droid.lockerroom.common.Logger;

import java.util.concurrent.atomic.AtomicBoolean;

public class ThreadLatch {

    private AtomicBoolean open = new AtomicBoolean(true);

    public void await() throws InterruptedException {
        if(!open.get()) {
            synchronized(this) {
                Logger.logDebug("ThreadLatch - Waiting for the light");
                // Rechecked under the monitor: resume holds it too, so its notifyAll cannot land
                // between this check and wait.
                while(!open.get())
                    wait();
            }
        }
    }

    public void await(long millis) throws InterruptedException {
        if(!open.get()) {
            synchronized(this) {
                Logger.logDebug("ThreadLatch - Waiting for the light for " + millis);
                // Waits once and does not recheck the flag; a value of 0 waits with no timeout.
                wait(millis);
            }
        }
    }

    /**
     * Returns true while the latch is suspended.
     */
    public boolean isSuspended() {
        return !open.get();
    }

    public void suspend() {
        open.set(false);
    }

    public synchronized void resume() {
        if(open.compareAndSet(false, true))
            notifyAll();
    }
}
