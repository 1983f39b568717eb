// Stand-in for the APM agent that loads this plug-in: the hash of a text.
package valvadex.util;

public class HashUtil {
    public static int hash(String text) {
        return text == null ? 0 : text.hashCode();
    }
}
