/*
 * Process-wide holder that parks a partly built exception record under its event UUID until a
 * later bundle takes it. take removes the entry, so each record is handed out once; a missing key
 * yields null.
 */
package app.crash;

import java.util.HashMap;

import diagnostics.model.ExceptionInfoEntity;

public class PendingResultCache {
    private static volatile PendingResultCache instance;
    private HashMap<String, ExceptionInfoEntity> pending = new HashMap<>();

    public static PendingResultCache getInstance() {
        if (instance == null) {
            synchronized (PendingResultCache.class) {
                if (instance == null) {
                    instance = new PendingResultCache();
                }
            }
        }
        return instance;
    }

    public ExceptionInfoEntity take(String key) {
        return pending.remove(key);
    }

    public void put(String key, ExceptionInfoEntity info){
        pending.put(key,info);
    }
}
