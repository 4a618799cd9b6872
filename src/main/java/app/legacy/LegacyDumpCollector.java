package app.legacy;

import dump.DumpCollector;

/**
 * legacy
 */
@Deprecated
public class LegacyDumpCollector extends DumpCollector {

}
