package valvadex.it;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import valvadex.agent.Configure;

/** The tests' side of the stand-in agent: its settings, what it prints, and a plain HTTP/1.1 request on loopback. */
public final class StandinAgent {
    /**
     * Every line printed through println(String) or println(Object) since this class loaded, in
     * order. Guarded by its own lock both where lines are added and where they are read.
     */
    private static final List<String> printed = new ArrayList<>();

    static {
        // Wraps the stream that is current when this class loads, with autoflush. print, printf
        // and println of other types pass through unrecorded.
        System.setOut(new PrintStream(System.out, true) {
            public void println(String x) {
                synchronized (printed) {
                    printed.add(x);
                }
                super.println(x);
            }

            public void println(Object x) {
                // PrintStream's own println(Object) does not go through println(String). Without
                // this, a printed StringBuilder, which is how a transaction is printed, would not
                // be recorded.
                println(String.valueOf(x));
            }
        });
    }

    /** Sets an agent setting and has the agent reload its settings. */
    public static void set(String key, String value) {
        System.setProperty(key, value);
        Configure.reload();
    }

    /** Gives the settings back their defaults. */
    public static void clear(String... keys) {
        for (String key : keys) {
            System.clearProperty(key);
        }
        Configure.reload();
    }

    /** The value of key in a printed line of key=value fields. */
    public static String field(String line, String key) {
        // The first matching field wins, and null comes back when none matches. For
        // "TX\ttxid=5\tmtid=0", key "mtid" gives "0". The last field of a transaction also carries
        // its STEP lines.
        for (String field : line.split("\t")) {
            if (field.startsWith(key + "=")) {
                return field.substring(key.length() + 1);
            }
        }
        return null;
    }

    /** Starts reading standard output, by loading this class: before anything that a test reads is printed. */
    public static void install() {
    }

    /** What was printed (a transaction is its TX line with its STEP lines) that matches. */
    public static List<String> printed(Predicate<String> match) {
        synchronized (printed) {
            // println of a null String records null, which is dropped before the predicate sees
            // it.
            return printed.stream().filter(s -> s != null && match.test(s)).collect(Collectors.toList());
        }
    }

    public static List<String> transactions(Predicate<String> match) {
        // A transaction is one recorded entry, so match also sees its STEP lines.
        return printed(s -> s.startsWith("TX\t") && match.test(s));
    }

    /** Waits for the one transaction that matches, and checks that no second one follows. */
    public static String transaction(Predicate<String> match) throws InterruptedException {
        // Polls for up to about 10 seconds (100 tries of 100 ms), then waits 300 ms more so that a
        // late second match is caught.
        for (int i = 0; i < 100 && transactions(match).isEmpty(); i++) {
            Thread.sleep(100);
        }
        Thread.sleep(300);
        List<String> found = transactions(match);
        if (found.size() != 1) {
            fail("expected one transaction, printed: " + found);
        }
        return found.get(0);
    }

    /** Sends "METHOD URI" as an HTTP/1.1 request and gives the response's status code. */
    public static int http(int port, String requestLine) throws Exception {
        return http(port, requestLine, "127.0.0.1");
    }

    public static int http(int port, String requestLine, String host) throws Exception {
        // Always connects to loopback; host only fills the Host header.
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.setSoTimeout(10000);
            OutputStream out = socket.getOutputStream();
            out.write((requestLine + " HTTP/1.1\r\nHost: " + host + "\r\nConnection: close\r\n\r\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            InputStream in = socket.getInputStream();
            StringBuilder status = new StringBuilder();
            // Reads only the status line, up to '\n': "HTTP/1.1 200 OK\r" gives 200.
            for (int c; (c = in.read()) != -1 && c != '\n'; ) {
                status.append((char) c);
            }
            return Integer.parseInt(status.toString().split(" ")[1]);
        }
    }
}
