/*
 * The package's public static facade for array helpers. The copy, fill, asList and copyOfRange
 * calls pass through ArraysJvm, where receivers are null-checked, while the query and conversion
 * helpers call Kotlin's standard ArraysKt directly and elementAt indexes the array itself.
 */
package app.collections;

import java.util.List;

/**
 * Static entry points that forward to ArraysJvm or Kotlin's ArraysKt without adding checks.
 */
public final class ArraysKt
{
    public static List asList(Object[] array)
    {
        // On the JVM, Kotlin's asList wraps the array itself, so the list is fixed-size and writes
        // to it change the array.
        return ArraysJvm.asList(array);
    }

    public static byte[] copyInto(byte[] array, byte[] destination, int destinationOffset, int startIndex, int endIndex)
    {
        return ArraysJvm.copyInto(array, destination, destinationOffset, startIndex, endIndex);
    }

    public static byte[] copyInto(byte[] array, byte[] destination, int destinationOffset, int startIndex, int endIndex, int mask, Object unused)
    {
        return ArraysJvm.copyInto(array, destination, destinationOffset, startIndex, endIndex, mask, unused);
    }

    public static Object[] copyInto(Object[] array, Object[] destination, int destinationOffset, int startIndex, int endIndex, int mask, Object unused)
    {
        return ArraysJvm.copyInto(array, destination, destinationOffset, startIndex, endIndex, mask, unused);
    }

    public static byte[] copyOfRange(byte[] array, int fromIndex, int toIndex)
    {
        return ArraysJvm.copyOfRange(array, fromIndex, toIndex);
    }

    public static void fill(Object[] array, Object element, int fromIndex, int toIndex)
    {
        ArraysJvm.fill(array, element, fromIndex, toIndex);
    }

    public static void fill(Object[] array, Object element, int fromIndex, int toIndex, int mask, Object unused)
    {
        ArraysJvm.fill(array, element, fromIndex, toIndex, mask, unused);
    }

    public static int lastIndex(Object[] array)
    {
        // Returns array.length - 1, so an empty array gives -1.
        return kotlin.collections.ArraysKt.getLastIndex(array);
    }

    public static Object elementAt(Object[] array, int index)
    {
        // An out-of-range index throws the plain ArrayIndexOutOfBoundsException of array access.
        return array[index];
    }

    public static char single(char[] array)
    {
        // Kotlin's single throws when the array is empty or has more than one element.
        return kotlin.collections.ArraysKt.single(array);
    }

    public static Object singleOrNull(Object[] array)
    {
        // Returns null both for an empty array and for more than one element, so a null result
        // does not tell the two apart.
        return kotlin.collections.ArraysKt.singleOrNull(array);
    }

    public static List filterNotNull(Object[] array)
    {
        return kotlin.collections.ArraysKt.filterNotNull(array);
    }

    public static List toMutableList(Object[] array)
    {
        // Copies into a new list, so unlike asList, changes to the result never reach the array.
        return kotlin.collections.ArraysKt.toMutableList(array);
    }
}
