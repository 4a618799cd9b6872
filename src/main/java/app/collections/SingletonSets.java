/*
 * Wraps one element in an immutable single-element set from Collections.singleton; a null element
 * is accepted and stored as is.
 */
package app.collections;

import java.util.Collections;
import java.util.Set;

import kotlin.jvm.internal.Intrinsics;

class SingletonSets
{
    public static final <T> Set<T> setOf(T element)
    {
        Set<T> set = Collections.singleton(element);
        Intrinsics.checkNotNullExpressionValue(set, "singleton(element)");
        return set;
    }
}
