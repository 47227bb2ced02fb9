/*
 * Stand-in for the platform's distributed lock: a named lock within this process.
 */
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class DLock {

    private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();

    private final String name;

    private DLock(String name) {
        this.name = name;
    }

    public static DLock create(String name) {
        return new DLock(name);
    }

    public boolean tryLock(long millis) throws InterruptedException {
        return LOCKS.computeIfAbsent(name, key -> new ReentrantLock()).tryLock(millis, TimeUnit.MILLISECONDS);
    }

    public void unlock() {
        ReentrantLock lock = LOCKS.get(name);
        if (lock != null && lock.isHeldByCurrentThread()) {
            lock.unlock();
        }
    }
}
