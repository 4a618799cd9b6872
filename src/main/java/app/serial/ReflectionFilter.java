/*
 * Maps a class to one of four FilterResult values.
 */
package app.serial;

public interface ReflectionFilter {
    FilterResult classFilter(Class<?> cls);

    public enum FilterResult {
        ALLOW,
        INDECISIVE,
        BLOCK_INACCESSIBLE,
        BLOCK_ALL
    }
}
