package util.sequence;

import java.util.Iterator;

import checks.Preconditions;
import functions.Transform;
import markers.ReadOnlyMarker;

/**
 * A lazy mapping. Nothing is transformed until next() is called.
 */
public final class TransformSequence<T, R> implements Sequence<R> {
    private final Sequence<T> source;
    private final Transform<T, R> transformer;

    public TransformSequence(Sequence<? extends T> sequence, Transform<? super T, ? extends R> transformer) {
        Preconditions.checkNotNull(sequence, "sequence");
        Preconditions.checkNotNull(transformer, "transformer");
        this.source = (Sequence<T>) sequence;
        this.transformer = (Transform<T, R>) transformer;
    }

    public static final Sequence getSequence(TransformSequence transformSequence) {
        return transformSequence.source;
    }

    public static final Transform getTransformer(TransformSequence transformSequence) {
        return transformSequence.transformer;
    }

    @Override
    public Iterator<R> iterator() {
        // Each iterator() call opens a fresh source iterator, so every pass runs the transformer
        // again. Results are not cached.
        final class TransformIterator implements Iterator<R>, ReadOnlyMarker {

            private final Iterator<T> sourceIterator;

            TransformIterator() {
                sourceIterator = getSequence(TransformSequence.this).iterator();
            }

            @Override
            public boolean hasNext() {
                // hasNext never calls the transformer. Only next applies it, once per element.
                return sourceIterator.hasNext();
            }

            @Override
            public R next() {
                return ((Transform<T, R>) getTransformer(TransformSequence.this)).apply(sourceIterator.next());
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
            }

        }
        return new TransformIterator();
    }


}
