// Stand-in for the APM agent that loads this plug-in: sends each text once per hash, by printing it.
package valvadex.agent.data;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DataTextAgent {
    /** Run by the agent's reset, by name. */
    public static final Map<String, Runnable> resets = new ConcurrentHashMap<String, Runnable>();
    public static final DataTextAgent MESSAGE = new DataTextAgent("message");
    public static final DataTextAgent DBC = new DataTextAgent("dbc");

    private final String kind;
    private final Set<Integer> sent = ConcurrentHashMap.newKeySet();

    private DataTextAgent(String kind) {
        this.kind = kind;
    }

    public void add(int hash, String text) {
        if (sent.add(hash)) {
            System.out.println("TEXT\tkind=" + kind + "\thash=" + hash + "\ttext=" + text);
        }
    }

    public static void dbc(int hash, String text) {
        DBC.add(hash, text);
    }

    /** The agent's reset: forgets what was sent and runs every registered reset. */
    public static void reset() {
        MESSAGE.sent.clear();
        DBC.sent.clear();
        for (Runnable r : resets.values()) {
            r.run();
        }
    }
}
