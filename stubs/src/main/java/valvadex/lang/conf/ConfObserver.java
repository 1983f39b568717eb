// Stand-in for the APM agent that loads this plug-in: runs what asked to hear of changed settings.
package valvadex.lang.conf;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConfObserver {
    private static final Map<String, Runnable> observers = new ConcurrentHashMap<String, Runnable>();

    public static void add(String name, Runnable runnable) {
        observers.put(name, runnable);
    }

    public static void run() {
        for (Runnable r : observers.values()) {
            r.run();
        }
    }
}
