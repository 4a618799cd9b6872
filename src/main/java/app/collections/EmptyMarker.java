/*
 * An empty package-private class with no members or behavior.
 */
package app.collections;

class EmptyMarker {

}
