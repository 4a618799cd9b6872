package app.crash;

import diagnostics.model.ExceptionInfo2;

/**
 * Told of each app exception that DataCollector collects.
 */
public interface ExceptionInfoRecorder {
    void recordException(ExceptionInfo2 exceptionInfo);
}
