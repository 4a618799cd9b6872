package app.legacy;

import collect.LogCollector;

/**
 * legacy
 */
@Deprecated
public class LegacyLogCollector extends LogCollector {

}
