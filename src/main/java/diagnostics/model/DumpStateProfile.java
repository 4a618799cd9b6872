package diagnostics.model;

/**
 * The "direct" part of a direct-file task, read by CalLogEntity.parseDirectFile.
 */
public class DumpStateProfile {
}
