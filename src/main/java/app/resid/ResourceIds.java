/*
 * Exposes one integer resource id as a constant that is assigned in a static block.
 */
package app.resid;

/**
 * 记录资源ID
 *
 */
public final class ResourceIds {
    public static final int contentResId;

    static {
        contentResId = 2131296715;
    }

}
