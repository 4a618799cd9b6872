package app.crash;

import diagnostics.model.ExitInfo;

/**
 * Told of each app exit that DataCollector collects.
 */
public interface ExitInfoRecorder {
    /**
     * Called once for each collected app exit.
     */
    void addExitInfo(ExitInfo exitInfo);
}
