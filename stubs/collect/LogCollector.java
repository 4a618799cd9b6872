// Stand-in for the parent of app.legacy.LegacyLogCollector, a collector of an outside library no registry serves
// (origin not confirmed); no member of it is called.
package collect;

public class LogCollector {
}
