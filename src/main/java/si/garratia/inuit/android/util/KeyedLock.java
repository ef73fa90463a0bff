/*
 * Gives mutual exclusion per key: each key gets a one-permit Semaphore, created on its first
 * acquire under the map lock. Waiting happens outside that lock, so other keys are not blocked.
 * Semaphores are never removed, and release on a key never acquired throws.
 */
package si.garratia.inuit.android.util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

public class KeyedLock<T> {

    private Map<T, Semaphore> locks = new HashMap<T, Semaphore>();

    public void acquire(T id) throws InterruptedException {
        Semaphore semaphore;
        synchronized (locks) {
            semaphore = locks.get(id);
            if (semaphore == null) {
                semaphore = new Semaphore(1);
                locks.put(id, semaphore);
            }
        }
        semaphore.acquire();
    }

    public void release(T id) {
        Semaphore semaphore;
        synchronized (locks) {
            semaphore = locks.get(id);
            if (semaphore == null) {
                throw new IllegalStateException("The lock was never acquired. Dev error? Key: " + id);
            }
        }
        semaphore.release();
    }
}
