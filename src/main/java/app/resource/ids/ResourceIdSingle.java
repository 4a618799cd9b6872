/*
 * Holds one integer resource identifier, set in a static initializer.
 */
package app.resource.ids;

public final class ResourceIdSingle {

    public static final int resourceId;

    static {
        resourceId = 2130969316;
    }
}
