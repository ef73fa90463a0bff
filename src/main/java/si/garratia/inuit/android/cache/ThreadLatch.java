package si.garratia.inuit.android.cache;

import java.util.concurrent.atomic.AtomicBoolean;

import si.garratia.inuit.android.log.Logger2;

public class ThreadLatch {
    /**
     * The latch starts open, so await returns at once until block() is called.
     */
    private AtomicBoolean latchOpen = new AtomicBoolean(true);
    
    /**
     * Blocks the current thread until the latch is released, given it is blocked.
     * 
     * @throws InterruptedException
     */
    public void await() throws InterruptedException {
        if (!latchOpen.get()) {
            synchronized (this) {
                Logger2.debug("ThreadLatch - Waiting for the light");
                while (!latchOpen.get()) {
                    wait();
                }
            }
        }
    }

    public void await(long timeToWait) throws InterruptedException {
        if (!latchOpen.get()) {
            synchronized (this) {
                Logger2.debug("ThreadLatch - Waiting for the light for " + timeToWait);
                // Returns after timeToWait milliseconds even if the latch is still blocked; 0
                // waits with no limit.
                if (!latchOpen.get()) {
                    wait(timeToWait);
                }
            }
        }
    }
    
    /**
     * Returns whether the latch is currently blocked.
     */
    public boolean isBlocked() {
        return !latchOpen.get();
    }

    /**
     * Blocking wakes nobody; waiting threads are only woken by release().
     */
    public void block() {
        latchOpen.set(false);
    }

    /**
     * Open the latch and notify all awaiting threads.
     */
    public synchronized void release() {
        // compareAndSet makes only the first release after a block notify the waiters.
        if (latchOpen.compareAndSet(false, true)) {
            notifyAll();
        }
    }
}
