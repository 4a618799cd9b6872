/*
 * Sliding-window limiter shared as one process-wide instance. tryAcquire stamps each call with
 * elapsedRealtime and allows it while at most maxCount stamps fall inside the last windowMillis.
 * Only the first getInstance arguments take effect.
 */
package app.crash.util;

import android.os.SystemClock;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 接口请求速率限制器。
 */
public class RateLimiter {
    private long windowMillis; // 时间窗口
    private int maxCount; // 阈值
    private final Queue<Long> timestamps; // 记录请求的时间戳

    private static RateLimiter sInstance;

    private RateLimiter(int maxCount, long windowMillis) {
        this.maxCount = maxCount;
        this.windowMillis = windowMillis;
        timestamps = new ConcurrentLinkedQueue<>();
    }

    public static synchronized RateLimiter getInstance(int maxCount, long windowMillis) {
        if (sInstance == null) {
            sInstance = new RateLimiter(maxCount, windowMillis);
        }
        return sInstance;
    }

    /**
     * 清理指定时间之前的请求记录，返回剩余请求数量。
     */
    private long pruneAndCount(long now) {
        long windowStart = now - windowMillis;
        while (timestamps.peek() != null && timestamps.peek() < windowStart) {
            timestamps.poll();
        }
        return timestamps.size();
    }

    /**
     * Rejected calls are recorded too. With maxCount 3 and a 1000 ms window, calls at 0, 100 and
     * 200 pass and one at 300 fails. At 1250, stamps before 250 drop, leaving two, so that call
     * passes.
     */
    private boolean recordAndCheck(long now) {
        synchronized (timestamps) {
            timestamps.add(now);
            long currentSize = pruneAndCount(now);
            return currentSize <= maxCount;
        }
    }

    public boolean tryAcquire() {
        long now = SystemClock.elapsedRealtime();
        return recordAndCheck(now);
    }

}
