// Stand-in for the APM agent that loads this plug-in: its multi-trace settings.
package valvadex.agent.conf;

import valvadex.agent.Configure;

public class ConfMTrace {
    public static boolean mtrace_enabled;
    public static boolean stat_mtrace_enabled;
    public static boolean mtid_mtrace_enabled;
    public static boolean mtrace_alltx_enabled;
    public static int mtrace_rate;
    public static boolean _custom_trace_header_enabled;
    public static String custom_trace_header_key;
    /** The names of the headers that carry the multi-trace values. */
    public static String _trace_mtrace_poid_key;
    public static String _trace_mtrace_spec_key1;
    public static String _trace_mtrace_caller_key;

    static {
        load();
    }

    public static void load() {
        Configure conf = Configure.getInstance();
        mtrace_enabled = conf.getBoolean("mtrace_enabled", false);
        stat_mtrace_enabled = conf.getBoolean("stat_mtrace_enabled", false);
        mtid_mtrace_enabled = conf.getBoolean("mtid_mtrace_enabled", true);
        mtrace_alltx_enabled = conf.getBoolean("mtrace_alltx_enabled", false);
        mtrace_rate = conf.getInt("mtrace_rate", 10);
        _custom_trace_header_enabled = conf.getBoolean("custom_trace_header_enabled", false);
        custom_trace_header_key = conf.getValue("custom_trace_header_key", "x-custom-trace");
        _trace_mtrace_poid_key = conf.getValue("mtrace_poid_key", "x-vx-poid");
        _trace_mtrace_spec_key1 = conf.getValue("mtrace_spec_key1", "x-vx-spec1");
        _trace_mtrace_caller_key = conf.getValue("mtrace_caller_key", "x-vx-caller");
    }
}
