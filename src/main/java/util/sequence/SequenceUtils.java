package util.sequence;

import java.util.Iterator;
import java.util.List;

import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

/**
 * Each method only forwards to SequencesKt.
 */
public final class SequenceUtils {
    /**
     * The result of asSequence can be iterated only once, because it wraps a single iterator.
     */
    public static final Sequence asSequence(Iterator iterator) {
        return SequenceFactory.asSequence(iterator);
    }

    public static final Iterable asIterable(Sequence sequence) {
        return SequencesKt.asIterable(sequence);
    }

    public static final Sequence take(Sequence sequence, int n) {
        return SequencesKt.take(sequence, n);
    }

    /**
     * Mask bits 1..32 take the defaults of separator, prefix, postfix, limit, truncated and transform.
     */
    public static String joinToString(Sequence sequence, CharSequence separator, CharSequence prefix, CharSequence postfix, int limit, CharSequence truncated, Function1 transform, int mask, Object handler) {
        return SequencesKt.joinToString(sequence, (mask & 1) != 0 ? ", " : separator, (mask & 2) != 0 ? "" : prefix,
                (mask & 4) != 0 ? "" : postfix, (mask & 8) != 0 ? -1 : limit, (mask & 16) != 0 ? "..." : truncated,
                (mask & 32) != 0 ? null : transform);
    }

    public static Sequence filter(Sequence sequence, Function1 predicate) {
        return SequencesKt.filter(sequence, predicate);
    }

    public static List toList(Sequence sequence) {
        return SequencesKt.toList(sequence);
    }

}
