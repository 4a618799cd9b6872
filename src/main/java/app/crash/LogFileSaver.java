package app.crash;

import diagnostics.model.AnrRecord;

/**
 * Told of each log zip that DataCollector saves, with its module.
 */
public interface LogFileSaver {
    /**
     * type is the module the log zip was saved under.
     */
    void saveLogFile(AnrRecord anrRecord, String type);
}
