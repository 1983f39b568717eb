// Stand-in for the APM agent that loads this plug-in: its log, printed to standard output.
package valvadex.agent;

public class Logger {
    public static void println(String message) {
        print("", message, null);
    }

    public static void println(String id, String message) {
        print(id, message, null);
    }

    public static void println(String message, Throwable t) {
        print("", message, t);
    }

    public static void println(String id, int interval, String message) {
        print(id, message, null);
    }

    public static void println(String id, int interval, Throwable t) {
        print(id, "", t);
    }

    public static void println(String id, String message, Throwable t) {
        print(id, message, t);
    }

    private static void print(String id, String message, Throwable t) {
        System.out.println("[AGENT] " + id + " " + message + (t == null ? "" : " " + t));
    }
}
