/*
 * Turns an iterator into a sequence and makes any sequence single-use by wrapping it in
 * OnceSequence.
 */
package util.sequence;

import java.util.Iterator;

import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.Sequence;

class SequenceFactory {
    public static final <T> Sequence<T> asSequence(Iterator<? extends T> $this$asSequence) {
        Intrinsics.checkNotNullParameter($this$asSequence, "<this>");
        // The anonymous sequence returns the same iterator on every call, so a second traversal
        // would resume where the first stopped; the once guard turns that into an exception.
        return constrainOnce(new Sequence<T>() {
                                 @Override
                                 public Iterator<T> iterator() {
                                     return (Iterator<T>) $this$asSequence;
                                 }
                             }
        );
    }

    public static final <T> Sequence<T> constrainOnce(Sequence<? extends T> $this$constrainOnce) {
        Intrinsics.checkNotNullParameter($this$constrainOnce, "<this>");
        // An OnceSequence is returned unchanged, so repeated calls do not nest wrappers.
        return !($this$constrainOnce instanceof OnceSequence) ? new OnceSequence<>($this$constrainOnce) : (Sequence<T>) $this$constrainOnce;
    }

}
