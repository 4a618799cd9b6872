/*
 * Lazy mapping sequence: each iterator pulls from a fresh iterator of the source and applies the
 * transformer to every element as it is returned.
 */
package util.sequence;

import java.util.Iterator;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.markers.KMappedMarker;
import kotlin.sequences.Sequence;

public final class TransformSequence<T, R> implements Sequence<R> {
    private final Sequence<T> source;
    private final Function1<T, R> transformer;

    public TransformSequence(Sequence<? extends T> sequence, Function1<? super T, ? extends R> transformer) {
        Intrinsics.checkNotNullParameter(sequence, "sequence");
        Intrinsics.checkNotNullParameter(transformer, "transformer");
        this.source = (Sequence<T>) sequence;
        this.transformer = (Function1<T, R>) transformer;
    }

    public static final Sequence getSequence(TransformSequence transformSequence) {
        return transformSequence.source;
    }

    public static final Function1 getTransformer(TransformSequence transformSequence) {
        return transformSequence.transformer;
    }

    @Override
    public Iterator<R> iterator() {
        final class TransformIterator implements Iterator<R>, KMappedMarker {

            private final Iterator<T> sourceIterator;

            TransformIterator() {
                // The source iterator is created when iterator() is called, so each traversal
                // starts a new pass over the source, which throws if the source is an OnceSequence
                // already consumed.
                sourceIterator = getSequence(TransformSequence.this).iterator();
            }

            @Override
            public boolean hasNext() {
                // hasNext does not invoke the transformer; it runs once per next call, so elements
                // never requested are never transformed.
                return sourceIterator.hasNext();
            }

            @Override
            public R next() {
                return ((Function1<T, R>) getTransformer(TransformSequence.this)).invoke(sourceIterator.next());
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
            }

        }
        return new TransformIterator();
    }


}
