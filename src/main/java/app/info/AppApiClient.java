/*
 * Constructs an ApiClient whose URL is the AppFeature host with the given path appended.
 */
package app.info;

public class AppApiClient extends ApiClient {

    public AppApiClient(String path) {
        super(buildPath(path));
    }

    private static String buildPath(String path) {
        return AppFeature.getInstance().getHost() + path;
    }
}
