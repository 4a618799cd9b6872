package app.resource;

/**
 * Holds fixed resource id values; they must match the ids generated for the app's resources.
 */
public final class ResourceIds {

    /**
     * first res id
     */
    public static final int resIdFirst = 2131361794;
    /**
     * second res id
     */
    public static final int resIdSecond = 2131361813;

}
