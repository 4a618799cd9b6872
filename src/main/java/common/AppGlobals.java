package common;

/**
 * Process-wide values of the cloud-config client, set when it starts.
 */
public class AppGlobals {
    /**
     * Starts empty rather than null, so it can be concatenated before it is set.
     */
    public static String userId = "";
}
