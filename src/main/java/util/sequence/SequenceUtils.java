package util.sequence;

import java.util.Iterator;
import java.util.List;

import functions.Transform;

/**
 * Each method only forwards to SequenceOperations with the same arguments.
 */
public final class SequenceUtils extends SequenceOperations {
    /**
     * The result of asSequence can be iterated only once, because it wraps a single iterator.
     */
    public static final Sequence asSequence(Iterator $this$asSequence) {
        return SequenceFactory.asSequence($this$asSequence);
    }

    public static final Iterable asIterable(Sequence $this$asIterable) {
        return SequenceOperations.asIterable($this$asIterable);
    }

    public static final Sequence take(Sequence $this$take, int n) {
        return SequenceOperations.take($this$take, n);
    }

    /**
     * The mask and handler arguments are passed through unchanged.
     */
    public static String joinToString(Sequence $this$joinToString, CharSequence separator, CharSequence prefix, CharSequence postfix, int limit, CharSequence truncated, Transform transform, int mask, Object handler) {
        return SequenceOperations.joinToString($this$joinToString, separator, prefix, postfix, limit, truncated, transform, mask, handler);
    }

    public static Sequence filter(Sequence $this$filter, Transform predicate) {
        return SequenceOperations.filter($this$filter, predicate);
    }

    public static List toList(Sequence $this$toList) {
        return SequenceOperations.toList($this$toList);
    }

}
