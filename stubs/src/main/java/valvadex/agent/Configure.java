// Stand-in for the APM agent that loads this plug-in: its settings, read from JVM system properties.
package valvadex.agent;

import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.conf.ConfTrace;
import valvadex.lang.conf.ConfObserver;

public class Configure {
    private static final Configure instance = new Configure();

    public static Configure getInstance() {
        return instance;
    }

    public String getValue(String key, String defaultValue) {
        String value = System.getProperty(key);
        return value == null ? defaultValue : value.trim();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return Boolean.parseBoolean(getValue(key, Boolean.toString(defaultValue)));
    }

    public int getInt(String key, int defaultValue) {
        try {
            return Integer.parseInt(getValue(key, Integer.toString(defaultValue)));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** Re-reads the settings and tells every observer, as the agent does when its settings change. */
    public static void reload() {
        ConfMTrace.load();
        ConfTrace.load();
        ConfObserver.run();
    }
}
