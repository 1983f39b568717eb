// Stand-in for the APM agent that loads this plug-in: its trace settings.
package valvadex.agent.conf;

import java.util.HashSet;

import valvadex.agent.Configure;

public class ConfTrace {
    /** Header keys whose values are not shown: a comma separated setting. */
    public static Keys trace_http_header_ignore_keys;

    static {
        load();
    }

    public static void load() {
        Keys keys = new Keys();
        for (String key : Configure.getInstance().getValue("trace_http_header_ignore_keys", "").split(",")) {
            if (key.trim().length() > 0) {
                keys.add(key.trim());
            }
        }
        trace_http_header_ignore_keys = keys;
    }

    public static class Keys extends HashSet<String> {
        public boolean hasKey(String key) {
            return contains(key);
        }
    }
}
