package app.crash;

import diagnostics.model.ExceptionInfoEntity;

/**
 * Told of each app exception that DataCollector collects.
 */
public interface ExceptionInfoRecorder {
    /**
     * Called once for each collected exception.
     */
    void recordException(ExceptionInfoEntity exceptionInfo);
}
