/*
 * Rejects a range end past the array size with IndexOutOfBoundsException; an end equal to the size
 * passes.
 */
package app.collections;

class ArrayRangeChecks
{
    public static final void checkRangeBounds(int toIndex, int size)
    {
        if (toIndex > size)
            throw new IndexOutOfBoundsException("toIndex (" + toIndex + ") is greater than size (" + size + ").");
    }
}
