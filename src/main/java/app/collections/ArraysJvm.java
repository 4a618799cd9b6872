/*
 * Array helpers for the JVM that null-check their receivers in the Kotlin style, then delegate to
 * java.util.Arrays, System.arraycopy or Kotlin's asList. The overloads taking mask and unused fill
 * in omitted arguments bit by bit and then call the full overload. For copies, bit 2 zeroes
 * destinationOffset, bit 4 zeroes startIndex and bit 8 sets endIndex to the source length. For
 * fill, bit 2 zeroes fromIndex and bit 4 sets toIndex to the length.
 */
package app.collections;

import java.util.Arrays;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

class ArraysJvm
{
    public static byte[] copyOfRange(byte[] array, int fromIndex, int toIndex)
    {
        Intrinsics.checkNotNullParameter(array, "<this>");
        // Without this check, Arrays.copyOfRange would accept a toIndex past the length and pad
        // the copy with zeros. For example, length 4 and range 2..6 would give four bytes, the
        // last two zero.
        ArrayRangeChecks.checkRangeBounds(toIndex, array.length);
        byte[] copyOfRange = Arrays.copyOfRange(array, fromIndex, toIndex);
        Intrinsics.checkNotNullExpressionValue(copyOfRange, "copyOfRange(this, fromIndex, toIndex)");
        return copyOfRange;
    }

    public static <T> List<T> asList(T[] array)
    {
        Intrinsics.checkNotNullParameter(array, "<this>");
        List<T> asList = kotlin.collections.ArraysKt.asList(array);
        Intrinsics.checkNotNullExpressionValue(asList, "asList(this)");
        return asList;
    }

    public static byte[] copyInto(byte[] array, byte[] destination, int destinationOffset, int startIndex, int endIndex)
    {
        Intrinsics.checkNotNullParameter(array, "<this>");
        Intrinsics.checkNotNullParameter(destination, "destination");
        // Copies endIndex - startIndex elements; startIndex 2 and endIndex 5 copy three bytes to
        // destination[destinationOffset..destinationOffset+2]. System.arraycopy rejects
        // out-of-range indexes and a negative length, and overlapping source and destination copy
        // as if through a temporary array.
        System.arraycopy(array, startIndex, destination, destinationOffset, endIndex - startIndex);
        return destination;
    }

    public static final <T> T[] copyInto(T[] array, T[] destination, int destinationOffset, int startIndex, int endIndex)
    {
        Intrinsics.checkNotNullParameter(array, "<this>");
        Intrinsics.checkNotNullParameter(destination, "destination");
        System.arraycopy(array, startIndex, destination, destinationOffset, endIndex - startIndex);
        return destination;
    }

    public static byte[] copyInto(byte[] array, byte[] destination, int destinationOffset, int startIndex, int endIndex, int mask, Object unused)
    {
        // Routed through ArraysKt, which forwards back to the five-argument overload here. For
        // example, mask 10 (bits 2 and 8) copies from startIndex to the end of the source into
        // destination from index 0.
        return ArraysKt.copyInto(
                array,
                destination,
                (mask & 2) != 0 ? 0 : destinationOffset,
                (mask & 4) != 0 ? 0 : startIndex,
                (mask & 8) != 0 ? array.length : endIndex);
    }

    public static Object[] copyInto(Object[] array, Object[] destination, int destinationOffset, int startIndex, int endIndex, int mask, Object unused)
    {
        return copyInto(
                array,
                destination,
                (mask & 2) != 0 ? 0 : destinationOffset,
                (mask & 4) != 0 ? 0 : startIndex,
                (mask & 8) != 0 ? array.length : endIndex);
    }

    public static <T> void fill(T[] array, T element, int fromIndex, int toIndex)
    {
        Intrinsics.checkNotNullParameter(array, "<this>");
        Arrays.fill(array, fromIndex, toIndex, element);
    }

    public static void fill(Object[] array, Object element, int fromIndex, int toIndex, int mask, Object unused)
    {
        // With mask 6, fromIndex becomes 0 and toIndex becomes array.length, so the whole array is
        // filled with element.
        ArraysKt.fill(array, element, (mask & 2) != 0 ? 0 : fromIndex, (mask & 4) != 0 ? array.length : toIndex);
    }
}
