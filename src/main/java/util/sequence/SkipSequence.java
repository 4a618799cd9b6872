/*
 * Lazy sequence that yields its source minus the first count elements. drop and take fold further
 * calls into one SkipSequence or SubSequence over the original source whenever the index sum fits
 * in an int. The iterator skips only when first asked for an element.
 */
package util.sequence;

import java.util.Iterator;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.markers.KMappedMarker;
import kotlin.sequences.DropTakeSequence;
import kotlin.sequences.Sequence;
import kotlin.sequences.SubSequence;
import kotlin.sequences.TakeSequence;

public final class SkipSequence<T> implements Sequence<T>, DropTakeSequence<T> {

    private final Sequence<T> source;

    private final int count;

    public SkipSequence(Sequence<? extends T> sequence, int count) {
        Intrinsics.checkNotNullParameter(sequence, "sequence");
        this.source = (Sequence<T>) sequence;
        this.count = count;
        boolean valid = (count >= 0);
        if (!valid) {
            String message = "count must be non-negative, but was " + count + ".";
            throw new IllegalArgumentException(message);
        }

    }

    public static final int getCount(SkipSequence skipSequence) {
        return skipSequence.count;
    }

    public static final Sequence getSource(SkipSequence skipSequence) {
        return skipSequence.source;
    }

    @Override
    public Sequence<T> drop(int n) {
        int newCount = count + n;
        // For example count 3 and drop(2) give a SkipSequence of the source skipping 5; if count
        // is Integer.MAX_VALUE and n is 1 the sum wraps negative, so a new layer skipping 1 is
        // stacked on this one instead.
        return newCount < 0 ? new SkipSequence<>(this, n) : new SkipSequence<T>(source, newCount);
    }

    @Override
    public Sequence<T> take(int n) {
        int endIndex = count + n;
        // With count 3, take(4) becomes SubSequence(source, 3, 7), the elements at indexes 3 to 6;
        // an end index that wraps past Integer.MAX_VALUE falls back to a TakeSequence over this
        // sequence.
        return endIndex < 0 ? new TakeSequence<>(this, n) : new SubSequence<>(source, count, endIndex);
    }

    @Override
    public Iterator<T> iterator() {
        final class SkipIterator implements Iterator<T>, KMappedMarker {

            private final Iterator<T> delegate;
            private int remaining;

            SkipIterator(SkipSequence<T> skipSequence) {
                this.delegate = SkipSequence.getSource(skipSequence).iterator();
                this.remaining = SkipSequence.getCount(skipSequence);
            }

            // drops the leading elements that have not been skipped yet
            private final void skipRemaining() {
                // If the source has fewer elements than remaining, the loop stops at its end and
                // hasNext then reports false.
                while (remaining > 0 && delegate.hasNext()) {
                    delegate.next();
                    --remaining;
                }
            }

            @Override
            public boolean hasNext() {
                skipRemaining();
                return delegate.hasNext();
            }

            @Override
            public T next() {
                skipRemaining();
                return delegate.next();
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
            }

        }

        return new SkipIterator(this);
    }

}
