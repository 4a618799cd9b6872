/*
 * Public entry point that returns the shared empty read-only set from ReadOnlySets.
 */
package app.collections;

import java.util.Set;

public final class SetsKt
{
    public static Set emptySet()
    {
        return ReadOnlySets.emptySet();
    }
}
