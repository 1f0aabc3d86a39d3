/**
 * The parts of a URL "scheme://user:password@host:port/path", and URL helpers.
 */
public final class UrlUtil {
    public String user;
    public String host;
    // -1 when the URL gives no port
    public int port = -1;
    public String path;

    public UrlUtil(String url) {
        int start = url.indexOf("://");
        start = start != -1 ? start + 3 : 0;
        int end = url.indexOf('/', start);
        if (end == -1) {
            end = url.length();
        }
        // The path keeps its leading '/', and is empty when the URL has none.
        this.path = url.substring(end);
        String authority = url.substring(start, end);
        this.user = "";
        int at;
        if ((at = authority.lastIndexOf('@')) != -1) {
            // A password after the user name is not kept.
            int colon;
            this.user = (colon = authority.indexOf(':')) != -1 && colon < at ? authority.substring(0, colon) : authority.substring(0, at);
            authority = authority.substring(at + 1);
        }
        int colon;
        if ((colon = authority.indexOf(':')) != -1) {
            try {
                this.port = Integer.parseInt(authority.substring(colon + 1));
            } catch (NumberFormatException e) {
            }
            authority = authority.substring(0, colon);
        }
        this.host = authority;
    }

    /** The host of a page address, which may start with the "<digit>/" link mode. */
    public static String extractHost(String url) {
        return new UrlUtil(RecordUtil.stripPrefix(url)).host;
    }

    public static boolean hasScheme(String url) {
        return url.indexOf("://") != -1;
    }

    /** The URL as the title bar shows it: without the default "http://". */
    public static String formatUrl(String url) {
        if (url != null && url.startsWith("http://")) {
            return url.substring(7);
        }
        return url;
    }
}
