package unnamed;

/**
 * Starts request URLs for the JSON GET calls. Every URL passed in already carries its
 * "?get=..." query, so parameters are appended as "&key=value".
 */
public final class QueryUrlHelper {

    private QueryUrlHelper() {
    }

    /** Returns a builder holding the URL, ready for further parameters. */
    public static StringBuilder startUrl(String url) {
        return new StringBuilder(url);
    }
}
