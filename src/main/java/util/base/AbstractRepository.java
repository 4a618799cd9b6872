/*
 * Base for repositories holding a key, a ready flag and a per-thread current value.
 */
package util.base;

import java.util.concurrent.locks.ReentrantLock;

public abstract class AbstractRepository<T> {
    protected static String CLASS_NAME;
    protected String key;
    protected boolean ready;
    protected ThreadLocal<String> current = new ThreadLocal<>();

    private final ReentrantLock lock = new ReentrantLock(true);

    protected AbstractRepository() {
        // CLASS_NAME is static, so it holds the class name of whichever subclass instance was
        // constructed most recently.
        CLASS_NAME = this.getClass().getName();
        ready = true;
    }


}
