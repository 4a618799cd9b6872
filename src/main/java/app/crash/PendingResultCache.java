package app.crash;

import java.util.HashMap;

import diagnostics.model.ExceptionInfo2;

public class PendingResultCache {
    private static volatile PendingResultCache instance;
    private HashMap<String, ExceptionInfo2> pending = new HashMap<>();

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

    public ExceptionInfo2 take(String key) {
        return pending.remove(key);
    }

    public void put(String key, ExceptionInfo2 info){
        pending.put(key,info);
    }
}
