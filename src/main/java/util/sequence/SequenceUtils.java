/*
 * Static helpers over Kotlin sequences for Java callers; all delegate to SequencesKt except
 * asSequence, which goes through SequenceFactory.
 */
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
    public static final Sequence asSequence(Iterator $this$asSequence) {
        // The result is single-use: iterating it a second time throws IllegalStateException.
        return SequenceFactory.asSequence($this$asSequence);
    }

    public static final Iterable asIterable(Sequence $this$asIterable) {
        return SequencesKt.asIterable($this$asIterable);
    }

    public static final Sequence take(Sequence $this$take, int n) {
        return SequencesKt.take($this$take, n);
    }

    /**
     * Mask bits 1..32 take the defaults of separator, prefix, postfix, limit, truncated and transform.
     */
    public static String joinToString(Sequence $this$joinToString, CharSequence separator, CharSequence prefix, CharSequence postfix, int limit, CharSequence truncated, Function1 transform, int mask, Object handler) {
        // Each set bit replaces its argument with the default. For example mask 9 (bits 1 and 8)
        // joins with ", " and no limit, while prefix, postfix, truncated and transform come from
        // the arguments. With bit 32 set transform is null, so elements are converted by
        // joinToString's own default.
        return SequencesKt.joinToString($this$joinToString, (mask & 1) != 0 ? ", " : separator, (mask & 2) != 0 ? "" : prefix,
                (mask & 4) != 0 ? "" : postfix, (mask & 8) != 0 ? -1 : limit, (mask & 16) != 0 ? "..." : truncated,
                (mask & 32) != 0 ? null : transform);
    }

    public static Sequence filter(Sequence $this$filter, Function1 predicate) {
        return SequencesKt.filter($this$filter, predicate);
    }

    public static List toList(Sequence $this$toList) {
        return SequencesKt.toList($this$toList);
    }

}
