// Stand-in for the APM agent that loads this plug-in: text helpers.
package valvadex.util;

public class StringUtil {
    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    /** The text cut to at most max characters. */
    public static String limiting(String text, int max) {
        return text == null || text.length() <= max ? text : text.substring(0, max);
    }
}
