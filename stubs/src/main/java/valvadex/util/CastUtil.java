// Stand-in for the APM agent that loads this plug-in: a text as a long, 0 when it is none.
package valvadex.util;

public class CastUtil {
    public static long clong(String text) {
        try {
            return Long.parseLong(text.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
