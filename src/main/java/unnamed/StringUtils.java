/*
 * Static text helpers that turn CharSequence arguments into Strings before trimming or searching,
 * plus a host normaliser.
 */
package unnamed;

public final class StringUtils {
    private StringUtils() {}

    public static CharSequence trim(CharSequence text) {
        return text.toString().trim();
    }

    public static boolean contains(CharSequence text, CharSequence part) {
        return text.toString().contains(part);
    }

    /** The bare host: no path, no port, no leading "www.". */
    public static String normalizeHost(String host) {
        String bare = host.split("[/?#]", 2)[0];
        int port = bare.indexOf(':');
        if (port >= 0) bare = bare.substring(0, port);
        return bare.startsWith("www.") ? bare.substring(4) : bare;
    }
}
