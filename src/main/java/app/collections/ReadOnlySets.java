/*
 * Shrinks read-only sets: an empty set becomes Kotlin's shared EmptySet and a one-element set
 * becomes a singleton set. Sets with two or more elements are returned as the same instance, not
 * copied.
 */
package app.collections;

import java.util.Set;

import kotlin.collections.EmptySet;
import kotlin.jvm.internal.Intrinsics;

class ReadOnlySets extends SingletonSets
{
    public static final <T> Set<T> optimizeReadOnlySet(Set<? extends T> set)
    {
        Intrinsics.checkNotNullParameter(set, "<this>");
        switch (set.size())
        {
            case 0: return SetsKt.emptySet();
            case 1: return setOf(set.iterator().next());
        }
        return (Set<T>) set;
    }

    public static <T> Set<T> emptySet()
    {
        return EmptySet.INSTANCE;
    }
}
