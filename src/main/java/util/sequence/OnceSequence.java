/*
 * Wraps a sequence so that it can be iterated only once.
 */
package util.sequence;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.Sequence;

public final class OnceSequence<T> implements Sequence<T> {
    private final AtomicReference<Sequence<T>> source;

    public OnceSequence(Sequence<? extends T> sequence) {
        Intrinsics.checkNotNullParameter(sequence, "sequence");
        this.source = new AtomicReference<>((Sequence<T>) sequence);
    }

    @Override
    public Iterator<T> iterator() {
        // getAndSet clears the source atomically, so even under concurrent calls exactly one
        // caller obtains the iterator and every later call throws IllegalStateException.
        Sequence<T> sequence = source.getAndSet(null);
        if (sequence == null) {
            throw new IllegalStateException("This sequence can be consumed only once.");
        }

        return sequence.iterator();
    }

}
