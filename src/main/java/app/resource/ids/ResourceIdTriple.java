/*
 * Holds three consecutive integer resource identifiers, set once in a static initializer.
 */
package app.resource.ids;

public final class ResourceIdTriple {

    public static final int firstResourceId;
    public static final int secondResourceId;
    public static final int thirdResourceId;

    static {
        firstResourceId = 2131165328;
        secondResourceId = 2131165329;
        thirdResourceId = 2131165330;
    }
}
